/*
 * Keeps the MainView it is constructed with.
 */
package elmefen.com.ok.web;

import elmefen.com.ok.callbacks.MainView;

public class PageLoader {

    private final MainView view;

    public PageLoader(MainView view) {
        this.view = view;
    }
}
