/*
 * Hosts OnboardingAddKidsFragment. It is launched for a result from a fragment, with a circle id,
 * a map from contact ids to names and an onboarding flag carried as intent extras. Outside
 * onboarding the launch has no animation; during onboarding a push animation plays. onCreate hides
 * the action bar and adds the fragment only when none is present yet.
 */
package com.miritec.android.ui.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.miritec.android.R;
import com.miritec.android.ui.base.NewBaseFragmentActivity;

import java.util.HashMap;

public class OnboardingAddKidsActivity extends NewBaseFragmentActivity {

    public static void start(Fragment fragment, int requestCode, String circleId,
                             HashMap<String, String> contactsMap, boolean isOnboarding) {
        Intent intent = new Intent(fragment.getActivity(), OnboardingAddKidsActivity.class);
        intent.putExtra("EXTRA_CIRCLE_ID", circleId);
        // HashMap is Serializable, so onCreate reads it back with getSerializableExtra and an
        // unchecked cast.
        intent.putExtra("EXTRA_CONTACT_ID_NAME_MAP", contactsMap);
        intent.putExtra("EXTRA_IS_ONBOARDING", isOnboarding);
        if(!isOnboarding){
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        fragment.startActivityForResult(intent, requestCode);
        if (isOnboarding) {
            fragment.getActivity().overridePendingTransition(R.anim.onboarding_push_enter, R.anim.onboarding_push_exit);
        }
        else {
            fragment.getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public int getLayout() {
        return R.layout.activity_onboarding;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to true when the extra is missing.
        boolean isOnboarding = intent.getBooleanExtra("EXTRA_IS_ONBOARDING", true);
        getSupportActionBar().hide();
        if (!hasFragment()) {
            String circleId = intent.getStringExtra("EXTRA_CIRCLE_ID");
            HashMap<String, String> contactMap = (HashMap<String, String>) intent.getSerializableExtra("EXTRA_CONTACT_ID_NAME_MAP");
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, OnboardingAddKidsFragment.newInstance(circleId, contactMap, isOnboarding))
                    .commit();
        }
    }

}
