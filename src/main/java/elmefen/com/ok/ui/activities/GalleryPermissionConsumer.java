package elmefen.com.ok.ui.activities;

import a.b.c.f;

/**
 * Passes the storage permission result to openGallery; a null value throws on unboxing there.
 */
final class GalleryPermissionConsumer implements f {
  private final MainActivity activity;

  private GalleryPermissionConsumer(MainActivity activity) {
    this.activity = activity;
  }

  public static f create(MainActivity activity) {
    return new GalleryPermissionConsumer(activity);
  }

  @Override
  public void a(Object aBoolean) {
    activity.openGallery((Boolean) aBoolean);
  }
}
