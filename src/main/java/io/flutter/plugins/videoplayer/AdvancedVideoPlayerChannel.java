/*
 * Connects Dart method calls on a fixed channel name to VideoPlayer instances held in a
 * LongSparseArray, which the constructor receives rather than creates. Building the object
 * registers it as the channel's handler, and dispose unregisters it. Each call reads a numeric
 * playerId, looks up that player, then dispatches on the method name. Any exception thrown along
 * the way, such as a missing player or a malformed track id, is returned to Dart as an error
 * result. Track ids arrive as "group_track" strings and are passed on as two-element long arrays.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

final class AdvancedVideoPlayerChannel implements MethodChannel.MethodCallHandler {
  private static final String CHANNEL_NAME = "io.flutter.plugins.videoplayer/exo_plus";

  private final Context applicationContext;
  private final LongSparseArray<VideoPlayer> videoPlayers;
  private final MethodChannel channel;

  AdvancedVideoPlayerChannel(
      Context applicationContext,
      BinaryMessenger messenger,
      LongSparseArray<VideoPlayer> videoPlayers) {
    this.applicationContext = applicationContext;
    this.videoPlayers = videoPlayers;
    this.channel = new MethodChannel(messenger, CHANNEL_NAME);
    this.channel.setMethodCallHandler(this);
  }

  void dispose() {
    // Clearing the handler stops further calls reaching this object; the shared player map is left
    // untouched.
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    try {
      Map<?, ?> arguments = call.arguments();
      // A null arguments map or a missing playerId throws here and is reported as an error by the
      // catch below.
      long playerId = ((Number) arguments.get("playerId")).longValue();
      // The player lookup runs before the switch, so an unknown method with a bad playerId gets an
      // error rather than notImplemented.
      VideoPlayer player = getPlayer(playerId);
      switch (call.method) {
        case "getTextTracks":
          result.success(player.getTextTracks());
          return;
        case "selectTextTrack":
          {
            long[] trackId = parseTrackId(arguments.get("trackId"));
            player.selectTextTrack(trackId);
            result.success(null);
            return;
          }
        case "getAudioTrackSupport":
          {
            long[] trackId = parseTrackId(arguments.get("trackId"));
            result.success(player.getAudioTrackSupport(trackId, applicationContext));
            return;
          }
        case "disableTextTrack":
          player.disableTextTrack();
          result.success(null);
          return;
        case "getVideoFormatInfo":
          result.success(player.getVideoFormatInfo());
          return;
        case "getPlaybackCapabilities":
          result.success(player.getPlaybackCapabilities(applicationContext));
          return;
        case "getDecoderBufferedPosition":
          result.success(player.getDecoderBufferedPosition());
          return;
        default:
          result.notImplemented();
      }
    } catch (Exception e) {
      // The message can be null for exceptions built without one.
      result.error("advanced_video_player_error", e.getMessage(), null);
    }
  }

  private VideoPlayer getPlayer(long playerId) {
    VideoPlayer player = videoPlayers.get(playerId);
    if (player == null) {
      throw new IllegalStateException("No player found with playerId <" + playerId + ">.");
    }
    return player;
  }

  // Parses a track id of the form "group_track" into {groupIndex, trackIndex}.
  private long[] parseTrackId(@Nullable Object rawTrackId) {
    // A null id becomes "", which splits into one part and so fails the length check below.
    String trackIdValue = rawTrackId == null ? "" : rawTrackId.toString();
    // "1_3" gives {1, 3}. "1_2_3" has three parts and is rejected. "1_" loses its trailing empty
    // part and is rejected. "a_b" and "_3" pass this check but fail in parseLong.
    String[] parts = trackIdValue.split("_");
    if (parts.length != 2) {
      throw new IllegalArgumentException(
          "Invalid trackId format: \"" + trackIdValue + "\". Expected format: group_track");
    }

    long groupIndex = Long.parseLong(parts[0]);
    long trackIndex = Long.parseLong(parts[1]);
    return new long[] {groupIndex, trackIndex};
  }
}
