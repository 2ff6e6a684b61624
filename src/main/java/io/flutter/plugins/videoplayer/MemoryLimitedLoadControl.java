/*
 * Supplies a Media3 load control with a time-bounded buffer through a single static factory.
 */
package io.flutter.plugins.videoplayer;

import androidx.media3.exoplayer.DefaultLoadControl;

public final class MemoryLimitedLoadControl {
  private static final int BUFFER_MS = 50_000;

  private MemoryLimitedLoadControl() {}

  public static DefaultLoadControl create() {
    return new DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            BUFFER_MS,
            BUFFER_MS,
            1000,
            2000)
        .setBackBuffer(0, false)
        .build();
  }
}
