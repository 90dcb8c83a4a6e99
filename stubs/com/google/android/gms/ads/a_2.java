// Stand-in for the ad service's ad listener: every event does nothing unless overridden.
package com.google.android.gms.ads;

public class a_2 {

    /** The ad loaded. */
    public void a() {
    }

    /** The ad failed to load. */
    public void a(int errorCode) {
    }

    /** The ad was closed. */
    public void c() {
    }
}
