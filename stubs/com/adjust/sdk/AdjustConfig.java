// Stand-in for the Adjust SDK's configuration (see Adjust).
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    private final String appToken;
    private final String environment;
    private final Logger logger = new Logger();
    private long secretId;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        this.secretId = secretId;
    }

    @Override
    public String toString() {
        return appToken + " " + environment + " secret id " + secretId + " log " + logger.level;
    }
}
