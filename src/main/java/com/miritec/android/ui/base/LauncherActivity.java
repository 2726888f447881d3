/*
 * Entry activity that decides which screen the app opens with and then finishes itself. onCreate
 * first sets up crash reporting and the Swrve SDK, and records a referral open when the launch URI
 * carries a utm_source value. It then asks checkStartAuthorization for a StartMode and starts the
 * matching screen. The normal and push paths also store the launch time in sLaunchStartTime,
 * refresh features, request a reminder location check, run the launch task and record a logged-in
 * referral before opening the main map. Launch analytics are tracked whichever mode was chosen.
 */
package com.miritec.android.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.miritec.android.R;
import com.miritec.android.launch.LaunchTask;
import com.miritec.android.data.OnboardingManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.fue.LoginScreens.FueHelper;
import com.miritec.android.fue.LoginScreens.FueIntroActivity;
import com.miritec.android.models.gson.Features;
import com.miritec.android.models.gson.User;
import com.miritec.android.models.gson.User.ReferredResult;
import com.miritec.android.partner.PartnerHelper;
import com.miritec.android.reminders.ReminderLocationService;
import com.miritec.android.swrve.SwrveManager;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.ui.account.ExchangeTokenActivity;
import com.miritec.android.ui.family.ShareRecommenderActivity;
import com.miritec.android.ui.onboarding.OnboardingIntroActivity;
import com.miritec.android.utils.Analytics;
import com.swrve.sdk.SwrveInstance;

import io.fabric.sdk.android.Fabric;

public class LauncherActivity extends Activity {
	/**
	 * Stays -1 until a normal or push launch stores the wall-clock time, in milliseconds, at which
	 * that launch began; other start modes leave it unchanged.
	 */
	public static long sLaunchStartTime = -1;

	private enum StartMode {
		NORMAL,
		START_EXCHANGE,
		START_RECOMMENDER,
		START_INTRO,
		START_ONBOARDING,
		SWRVE_PUSH
	}

	private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // crashlytics
    	initializeCrashlytics();
		
		initializeSwrve();

        Intent intent = getIntent();

		// record a referral open from the UTM source
		checkForReferredOpen(intent);
		
        // the intent may specify special start intent behaviors
        switch (checkStartAuthorization(intent)) {
        	case START_INTRO:
        		if (!FueHelper.isFueEnabled()) {
        			OnboardingIntroActivity.start(this);
        		}
        		else {
        			FueIntroActivity.start(this);        			
        		}
        		finish();
        		break;
        	case START_ONBOARDING:
        		OnboardingManager.startOnboarding(this);
        		finish();
        		break;
        	case START_EXCHANGE:
        		// finish only marks the activity to close once onCreate returns, so the exchange
        		// screen can still be started from it on the next line.
        		finish();
        		startExchange(intent);
        		break;
        	case START_RECOMMENDER:
        		ShareRecommenderActivity.start(this);
        		finish();
        		break;
			// opened from a Swrve push: the app starts as on a normal launch
			case SWRVE_PUSH:
			case NORMAL:
				sLaunchStartTime = System.currentTimeMillis();

				// update the features
				Features.getInstance(this).update(false);

				ReminderLocationService.requestLocationCheck(this);

				LaunchTask.getInstance(this).run();

				// record that the referred user logged in
				UserManager.recordReferral(this,ReferredResult.LOGGED_IN);

                MainMapActivity.start(this);
                PartnerHelper.refresh(this);
                finish();
                break;
			default:
				finish();
				break;
        }
        
        // no transition animation on launch
        overridePendingTransition(0, 0);
        
        // This is tracked after the switch, so every start mode counts as a launch.
        Analytics.trackLaunch(this);
	}
	
    private void initializeCrashlytics() {
		Fabric.with(this, new Crashlytics());
    }

	private void initializeSwrve() {
		// register the push listener before the first initialization
		if (SwrveInstance.getInstance().getConfig() == null) {
			SwrveInstance.getInstance().setPushNotificationListener(SwrveManager.getPushCallback(this));
		}
		
		SwrveInstance.getInstance().onCreate(
				this,
				2345,
				"YOUR_SWRVE_API_KEY",
				com.swrve.sdk.config.SwrveConfig
						.withPush(getString(R.string.push_sender_id)));
	}
    /**
     * Passes the whole URI path to the token exchange screen; a link whose path is
     * /merge/android/abc, for example, hands over /merge/android/abc. A null URI or an empty path
     * starts nothing.
     */
    private void startExchange(Intent data) {
        Uri uri = data.getData();
        if (uri != null) {
            String path = uri.getPath();
            if (!TextUtils.isEmpty(path)) {
                ExchangeTokenActivity.start(this, path);
            }
        }
    }

	/**
	 * Checks run in priority order and the first true one wins. A merge link (a host plus a
	 * non-empty path containing merge/android) is honoured even for a user who is not signed in.
	 * Sign-in comes before onboarding. The recommender path and the notification extra are only
	 * reached for a signed-in user who needs no onboarding. With a null intent or no data URI,
	 * only the sign-in, onboarding and push checks can apply.
	 */
	private StartMode checkStartAuthorization(Intent data) {
        StartMode result = StartMode.NORMAL;

        Uri uri = null;
        if (data != null) {
            uri = data.getData();
        }

        if (uri != null && !TextUtils.isEmpty(uri.getPath()) &&
            uri.getHost() != null && uri.getPath().contains("merge/android"))
        	{
            	result = StartMode.START_EXCHANGE;
        	}
        else if (!User.isAuthenticated(this)) {
        	result = StartMode.START_INTRO;
        }
        else if (OnboardingManager.isOnboardingRequired(this)) {
        	result = StartMode.START_ONBOARDING;
        }
        else if (uri != null && !TextUtils.isEmpty(uri.getPath()) && uri.getPath().contains("recommender")) {
        	result = StartMode.START_RECOMMENDER;
		}
		else if (getIntent().getBundleExtra("notification") != null) {
			// opened from a Swrve push notification
        	result = StartMode.SWRVE_PUSH;
		}

        return result;
    }
	
	/**
	 * Runs before the start mode is chosen, so an open is recorded for any launch URI with a
	 * utm_source query value, signed in or not. For a URI ending in ?utm_source=abc, the referral
	 * id recorded is abc. When the parameter is absent, getQueryParameter gives null and nothing
	 * is recorded.
	 */
	private void checkForReferredOpen(Intent data) {
		Uri uri = null;
		if (data != null) {
			uri = data.getData();
		}
		if (uri != null) {
			String referralId = uri.getQueryParameter(CAMPAIGN_SOURCE_PARAM);
			if (referralId != null) {
				UserManager.recordReferral(this,referralId,ReferredResult.OPEN);
			}
		}
	}
}
