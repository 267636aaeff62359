/*
 * Bridges the Flutter UI to the background services: Dart calls arrive on one method channel and
 * start or stop AssignmentService, or stop the alert sound from SoundService. The companion object
 * carries the shop id and the notify and sound flags to the services, which read them directly.
 * The flags come from the "FlutterSharedPreferences" file, where keys carry a "flutter." prefix.
 * The shop id must arrive through "startServiceApp" before AssignmentService is created, because
 * that service reads it only once, in its onCreate.
 */
package es.zaltador.partner

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import es.zaltador.partner.service.AssignmentService
import es.zaltador.partner.service.SoundService
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity: FlutterActivity() {

    /**
     * These fields are process-wide and are read by AssignmentService. shopId stays null until the
     * first "startServiceApp" call supplies it.
     */
    companion object {
        private var channelName: String = "es.zaltador.partner/assign"
        var shopId: Int? = null
        var notifyEnabled: Boolean? = true
        var soundEnabled: Boolean? = true
    }

    private var messenger: BinaryMessenger? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
    }

    /**
     * Walks every running service the system reports and returns true on the first one whose class
     * name matches; otherwise it returns false.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read after super.onCreate, because FlutterActivity sets up its engine there.
        messenger = flutterEngine?.dartExecutor?.binaryMessenger

        val prefs: SharedPreferences? = this.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

        // Both flags are read at start and reread on any key change; a key not stored yet reads
        // as true.
        notifyEnabled = prefs?.getBoolean("flutter.flycar_notify", true)
        soundEnabled = prefs?.getBoolean("flutter.flycar_sound", true)
        // The key argument is ignored, so both flags are reread whatever changed.
        prefs?.registerOnSharedPreferenceChangeListener { sharedPreferences, key ->
            notifyEnabled = sharedPreferences.getBoolean("flutter.flycar_notify", true)
            soundEnabled = sharedPreferences.getBoolean("flutter.flycar_sound", true)
        }

        MethodChannel(messenger, channelName).setMethodCallHandler {
            methodCall, result ->
            when (methodCall.method) {
                "startServiceApp" -> {
                    // The id is stored even when the service is already running. That service
                    // keeps the path it built at creation, so a new id only applies after a stop
                    // and a new start.
                    shopId = methodCall.argument<Int>("shopId")
                    // When the service is already running it is not started again, so its
                    // onStartCommand does not run a second time.
                    if (!isServiceRunning(AssignmentService::class.java)) {
                        val intent = Intent(this, AssignmentService::class.java)
                        startService(intent)
                    }
                    // Dart gets "success" both when the service starts and when it was already
                    // running.
                    result.success("success")
                }
                "stopServiceApp" -> {
                    if (isServiceRunning(AssignmentService::class.java)) {
                        val intent = Intent(this, AssignmentService::class.java)
                        stopService(intent)
                    }
                    result.success("success")
                }
                "accepted" -> {
                    // Only silences the alert sound; the assignment watcher keeps running.
                    if (isServiceRunning(SoundService::class.java)) {
                        val intent = Intent(this.applicationContext, SoundService::class.java)
                        stopService(intent)
                    }
                    result.success("success")
                }
                else -> {
                    // Any other method name is reported back to Dart as not implemented.
                    result.notImplemented()
                }
            }
        }
    }
}
