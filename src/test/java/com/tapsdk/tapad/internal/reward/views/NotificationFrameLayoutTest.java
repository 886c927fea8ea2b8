/*
 * Robolectric tests of the reward banner's show, slide-in, click, auto-dismiss and vibration
 * behaviour. Each test adds a fresh NotificationFrameLayout with its RewardConfig to a FrameLayout
 * content view and calls start(). Looper-driven timing is advanced with idleFor. waitAndIdle also
 * sleeps in real time first, because the vibration budget left after hiding is measured against
 * real elapsed time. Vibration is read from the shadow system vibrator, which all banners in a
 * test share.
 */
package com.tapsdk.tapad.internal.reward.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.RewardConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationFrameLayoutTest {

    private Activity activity;
    private FrameLayout parent;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        activity.setContentView(parent);
    }

    @Test
    public void startShowsSlidesInAndReportsClicks() {
        // No show delay, no auto-dismiss, and a 100 ms slide-in.
        RewardConfig config = config(0L, 0L);
        boolean[] clicked = {false};

        NotificationFrameLayout banner = attach(config);
        // The one-element array lets the lambda record the click.
        banner.clickListener = () -> clicked[0] = true;
        // Starting from GONE means a VISIBLE result proves that start() shows the banner.
        banner.setVisibility(View.GONE);
        banner.start();

        assertEquals(View.VISIBLE, banner.getVisibility());
        // 200 ms is past the 100 ms animation, so the margin has reached its final portrait value
        // of 46 dp.
        idleFor(200);
        assertEquals(px(46), topMargin(banner));
        banner.performClick();
        assertTrue(clicked[0]);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeSlidesInToConfiguredMargin() {
        RewardConfig config = config(0L, 0L);
        config.landscapeTopMargin = 12;

        attach(config).start();

        idleFor(200);
        // The banner is the parent's only child, so it sits at index 0.
        assertEquals(px(12), topMargin((NotificationFrameLayout) parent.getChildAt(0)));
    }

    @Test
    public void delayedShowWaitsAndNeedsAttachment() throws InterruptedException {
        // A 30 ms delay keeps the banner hidden right after start(); a 150 ms sleep plus 200 ms of
        // looper time is enough to show it.
        RewardConfig config = config(30L, 0L);
        NotificationFrameLayout banner = attach(config);
        banner.setVisibility(View.GONE);
        banner.start();
        assertEquals(View.GONE, banner.getVisibility());
        waitAndIdle(150);
        assertEquals(View.VISIBLE, banner.getVisibility());

        NotificationFrameLayout detached = attach(config);
        detached.setVisibility(View.GONE);
        detached.start();
        // Detached before the delay ends; after re-attaching and running due tasks it stays
        // hidden, so a show that was pending while detached is dropped.
        parent.removeView(detached);
        waitAndIdle(150);
        parent.addView(detached, params());
        idleFor(0);
        assertEquals(View.GONE, detached.getVisibility());
    }

    @Test
    public void vibrationNeedsPermissionAndKeepsItsBudgetAcrossHiding() throws InterruptedException {
        RewardConfig config = config(0L, 0L);
        config.vibrateEnabled = true;
        config.vibrateDuration = 300L;
        attach(config).start();
        // Vibration is enabled but the VIBRATE permission is not yet granted, so nothing vibrates.
        assertFalse(vibrator().isVibrating());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
        NotificationFrameLayout banner = attach(config);
        banner.start();
        assertTrue(vibrator().isVibrating());

        // About 50 ms of the 300 ms budget is used before hiding, so the remainder saved at the
        // hide is roughly 250 ms and always below 300.
        Thread.sleep(50);
        banner.setVisibility(View.GONE);
        assertFalse(vibrator().isVibrating());
        long left = banner.vibrateRemaining;
        assertTrue(left > 0 && left < 300L);

        // Showing again resumes with only the remainder. After it runs out, vibration stops and
        // the saved remainder is 0.
        banner.setVisibility(View.VISIBLE);
        assertTrue(vibrator().isVibrating());
        waitAndIdle(left + 150);
        assertFalse(vibrator().isVibrating());
        assertEquals(0L, banner.vibrateRemaining);

        // A new start() vibrates again after the budget was used up. Detaching stops it, and
        // re-attaching does not resume it.
        banner.start();
        assertTrue(vibrator().isVibrating());
        parent.removeView(banner);
        assertFalse(vibrator().isVibrating());
        parent.addView(banner, params());
        assertFalse(vibrator().isVibrating());
    }

    @Test
    public void autoDismissHidesAndEndsVibration() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
        RewardConfig config = config(0L, 40L);
        config.vibrateEnabled = true;
        // The 40 ms auto-dismiss comes long before the 10 s budget runs out, so the dismissal
        // itself must stop vibration, and a later show must not restart it.
        config.vibrateDuration = 10000L;
        NotificationFrameLayout banner = attach(config);
        banner.start();
        assertTrue(vibrator().isVibrating());

        waitAndIdle(150);

        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(vibrator().isVibrating());
        banner.setVisibility(View.VISIBLE);
        assertFalse(vibrator().isVibrating());
    }

    /**
     * The 100 ms animation stays the same in every test so the 200 ms idles always outlast it.
     */
    private RewardConfig config(long showDelay, long autoDismissDelay) {
        RewardConfig config = new RewardConfig();
        config.showDelay = showDelay;
        config.autoDismissDelay = autoDismissDelay;
        config.animationDuration = 100L;
        return config;
    }

    private NotificationFrameLayout attach(RewardConfig config) {
        NotificationFrameLayout banner = new NotificationFrameLayout(activity);
        // The config is set before the banner is attached or started, as in every test here.
        banner.config = config;
        parent.addView(banner, params());
        return banner;
    }

    private static FrameLayout.LayoutParams params() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
    }

    /**
     * Same rounding as DisplayUtils.dp2px, but using the activity's density, so at density 1 it
     * gives 46 px for 46 dp.
     */
    private int px(int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    private static int topMargin(View view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    /**
     * Advances the paused main looper's clock and runs every task that falls due by then.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Real time passes first, then 200 ms of looper time, so both kinds of delay have run out.
     */
    private static void waitAndIdle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        idleFor(200);
    }
}
