/*
 * Adapts a list of NetBankingChild banks to a spinner whose items are the bank names. Both the
 * closed view and the drop-down rows are drawn by getCustomView from the one layout passed in.
 * ArrayAdapter's own item list is never filled; getCount, getItem and getItemId read the caller's
 * list instead.
 */
package adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellalix.payment.kit.R;

import datamodels.NetBankingChild;
import datamodels.PWEStaticDataModel;

import helper.PWEGeneralHelper;

import java.util.ArrayList;

/**
 * Net banking banks for the searchable spinner. The list is kept by reference: the screen fills
 * it and then calls notifyDataSetChanged. A row with a drawable id (the placeholder row) shows
 * that drawable instead of a server logo.
 */
public class SearchableSpinnerAdapter extends ArrayAdapter<String> {

    private PWEGeneralHelper generalHelper;
    private ArrayList<NetBankingChild> list;
    private Activity context;
    private int layout;

    /**
     * The layout given here must contain views with the ids netbaning_bank_name and
     * netbaning_bank_logo, because both are looked up on every draw.
     */
    public SearchableSpinnerAdapter(Activity context, int layout, ArrayList<NetBankingChild> list) {
        super(context, layout);
        this.generalHelper = new PWEGeneralHelper(context);
        this.context = context;
        this.layout = layout;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public String getItem(int i) {
        return list.get(i).getName();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        return getCustomView(i, convertView, parent);
    }

    @Override
    public View getDropDownView(int i, View convertView, ViewGroup parent) {
        return getCustomView(i, convertView, parent);
    }

    private View getCustomView(int i, View view, ViewGroup parent) {
        // A recycled view is reused when offered, so the name and the logo are both set again on
        // each call.
        if (view == null) {
            view = context.getLayoutInflater().inflate(layout, parent, false);
        }
        NetBankingChild bank = list.get(i);
        ((TextView) view.findViewById(R.id.netbaning_bank_name)).setText(bank.getName());
        ImageView logo = view.findViewById(R.id.netbaning_bank_logo);
        // A nonzero image is a drawable resource id and is used directly. 0 means there is none,
        // and the logo path is appended to REST_BASE_URL and passed to setImageToImageView
        // together with PWEDefaultBankPaymentIcon.
        if (bank.getImage() != 0) {
            logo.setImageResource(bank.getImage());
        } else {
            generalHelper.setImageToImageView(PWEStaticDataModel.REST_BASE_URL + bank.getImage_Path(), logo,
                    PWEStaticDataModel.PWEDefaultBankPaymentIcon);
        }
        return view;
    }
}
