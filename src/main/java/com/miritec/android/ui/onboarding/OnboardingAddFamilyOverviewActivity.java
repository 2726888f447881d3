/*
 * Hosts OnboardingAddFamilyOverviewFragment and offers three launchers that share one intent
 * builder and one transition chooser. Three flags travel as intent extras: whether the caller is
 * the progress screen, whether frames animate in, and whether alternate frames are used. The last
 * two are handed to the fragment when it is first added. The from-progress-screen flag later
 * chooses the direction of the back animation, so that it mirrors the direction of the launch.
 */
package com.miritec.android.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.miritec.android.R;
import com.miritec.android.ui.base.NewBaseFragmentActivity;

public class OnboardingAddFamilyOverviewActivity extends NewBaseFragmentActivity {

    private static final String EXTRA_FROM_PROGRESS_SCREEN = "EXTRA_FROM_PROGRESS_SCREEN";
    private static final String EXTRA_ANIMATE_FRAMES_IN = "EXTRA_ANIMATE_FRAMES_IN";
    private static final String EXTRA_ALTERNATE_FRAMES = "EXTRA_ALTERNATE_FRAMES";

    /**
     * Private: the three starters below are its only callers, and each follows the launch with
     * overrideTransition.
     */
    private static Intent createIntent(Context context, boolean isFromProgressScreen, boolean animateFramesIn, boolean alternateFrames) {
        Intent intent = new Intent(context, OnboardingAddFamilyOverviewActivity.class);
        intent.putExtra(EXTRA_FROM_PROGRESS_SCREEN, isFromProgressScreen);
        intent.putExtra(EXTRA_ANIMATE_FRAMES_IN, animateFramesIn);
        intent.putExtra(EXTRA_ALTERNATE_FRAMES, alternateFrames);
        return intent;
    }

    /**
     * isFromActivity is stored under the from-progress-screen key. Alternate frames are always off
     * on this path.
     */
    public static void startForResult(Activity activity, int requestCode, boolean isFromActivity, boolean animateFramesIn) {
        activity.startActivityForResult(createIntent(activity, isFromActivity, animateFramesIn, false), requestCode);
        overrideTransition(activity, isFromActivity, animateFramesIn);
    }

    /**
     * A plain start with no result. It is treated as not coming from the progress screen, so back
     * slides out to the right.
     */
    public static void start(Activity activity, boolean animateFramesIn, boolean alternateFrames) {
        activity.startActivity(createIntent(activity, false, animateFramesIn, alternateFrames));
        overrideTransition(activity, false, animateFramesIn);
    }

    /**
     * Same as startForResult, but the result goes to the fragment and the transition is applied to
     * its host activity.
     */
    public static void startForResultFromFragment(Fragment fragment, int requestCode, boolean isFromActivity, boolean animateFramesIn) {
        fragment.startActivityForResult(createIntent(fragment.getActivity(), isFromActivity, animateFramesIn, false), requestCode);
        overrideTransition(fragment.getActivity(), isFromActivity, animateFramesIn);
    }

    /**
     * From the caller activity the screen enters from the left. Otherwise it enters from the
     * right, or uses the overview open animation when frames animate in.
     */
    private static void overrideTransition(Activity activity, boolean isFromActivity, boolean animateFramesIn) {
        if (!isFromActivity) {
            if (!animateFramesIn) {
                activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            } else {
                activity.overridePendingTransition(R.anim.overview_open_enter, R.anim.overview_open_exit);
            }
        } else {
            activity.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
    }

    @Override
    public int getLayout() {
        return R.layout.activity_onboarding;
    }

    @Override
    public void onBackPressed() {
        // The transition override runs after super.onBackPressed.
        super.onBackPressed();
        // Back reverses the launch direction: from the progress screen the screen leaves to the
        // left, otherwise to the right.
        if (!getIntent().getBooleanExtra(EXTRA_FROM_PROGRESS_SCREEN, false)) {
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        } else {
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        // The fragment is added only when hasFragment reports none.
        if (!hasFragment()) {
            // animateFramesIn defaults to true and alternateFrames defaults to false.
            boolean animateFramesIn = getIntent().getBooleanExtra(EXTRA_ANIMATE_FRAMES_IN, true);
            boolean alternateFrames = getIntent().getBooleanExtra(EXTRA_ALTERNATE_FRAMES, false);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container,
                            OnboardingAddFamilyOverviewFragment.newInstance(animateFramesIn, alternateFrames))
                    .commit();
        }
    }

}
