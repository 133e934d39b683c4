// Stand-in for the AdBrix SDK's common events, an ad attribution service: it prints each purchase.
package com.igaworks.v2.abxExtensionApi;

import com.igaworks.v2.core.AdBrixRm;

import java.util.ArrayList;

public class AbxCommon {
    public static void purchase(String orderId, ArrayList<AdBrixRm.CommerceProductModel> products, double discount,
                                double deliveryCharge, AdBrixRm.CommercePaymentMethod paymentMethod) {
        System.out.println("AdBrix purchase " + orderId + " " + products + " " + paymentMethod);
    }
}
