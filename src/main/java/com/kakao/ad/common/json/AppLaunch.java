package com.kakao.ad.common.json;

/** A run after the first. */
public class AppLaunch extends Event {
}
