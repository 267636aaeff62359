/*
 * Runs the whole flow once and prints what happens: the channel starts the service for a shop, the
 * database receives each assignment a second apart, and then the posted notification titles,
 * whether the sound plays and the stops after accepted and stopServiceApp are printed. Robolectric
 * only records start and stop requests, so serve plays Android after every step, creating or
 * destroying the services and reporting them as running. running holds their controllers by class
 * name, and every channel call or database write must be followed by serve for its effects to
 * show.
 */
package es.zaltador.partner

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.SystemClock
import com.google.firebase.database.FirebaseDatabase
import es.zaltador.partner.service.SoundService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The app's start, as the README gives it: Robolectric plays Android, and this plays the UI's part on the
 * channel and the server's part in the database, for -Dshop and -Dassignments (texts split by ';').
 */
@RunWith(RobolectricTestRunner::class)
class PartnerStart {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val host = shadowOf(activity.application)
    private val running = LinkedHashMap<String, ServiceController<out Service>>()

    /**
     * Prints each answer as "method -> answer", for example "startServiceApp -> success".
     */
    private fun call(method: String, arguments: Map<String, Any?>? = null) = println("$method -> " +
        activity.flutterEngine!!.dartExecutor.binaryMessenger.call("es.zaltador.partner/assign", method, arguments))

    /** Android's part: creates each service that was asked to start, destroys each that was asked to stop. */
    @Suppress("UNCHECKED_CAST")
    private fun serve() {
        generateSequence { host.nextStartedService }.forEach { intent ->
            val type = Class.forName(intent.component!!.className) as Class<Service>
            // A start for a service that is already in running creates nothing new, as Android
            // calls onCreate only once per live service.
            running.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }
        }
        generateSequence { host.nextStoppedService }.forEach { intent ->
            running.remove(intent.component!!.className)?.destroy()
            println("stopped " + intent.component!!.className.substringAfterLast('.'))
        }
        // Rebuilt from running each time, so later channel calls and AssignmentService see exactly
        // the services created and not yet destroyed.
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setServices(running.values.map {
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(activity, it.get().javaClass) }
        })
    }

    @Test
    fun run() {
        // -Dshop picks the shop id, 7 when unset; a value that is not an integer makes toInt
        // throw.
        val shop = System.getProperty("shop", "7").toInt()
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Gives Robolectric's player a 2000 ms sound with no preparation delay at the default URI,
        // so SoundService's MediaPlayer.create can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, sound), ShadowMediaPlayer.MediaInfo(2000, 0))
        call("startServiceApp", mapOf("shopId" to shop))
        serve()
        // Text i goes under key i beneath the shop's node, so "A;B" writes keys 0 and 1; the
        // default is one assignment.
        System.getProperty("assignments", "Order 1").split(';').forEachIndexed { i, text ->
            SystemClock.sleep(1000)
            FirebaseDatabase.getInstance().getReference("notification-partner/$shop/$i").setValue(text)
            serve()
        }
        for (notification in shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.sortedBy { it.`when` }) {
            println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        }
        // Reads SoundService's private player by reflection; null when no SoundService is in
        // running.
        val player = running[SoundService::class.java.name]?.get()?.let {
            SoundService::class.java.getDeclaredField("player").apply { isAccessible = true }.get(it) as MediaPlayer?
        }
        println("sound playing: " + (player?.isPlaying == true))
        call("accepted")
        serve()
        call("stopServiceApp")
        serve()
    }
}
