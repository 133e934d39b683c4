/*
 * Holds a product's price, name and id, as returned by CustomState.ParseProduct.
 */
package com.qualelio.syc.libsyc.pay;

public class Product {
    public double price;
    public String productName;
    public String productID;

}
