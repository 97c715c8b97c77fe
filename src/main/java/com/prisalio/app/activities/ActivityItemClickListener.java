/*
 * Routes a view click to one of three static handlers chosen by the mode fixed at construction.
 * Target and item are stored as plain Objects and cast only at click time, so they must match the
 * types the chosen branch expects.
 */
package com.prisalio.app.activities;

import android.view.View;

import com.prisalio.app.model.ServerItem;

public final class ActivityItemClickListener implements View.OnClickListener {
    public final int mode;

    public final Object target;

    public final Object item;

    public ActivityItemClickListener(Object target, Object item, int mode) {
        this.mode = mode;
        this.target = target;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                MainActivity.animateDrawerClick((MainActivity) target, (View) item, view);
                return;
            case 1:
                MainActivity.animateMenuClick((MainActivity) target, (View) item, view);
                return;
            default:
                // Every mode other than 0 and 1 lands here, so a wrong mode paired with activity
                // objects throws ClassCastException on click.
                ServerActivity.ServerAdapter.onItemClicked((ServerActivity.ServerAdapter) target, (ServerItem) item, view);
                return;
        }
    }
}
