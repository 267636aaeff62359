/*
 * Drives AssignmentService and SoundService directly under Robolectric, with the in-memory
 * FirebaseDatabase playing the server. write adds or changes an assignment title under a shop, and
 * the assertions read what the service produced: notifications from the shadow NotificationManager
 * and start requests from the shadow application. MainActivity's static shopId, notifyEnabled and
 * soundEnabled are the inputs the service reads, and as statics they are shared between tests, so
 * reset puts both flags back to true before each one.
 */
package es.zaltador.partner.service

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.media.MediaPlayer
import android.media.RingtoneManager
import com.google.firebase.database.FirebaseDatabase
import es.zaltador.partner.MainActivity
import es.zaltador.partner.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AssignmentServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * A getter, so each read sees every notification posted up to that moment.
     */
    private val notifications get() = shadowOf(manager).allNotifications

    @Before
    fun reset() {
        MainActivity.notifyEnabled = true
        MainActivity.soundEnabled = true
    }

    private fun write(shop: Int, key: String, title: String) {
        FirebaseDatabase.getInstance().getReference("notification-partner/$shop/$key").setValue(title)
    }

    /**
     * Pops the next recorded start request, so each call consumes one, and is true only when that
     * request is for SoundService.
     */
    private fun startedSound() = shadowOf(app).nextStartedService?.component?.className == SoundService::class.java.name

    @Test
    fun alertsForPresentAddedAndChangedAssignments() {
        MainActivity.shopId = 1
        write(1, "a", "Order 1")
        repeat(20) { write(1, "p$it", "Early order $it") }
        // The listener is attached in create, so a and the 20 early orders already present are
        // each reported as added once.
        val service = Robolectric.buildService(AssignmentService::class.java).create()
        // b is new and a changes; shop 2 is a path the service does not watch, and d comes after
        // destroy removed the listener.
        write(1, "b", "Order 2")
        write(1, "a", "Order 1 again")
        write(2, "c", "Another shop's order")
        service.destroy()
        write(1, "d", "Order after stop")

        val titles = notifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
        // 3 + 20 titles give the 23 counted below; matching size and set also shows nothing was
        // posted twice and nothing came from shop 2 or after destroy.
        assertEquals(setOf("Order 1", "Order 2", "Order 1 again") + List(20) { "Early order $it" }, titles.toSet())
        assertEquals(23, titles.size)
        val notification = notifications.first()
        // Notifications go to channel 10001, created with high importance.
        assertEquals("10001", notification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("10001").importance)
        assertEquals(R.drawable.app_icon, notification.smallIcon.resId)
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
        // Tapping the notification opens MainActivity, and auto-cancel removes it.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // The first start request recorded is for SoundService.
        assertTrue(startedSound())
    }

    @Test
    fun flagsAndARunningSoundHoldTheAlertBack() {
        MainActivity.shopId = 3
        Robolectric.buildService(AssignmentService::class.java).create()
        // With notify off the assignment posts nothing, yet the sound is still started.
        MainActivity.notifyEnabled = false
        write(3, "a", "Silent order")
        assertTrue(notifications.isEmpty())
        assertTrue(startedSound())

        MainActivity.notifyEnabled = true
        // With sound off the notification is posted but no start is requested.
        MainActivity.soundEnabled = false
        write(3, "b", "Quiet order")
        assertEquals(1, notifications.size)
        assertNull(shadowOf(app).nextStartedService)

        MainActivity.soundEnabled = true
        // With both flags on and SoundService reported running, a new assignment requests no
        // second start.
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, SoundService::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        write(3, "c", "Order while ringing")
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun soundLoopsFromItsStartUntilDestroyed() {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Without media info for this URI Robolectric's player cannot prepare it; this gives it a
        // 2000 ms sound with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(2000, 0))
        val controller = Robolectric.buildService(SoundService::class.java).create()
        val player = SoundService::class.java.getDeclaredField("player").apply { isAccessible = true }.get(controller.get()) as MediaPlayer
        assertTrue(player.isPlaying && player.isLooping)
        controller.destroy()
        // END is the state a player reaches after release, so destroy released it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }
}
