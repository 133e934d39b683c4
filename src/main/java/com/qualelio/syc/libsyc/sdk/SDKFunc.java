/*
 * Shared constants: string names for SDK operations such as init, login, payment, sharing and
 * permission requests, names for analytics events, key names for purchase event fields, and two
 * integer request codes.
 */
package com.qualelio.syc.libsyc.sdk;

public class SDKFunc {
    /**
     * Value 1 taken as the success code; unlike the names below, it is not final.
     */
    public static int Success = 1;

    public static final String INIT = "INIT";
    public static final String LOGIN = "LOGIN";
    public static final String LOGOUT = "LOGOUT";
    public static final String PAY_CHECK = "PAY_CHECK";
    public static final String PAY = "PAY";
    public static final String RECOVER_PAY = "RECOVER_PAY";
    public static final String FACEBOOK_SHARE = "FACEBOOK_SHARE";
    public static final String FACEBOOK_LOGIN = "FACEBOOK_LOGIN";
    public static final String GOOGLE_LOGIN = "GOOGLE_LOGIN";
    public static final String GAMECENTER_LOGIN = "GAMECENTER_LOGIN";
    public static final String REQUEST_PERMISSION = "REQUEST_PERMISSION";

    //Adbrix Event
    public static final String ADBRIX = "ADBRIX";
    public static final String ADBRIX_CHARACTER_CREATION = "ADBRIX_CHARACTER_CREATION";
    public static final String ADBRIX_TUTORIAL_COMPLETION = "ADBRIX_TUTORIAL_COMPLETION";
    public static final String ADBRIX_LEVEL_ACHIEVED = "ADBRIX_LEVEL_ACHIEVED";
    /**
     * The lowercase camel-case strings after this name fields of a purchase event, not operations.
     */
    public static final String ADBRIX_PURCHASE_PREFIX = "ADBRIX_PURCHASE_PREFIX";
    public static final String ADBRIX_PURCHASE_PURCHASEID = "purchaseID";
    public static final String ADBRIX_PURCHASE_PRODUCTID = "productID";
    public static final String ADBRIX_PURCHASE_ORDERID = "orderID";
    public static final String ADBRIX_PURCHASE_PRODUCTNAME = "productName";
    public static final String ADBRIX_PURCHASE_PRICE = "price";
    public static final String ADBRIX_PURCHASE_PKGNAME = "pkgName";
    public static final String ADBRIX_PURCHASE_CHANNEL = "channel";

    public static final String COLLECT_PHONE = "COLLECT_PHONE";
    public static final String DELETE_RECEIPT = "DELETE_RECEIPT";

    /**
     * The purchase and login request codes hold different values, so the two kinds of request can
     * be told apart.
     */
    public static int ONESTORE_PURCHASE_REQUEST_CODE = 120001;
    public static int ONESTORE_LOGIN_REQUEST_CODE = 120002;
}
