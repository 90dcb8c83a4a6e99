package elmefen.com.ok.ui.activities;

import a.b.c.f;

/**
 * Passes errors from the camera permission request to onGalleryPermissionError, which only shows a
 * toast.
 */
final class GalleryErrorConsumer implements f {
  private final MainActivity activity;

  private GalleryErrorConsumer(MainActivity activity) {
    this.activity = activity;
  }

  public static f create(MainActivity activity) {
    return new GalleryErrorConsumer(activity);
  }

  @Override
  public void a(Object throwable) {
    activity.onGalleryPermissionError((Throwable) throwable);
  }
}
