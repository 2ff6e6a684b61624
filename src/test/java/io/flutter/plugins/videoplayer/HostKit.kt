package io.flutter.plugins.videoplayer

import android.net.Uri
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import io.flutter.plugin.common.LocalMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

// The host's side shared by the test and the example: answers, media, waiting.
const val PLAYER_CHANNEL = "io.flutter.plugins.videoplayer/exo_plus"

class Answer : MethodChannel.Result {
    var text = ""
    override fun success(result: Any?) { text = "success $result" }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { text = "error $errorCode: $errorMessage" }
    override fun notImplemented() { text = "notImplemented" }
}

/** Sends [method] to the player channel, as Dart would, and returns the answer. */
fun LocalMessenger.ask(method: String, args: Any?) = Answer().also { call(PLAYER_CHANNEL, method, args, it) }.text

/** A 1 s 8 kHz mono WAV tone with one Chinese SRT subtitle, written to [dir]. */
fun makeMedia(dir: File): MediaItem {
    val pcm = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until 8000) pcm.putShort((Math.sin(i * 0.35) * 8000).toInt().toShort())
    val wav = File(dir, "tone.wav")
    wav.writeBytes(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()).putInt(36 + 16000).put("WAVEfmt ".toByteArray()).putInt(16)
        putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        put("data".toByteArray()).putInt(16000)
    }.array() + pcm.array())
    val srt = File(dir, "tone.srt").apply { writeText("1\n00:00:00,000 --> 00:00:00,900\n你好\n") }
    val subtitle = MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(srt))
        .setMimeType(MimeTypes.APPLICATION_SUBRIP).setLanguage("zh").setLabel("中文").build()
    return MediaItem.Builder().setUri(Uri.fromFile(wav)).setSubtitleConfigurations(listOf(subtitle)).build()
}

/** Lets the player's threads work, advancing the main looper's clock, until [done] (or for [steps]). */
fun idleUntil(steps: Int = 1000, done: () -> Boolean = { false }) {
    repeat(steps) {
        if (done()) return
        Thread.sleep(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
    check(steps < 1000) { "timed out" }
}
