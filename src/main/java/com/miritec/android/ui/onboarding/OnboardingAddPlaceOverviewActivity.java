/*
 * Hosts a NoPlacesFragment created with true and is launched for a result from a fragment. The
 * isFromPlaceList flag is stored under the from-progress-screen key and sets the direction both
 * ways. Launched from the place list, the screen enters from the left and leaves to the left on
 * back. Otherwise it enters from the right and leaves to the right.
 */
package com.miritec.android.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.miritec.android.R;
import com.miritec.android.ui.base.NewBaseFragmentActivity;

public class OnboardingAddPlaceOverviewActivity extends NewBaseFragmentActivity {

    private static final String EXTRA_FROM_PROGRESS_SCREEN = "EXTRA_FROM_PROGRESS_SCREEN";

    /**
     * The transition is applied to the fragment's host activity right after the launch.
     */
    public static void start(Fragment fragment, int requestCode, boolean isFromPlaceList) {
        fragment.startActivityForResult(createIntent(fragment.getActivity(), isFromPlaceList), requestCode);
        if (!isFromPlaceList) {
            fragment.getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        } else {
            fragment.getActivity().overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
    }

    private static Intent createIntent(Context context, boolean isFromPlaceList) {
        Intent intent = new Intent(context, OnboardingAddPlaceOverviewActivity.class);
        intent.putExtra(EXTRA_FROM_PROGRESS_SCREEN, isFromPlaceList);
        return intent;
    }

    @Override
    public int getLayout() {
        return R.layout.activity_onboarding;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Defaults to false, which gives the exit to the right.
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
            NoPlacesFragment noPlaceFragment = NoPlacesFragment.newInstance(true);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, noPlaceFragment)
                    .commit();
        }
    }
}
