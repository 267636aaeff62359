/*
 * A started, unbound service whose lifetime is the sound's: onCreate builds and starts a looping
 * player, and onDestroy stops and releases it.
 */
package es.zaltador.partner.service

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.IBinder

/**
 * Plays the default notification sound over and over from its start until it is stopped.
 */
class SoundService : Service() {

    private var player: MediaPlayer? = null

    override fun onCreate() {
        super.onCreate()
        // create gives null when the sound cannot be prepared, and the safe calls below then do
        // nothing.
        player = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        player?.isLooping = true
        player?.start()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        player?.stop()
        player?.release()
        super.onDestroy()
    }
}
