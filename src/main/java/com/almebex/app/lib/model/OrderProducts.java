/*
 * Plain holder for one ordered product, with every field kept as a string. It is filled through
 * setters and read by OrderProductsAdapter. id and imgUrl have setters but no getters. Quantity
 * and rate are text, so any arithmetic has to parse them first.
 */
package com.almebex.app.lib.model;

public class OrderProducts {

    private String id, productName, qty, rate, sku, variant, imgUrl;

    public void setId(String id) {
        this.id = id;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
