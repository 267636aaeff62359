/*
 * Watches the database node for the current shop and alerts the partner whenever a child there is
 * added or changed. Each alert may start SoundService for sound and posts a notification that
 * opens MainActivity. The node path is built once in onCreate from MainActivity.shopId, so that id
 * must be set before the service starts. The listener is kept in fields so onDestroy can detach
 * it. Both alert flags are read at each event, so preference changes take effect on the next event
 * without a restart.
 */
package es.zaltador.partner.service

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import es.zaltador.partner.MainActivity
import es.zaltador.partner.R

class AssignmentService : Service() {

    /**
     * Same scan as in MainActivity. Here it keeps a second start request from reaching
     * SoundService while it is already playing.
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

    /**
     * One id is used both for the builder and for the channel, so the notifications land in the
     * channel created below.
     */
    val channelId = "10001"

    private var binder: IBinder? = null
    private var startMode: Int = 0             // indicates how to behave if the service is killed
    private var allowRebind: Boolean = false                // indicates whether onRebind should be used
    /**
     * Kept with the listener so the pair can be detached in onDestroy.
     */
    private var assignmentRef: DatabaseReference? = null
    private var assignmentListener: ChildEventListener? = null
    private var notificationId = System.currentTimeMillis().toInt()

    override fun onCreate() {
        super.onCreate()

        val db = FirebaseDatabase.getInstance()
        // If shopId is still null, the string template produces the path
        // "notification-partner/null".
        val assignmentRef = db.getReference("notification-partner/${MainActivity.shopId}")
        this.assignmentRef = assignmentRef

        val notificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // addChildEventListener returns the listener it was given, which is stored for removal.
        // Firebase first calls onChildAdded once for each child that already exists, so old
        // entries also raise alerts when the service starts.
        assignmentListener = assignmentRef.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                if (dataSnapshot.exists()) {
                    // The flags are read at event time; the !! assumes MainActivity has set them.
                    if (MainActivity.soundEnabled!!) {
                        if (!isServiceRunning(SoundService::class.java)) {
                            val intent = Intent(applicationContext, SoundService::class.java)
                            startService(intent)
                        }
                    }
                    if (MainActivity.notifyEnabled!!) {
                        val notifyIntent = Intent(applicationContext, MainActivity::class.java)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // On Android O and later, tapping the notification clears the task and
                            // starts a fresh MainActivity; on older versions the intent has no
                            // flags.
                            notifyIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        }
                        // Request code 0 with the same target means every notification shares one
                        // PendingIntent.
                        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, notifyIntent, 0)

                        val builder = NotificationCompat.Builder(applicationContext, channelId)
                        builder.setSmallIcon(R.drawable.app_icon)
                        // The title is the string form of the child's whole value; for a nested
                        // child this is the map's text, such as "{a=1}".
                        builder.setContentTitle(dataSnapshot.value.toString())
                        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        builder.setContentIntent(pendingIntent)
                        // The notification is dismissed once tapped.
                        builder.setAutoCancel(true)

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val name = "NOTIFICATION_CHANNEL_NAME"
                            val importance = NotificationManager.IMPORTANCE_HIGH
                            val mChannel = NotificationChannel(channelId, name, importance)

                            builder.setChannelId(channelId)
                            // Creating a channel whose id already exists adds nothing new, so
                            // repeating this for each event leaves one channel.
                            notificationManager.createNotificationChannel(mChannel)
                        }

                        // Ids count up from the clock's low 32 bits at start, so each alert gets a
                        // new id and does not replace earlier ones.
                        notificationManager.notify(notificationId++, builder.build())
                    }
                }
            }

            // Same handling as onChildAdded, so an edit to an existing entry alerts again, with
            // the updated value as the title.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                if (dataSnapshot.exists()) {
                    if (MainActivity.soundEnabled!!) {
                        if (!isServiceRunning(SoundService::class.java)) {
                            val intent = Intent(applicationContext, SoundService::class.java)
                            startService(intent)
                        }
                    }
                    if (MainActivity.notifyEnabled!!) {
                        val notifyIntent = Intent(applicationContext, MainActivity::class.java)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            notifyIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        }
                        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, notifyIntent, 0)

                        val builder = NotificationCompat.Builder(applicationContext, channelId)
                        builder.setSmallIcon(R.drawable.app_icon)
                        builder.setContentTitle(dataSnapshot.value.toString())
                        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        builder.setContentIntent(pendingIntent)
                        builder.setAutoCancel(true)

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val name = "NOTIFICATION_CHANNEL_NAME"
                            val importance = NotificationManager.IMPORTANCE_HIGH
                            val mChannel = NotificationChannel(channelId, name, importance)

                            builder.setChannelId(channelId)
                            notificationManager.createNotificationChannel(mChannel)
                        }

                        // Shares the counter with onChildAdded, so additions and changes never
                        // reuse an id.
                        notificationManager.notify(notificationId++, builder.build())
                    }
                }
            }

            // Removed children raise no alert.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            // A cancelled listen is ignored; no further events arrive and the service stays up.
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        super.onStartCommand(intent, flags, startId)

        // startMode is never reassigned, so the initial value is always returned.
        return startMode
    }

    override fun onBind(intent: Intent): IBinder? {
        // A client is binding to the service with bindService()
        return binder
    }

    override fun onUnbind(intent: Intent): Boolean {
        // All clients have unbound with unbindService()
        return allowRebind
    }

    override fun onRebind(intent: Intent) {
        // A client is binding to the service with bindService(),
        // after onUnbind() has already been called
    }

    override fun onDestroy() {
        // Detaches before super.onDestroy so no event starts sound or posts after the service
        // ends; let skips removal if no listener was set.
        assignmentListener?.let { assignmentRef?.removeEventListener(it) }
        super.onDestroy()
    }
}
