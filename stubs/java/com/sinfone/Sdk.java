// Stand-in for com.sinfone.Sdk, the AP02 device's "sinfone_sdk" system service that drives its
// power lines; no package registry serves it and nothing registers it on other devices.
package com.sinfone;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the last value set on each pin.
 */
public class Sdk {

    private final Map<Integer, Integer> values = new HashMap<>();

    public void setIo(int pin, int direction, int value) {
        values.put(pin, value);
    }
}
