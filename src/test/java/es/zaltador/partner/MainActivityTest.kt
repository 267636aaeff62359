/*
 * Checks MainActivity's handling of the es.zaltador.partner/assign channel and of its settings
 * flags under Robolectric. call plays the UI sending a method, and reportRunning sets which
 * services the ActivityManager claims are running, which decides whether a start or stop request
 * goes out. The shadow application records every start and stop intent, and the assertions pop
 * them one at a time.
 */
package es.zaltador.partner

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import es.zaltador.partner.service.AssignmentService
import es.zaltador.partner.service.SoundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup runs onCreate, where FlutterActivity creates the engine and calls
     * configureFlutterEngine, so the channel handler is registered before any call.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val host = shadowOf(activity.application)

    private fun call(method: String, arguments: Map<String, Any?>? = null) =
        activity.flutterEngine!!.dartExecutor.binaryMessenger.call("es.zaltador.partner/assign", method, arguments)

    /**
     * Sets the shadow ActivityManager's running-service list to one entry per given class.
     */
    private fun reportRunning(vararg services: Class<*>) = shadowOf(activity.getSystemService(ActivityManager::class.java))
        .setServices(services.map { ActivityManager.RunningServiceInfo().apply { service = ComponentName(activity, it) } })

    @Test
    fun channelStartsWhatIsNotRunningAndStopsWhatIs() {
        assertEquals("success", call("startServiceApp", mapOf("shopId" to 7)))
        assertEquals(7, MainActivity.shopId)
        assertEquals(AssignmentService::class.java.name, host.nextStartedService.component!!.className)
        // Nothing is reported running yet, so neither stopServiceApp nor accepted sends a stop
        // request and nextStoppedService stays null.
        assertEquals("success", call("stopServiceApp"))
        assertEquals("success", call("accepted"))
        assertNull(host.nextStoppedService)

        // With both services reported running, a second start only updates the shop id, accepted
        // stops just the sound, and stopServiceApp stops the assignment service.
        reportRunning(AssignmentService::class.java, SoundService::class.java)
        assertEquals("success", call("startServiceApp", mapOf("shopId" to 8)))
        assertEquals(8, MainActivity.shopId)
        assertNull(host.nextStartedService)
        assertEquals("success", call("accepted"))
        assertEquals(SoundService::class.java.name, host.nextStoppedService.component!!.className)
        assertEquals("success", call("stopServiceApp"))
        assertEquals(AssignmentService::class.java.name, host.nextStoppedService.component!!.className)

        // A method the handler does not know answers notImplemented, which the messenger's call
        // turns into this exception.
        assertThrows(UnsupportedOperationException::class.java) { call("startService") }
    }

    @Test
    fun settingsChangesRereadBothFlags() {
        // The flags live in the file that Flutter's shared_preferences plugin writes, with its
        // flutter. key prefix.
        val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("flutter.flycar_notify", false).commit()
        // Turning notify off leaves sound at true, and one committed change is enough for both
        // flags to be reread.
        assertEquals(false, MainActivity.notifyEnabled)
        assertEquals(true, MainActivity.soundEnabled)
        prefs.edit().putBoolean("flutter.flycar_notify", true).putBoolean("flutter.flycar_sound", false).commit()
        assertEquals(true, MainActivity.notifyEnabled)
        assertEquals(false, MainActivity.soundEnabled)
        // A new activity reads the stored false back over the in-memory true, so startup loads the
        // flags too.
        MainActivity.soundEnabled = true
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(false, MainActivity.soundEnabled)
    }
}
