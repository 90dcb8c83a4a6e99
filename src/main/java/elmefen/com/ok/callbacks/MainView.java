/*
 * Callback for showing and hiding a progress indicator around page loads.
 */
package elmefen.com.ok.callbacks;

public interface MainView {

    void showProgress();

    void hideProgress();
}
