/*
 * Finishes the activity when the pager selects the adapter's last page, and the activity's
 * finishing flag keeps finish from running twice.
 */
package com.miritec.android.reminders;

import android.support.v4.view.ViewPager;

import com.miritec.android.R;

/**
 * Ends the reminder intro once it is paged onto its last, empty page.
 */
class IntroPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final ReminderIntroActivity activity;

    IntroPageChangeListener(ReminderIntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.intro_pager);
        // With three text pages the count is 4, so selecting position 3 ends the intro.
        if (!activity.finishing && position == pager.getAdapter().getCount() - 1) {
            activity.finishing = true;
            activity.finish();
        }
    }
}
