/*
 * Adapts MainActivity to an RxJava error Consumer: each Throwable goes to onCameraPermissionError,
 * and MainActivity subscribes it as the error handler of its storage-permission request.
 */
package elmefen.com.ok.ui.activities;

import io.reactivex.functions.Consumer;

final class CameraErrorConsumer implements Consumer<Throwable> {
  private final MainActivity activity;

  private CameraErrorConsumer(MainActivity activity) {
    this.activity = activity;
  }

  public static Consumer<Throwable> create(MainActivity activity) {
    return new CameraErrorConsumer(activity);
  }

  @Override
  public void accept(Throwable throwable) {
    activity.onCameraPermissionError(throwable);
  }
}
