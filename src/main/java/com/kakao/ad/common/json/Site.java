package com.kakao.ad.common.json;

/** The app that sends the event. */
public class Site {
    public String identifier;
    public String app_version;
}
