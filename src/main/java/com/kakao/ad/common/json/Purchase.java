package com.kakao.ad.common.json;

import java.util.Currency;
import java.util.List;

/** A purchase of products, with its totals. */
public class Purchase extends Event {
    public String tag;
    public List<Product> products;
    public Currency currency;
    public Integer total_quantity;
    public Double total_price;
}
