// Stand-in for the Helpshift SDK's settings of a support screen (see Support).
package com.helpshift.support;

public class ApiConfig {
    final Integer enableContactUs;
    final Metadata metadata;

    ApiConfig(Integer enableContactUs, Metadata metadata) {
        this.enableContactUs = enableContactUs;
        this.metadata = metadata;
    }

    public static class Builder {
        private Integer enableContactUs;
        private Metadata metadata;

        public Builder() {
        }

        public Builder setEnableContactUs(Integer enableContactUs) {
            this.enableContactUs = enableContactUs;
            return this;
        }

        public Builder setCustomMetadata(Metadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(enableContactUs, metadata);
        }
    }
}
