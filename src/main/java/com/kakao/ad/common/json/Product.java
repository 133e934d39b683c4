package com.kakao.ad.common.json;

/** One product of a purchase. */
public class Product {
    public String name;
    public int quantity;
    public double price;
}
