package com.kakao.ad.common.json;

/** The device the event comes from. */
public class Device {
    public String dnt;
    public String carrier;
    public String network;
}
