/*
 * Hosts the add-family screen and launches it from a fragment, with extras for the circle id,
 * title handling, preselection, a contact-search holder and an onboarding flag. onCreate reads
 * those extras. During onboarding it hides the action bar; otherwise it titles the bar with the
 * circle's name. It then replaces the fragment container with a new OnboardingAddFamilyFragment
 * built from the extras. The holder passed in the intent is used only on a fresh start; otherwise
 * a new contact search is started. The launcher's class name is kept so that back navigation can
 * choose a matching exit animation.
 */
package com.miritec.android.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.fue.MapScreen.QuestionsMapActivity;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.User;
import com.miritec.android.swrve.SwrveConfig;
import com.miritec.android.swrve.SwrveFeature;
import com.miritec.android.ui.ResultHolder;
import com.miritec.android.ui.account.ContactSearchTask;
import com.miritec.android.ui.base.NewBaseFragmentActivity;

public class OnboardingAddFamilyActivity extends NewBaseFragmentActivity {

    private static final String EXTRA_START_COMPONENT = "EXTRA_START_COMPONENT";
    private static final String EXTRA_CIRCLE_ID = "EXTRA_CIRCLE_ID";
    private static final String EXTRA_SHOW_CIRCLE_NAME_AS_TITLE = "EXTRA_SHOW_CIRCLE_NAME_AS_TITLE";
    private static final String EXTRA_PRESELECT_RECOMMENDED = "EXTRA_PRESELECT_RECOMMENDED";
    private static final String EXTRA_CONTACTS_HOLDER = "EXTRA_CONTACTS_HOLDER";
    private static final String EXTRA_IS_ONBOARDING = "EXTRA_IS_ONBOARDING";
    /**
     * Canonical class name of the context that built the intent. It is read in onCreate and
     * compared in onBackPressed.
     */
    private String startComponent;

    public static Intent createIntent(Context context, String circleId, boolean showCircleNameAsTitle,
                                      boolean preselectRecommended, ResultHolder contactsHolder,
                                      boolean isOnboarding) {
        Intent intent = new Intent(context, OnboardingAddFamilyActivity.class);
        // Stores the caller's class name, for example the overview activity's canonical name, so
        // the exit transition can reverse the right entry.
        intent.putExtra(EXTRA_START_COMPONENT, context.getClass().getCanonicalName());
        intent.putExtra(EXTRA_CIRCLE_ID, circleId);
        intent.putExtra(EXTRA_SHOW_CIRCLE_NAME_AS_TITLE, showCircleNameAsTitle);
        intent.putExtra(EXTRA_PRESELECT_RECOMMENDED, preselectRecommended);
        // Stored as a Parcelable extra and read back with getParcelableExtra in onCreate.
        intent.putExtra(EXTRA_CONTACTS_HOLDER, contactsHolder);
        intent.putExtra(EXTRA_IS_ONBOARDING, isOnboarding);
        return intent;
    }

    /**
     * Returns a holder at once. When there is a current user, a ContactSearchTask is executed with
     * the user's first name, last name and email, and the same holder is passed to it. With no
     * current user no task runs and a new, untouched holder is returned.
     */
    private static ResultHolder loadContactsHolder(Context context) {
        ResultHolder contactsHolder = new ResultHolder();
        User user = UserManager.getInstance(context).getCurrentUser();
        if (user != null) {
            new ContactSearchTask(context, user.getFirstName(),
                    user.getLastName(), user.getEmail(),
                    contactsHolder).execute();
        }

        return contactsHolder;
    }

    public static void start(Fragment fragment, int requestCode,String circleId, boolean showCircleNameAsTitle,
                             boolean preselectRecommended, ResultHolder contactsHolder, boolean isOnboarding) {
        // createIntent records the class of fragment.getActivity() as the start component, not the
        // fragment's class.
        Intent intent = createIntent(fragment.getActivity(), circleId, showCircleNameAsTitle,
                preselectRecommended, contactsHolder, isOnboarding);
        // Outside onboarding the launch has no animation: the no-animation flag plus a zero
        // transition. During onboarding a push animation is used instead.
        if(!isOnboarding){
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        fragment.startActivityForResult(intent, requestCode);
        if(!isOnboarding) {
            fragment.getActivity().overridePendingTransition(0, 0);
        }else{
            fragment.getActivity().overridePendingTransition(R.anim.onboarding_push_enter, R.anim.onboarding_push_exit);
        }
    }

    @Override
    public int getLayout() {
        return R.layout.activity_onboarding;
    }

    @Override
    public void onBackPressed() {
        // The result is set before finish. overridePendingTransition comes after finish so that it
        // applies to this closing.
        setResult(Activity.RESULT_CANCELED);
        finish();
        // The exit depends on the launcher. From the family overview it depends on the
        // OnboardingOverviewsEnable feature. From the questions map the screen exits downward.
        // From anywhere else it slides out to the right.
        if (!OnboardingAddFamilyOverviewActivity.class.getCanonicalName().equals(startComponent)) {
            if (!QuestionsMapActivity.class.getCanonicalName().equals(startComponent)) {
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            } else {
                overridePendingTransition(0, R.anim.onboarding_exit_down);
            }
        } else {
            if (!SwrveConfig.isEnabled(SwrveFeature.OnboardingOverviewsEnable)) {
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            } else {
                overridePendingTransition(R.anim.overview_back_enter, R.anim.overview_back_exit);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults to true when the extra is missing, so an intent built without createIntent
        // hides the action bar.
        boolean isOnboarding = getIntent().getBooleanExtra(EXTRA_IS_ONBOARDING,true);
        String circleId = intent.getStringExtra(EXTRA_CIRCLE_ID);
        startComponent = intent.getStringExtra(EXTRA_START_COMPONENT);
        if(isOnboarding){
            getSupportActionBar().hide();
        }else{
            Circle circle = CircleManager.getInstance(this).getCircle(circleId);
            // Falls back to the default title whenever CircleManager returns no circle for the id.
            String title = circle == null ? getString(R.string.add_family_default_title) : circle.getName();
            getSupportActionBar().setTitle(title);
        }
        // showCircleNameAsTitle defaults to true and preselectRecommended defaults to false when
        // the extras are absent.
        boolean showCircleNameAsTitle = intent.getBooleanExtra(EXTRA_SHOW_CIRCLE_NAME_AS_TITLE, true);
        boolean preselectRecommended = intent.getBooleanExtra(EXTRA_PRESELECT_RECOMMENDED, false);
        ResultHolder contactsHolder;
        // After recreation the holder in the intent is ignored and loadContactsHolder starts a new
        // search.
        if (savedInstanceState == null && intent.hasExtra(EXTRA_CONTACTS_HOLDER)) {
            contactsHolder = intent.getParcelableExtra(EXTRA_CONTACTS_HOLDER);

        } else {
            contactsHolder = loadContactsHolder(this);
        }
        OnboardingAddFamilyFragment fragment = OnboardingAddFamilyFragment.newInstance(circleId,
                showCircleNameAsTitle, preselectRecommended, contactsHolder, isOnboarding);
        // Uses replace rather than add, so each onCreate, including after recreation, installs a
        // new fragment in place of any one already in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId())
        {
            // The up button cancels with no animation, unlike the back button.
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                overridePendingTransition(0, 0);
                break;
            default:
                // Any other item goes to the base class, and its return value is passed on.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

}
