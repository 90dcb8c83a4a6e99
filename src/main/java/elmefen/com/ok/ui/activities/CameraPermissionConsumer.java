package elmefen.com.ok.ui.activities;

import a.b.c.f;

/**
 * Passes the camera permission result to openCamera; a null value throws on unboxing there.
 */
final class CameraPermissionConsumer implements f {
  private final MainActivity activity;

  private CameraPermissionConsumer(MainActivity activity) {
    this.activity = activity;
  }

  public static f create(MainActivity activity) {
    return new CameraPermissionConsumer(activity);
  }

  @Override
  public void a(Object aBoolean) {
    activity.openCamera((Boolean) aBoolean);
  }
}
