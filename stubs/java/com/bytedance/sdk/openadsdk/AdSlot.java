// Plain stand-in for the Pangle ad SDK (not served on Maven Central; not rebuilt): an ad request,
// taken and not used, as no ad is ever served.
package com.bytedance.sdk.openadsdk;

public final class AdSlot {

    public static class Builder {

        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot();
        }
    }
}
