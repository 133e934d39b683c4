package com.kakao.ad.common.json;

/** Where the user came from: the install referrer. */
public class Page {
    public String ref_url;
}
