package elmefen.com.ok.ui.activities;

import io.reactivex.functions.Consumer;

/**
 * Passes errors from the camera permission request to onGalleryPermissionError, which only shows a
 * toast.
 */
final class GalleryErrorConsumer implements Consumer {
  private final MainActivity activity;

  private GalleryErrorConsumer(MainActivity activity) {
    this.activity = activity;
  }

  public static Consumer create(MainActivity activity) {
    return new GalleryErrorConsumer(activity);
  }

  @Override
  public void accept(Object throwable) {
    activity.onGalleryPermissionError((Throwable) throwable);
  }
}
