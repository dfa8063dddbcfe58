// Stand-in for Firebase Dynamic Links' DynamicLink and its builders (not served here).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public final class DynamicLink {
    private DynamicLink() {
    }

    public static final class Builder {
        private final FirebaseDynamicLinks links;
        private Uri link;
        private String domain;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;

        Builder(FirebaseDynamicLinks links) {
            this.links = links;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            androidParameters = parameters;
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            iosParameters = parameters;
            return this;
        }

        /** Fails when no link or no domain was set. */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            // The Android and iOS parameters are stored but never passed on, so the short link
            // carries none of them, unlike Firebase, which builds them into the link.
            return links.shorten(link, domain);
        }
    }

    public static final class AndroidParameters {
        String packageName;
        int minimumVersion;

        public static final class Builder {
            private final AndroidParameters parameters = new AndroidParameters();

            public Builder(String packageName) {
                parameters.packageName = packageName;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                parameters.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return parameters;
            }
        }
    }

    public static final class IosParameters {
        String bundleId;
        String appStoreId;
        String minimumVersion;

        public static final class Builder {
            private final IosParameters parameters = new IosParameters();

            public Builder(String bundleId) {
                parameters.bundleId = bundleId;
            }

            public Builder setAppStoreId(String appStoreId) {
                parameters.appStoreId = appStoreId;
                return this;
            }

            public Builder setMinimumVersion(String minimumVersion) {
                parameters.minimumVersion = minimumVersion;
                return this;
            }

            public IosParameters build() {
                return parameters;
            }
        }
    }
}
