/*
 * Supplies the three static onboarding page layouts to the pager. Each position is its own view
 * type, so onCreateViewHolder inflates the layout at that index, and a holder is never rebound to
 * another page; binding does nothing.
 */
package com.prisalio.app.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prisalio.app.R;

/**
 * Адаптер для ViewPager2 с тремя страницами онбординга
 */
public class OnboardingAdapter extends RecyclerView.Adapter<OnboardingAdapter.OnboardingViewHolder> {

    /**
     * Used only to obtain a LayoutInflater.
     */
    private final Context context;

    // Массив layout'ов для каждой страницы
    private final int[] layouts = {
            R.layout.onboarding_page_1,
            R.layout.onboarding_page_2,
            R.layout.onboarding_page_3
    };

    public OnboardingAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public OnboardingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType equals the position here, and the item count is the array length, so the index
        // always names that page's layout.
        View view = LayoutInflater.from(context).inflate(layouts[viewType], parent, false);
        return new OnboardingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OnboardingViewHolder holder, int position) {
        // Статические страницы онбординга, привязка данных не требуется
    }

    @Override
    public int getItemCount() {
        return layouts.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every page a distinct view type, which onCreateViewHolder
        // relies on to pick the layout.
        return position;
    }

    public static class OnboardingViewHolder extends RecyclerView.ViewHolder {
        public OnboardingViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
