package elmefen.com.ok.ui.activities;

import a.b.c.f;

/**
 * Passes errors from the storage permission request to onCameraPermissionError, which only shows a
 * toast.
 */
final class CameraErrorConsumer implements f {
  private final MainActivity activity;

  private CameraErrorConsumer(MainActivity activity) {
    this.activity = activity;
  }

  public static f create(MainActivity activity) {
    return new CameraErrorConsumer(activity);
  }

  @Override
  public void a(Object throwable) {
    activity.onCameraPermissionError((Throwable) throwable);
  }
}
