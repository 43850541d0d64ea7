/*
 * A plain holder filled field by field.
 */
package datamodels;

import java.io.Serializable;

/**
 * A merchant coupon; Serializable because the detail screen receives it as an intent extra.
 */
public class CouponDataModel implements Serializable {
    public String coupon_id;
    public String coupon_brand;
    public String coupon_offer_title;
    public String coupon_content;
    public String coupon_tnc;
    public String coupon_image_location;
    public String coupon_image_name;
    /**
     * A float that the entry screen adds to or subtracts from the shared double coupon total.
     */
    public float coupon_price;
    /**
     * The entry screen's parsing leaves this at its default of 0.
     */
    public int coupon_selectedFlag;
}
