/*
 * Plays the number picker click on a background thread. prepare must run first: it starts the
 * thread, stores the context and posts the SoundPool setup to that thread. play then posts a
 * runnable there, which checks the system sound-effects setting before it plays anything. If play
 * is called before prepare, it does nothing.
 */
package io.github.dortalor.coui.kmp.basic

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Handler
import android.os.HandlerThread
import android.provider.Settings
import io.github.dortalor.coui.kmp.ui.R

internal object NumberPickerClickSound {

    private const val THREAD_PRIORITY = -16
    private const val FLAG_BYPASS_MUTE = 1 shl 7

    private var handler: Handler? = null
    private var soundPool: SoundPool? = null
    private var soundId = 0
    private var appContext: Context? = null

    private val playRunnable = Runnable {
        val ctx = appContext ?: return@Runnable
        val pool = soundPool ?: return@Runnable
        if (
            Settings.System.getInt(ctx.contentResolver, Settings.System.SOUND_EFFECTS_ENABLED, 0) != 0 &&
            soundId != 0
        ) {
            pool.play(soundId, 1f, 1f, 1, 0, 1f)
        }
    }

    @Synchronized
    fun prepare(context: Context) {
        // Only the first call sets anything up. Later calls, even ones with another context,
        // return here.
        if (handler != null) return
        appContext = context
        val thread = HandlerThread("COUINumberPickerSound", THREAD_PRIORITY)
        thread.start()
        val bgHandler = Handler(thread.looper)
        bgHandler.post {
            val pool = SoundPool.Builder()
                .setMaxStreams(10)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setFlags(FLAG_BYPASS_MUTE)
                        .setLegacyStreamType(AudioManager.STREAM_SYSTEM)
                        .build()
                )
                .build()
            // soundId stays 0 until this assignment runs, and playRunnable skips playing while it
            // is 0.
            soundId = pool.load(context, R.raw.coui_numberpicker_click, 0)
            soundPool = pool
        }
        handler = bgHandler
    }

    fun play() {
        val h = handler ?: return
        // Removing any pending post first means rapid calls leave at most one click queued.
        h.removeCallbacks(playRunnable)
        h.post(playRunnable)
    }
}
