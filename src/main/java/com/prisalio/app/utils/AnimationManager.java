/*
 * A process-wide singleton runs one-shot press, entrance and fade animations and three endless
 * loops: the spinning icon, the status pulse and the toggle pulse. Each loop's animator is kept in
 * a field so a later stop call can cancel it. Starting a loop on a view it already runs on does
 * nothing, and starting it on another view stops the old loop first. cleanup cancels all three
 * loops so none keeps running on the views of a destroyed screen.
 */
package com.prisalio.app.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * The small view animations of the home and category screens. Every method accepts a null view
 * and then does nothing (animateConnectButtonClick still runs its action).
 */
public class AnimationManager {
    private static AnimationManager instance;

    private ObjectAnimator connectingAnimator;
    private ObjectAnimator statusPulseAnimator;
    private ObjectAnimator toggleAnimator;

    public static synchronized AnimationManager getInstance() {
        if (instance == null) {
            instance = new AnimationManager();
        }
        return instance;
    }

    /**
     * A short press: scale down and back. onEnd runs when the animation ends (also when it is
     * cancelled), or at once when view is null.
     */
    public void animateConnectButtonClick(View view, Runnable onEnd) {
        if (view == null) {
            onEnd.run();
            return;
        }
        AnimatorSet set = new AnimatorSet();
        // Keyframes 1, 0.93, 1 shrink the view by 7% at the midpoint and bring it back to full
        // size within 160 ms.
        set.playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.93f, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.93f, 1f));
        set.setDuration(160);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onEnd.run();
            }
        });
        set.start();
    }

    public void animateSelectServerButtonEntrance(View view) {
        if (view == null) return;
        // Alpha is set to 0 before the 150 ms start delay, so the view does not show at full
        // opacity while it waits.
        view.setAlpha(0f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 40f, 0f));
        set.setStartDelay(150);
        set.setDuration(500);
        set.start();
    }

    public void animatePremiumBadgeEntrance(View view) {
        if (view == null) return;
        view.setAlpha(0f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_X, 0.6f, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.6f, 1f));
        set.setStartDelay(300);
        set.setDuration(500);
        // An overshoot tension of 1.5 lets the scale pass 1 briefly before it settles.
        set.setInterpolator(new OvershootInterpolator(1.5f));
        set.start();
    }

    /** Spins the connect icon until stopConnectingState. */
    public void startConnectingState(View icon) {
        if (icon == null) return;
        // isRunning is checked as well, so an animator on the same icon that has already stopped
        // is replaced.
        if (connectingAnimator != null && connectingAnimator.getTarget() == icon
                && connectingAnimator.isRunning()) {
            return;
        }
        // Any loop on another icon is cancelled first. Its rotation stays where the cancel left it
        // until resetConnectingIcon sets it back to 0.
        stopConnectingState();
        connectingAnimator = ObjectAnimator.ofFloat(icon, View.ROTATION, 0f, 360f);
        connectingAnimator.setDuration(1000);
        // Turns 0 to 360 degrees each second, repeated forever at constant speed because of the
        // linear interpolator.
        connectingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        connectingAnimator.setInterpolator(new LinearInterpolator());
        connectingAnimator.start();
    }

    public void stopConnectingState() {
        if (connectingAnimator != null) {
            connectingAnimator.cancel();
            connectingAnimator = null;
        }
    }

    public void resetConnectingIcon(View icon) {
        if (icon == null) return;
        icon.setRotation(0f);
    }

    /** Makes the view VISIBLE and fades it in. */
    public void showConnectionInfo(View view) {
        fadeIn(view);
    }

    /** Fades the view out and sets it GONE. */
    public void hideConnectionInfo(View view) {
        fadeOut(view);
    }

    public void showBanner(View view) {
        fadeIn(view);
    }

    public void hideBanner(View view) {
        fadeOut(view);
    }

    /** Pulses the status dot until stopStatusPulse. */
    public void startStatusPulse(View view) {
        if (view == null) return;
        // Unlike startConnectingState, this check ignores isRunning; only stopStatusPulse clears
        // the field, so a pulse on the same view is never restarted.
        if (statusPulseAnimator != null && statusPulseAnimator.getTarget() == view) {
            return;
        }
        stopStatusPulse();
        statusPulseAnimator = pulse(view, 0.4f, 800);
    }

    public void stopStatusPulse() {
        if (statusPulseAnimator != null) {
            // Cancelling leaves the view at its mid-pulse alpha, so the next line sets the
            // animator's own target back to 1.
            statusPulseAnimator.cancel();
            ((View) statusPulseAnimator.getTarget()).setAlpha(1f);
            statusPulseAnimator = null;
        }
    }

    /**
     * Moves the toggle knob along its track: 0 = left (disconnected), 1 = middle (connecting),
     * 2 = right (connected). The track is the knob's parent.
     */
    public void animateTogglePosition(View toggle, int position) {
        if (toggle == null) return;
        View track = (View) toggle.getParent();
        // range is the free space inside the track's padding once the knob's width is taken.
        // Example: a 200 px track with 10 px padding on each side and a 60 px knob gives a range
        // of 120, so position 1 moves the knob 60 px and position 2 moves it 120 px.
        float range = track.getWidth() - track.getPaddingLeft() - track.getPaddingRight()
                - toggle.getWidth();
        // Clamping at 0 keeps a knob wider than its track, or a track not yet laid out with width
        // 0, at translation 0 instead of a negative value.
        float target = Math.max(0f, range) * position / 2f;
        toggle.animate().translationX(target).setDuration(250).start();
    }

    public void startToggleConnectingAnimation(View toggle) {
        if (toggle == null) return;
        if (toggleAnimator != null && toggleAnimator.getTarget() == toggle) {
            return;
        }
        stopToggleConnectingAnimation(null);
        toggleAnimator = pulse(toggle, 0.5f, 600);
    }

    public void stopToggleConnectingAnimation(View toggle) {
        if (toggleAnimator != null) {
            toggleAnimator.cancel();
            toggleAnimator = null;
        }
        // The alpha reset is separate from the cancel, so a caller can restore a view even when no
        // loop was running.
        if (toggle != null) {
            toggle.setAlpha(1f);
        }
    }

    /** Stops every running loop; called when the home screen is destroyed. */
    public void cleanup() {
        stopConnectingState();
        stopStatusPulse();
        stopToggleConnectingAnimation(null);
    }

    /**
     * Alpha swings from 1 down to minAlpha and back in REVERSE mode, one leg per duration.
     * Example: minAlpha 0.4 with 800 ms gives a full dim-and-back cycle of 1.6 s. The animator is
     * already started when it is returned.
     */
    private static ObjectAnimator pulse(View view, float minAlpha, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, minAlpha);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
        return animator;
    }

    private static void fadeIn(View view) {
        if (view == null) return;
        // Cancelling a pending fade-out first also drops its end action, so a view being hidden is
        // not set GONE after this fade-in starts.
        view.animate().cancel();
        // A view that is already visible fades from its current alpha, so a half-faded view
        // carries on instead of jumping to 0.
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).setDuration(300).start();
    }

    private static void fadeOut(View view) {
        if (view == null) return;
        view.animate().cancel();
        // A view that is already GONE is left alone; any other view fades from its current alpha
        // and becomes GONE only when the fade completes.
        if (view.getVisibility() == View.GONE) return;
        view.animate().alpha(0f).setDuration(300).withEndAction(() -> view.setVisibility(View.GONE)).start();
    }
}
