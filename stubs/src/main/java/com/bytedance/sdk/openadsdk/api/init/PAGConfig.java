/* Stand-in for the Pangle SDK's PAGConfig, for building and testing only. */
package com.bytedance.sdk.openadsdk.api.init;

public final class PAGConfig {
    final String appId;

    private PAGConfig(String appId) { this.appId = appId; }

    public static class Builder {
        private String appId;
        private int appIcon;
        private boolean useTextureView;
        private boolean debugLog;
        private int paConsent = -1;
        private int gdprConsent = -1;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appIcon(int appIcon) {
            this.appIcon = appIcon;
            return this;
        }

        public Builder useTextureView(boolean useTextureView) {
            this.useTextureView = useTextureView;
            return this;
        }

        public Builder debugLog(boolean debugLog) {
            this.debugLog = debugLog;
            return this;
        }

        public Builder setPAConsent(int consent) {
            paConsent = consent;
            System.out.println("[stub] PAGConfig.Builder.setPAConsent " + consent);
            return this;
        }

        public Builder setGDPRConsent(int consent) {
            gdprConsent = consent;
            System.out.println("[stub] PAGConfig.Builder.setGDPRConsent " + consent);
            return this;
        }

        /**
         * Only the app id survives build in this stub; Pangle's PAGConfig also carries icon,
         * texture, logging and consent settings.
         */
        public PAGConfig build() { return new PAGConfig(appId); }
    }
}
