/*
 * Shows a notification view that slides down from the top edge by animating its top margin, may
 * vibrate for a set time, and may hide itself after a delay. start() hooks up the click callback
 * and runs show() either at once or after showDelay, posted to the UI thread. startVibration, both
 * visibility callbacks and detach share the vibration state. vibrateRemaining holds the
 * milliseconds still owed, vibrating says whether a waveform is playing, and vibrateStartTime lets
 * a pause subtract the time already used. config must be set before start(), which does nothing
 * while it is null.
 */
package com.tapsdk.tapad.internal.reward.views;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.DisplayUtils;
import com.tapsdk.tapad.PermissionUtils;
import com.tapsdk.tapad.RewardConfig;

import java.util.Timer;
import java.util.TimerTask;

public class NotificationFrameLayout extends FrameLayout {

    /**
     * Read by start() and show() for delays, durations, vibration and the landscape margin.
     */
    public RewardConfig config;
    public Vibrator vibrator;
    public Timer vibrateTimer;
    /**
     * Wall-clock milliseconds at which the current vibration began, used to work out how much time
     * is left when it is paused.
     */
    public long vibrateStartTime;
    /**
     * Milliseconds of vibration still owed; it shrinks on each pause and is set to 0 when
     * vibration ends, on dismissal and on detach.
     */
    public long vibrateRemaining;
    public boolean vibrating = false;
    public ClickListener clickListener;

    /**
     * Repeat index for createWaveform: 0 loops the pattern from its first entry, so the motor
     * keeps running until cancel() is called.
     */
    public static final int DEFAULT_FLAG = 0;

    public NotificationFrameLayout(Context context) {
        super(context);
        inflateLayout(context);
    }

