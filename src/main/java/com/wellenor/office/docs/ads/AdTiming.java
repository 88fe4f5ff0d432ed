package com.wellenor.office.docs.ads;

/**
 * Shortest time between two interstitial ads; the config's ad mode sets it.
 */
public class AdTiming {
    public static long adIntervalMs = 2 * 60 * 1000;
}
