package com.miritec.android.models.gson;

/**
 * Type of priceMonthly and priceYearly. amount is a boxed Double, so it can be null when no
 * numeric value exists.
 */
public class CobrandingResources$Pricing {
	/**
	 * The price as text, e.g. a currency symbol and an amount.
	 */
	public String priceString;
	/**
	 * The currency of the amount or priceString.
	 */
	public String currency;
	/**
	 * The amount, numerical value only.
	 */
	public Double amount;


	/**
	 * Constructor
	 *
	 * @param priceString The price as text
	 * @param currency The currency of the amount or priceString
	 * @param amount The amount as a numerical value
	 */
	public CobrandingResources$Pricing(String priceString, String currency, Double amount) {
		super();
		this.priceString = priceString;
		this.currency = currency;
		this.amount = amount;
	}
}
