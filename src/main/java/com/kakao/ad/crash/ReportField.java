package com.kakao.ad.crash;

/** The fields of a crash report; each is sent under its name in lower case, REFERER as a header. */
public enum ReportField {
    SERVICE,
    REFERER,
    PACKAGE_NAME,
    APP_VERSION,
    ANDROID_VERSION,
    PHONE_MODEL,
    START_DATE,
    CRASH_DATE,
    STACK_TRACE,
    LOG
}
