package com.drasano.swsdkapi;

import static com.torrono.moon.Unity.message;
import static org.junit.Assert.assertTrue;

import com.torrono.moon.Unity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwsdkApiTest {
    static final String CONFIG =
            "{\"swAppKey\":\"app-key\",\"swIOSAppId\":\"ios-sw\",\"iosAppId\":\"ios\",\"swAndroidAppId\":\"android-sw\"}";

    @Before
    public void setUp() {
        Unity.clear(SwsdkAPI.class, "s_instance", null);
        Unity.clear(SwsdkAPIUnityWrapper.class, "s_instance", null);
        Unity.start();
    }

    @Test
    public void initWithJsonReachesUnity() {
        SwsdkAPIUnityWrapper.sdk_initwithJson(CONFIG);
        Unity.await(message("SwsdkAPI", "sdkInitSuccess", ""));
    }

    @Test
    public void initWithoutAppKeyFails() {
        SwsdkAPIUnityWrapper.sdk_initwithJson("{\"swIOSAppId\":\"ios-sw\"}");
        Unity.await("sdkInitFail, { \"code\":-1,");
        assertTrue(Unity.printed().contains("swAppKey"));
    }
}
