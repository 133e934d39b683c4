package com.kakao.ad.common.json;

/** The tracker SDK that sends the event. */
public class Sdk {
    public String type;
    public String version;
}
