// Stand-in for the Flutter engine's video_player plug-in: a small VideoPlayer over media3's ExoPlayer.
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Track ids are {group index, track index} into the player's current tracks. */
public final class VideoPlayer {
  private final ExoPlayer player;

  /** Builds the player with {@link MemoryLimitedLoadControl} and starts preparing {@code item}. */
  public VideoPlayer(Context context, MediaItem item) {
    player = new ExoPlayer.Builder(context).setLoadControl(MemoryLimitedLoadControl.create()).build();
    player.setMediaItem(item);
    player.prepare();
  }

  public List<Map<String, Object>> getTextTracks() {
    List<Map<String, Object>> tracks = new ArrayList<>();
    List<Tracks.Group> groups = player.getCurrentTracks().getGroups();
    for (int g = 0; g < groups.size(); g++) {
      Tracks.Group group = groups.get(g);
      if (group.getType() != C.TRACK_TYPE_TEXT) continue;
      for (int t = 0; t < group.length; t++) {
        Format f = group.getTrackFormat(t);
        Map<String, Object> track = new HashMap<>();
        track.put("trackId", g + "_" + t);
        track.put("language", f.language);
        track.put("label", f.label);
        track.put("selected", group.isTrackSelected(t));
        tracks.add(track);
      }
    }
    return tracks;
  }

  public void selectTextTrack(long[] trackId) {
    Tracks.Group group = group(trackId, C.TRACK_TYPE_TEXT);
    player.setTrackSelectionParameters(
        player.getTrackSelectionParameters().buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), (int) trackId[1]))
            .build());
  }

  public Map<String, Object> getAudioTrackSupport(long[] trackId, Context context) {
    Tracks.Group group = group(trackId, C.TRACK_TYPE_AUDIO);
    Format f = group.getTrackFormat((int) trackId[1]);
    Map<String, Object> support = new HashMap<>();
    support.put("mimeType", f.sampleMimeType);
    support.put("channelCount", f.channelCount);
    support.put("sampleRate", f.sampleRate);
    support.put("supported", group.isTrackSupported((int) trackId[1]));
    support.put("passthrough", audioCapabilities(context).isPassthroughPlaybackSupported(f, AudioAttributes.DEFAULT));
    return support;
  }

  public void disableTextTrack() {
    player.setTrackSelectionParameters(
        player.getTrackSelectionParameters().buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build());
  }

  /** The playing video's size, and its format when a video track is selected. */
  public Map<String, Object> getVideoFormatInfo() {
    Format f = player.getVideoFormat();
    Map<String, Object> info = new HashMap<>();
    info.put("width", player.getVideoSize().width);
    info.put("height", player.getVideoSize().height);
    info.put("mimeType", f == null ? null : f.sampleMimeType);
    info.put("frameRate", f == null ? null : (double) f.frameRate);
    info.put("bitrate", f == null ? null : f.bitrate);
    return info;
  }

  /** The device's audio output channels and the MIME types its decoders take. */
  public Map<String, Object> getPlaybackCapabilities(Context context) {
    TreeSet<String> types = new TreeSet<>();
    for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
      if (!codec.isEncoder()) {
        for (String type : codec.getSupportedTypes()) types.add(type);
      }
    }
    Map<String, Object> caps = new HashMap<>();
    caps.put("maxAudioChannels", audioCapabilities(context).getMaxChannelCount());
    caps.put("decoderTypes", new ArrayList<>(types));
    return caps;
  }

  public long getDecoderBufferedPosition() {
    return player.getBufferedPosition();
  }

  private Tracks.Group group(long[] trackId, int type) {
    Tracks.Group group = player.getCurrentTracks().getGroups().get((int) trackId[0]);
    if (group.getType() != type) {
      throw new IllegalArgumentException("Track group " + trackId[0] + " is not of type " + type);
    }
    return group;
  }

  private static AudioCapabilities audioCapabilities(Context context) {
    return AudioCapabilities.getCapabilities(context, AudioAttributes.DEFAULT, null);
  }
}
