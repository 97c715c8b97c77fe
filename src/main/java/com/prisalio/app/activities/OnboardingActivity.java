/*
 * Runs a fixed three-page onboarding pager with a row of page dots and one button that either
 * advances or finishes. The pager's page-change callback is the only place that updates
 * currentPage, the dots and the button text. Both the button and back press just move the pager
 * and let that callback follow. On the last page, the button marks first launch as done in Prefs
 * and replaces the task with the privacy policy screen.
 */
package com.prisalio.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.prisalio.app.R;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.Res;

/**
 * Экран онбординга с ViewPager2
 */
public class OnboardingActivity extends AppCompatActivity {

    private static final String TAG = "OnboardingActivity";
    /**
     * Must equal the adapter's page count of three layouts. The dots array and the last-page
     * checks are sized and compared by it.
     */
    private static final int TOTAL_PAGES = 3;

    private ViewPager2 viewPager;
    private LinearLayout dotsLayout;
    private Button btnContinue;
    private ImageView[] dots;
    /**
     * Mirror of the pager's selected position, written only by onPageSelected.
     */
    private int currentPage = 0;

    // Entry points used by the shared callback classes
    public static void handleContinueClick(OnboardingActivity activity, View view) {
        activity.handleContinueClick(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(this, "activity_onboarding"));

        // Views are looked up first because every setup step below dereferences them. setupDots
        // allocates the array that updateDots indexes.
        initViews();
        setupViewPager();
        setupDots();
        setupButton();
    }

    private void initViews() {
        viewPager = findViewById(Res.id(this, "viewPager"));
        dotsLayout = findViewById(Res.id(this, "dotsLayout"));
        btnContinue = findViewById(Res.id(this, "btnContinue"));
    }

    private void setupViewPager() {
        OnboardingAdapter adapter = new OnboardingAdapter(this);
        viewPager.setAdapter(adapter);

        // Слушатель изменения страницы
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // setCurrentItem from the button or back press also lands here, so this keeps
                // currentPage, the dots and the label in step.
                currentPage = position;
                updateDots(position);
                updateButton(position);
            }
        });
    }

    private void setupDots() {
        dots = new ImageView[TOTAL_PAGES];
        dotsLayout.removeAllViews();

        for (int i = 0; i < TOTAL_PAGES; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dot_inactive));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // setMargins takes raw pixels, so the gap does not scale with screen density.
            params.setMargins(8, 0, 8, 0);
            dotsLayout.addView(dots[i], params);
        }

        // Устанавливаем первый dot активным
        updateDots(0);
    }

    private void updateDots(int position) {
        for (int i = 0; i < TOTAL_PAGES; i++) {
            int drawableRes = (i == position) ? R.drawable.dot_active : R.drawable.dot_inactive;
            dots[i].setImageDrawable(ContextCompat.getDrawable(this, drawableRes));
        }
    }

    private void setupButton() {
        btnContinue.setOnClickListener(this::handleContinueClick);
    }

    private void handleContinueClick(View view) {
        // With three pages, a tap on page 0 or 1 moves to page 1 or 2, and a tap on page 2
        // finishes.
        if (currentPage < TOTAL_PAGES - 1) {
            // Переходим на следующую страницу
            viewPager.setCurrentItem(currentPage + 1);
        } else {
            // Последняя страница - завершаем онбординг
            finishOnboarding();
        }
    }

    private void updateButton(int position) {
        // The last page gets the start label and every other page the continue label; this runs
        // only on page changes.
        if (position == TOTAL_PAGES - 1) {
            btnContinue.setText(Res.string(this, "onboarding_start"));
        } else {
            btnContinue.setText(Res.string(this, "onboarding_continue"));
        }
    }

    private void finishOnboarding() {
        // Помечаем, что онбординг пройден
        Prefs prefs = new Prefs(this);
        // Recorded before navigating, because this activity is finished right after.
        prefs.setFirstLaunchCompleted();

        // Переходим на Privacy Screen
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        intent.putExtra("FROM_ONBOARDING", true);
        // Clearing the task removes onboarding from the back stack, so back from the privacy
        // screen cannot return here; FROM_ONBOARDING is passed as true alongside.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        startActivity(intent);
        finish();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // Можно вернуться на предыдущую страницу
        if (currentPage > 0) {
            // Steps back one page instead of leaving; on page 0, the default back handling runs.
            viewPager.setCurrentItem(currentPage - 1);
        } else {
            // Если первая страница - стандартное поведение
            super.onBackPressed();
        }
    }



}
