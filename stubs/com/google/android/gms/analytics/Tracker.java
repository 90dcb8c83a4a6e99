// Stand-in for the analytics service's tracker: it keeps the screen name and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String screenName;

    /** Sets the screen name for the hits that follow. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit; there is no analytics service to send it to. */
    public void send(Map<String, String> hit) {
    }
}
