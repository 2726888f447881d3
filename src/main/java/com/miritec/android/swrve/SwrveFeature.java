package com.miritec.android.swrve;

/**
 * Features switched through Swrve campaigns, with the value used when no campaign says otherwise.
 */
public enum SwrveFeature {
	BlockedUntilInviteEnabled(false),
	MapCoachMarksEnable(true),
	ProgressTopBadgeEnable(true),
	OnboardingOverviewsEnable(true),
	LonelyBannerEnabled(true),
	TalkToFamilyEnabled(true);

	final boolean defaultValue;

	SwrveFeature(boolean defaultValue) {
		this.defaultValue = defaultValue;
	}
}
