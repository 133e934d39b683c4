package com.kakao.ad.tracker;

import android.os.Bundle;

import com.kakao.ad.bootstrap.AppContext;
import com.kakao.ad.common.json.Event;
import com.kakao.ad.tracking.AdTracker;

/**
 * The ad tracker's public face: one AdTracker for the app, whose track id is the manifest's
 * meta-data com.kakao.ad.tracker.TRACK_ID. SdkInitializer must have run first.
 */
public final class KakaoAdTracker {
    private static final String TRACK_ID_KEY = "com.kakao.ad.tracker.TRACK_ID";
    private static KakaoAdTracker instance;

    private final AdTracker tracker;

    private KakaoAdTracker(String trackId) {
        tracker = new AdTracker(trackId);
    }

    public static synchronized KakaoAdTracker getInstance() {
        if (instance == null) {
            Bundle metaData = AppContext.INSTANCE.getMetaData();
            Object trackId = metaData == null ? null : metaData.get(TRACK_ID_KEY);
            instance = new KakaoAdTracker(String.valueOf(trackId));
        }
        return instance;
    }

    public void sendEvent(Event event) {
        tracker.track(event);
    }

    public void sendInAppPurchaseData(String purchaseData) {
        tracker.trackPurchase(purchaseData);
    }
}
