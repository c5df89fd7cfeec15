package com.android.billingclient.api;

/** Part of the Play Billing stand-in (see BillingClient): what a purchase flow is asked for. */
public class BillingFlowParams {
    public @interface ProrationMode {
        /**
         * Only this one mode is defined here, valued 1, whereas Play Billing numbers
         * IMMEDIATE_WITHOUT_PRORATION as 3.
         */
        int IMMEDIATE_WITHOUT_PRORATION = 1;
    }

    private String sku;
    private String skuType;
    private String oldSku;
    private int replaceSkusProrationMode;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return sku;
    }

    public String getSkuType() {
        return skuType;
    }

    public String getOldSku() {
        return oldSku;
    }

    public int getReplaceSkusProrationMode() {
        return replaceSkusProrationMode;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String skuType) {
            params.skuType = skuType;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            params.oldSku = oldSku;
            return this;
        }

        public Builder setReplaceSkusProrationMode(int mode) {
            params.replaceSkusProrationMode = mode;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
