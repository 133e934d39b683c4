// Stand-in for the AppsFlyer SDK's conversion listener type (see AppsFlyerLib).
package com.appsflyer;

public interface AppsFlyerConversionListener {
}