    public NotificationFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public NotificationFrameLayout(Context context, AttributeSet attrs,
        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    public NotificationFrameLayout(Context context, AttributeSet attrs,
        int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateLayout(context);
    }

    public final void start() {
        if (config == null) {
            return;
        }
        setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onClick2();
            }
        });
        if (config.showDelay == 0) {
            show();
        } else {
            // The task runs on the Timer's background thread, so show() is posted to the UI
            // thread, and it is skipped if the view has been detached in the meantime.
            Timer showTimer = new Timer();
            showTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Only one run is needed, and cancelling the Timer lets its thread exit.
                    showTimer.cancel();
                    if (isAttachedToWindow()) {
                        post(() -> {
                            show();
                        });
                    }
                }
            }, config.showDelay);
        }
    }

    /**
     * Each constructor calls this, so the inflated content is attached as this layout's children.
     */
    public final void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.tapad_window_novigation, this, true);
    }

    /**
     * The parent must give this view MarginLayoutParams, because every animation frame casts to
     * that type.
     */
    public final void show() {
        setVisibility(VISIBLE);
        int startTopMargin = DisplayUtils.dp2px(0);
        int endTopMargin = DisplayUtils.dp2px(46);
        try {
            // In landscape the final top margin comes from the config instead of 46dp.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                endTopMargin = DisplayUtils.dp2px(config.landscapeTopMargin);
            }
        } catch (Exception e) {
            //参数不符合预期时使用默认值
        }

        // Each frame writes the animated value into topMargin and reapplies the params, so the
        // parent lays the view out again at its new position.
        ValueAnimator animator = ValueAnimator.ofInt(startTopMargin, endTopMargin);
        animator.setDuration(config.animationDuration);
        animator.addUpdateListener(valueAnimator -> {
            int value = (int) valueAnimator.getAnimatedValue();
            MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
            params.topMargin = value;
            setLayoutParams(params);
        });
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // A tap haptic marks the moment the view reaches its final position.
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            }
        });
        animator.start();
        if (config.vibrateEnabled && PermissionUtils.hasPermission(getContext(), Manifest.permission.VIBRATE)) {
            // The full duration is loaded first because startVibration returns at once when
            // nothing remains.
            vibrateRemaining = config.vibrateDuration;
            startVibration();
        }

        // With a delay of 0 or less the view stays shown until it is hidden some other way.
        if (config.autoDismissDelay > 0) {
            Timer dismissTimer = new Timer();
            dismissTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // One task only: ending the timer lets its thread exit.
                    dismissTimer.cancel();
                    if (isAttachedToWindow()) {
                        post(() -> {
                            // setVisibility(GONE) triggers onVisibilityChanged, which may save a
                            // leftover time. Zeroing vibrateRemaining after that call stops the
                            // next VISIBLE from restarting vibration.
                            setVisibility(GONE);
                            vibrating = false;
                            vibrateRemaining = 0;
                            if (vibrateTimer != null) {
                                vibrateTimer.cancel();
                                vibrateTimer = null;
                            }

                            if (vibrator != null) {
                                vibrator.cancel();
                            }
                        });
                    }
                }
            }, config.autoDismissDelay);
        }
    }

    /**
     * Fired for clicks anywhere on this layout once start() has run.
     */
    public interface ClickListener {

        void onClick2();
    }

    /**
     * Plays a waveform that repeats with no end and arms a Timer that posts a stop after
     * vibrateRemaining ms. For example, 3000 remaining means the motor stops about 3000ms later.
     */
    public final void startVibration() {
        if (vibrateRemaining <= 0) { return; }
        vibrator =
            (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {0, 10000};
        vibrator
            .vibrate(VibrationEffect.createWaveform(pattern, DEFAULT_FLAG));
        vibrating = true;
        vibrateStartTime = System.currentTimeMillis();
        // Cancelling the previous Timer ensures only one stop is ever pending.
        if (vibrateTimer != null) {
            vibrateTimer.cancel();
        }
        vibrateTimer = new Timer();
        vibrateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                post(() -> {
                    vibrating = false;
                    vibrateRemaining = 0;
                    if (vibrateTimer != null) {
                        vibrateTimer.cancel();
                        vibrateTimer = null;
                    }
                    if (vibrator != null) {
                        vibrator.cancel();
                    }
                });
            }
        }, vibrateRemaining);
    }

    /**
     * Dropping the remaining time ensures a later reattach or visibility change does not resume
     * vibration.
     */
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        vibrating = false;
        vibrateRemaining = 0;
        if (vibrateTimer != null) {
            vibrateTimer.cancel();
            vibrateTimer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            // Resumes only the time left over from a pause, for example 1800ms if 3000 were owed
            // and 1200 had run.
            if (!vibrating && vibrateRemaining > 0) {
                if (PermissionUtils.hasPermission(getContext(), Manifest.permission.VIBRATE)) {
                    startVibration();
                }
            }
        } else {
            if (vibrating) {
                long elapsed = System.currentTimeMillis() - vibrateStartTime;
                // Subtracts the time already used, so 3000 owed with 1200 elapsed leaves 1800.
                // Math.max keeps the result at 0 if the timer was late.
                vibrateRemaining = Math.max(0, vibrateRemaining - elapsed);
                vibrating = false;
                if (vibrateTimer != null) {
                    vibrateTimer.cancel();
                    vibrateTimer = null;
                }
                if (vibrator != null) {
                    vibrator.cancel();
                }
            }
        }

    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            if (!vibrating && vibrateRemaining > 0) {
                if (PermissionUtils.hasPermission(getContext(), Manifest.permission.VIBRATE)) {
                    startVibration();
                }
            }
        } else {
            if (vibrating) {
                long elapsed = System.currentTimeMillis() - vibrateStartTime;
                vibrateRemaining = Math.max(0, vibrateRemaining - elapsed);
                vibrating = false;
                if (vibrateTimer != null) {
                    vibrateTimer.cancel();
                    vibrateTimer = null;
                }
                if (vibrator != null) {
                    vibrator.cancel();
                }
            }
        }

    }
}
