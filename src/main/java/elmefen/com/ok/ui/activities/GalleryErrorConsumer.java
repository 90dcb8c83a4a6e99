/*
 * Adapts MainActivity to an RxJava error Consumer: each Throwable goes to
 * onGalleryPermissionError, and MainActivity subscribes it as the error handler of its
 * camera-permission request.
 */
package elmefen.com.ok.ui.activities;

import io.reactivex.functions.Consumer;

final class GalleryErrorConsumer implements Consumer<Throwable> {
  private final MainActivity activity;

  private GalleryErrorConsumer(MainActivity activity) {
    this.activity = activity;
  }

  public static Consumer<Throwable> create(MainActivity activity) {
    return new GalleryErrorConsumer(activity);
  }

  @Override
  public void accept(Throwable throwable) {
    activity.onGalleryPermissionError(throwable);
  }
}
