/*
 * Plain mutable holder for the reward banner's timing, vibration and landscape settings; every
 * field starts at zero or false, and the banner tests fill in only the ones they exercise.
 */
package com.tapsdk.tapad;

/**
 * Settings of the reward notification banner, filled in by the ad's host.
 */
public class RewardConfig {

    /** Milliseconds before the banner shows; 0 shows it at once. */
    public long showDelay;

    /** Milliseconds of the slide-in. */
    public long animationDuration;

    /** Milliseconds after showing before the banner hides; 0 or less keeps it. */
    public long autoDismissDelay;

    /** Milliseconds of vibration while the banner is visible. */
    public long vibrateDuration;

    /** Final top margin in landscape, in dp. */
    public int landscapeTopMargin;

    /**
     * Starts false; the banner tests set it together with a positive vibrateDuration, and
     * vibration is still absent until the VIBRATE permission is granted.
     */
    public boolean vibrateEnabled;
}
