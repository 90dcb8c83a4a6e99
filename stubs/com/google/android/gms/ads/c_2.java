// Stand-in for the ad service's ad request and its builder; no ad network reads it here.
package com.google.android.gms.ads;

public class c_2 {

    /** The test-device id of the emulator. */
    public static final String a = "emulator";

    public static class a_2 {

        /** Adds a test device. */
        public a_2 b(String device) {
            return this;
        }

        public c_2 a() {
            return new c_2();
        }
    }
}
