// Stand-in for the AdBrix SDK, an ad attribution service: the product model of a commerce event
// and its payment methods. AbxCommon prints the purchases it is given.
package com.igaworks.v2.core;

public class AdBrixRm {
    public enum CommercePaymentMethod {
        MobilePayment
    }

    public static class CommerceProductModel {
        private String productID;
        private String productName;
        private double price;
        private int quantity;

        public CommerceProductModel setProductID(String productID) {
            this.productID = productID;
            return this;
        }

        public CommerceProductModel setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public CommerceProductModel setPrice(double price) {
            this.price = price;
            return this;
        }

        public CommerceProductModel setQuantity(int quantity) {
            this.quantity = quantity;
            return this;
        }

        @Override
        public String toString() {
            return productID + " " + productName + " " + price + " x" + quantity;
        }
    }
}
