package com.kakao.ad.common.json;

/** A purchase made through the store's in-app billing. */
public class InAppPurchase extends Purchase {
}
