package com.miritec.android.ui.onboarding;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The contact pages of the add-family screen: recommended contacts (when there are any) and all
 * contacts.
 */
class OnboardingPagerAdapter extends FragmentPagerAdapter {

	private final OnboardingAddFamilyFragment fragment;

	OnboardingPagerAdapter(OnboardingAddFamilyFragment fragment, FragmentManager fm) {
		super(fm);
		this.fragment = fragment;
	}

	@Override
	public Fragment getItem(int position) {
		return fragment.hasRecommendedContacts && position == 0 ? fragment.recommendedFragment
				: fragment.allContactsFragment;
	}

	@Override
	public int getCount() {
		return fragment.hasRecommendedContacts ? 2 : 1;
	}
}
