// Stand-in for the ONE store IAP API (see PurchaseClient): checks that purchase data was signed by
// the store, against the app's copy of the store's public key (Base64 of its X.509 form).
package com.onestore.iap.api;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class Security {
    static final String ALGORITHM = "SHA512withRSA";

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
            throws PurchaseClient.IapException {
        PublicKey key;
        try {
            key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        } catch (Exception e) {
            throw new PurchaseClient.IapException("invalid public key: " + e.getMessage());
        }
        try {
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
