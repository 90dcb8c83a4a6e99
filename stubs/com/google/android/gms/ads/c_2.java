// Stand-in for the ad service's ad request and its builder.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class c_2 {

    /** The test-device id of the emulator. */
    public static final String a = "emulator";

    private final List<String> testDevices;

    private c_2(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static class a_2 {
        private final List<String> testDevices = new ArrayList<>();

        /** Adds a test device. */
        public a_2 b(String device) {
            testDevices.add(device);
            return this;
        }

        public c_2 a() {
            return new c_2(testDevices);
        }
    }
}
