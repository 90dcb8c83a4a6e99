/*
 * Adapts MainActivity to an RxJava Consumer of a permission result: each Boolean goes to
 * openCamera, and requestCameraPermission subscribes it to the camera-permission request.
 */
package elmefen.com.ok.ui.activities;

import io.reactivex.functions.Consumer;

final class CameraPermissionConsumer implements Consumer<Boolean> {
  private final MainActivity activity;

  private CameraPermissionConsumer(MainActivity activity) {
    this.activity = activity;
  }

  public static Consumer<Boolean> create(MainActivity activity) {
    return new CameraPermissionConsumer(activity);
  }

  @Override
  public void accept(Boolean isAccessGranted) {
    activity.openCamera(isAccessGranted);
  }
}
