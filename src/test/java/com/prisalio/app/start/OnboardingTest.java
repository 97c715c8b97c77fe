/*
 * Tests the three-page onboarding pager, its row of dot indicators and its single continue button,
 * including back navigation. Each test builds the activity into the field, and the helpers look
 * the views up again on every call. assertPage polls until the pager reaches the page before
 * checking the dots and the button text, because the page change is not checked as instantaneous.
 */
package com.prisalio.app.start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.prisalio.app.R;
import com.prisalio.app.TestBackend;
import com.prisalio.app.activities.OnboardingActivity;
import com.prisalio.app.activities.PrivacyPolicyActivity;
import com.prisalio.app.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * Set at the start of each test; the view helpers depend on it being assigned first.
     */
    private OnboardingActivity activity;

    /**
     * The button reads "Continue" on pages 0 and 1 and "Get started" on page 2. The third click
     * clears the first-launch flag, opens the privacy screen with FROM_ONBOARDING set to true, and
     * finishes onboarding.
     */
    @Test
    public void continueWalksThreePagesThenOpensPrivacy() {
        activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertEquals(3, pager().getAdapter().getItemCount());
        assertEquals(3, dots().getChildCount());
        assertActiveDot(0);

        button().performClick();
        assertPage(1, "Continue");
        button().performClick();
        assertPage(2, "Get started");

        button().performClick();
        assertFalse(new Prefs(activity).isFirstLaunch());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FROM_ONBOARDING", false));
        assertTrue(activity.isFinishing());
    }

    /**
     * Two clicks reach page 2, and each back press steps one page back. A back press on page 0
     * finishes the activity without completing onboarding, so the first-launch flag stays set.
     */
    @Test
    public void backStepsBackAPageAndLeavesFromTheFirst() {
        activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        button().performClick();
        button().performClick();
        activity.onBackPressed();
        assertPage(1, "Continue");
        activity.onBackPressed();
        assertPage(0, "Continue");
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(new Prefs(activity).isFirstLaunch());
    }

    private void assertPage(int page, String buttonText) {
        assertTrue(TestBackend.waitFor(() -> pager().getCurrentItem() == page));
        assertActiveDot(page);
        assertEquals(buttonText, button().getText().toString());
    }

    /**
     * Each dot is identified by the drawable resource it was created from, and exactly one of the
     * three must be the active one. The count of 3 is fixed to match the pager.
     */
    private void assertActiveDot(int page) {
        for (int i = 0; i < 3; i++) {
            ImageView dot = (ImageView) dots().getChildAt(i);
            int expected = i == page ? R.drawable.dot_active : R.drawable.dot_inactive;
            assertEquals("dot " + i, expected, shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
    }

    private ViewPager2 pager() {
        return activity.findViewById(R.id.viewPager);
    }

    private LinearLayout dots() {
        return activity.findViewById(R.id.dotsLayout);
    }

    private Button button() {
        return activity.findViewById(R.id.btnContinue);
    }
}
