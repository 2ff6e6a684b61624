/*
 * Checks the player channel's answers. One VideoPlayer, built from makeMedia's WAV and SRT, is
 * registered under id 1. The test waits until its text tracks have loaded, then sends calls with
 * `ask`, which renders the Answer as "success …", "error code: message" or "notImplemented".
 */
package io.flutter.plugins.videoplayer

import android.util.LongSparseArray
import io.flutter.plugin.common.LocalMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdvancedVideoPlayerChannelTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun answersByPlayerAndMethod() {
        val context = RuntimeEnvironment.getApplication()
        val messenger = LocalMessenger()
        val player = VideoPlayer(context, makeMedia(tmp.root))
        AdvancedVideoPlayerChannel(context, messenger, LongSparseArray<VideoPlayer>().apply { put(1, player) })
        // Fails with "timed out" if the tracks are still empty after 1000 steps. Each step
        // advances the looper by 10 ms.
        idleUntil { player.textTracks.isNotEmpty() }
        val known = mapOf("playerId" to 1)

        val tracks = messenger.ask("getTextTracks", known)
        // The success text is the list's toString, so the test checks pieces of it. The "zh" comes
        // from makeMedia's subtitle language.
        assertTrue(tracks, tracks.startsWith("success [{") && "trackId=1_0" in tracks && "language=zh" in tracks)
        // seekTo gets notImplemented from this channel.
        assertEquals("notImplemented", messenger.ask("seekTo", known))
        // An id absent from the LongSparseArray gives an error that names the id.
        assertEquals("error advanced_video_player_error: No player found with playerId <2>.", messenger.ask("getTextTracks", mapOf("playerId" to 2)))
        // A trackId with a hyphen instead of the underscore seen in "trackId=1_0" is rejected as
        // invalid.
        assertTrue(messenger.ask("selectTextTrack", known + ("trackId" to "1-0")).startsWith("error advanced_video_player_error: Invalid trackId"))
    }
}
