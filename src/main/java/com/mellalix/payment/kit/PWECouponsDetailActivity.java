/*
 * Shows one coupon, passed in the launching Intent under "selectedCoupon": its brand, content,
 * offer title and terms, plus a brand image taken from a cache or downloaded. onCreate sets up the
 * toolbar through PWEGeneralHelper, binds views in initView and then fills them in
 * mapCouponDetailInfo. The app swipe flag on MerchentPaymentInfoHandler is set true in onResume
 * and false in onDestroy. setTimoutResult passes a timeout on to
 * PWEStaticDataModel.topActivityCoup and closes this screen.
 */
package com.mellalix.payment.kit;

import ZenteTra.MerchentPaymentInfoHandler;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import datamodels.CouponDataModel;
import datamodels.PWEStaticDataModel;

import helper.PWECacheImageManager;
import helper.PWEDownloadImageManager;
import helper.PWEGeneralHelper;

public class PWECouponsDetailActivity extends AppCompatActivity {
    public TextView tv_internet_label;
    TextView textview_offer_title, textview_coup_offer_detail, textview_coup_tnc, textview_coup_brand;
    ImageView img_couponBrand;
    public CouponDataModel selectedCoupon;

    private MerchentPaymentInfoHandler paymentInfoHandler;
    private PWEGeneralHelper pweGeneralHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwecoupons_detail);

        paymentInfoHandler = new MerchentPaymentInfoHandler(this);
        pweGeneralHelper = new PWEGeneralHelper(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar must be installed as the support action bar before the helper can configure
        // it.
        pweGeneralHelper.setPWEActionBar(getSupportActionBar(), true);
        // Resets the shared static IS_APP_MINIMIZE to 0 each time this screen is created.
        PWEStaticDataModel.IS_APP_MINIMIZE = 0;

        // initView must run before mapCouponDetailInfo, because the latter writes into the views
        // it binds.
        selectedCoupon = (CouponDataModel) getIntent().getSerializableExtra("selectedCoupon");
        initView();
        mapCouponDetailInfo();
    }

    private void mapCouponDetailInfo() {
        // The placeholder shows while a download is pending and remains if image loading fails.
        img_couponBrand.setImageResource(PWEStaticDataModel.PWEDefaultPlaceholder);
        try {
            // Looks in the cache by coupon_image_name; on a miss, the downloader gets the same
            // name and the ImageView, and fetches from coupon_image_location.
            Bitmap couponBitmap = PWECacheImageManager.getImage(this, selectedCoupon.coupon_image_name);
            if (couponBitmap == null) {
                String urlCouponImage = selectedCoupon.coupon_image_location;
                PWEDownloadImageManager dwl = new PWEDownloadImageManager(this, selectedCoupon.coupon_image_name);
                dwl.setImageView(img_couponBrand);
                dwl.execute(urlCouponImage);
            } else {
                img_couponBrand.setImageBitmap(couponBitmap);
            }
        } catch (Exception e) {
            // Image errors are only printed, so the text fields below are still filled.
            e.printStackTrace();
        }
        textview_coup_brand.setText(selectedCoupon.coupon_brand);
        textview_coup_offer_detail.setText(selectedCoupon.coupon_content);
        textview_offer_title.setText(selectedCoupon.coupon_offer_title);
        textview_coup_tnc.setText(selectedCoupon.coupon_tnc);

    }

    private void initView() {
        tv_internet_label = findViewById(R.id.no_internet_text);
        img_couponBrand = findViewById(R.id.image_coupon_brand);
        textview_offer_title = findViewById(R.id.text_coup_offer_titile);
        textview_coup_offer_detail = findViewById(R.id.text_coup_offer_description);
        textview_coup_tnc = findViewById(R.id.text_coupon_tnc);
        textview_coup_brand = findViewById(R.id.text_coupon_brandname);
        // Runs after the action bar was set up in onCreate.
        pweGeneralHelper.setPWEActionBarTitle();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void setTimoutResult() {
        // Passes the timeout on to the activity held in PWEStaticDataModel.topActivityCoup, then
        // closes this screen.
        PWEStaticDataModel.topActivityCoup.setTimoutResult();
        finish();
    }

    @Override
    protected void onResume() {
        // Set before super.onResume; onDestroy sets it false again.
        paymentInfoHandler.setAppSwipeFlag(true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like back; the event is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        paymentInfoHandler.setAppSwipeFlag(false);
        super.onDestroy();
    }
}
