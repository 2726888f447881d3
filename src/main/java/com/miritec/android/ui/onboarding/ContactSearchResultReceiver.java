/*
 * Receives the result of a contact search on the handler's thread and uses it to build the
 * contact-picking screen of an OnboardingAddFamilyFragment. The result bundle carries the
 * recommended contacts as letter/contact pairs and a flat list of all contacts. The receiver
 * preselects up to ten recommended contacts, logs an analytics event that carries the recommended
 * count, and then wires one or two ContactListFragment pages into a ViewPager. It writes straight
 * into the fragment's package-visible fields and views, so rootView, selectedContacts and the
 * containers must already exist when the result arrives. It ends by setting contactsLoaded and
 * asking the fragment to refresh.
 */
package com.miritec.android.ui.onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.miritec.android.R;
import com.miritec.android.ui.account.LetterContactsPair;
import com.miritec.android.ui.addmember.Contact;
import com.miritec.android.utils.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class ContactSearchResultReceiver extends ResultReceiver {

    /**
     * The fragment whose fields and views this receiver fills in. The receiver holds it for as
     * long as the receiver itself lives.
     */
    final OnboardingAddFamilyFragment fragment;

    /**
     * The handler sets the thread on which onReceiveResult runs.
     */
    ContactSearchResultReceiver(final OnboardingAddFamilyFragment fragment, Handler handler) {
        super(handler);
        this.fragment = fragment;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Only the first pair is read for the recommended set. The whole pair list is handed to
        // the recommended page further down.
        ArrayList<LetterContactsPair> recommendedPairs = resultData.getParcelableArrayList("EXTRA_RECOMMENDED_CONTACTS");
        List<Contact> recommendedContacts;
        if (recommendedPairs == null) {
            recommendedContacts = null;
        } else {
            recommendedContacts = recommendedPairs.get(0).contacts;
            // Preselect at most the first 10 recommended contacts
            if (recommendedContacts != null && fragment.preselectRecommended) {
                // Math.min caps the loop. With 25 recommended contacts only indices 0 to 9 are
                // selected; with 4 contacts, all four are selected.
                for (int i = 0; i < Math.min(10, recommendedContacts.size()); i++) {
                    fragment.selectContact(recommendedContacts.get(i));
                }
            }
        }
        // Count is 0 when no recommended list came back, so the event still fires, for example
        // circle-new-0-recommended.
        int count;
        if (recommendedContacts == null) {
            count = 0;
        } else {
            count = recommendedContacts.size();
        }
        if (!fragment.isOnboarding) {
            // Locale.US keeps the number in the event name in ASCII digits whatever the device
            // locale is.
            String event = String.format(Locale.US, "circle-new-%d-recommended", count);
            Analytics.logEvent(event);
        } else {
            String eventFormat;
            // During onboarding the event name tells the first circle apart from later ones.
            // Outside onboarding a single circle-new name is used.
            if (!fragment.isFirstCircle) {
                eventFormat = "create-2nd-circle-%d-recommended";
            } else {
                eventFormat = "create-circle-%d-recommended";
            }
            Analytics.logEvent(String.format(Locale.US, eventFormat, count));
        }
        ArrayList<Contact> allContacts = resultData.getParcelableArrayList("EXTRA_ALL_CONTACTS");
        // These two flags decide below which pages, tabs and containers are shown.
        fragment.hasContacts = allContacts.size() > 0;
        fragment.hasRecommendedContacts = recommendedContacts != null && recommendedContacts.size() > 0;
        // When exactly two child pages are already attached, they are reused instead of creating
        // new ones. The first slot is taken as the recommended page and the second as the
        // all-contacts page.
        List<Fragment> fragments = fragment.getChildFragmentManager().getFragments();
        if (fragments != null && fragments.size() == 2) {
            Fragment first = fragments.get(0);
            if (first instanceof ContactListFragment) {
                fragment.recommendedFragment = (ContactListFragment) first;
            }
            Fragment second = fragments.get(1);
            if (second instanceof ContactListFragment) {
                fragment.allContactsFragment = (ContactListFragment) second;
            }
        }
        // The all-contacts page is created only when none was found. It is then given the
        // fragment's selectedContacts and reports selections back to the fragment as its listener.
        if (fragment.allContactsFragment == null) {
            fragment.allContactsFragment = ContactListFragment.newInstance(allContacts, true);
        }
        fragment.allContactsFragment.setSelectedContacts(fragment.selectedContacts);
        fragment.allContactsFragment.setContactSelectListener(fragment);
        fragment.secondTab = fragment.rootView.findViewById(R.id.add_family_second_tab);
        fragment.firstTab = fragment.rootView.findViewById(R.id.add_family_first_tab);
        // The recommended page and the tab click listeners are set up only when there is at least
        // one recommended contact. Otherwise the tabs get no listeners.
        if (fragment.hasRecommendedContacts) {
            if (fragment.recommendedFragment == null) {
                fragment.recommendedFragment = ContactListFragment.newInstance(recommendedPairs, true);
            }
            fragment.recommendedFragment.setSelectedContacts(fragment.selectedContacts);
            fragment.recommendedFragment.setContactSelectListener(fragment);
            fragment.firstTab.setOnClickListener(fragment.firstTabClickListener);
            fragment.secondTab.setOnClickListener(fragment.secondTabClickListener);
        }
        // The adapter is built from the fragment only after both page fields above have been
        // settled.
        fragment.pagerAdapter = new OnboardingPagerAdapter(fragment, fragment.getChildFragmentManager());
        fragment.viewPager = (ViewPager)fragment.rootView.findViewById(R.id.add_family_pager);
        fragment.viewPager.setAdapter(fragment.pagerAdapter);
        // With no recommended contacts the pager is set up as a single page and the tab bar is
        // hidden. Otherwise page changes drive the tabs.
        if (!fragment.hasRecommendedContacts) {
            fragment.setupSinglePage();
        } else {
            fragment.viewPager.setOnPageChangeListener(fragment.pageChangeListener);
            fragment.setupTabs();
        }
        fragment.tabsContainer.setVisibility(fragment.hasRecommendedContacts ? View.VISIBLE : View.GONE);
        // This only ever hides the contacts container. It never makes it visible again.
        if (!fragment.hasContacts) {
            fragment.contactsContainer.setVisibility(View.GONE);
        }
        // Set last, so that updateViews sees the loaded state together with every field set above.
        fragment.contactsLoaded = true;
        fragment.updateViews();
    }
}
