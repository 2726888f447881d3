/*
 * Shows a full-screen intro pager without an action bar. A ResultReceiver passed in the intent
 * extras is sent code 0 with null data each time the activity stops. sharedStopCallback is the
 * single callback instance that IntroStopReceiver schedules.
 */
package com.miritec.android.reminders;

import com.miritec.android.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.view.ViewPager;

import com.miritec.android.ui.base.NewBaseFragmentActivity;

public class ReminderIntroActivity extends NewBaseFragmentActivity {
  /**
   * Static, so all intro activities and receivers in the process share one instance.
   */
  static final com.miritec.utils360.Callback sharedStopCallback = new IntroStopCallback();

  private ResultReceiver stopReceiver;
  private IntroPagerAdapter pagerAdapter;
  private ViewPager pager;

  boolean finishing;

  public static void startIntro(Activity activity) {
    startIntroWithReceiver(activity, null);
  }

  public static void startIntroWithReceiver(Activity activity, ResultReceiver receiver) {
    Intent intent = new Intent(activity, ReminderIntroActivity.class);

    // Without a receiver no extra is added, and onStop then sends nothing.
    if (receiver != null) {
      intent.putExtra("EXTRA_STOP_RECEIVER", receiver);
    }

    activity.startActivity(intent);
    activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
  }

  @Override
  public int getLayout() {
    return R.layout.hzn_activity_reminder_intro;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getSupportActionBar().hide();

    // See if we should notify a receiver when stopping.
    stopReceiver = (ResultReceiver) getIntent().getParcelableExtra("EXTRA_STOP_RECEIVER");

    // Set up the pager.
    pagerAdapter = new IntroPagerAdapter(this, getSupportFragmentManager());
    pager = (ViewPager) findViewById(R.id.intro_pager);
    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(new IntroPageChangeListener(this));
  }

  @Override
  public void onStop() {
    super.onStop();

    // onStop runs on every stop, including when the app goes to the background, so the receiver
    // may be sent more than once.
    if (stopReceiver != null) {
      stopReceiver.send(0, null);
    }
  }
}
