package com.android.billingclient.api;

/** Part of the Play Billing stand-in (see BillingClient), whose store knows no product details. */
public class SkuDetails {
}
