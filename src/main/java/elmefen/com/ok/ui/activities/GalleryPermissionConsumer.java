/*
 * Adapts MainActivity to an RxJava Consumer of a permission result: each Boolean goes to
 * openGallery, and requestStoragePermission subscribes it to the combined read-and-write storage
 * request.
 */
package elmefen.com.ok.ui.activities;

import io.reactivex.functions.Consumer;

final class GalleryPermissionConsumer implements Consumer<Boolean> {
  private final MainActivity activity;

  private GalleryPermissionConsumer(MainActivity activity) {
    this.activity = activity;
  }

  public static Consumer<Boolean> create(MainActivity activity) {
    return new GalleryPermissionConsumer(activity);
  }

  @Override
  public void accept(Boolean isAccessGranted) {
    activity.openGallery(isAccessGranted);
  }
}
