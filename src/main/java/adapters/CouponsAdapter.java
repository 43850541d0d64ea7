/*
 * Lists coupons in a RecyclerView and lets the user toggle them on and off within a total worth
 * limit. Each row shows brand, offer title, a formatted price and a selected marker drawn as a
 * right-side compound drawable on the select button. Tapping the coupon image opens
 * PWECouponsDetailActivity with that coupon, while tapping the card toggles coupon_selectedFlag
 * and reports the change to a selectedCouponListener. The limit and the running total are read
 * from PWEStaticDataModel; this adapter does not write the running total itself, it only reports
 * each change through selectedCouponPrice.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mellalix.payment.kit.PWECouponsDetailActivity;
import com.mellalix.payment.kit.R;

import datamodels.CouponDataModel;
import datamodels.PWEStaticDataModel;

import helper.PWEGeneralHelper;

import java.text.DecimalFormat;
import java.util.List;

import listeners.selectedCouponListener;

public class CouponsAdapter extends RecyclerView.Adapter<CouponsAdapter.CouponViewHolder> {

    private int is_filter_flag = 0;

    /**
     * Set through setSelectedCouponListener before any row is tapped, since the card click handler
     * calls it directly.
     */
    private selectedCouponListener selectedCouponListener;

    private List<CouponDataModel> CouponDataList;
    public PWEGeneralHelper generalHelper;
    public Context context;
    public AppCompatActivity activity;
    public Drawable isSelectedDrawable;
    /**
     * These four worth values are overwritten on every card tap and only hold the numbers from the
     * latest check.
     */
    public double new_selected_worth;
    public double current_coupon_cost;
    public double allowedCouponWorth;
    public double selectedCouponWorth;

    public void setSelectedCouponListener(listeners.selectedCouponListener selectedCouponListener) {
        this.selectedCouponListener = selectedCouponListener;
    }

    public CouponsAdapter(List<CouponDataModel> couponDataList, Context context, AppCompatActivity activity){
        this.CouponDataList = couponDataList;
        generalHelper = new PWEGeneralHelper(context);
        this.context = context;
        this.activity = activity;
        is_filter_flag = 0;
        isSelectedDrawable = ContextCompat.getDrawable(context,
                PWEStaticDataModel.PWEDefaultSelectedIcon);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public CouponViewHolder onCreateViewHolder(@NonNull
                                                           ViewGroup viewGroup, int i){
        View view  = LayoutInflater.
                from(viewGroup.getContext()).inflate(R.layout.custom_coupon, viewGroup, false);
        return new CouponViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CouponViewHolder couponViewHolder, final int position ){

        couponViewHolder.textview_coupons_brand.setText(CouponDataList.get(position).coupon_brand);
        couponViewHolder.textview_coupons_title.setText(CouponDataList.get(position).coupon_offer_title);
        // The price goes through Float's string form and DecimalFormat with ##.##, which keeps at
        // most two decimals and drops trailing zeros: 100.0 prints as 100 and 49.5 as 49.5.
        Double price = Double.parseDouble(new Float(CouponDataList.get(position).coupon_price).toString());
        String price_text = new DecimalFormat("##.##").format(price);
        // Together with the space added in setText, the shown price starts with two spaces.
        price_text = " " + price_text;
        couponViewHolder.textview_coupons_price.setText(" " + price_text);

            // The marker is set or cleared on every bind because rows are recycled; without the
            // else branch a reused row would keep the marker of the coupon it showed before.
            if (CouponDataList.get(position).coupon_selectedFlag == 1) {
                couponViewHolder.buttonSelect.setCompoundDrawablesWithIntrinsicBounds(null,null, isSelectedDrawable, null);


            } else {
                couponViewHolder.buttonSelect.setCompoundDrawablesWithIntrinsicBounds(null,null, null, null);


            }



        // Opens the detail screen with this row's coupon passed as a Serializable extra under the
        // key selectedCoupon.
        couponViewHolder.image_view_coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CouponDataModel couponDataModel = CouponDataList.get(position);

                Intent myIntent = new Intent(context, PWECouponsDetailActivity.class);

                Bundle bundle = new Bundle();
                bundle.putSerializable("selectedCoupon", couponDataModel);
                myIntent.putExtras(bundle);

                activity.startActivity(myIntent);
            }
        });

        // The image location is passed as is, with no base URL prefix, and PWEDefaultPlaceholder
        // as the fallback.
        generalHelper.setImageToImageView(CouponDataList.get(position).coupon_image_location, couponViewHolder.image_coupon, PWEStaticDataModel.PWEDefaultPlaceholder);

        couponViewHolder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The limit and running total are read at tap time, so the check uses their
                // current values rather than those at bind time.
                allowedCouponWorth = PWEStaticDataModel.ALLOWED_COUPON_WORTH;
                selectedCouponWorth = PWEStaticDataModel.SELECTED_COUPON_WORTH;
                current_coupon_cost = CouponDataList.get(position).coupon_price;
                new_selected_worth = selectedCouponWorth + current_coupon_cost;

                //if price of newly selected coupon is lesser than allowed coupon worth
                if (CouponDataList.get(position).coupon_selectedFlag == 0){
                    // Selecting is allowed only if the running total plus this coupon stays within
                    // the allowed worth, with equality accepted. With 500 allowed and 300 already
                    // selected, a 200 coupon brings the total to 500 and is selected, while a 250
                    // coupon gives 550 and only shows the toast.
                    if (new_selected_worth <= allowedCouponWorth){

                        CouponDataList.get(position).coupon_selectedFlag =1;
                        couponViewHolder.buttonSelect.setCompoundDrawablesWithIntrinsicBounds(null,null, isSelectedDrawable, null);
                        selectedCouponListener.selectedCouponPrice(CouponDataList.get(position), true, position);



                    }

                    else Toast.makeText(context, "Sorry ! you can not select more coupons", Toast.LENGTH_LONG).show();


                }

                else {
                    // Deselecting has no limit check; the flag is cleared, the marker removed and
                    // the listener gets false with the same coupon and position.
                    CouponDataList.get(position).coupon_selectedFlag = 0;
                    couponViewHolder.buttonSelect.setCompoundDrawablesWithIntrinsicBounds(null,null, null, null);
                    selectedCouponListener.selectedCouponPrice(CouponDataList.get(position), false, position);
                }
            }
        });


    }


    @Override
    public int getItemCount(){
        return CouponDataList.size();
    }

    /**
     * Views of one custom_coupon row; buttonSelect carries the selected marker.
     */
    public  class CouponViewHolder extends RecyclerView.ViewHolder{

        private CardView cv;
        private TextView textview_coupons_brand;
        private TextView textview_coupons_title;
        private TextView textview_coupons_price;
        private ImageView image_coupon;
        private ImageView image_view_coupon;
        private Button buttonView;
        private Button buttonSelect;


        CouponViewHolder(View itemView){
            super(itemView);
            cv = itemView.findViewById(R.id.cardviewCoupons);

            textview_coupons_brand = itemView.findViewById(R.id.text_coupons_brand_name);
            textview_coupons_title = itemView.findViewById(R.id.text_coupons_offer_title);
            textview_coupons_price = itemView.findViewById(R.id.text_coupon_price);
            image_coupon = itemView.findViewById(R.id.img_coupon);
            image_view_coupon = itemView.findViewById(R.id.image_view_view_coupon);
            buttonSelect = itemView.findViewById(R.id.button_select_coupon);




        }
    }


}
