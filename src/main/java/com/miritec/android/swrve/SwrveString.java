/*
 * Pairs each text that Swrve campaigns can change with the string resource used as its value.
 * SwrveConfig.getString reads defaultText, either in the current language or in a given language.
 */
package com.miritec.android.swrve;

import com.miritec.android.R;

/**
 * Copy that Swrve campaigns can change, with the app's own text as default.
 */
public enum SwrveString {
	BlockedUntilInviteHeader(R.string.swrve_blocked_until_invite_header),
	BlockedUntilInviteBody(R.string.swrve_blocked_until_invite_body),
	BlockedUntilInviteButton(R.string.swrve_blocked_until_invite_button),
	OnboardingAddPlaceHeader(R.string.swrve_onboarding_add_place_header),
	LonelyBannerTitle(R.string.swrve_lonely_banner_title),
	LonelyBannerMessage(R.string.swrve_lonely_banner_message),
	TalkToFamilyTitle(R.string.swrve_talk_to_family_title),
	TalkToFamilyMessage(R.string.swrve_talk_to_family_message);

	/**
	 * Resource id read by SwrveConfig in this package.
	 */
	final int defaultText;

	SwrveString(int defaultText) {
		this.defaultText = defaultText;
	}
}
