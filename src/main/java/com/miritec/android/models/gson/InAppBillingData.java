package com.miritec.android.models.gson;

/**
 * Represents whether Google In App Billing needs to be used and product IDs.
 */
public class InAppBillingData {
    // True if GoogleInAppBilling subscriptions should be used
    private boolean purchaseInApp = false;

    // Product ID for the monthly subscription
    private String monthlyProductId;

    // Product ID for the yearly subscription
    private String yearlyProductId;

    public String getMonthlyProductId() {
        return monthlyProductId;
    }

    public String getYearlyProductId() {
        return yearlyProductId;
    }

    /**
     * False unless the loaded data sets it. The product ID getters return null when the data omits
     * them.
     */
    public boolean isPurchaseInApp() {
        return purchaseInApp;
    }
}
