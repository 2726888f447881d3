/*
 * Builds one PageFragment per position and passes the text resource through its arguments, so the
 * fragment can be recreated from them. Positions past the string table get 0, which the fragment
 * reads as no text.
 */
package com.miritec.android.reminders;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritec.android.R;

/**
 * The reminder intro's pages, one text each, then an empty page: paging onto it ends the intro
 * (IntroPageChangeListener).
 */
class IntroPagerAdapter extends FragmentPagerAdapter {
    private static final int[] PAGES = {R.string.reminder_intro_page_1, R.string.reminder_intro_page_2, R.string.reminder_intro_page_3};

    IntroPagerAdapter(ReminderIntroActivity activity, FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        PageFragment page = new PageFragment();
        Bundle args = new Bundle();
        // For position 3 with three strings, 3 is not below 3, so the last page gets 0.
        args.putInt("text", position < PAGES.length ? PAGES[position] : 0);
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        // One more than the strings, for the blank closing page.
        return PAGES.length + 1;
    }

    /** One page: its text, or nothing for the last page. */
    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(getActivity());
            text.setGravity(Gravity.CENTER);
            // 0 is never a valid resource id, so it serves as the no-text marker.
            int resId = getArguments().getInt("text");
            if (resId != 0) {
                text.setText(resId);
            }
            return text;
        }
    }
}
