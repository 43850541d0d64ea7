/*
 * Feeds an AdapterView with DiscountCodeDataModel rows, each showing an offer's code and its
 * description. The caller's list is used directly and never copied. Item ids are simply positions,
 * so they change whenever the list's order changes. The listener must be set before the list is
 * shown, since taps use it without a check.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellalix.payment.kit.R;

import datamodels.DiscountCodeDataModel;

import java.util.ArrayList;

import listeners.DiscountCodeListener;

/**
 * Lists the offers of the coupon sheet; tapping one applies it through the DiscountCodeListener.
 */
public class DiscountCodeAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<DiscountCodeDataModel> discountCodeList;
    private DiscountCodeListener discountCodeListener;

    public DiscountCodeAdapter(Context context, ArrayList<DiscountCodeDataModel> discountCodeList) {
        this.context = context;
        this.discountCodeList = discountCodeList;
    }

    public void setDiscountCodeListener(DiscountCodeListener discountCodeListener) {
        this.discountCodeListener = discountCodeListener;
    }

    @Override
    public int getCount() {
        return discountCodeList.size();
    }

    @Override
    public Object getItem(int i) {
        return discountCodeList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A recycled view is reused when one is offered, so the texts and the click handler are
        // set again on every call; otherwise a recycled row would keep the earlier offer's text
        // and action.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discount_code, parent, false);
        }
        final DiscountCodeDataModel discountCode = discountCodeList.get(position);
        ((TextView) view.findViewById(R.id.text_discount_code)).setText(discountCode.getDiscount_code());
        ((TextView) view.findViewById(R.id.text_discount_description)).setText(discountCode.getDiscount_description());
        // A new handler replaces the old one on each call, so the captured model always matches
        // the offer this view now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discountCodeListener.applySelectedDiscountCode(discountCode, position);
            }
        });
        return view;
    }
}
