// Stand-in for Google Play Billing Library's SkuDetailsParams (Play Store not served here).
package com.android.billingclient.api;

import java.util.List;

/**
 * Holds the builder-set SKU list and type, with no getters, unlike the library class.
 */
public class SkuDetailsParams {
    private List<String> skus;
    private String type;

    private SkuDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            params.skus = skusList;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
