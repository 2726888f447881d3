/*
 * Holds a partner's cobranding settings as public fields with no logic: identity, legal links,
 * logos, premium upsell texts, features, prices, support options and display flags. The nested
 * lists and prices use the PremiumFeature, Pricing and SupportOption holders, and string paths sit
 * beside Bitmap fields for the matching images. The constants give the endpoints, the JSON key
 * names and a sample payload.
 */
package com.miritec.android.models.gson;

import android.graphics.Bitmap;

import java.util.List;

public class CobrandingResources
{			
	public static final String PARTNER_BASE_URL = "https://api.example/v3/Initech";
	
	public static final String ACCEPT_PARTNER_OFFER = "https://api.example/v3/Initech/acceptTrial";
	
	/**
	 * These are the JSON key names; TEST_JSON nests its whole payload under the cobranding key.
	 */
	public static final String JSON_TAG_COBRANDING = "cobranding";
	public static final String JSON_TAG_RESOURCE = "resource";
	public static final String JSON_TAG_RESOURCES = "resources";

	/**
	 * This equals Java's default int value, so version reads as DEFAULT_VERSION until something
	 * assigns it.
	 */
	public static final int DEFAULT_VERSION = 0;
	/**
	 * The extension includes its leading dot, so it can be appended directly to a file name.
	 */
	public static final String DEFAULT_IMAGE_EXTENSION = ".png";

	/**
	 * This is a sample payload at version 4. Its premiumFeatures entries carry iconPath, title and
	 * description like PremiumFeature. Its supportOptions entries carry iconPath, text, type and
	 * value like SupportOption, with the types phone and email matching that class's TYPE_
	 * constants.
	 */
	public static final String TEST_JSON = "{\"cobranding\":{\"version\":4,\"language\":\"en_US\",\"partnerId\":\"5\",\"partnerName\":\"INITECH\",\"billable\":true,\"signupText\":\"blah signup text\",\"termsOfService\":\"http:\\/\\/tos\",\"privacyPolicy\":\"http:\\/\\/privacy-policy\",\"parentalAgreement\":\"http:\\/\\/parental\",\"purchaseWelcomeText\":\"Welcome. Globex is offering their customers free Acme Premium for your family.\",\n" +
															"\"purchaseTermsOfService\":\"<html>You can cancel anytime. Globex will charge you $5 per month after the first 2 months free. <a href=\\\"http:\\/\\/www.site.example\\/terms_of_use\\/\\\">See TOS for details<\\/a><\\/html>\",\n" +
															"     \"premiumSubscribeButtonLabel\":\"Yes, I want 2 months free\",\n" +
															"     \"premiumFeatures\":[\n" +
																"        {\"iconPath\":\"partners.qa.example\\/images\\/partners\\/shared\\/premium_main_advisor\", \"title\":\"24/7 Live Advisor\", \"description\":\"Let Acme Premium throw you and your family a lifeline. Push the Live Advisor button, and we will instantly connect you to a real person who can:\\n\u2022 Direct emergency responders to your exact location\\n\u2022 Give you personalized crisis care\\n\u2022 Access your emergency profile\"},\n" +
																"        {\"iconPath\":\"partners.qa.example\\/images\\/partners\\/shared\\/premium_main_towtruck\", \"title\":\"Emergency Roadside Assistance\", \"description\":\"Let us coordinate the tow truck the next time you need one!\\nOur live dispatchers are available 24/7, and they\u2019ll use your exact coordinates to minimize the time you spend waiting by the side of the road.\"},\n" +
																"        {\"iconPath\":\"partners.qa.example\\/images\\/partners\\/shared\\/premium_main_places\", \"title\":\"Unlimited Places\", \"description\":\"Your family is like a hive of bees, scurrying to and fro.\\nWith Acme Premium, you\u2019ll be able to synchronize more of their locations, so you don\u2019t have to send those annoying text messages to make sure everyone is where you expect them to be.\"},\n" +
																"        {\"iconPath\":\"partners.qa.example\\/images\\/partners\\/shared\\/premium_main_history\", \"title\":\"Expanded History Data\", \"description\":\"In this case, more is more.\\nSee your family\u2019s locations points over a longer period of time, and maybe you\u2019ll alter your carpool route or vow to spend less time at the office.\"}\n" +
															   "       ],\n" +
														"\"liveAdvisorPhNum\":\"1800-555-0100\",\"liveAdvisorEnabled\":true,\"liveAdvisorSubscript\":\"For emergency & roadside assistance (USA & Italy only)\",\"premiumDescription\":\"<html><p><b>This Circle has been upgraded to Acme Premium, giving you access to:<\\/b><br\\/><br\\/>&nbsp;&nbsp;&#149;Unlimited Places<br\\/>&nbsp;&nbsp;&#149;Extended History<br\\/>&nbsp;&nbsp;&#149;Unlimited Location Lookups<br\\/><i><font size=\\\"2\\\">(For family members without smartphones. USA only.)<\\/font><\\/i><br\\/><\\/p><p>\\nFor enhanced medical assistance, login to site.example from your desktop to create your emergency medical profile.<\\/p><\\/html>\",\"supportOptions\":[{\"iconPath\":\"partners.qa.example\\/images\\/partners\\/shared\\/phone_icon\",\"text\":\"Phone Support\",\"type\":\"phone\",\"value\":\"1800-555-0199\"},   {\"iconPath\":\"partners.qa.example\\/images\\/partners\\/shared\\/mail_icon\",\"text\":\"Email Support\",\"type\":\"email\",\"value\":\"support@site.example\"}],\"supportAvailability\":\"Phone support available 24\\/7\",\"promotionWelcomeText\":\"promotionWelcomeText\",\"promotionFeatures\":[\"24\\/7 Live Advisor\",\"Roadside assistance\",\"Unlimited places\",\"Expanded history\"],\"promotionButtonLabel\":\"YESOENTUH\",\"promotionSubscript\":\"Cancel anytime...\",\"promotionNumFreeMonths\":\"...\"}}";
	
