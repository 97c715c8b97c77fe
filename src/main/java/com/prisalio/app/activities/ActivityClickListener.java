/*
 * Routes a click to one of three static handlers chosen by caseIndex: 0 and 1 go to
 * CategoryDetailActivity's back and connect-card handlers, and any other value goes to
 * OnboardingActivity's continue handler.
 */
package com.prisalio.app.activities;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public final class ActivityClickListener implements View.OnClickListener {
    public final int caseIndex;
    public final AppCompatActivity activity;


    public ActivityClickListener(final AppCompatActivity activity, final int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        // The activity is cast to the type each case expects, so a listener built with the wrong
        // activity for its caseIndex throws ClassCastException on click.
        switch (this.caseIndex) {
            default: {
                OnboardingActivity.handleContinueClick((OnboardingActivity)this.activity, view);
                break;
            }
            case 0: {
                CategoryDetailActivity.backClicked((CategoryDetailActivity)this.activity, view);
                break;
            }
            case 1: {
                CategoryDetailActivity.connectCardClicked((CategoryDetailActivity)this.activity, view);
                break;
            }
        }
    }


}
