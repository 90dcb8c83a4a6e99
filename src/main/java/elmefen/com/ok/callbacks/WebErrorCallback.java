/*
 * Callback for error pages and the permission requests an upload needs.
 */
package elmefen.com.ok.callbacks;

public interface WebErrorCallback {

    void showErrorPage(int errorCode);

    void requestCameraPermission();

    void requestStoragePermission();
}