	public int version;
	public String language;
	public String partnerId;
	public String partnerName;	
	public boolean carrierBillable;
	/**
	 * The explicit false only restates Java's default; among the boolean fields, promoCodesEnabled
	 * below is the only one that starts true.
	 */
	public boolean cobrandHelpScreen = false;
	public boolean cobrandMainMenu = false;
	public String signUpText;
	public String termsOfService;
	public String privacyPolicy;
	public String parentalAgreement;
	public String emergencyPhoneNumber;
	/**
	 * The logo path strings and the mLogo Bitmap fields are separate, and nothing here links them,
	 * so each must be filled on its own.
	 */
	public String logoLarge;
	public String logoSmall;
	public Bitmap mLogoSmall;
	public Bitmap mLogoLarge;
	public boolean showSmsVerifyScreen;
	public boolean phoneIsVerified;
	public boolean sexOffenderDataAvailability;
	/**
	 * Field initializers run at construction, so an object made with the implicit no-argument
	 * constructor starts with promo codes enabled.
	 */
	public boolean promoCodesEnabled = true;
	
	public String premiumUpsellText;
	public String secondPremiumUpsellText;
	public String promotionWelcomeText;
	/**
	 * These lists stay null until assigned, because no code here creates them.
	 */
	public List<CobrandingResources$PremiumFeature> premiumFeatures;
	public List<String> promotionFeatures;
	/**
	 * Monthly and yearly prices, each holding the price text, the currency and the numeric amount
	 * in one Pricing.
	 */
	public CobrandingResources$Pricing priceMonthly;
	public CobrandingResources$Pricing priceYearly;
	public String promotionButtonLabel;
	public String premiumSubscribeButtonLabel;
	public String promotionSubscript;
	public String liveAdvisorPhNum;
	public boolean liveAdvisorEnabled;
	public String liveAdvisorSubscript;
	public String premiumDescription;
	/**
	 * Each entry is typed phone or email through SupportOption's TYPE_ constants, with the number
	 * or address in its value field.
	 */
	public List<CobrandingResources$SupportOption> supportOptions;
	public String supportAvailability;
	public String premiumSupportPhoneNumber;
	public String liveAdvisorLimitation;
	public boolean showPremiumSplash;
	
	/**
	 * This flag starts false, like the other cobrand flags above.
	 */
	public boolean premiumScreenCobranded = false;
	public String purchaseWelcomeText;
	public String purchaseTermsOfService;
	
}
