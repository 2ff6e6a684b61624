// Stand-in for the Flutter engine: called members only.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
  /** Creation params arrive here already decoded, so the codec goes unused. */
  public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {}

  /** {@code args} are the creation params, handed over as decoded objects. */
  public abstract PlatformView create(Context context, int viewId, Object args);
}
