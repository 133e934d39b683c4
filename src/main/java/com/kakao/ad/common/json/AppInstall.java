package com.kakao.ad.common.json;

/** The app's first run. */
public class AppInstall extends Event {
}
