/*
 * Lists banks for the debit card ATM PIN option and lets the user search them by name. The list
 * passed in is both the ArrayAdapter's data and the list that filter rewrites in place, while a
 * copy taken at construction keeps the full set to filter from.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellalix.payment.kit.R;

import datamodels.DebitAtmPinBankModel;
import datamodels.PWEStaticDataModel;

import helper.PWEGeneralHelper;

import java.util.ArrayList;
import java.util.Locale;

public class DebitAtmPinAdapter extends ArrayAdapter<DebitAtmPinBankModel> {
    private final Activity context;

    private ArrayList<DebitAtmPinBankModel> debit_atm_list;

    /**
     * Full bank list copied at construction; filter always searches this copy, so a narrower query
     * followed by a wider one brings banks back.
     */
    private ArrayList<DebitAtmPinBankModel> back_up_debit_atm_list;

    private PWEGeneralHelper generalHelper;

    public DebitAtmPinAdapter(Activity context,
                            ArrayList<DebitAtmPinBankModel> debit_atm_list) {
        super(context, R.layout.item_debit_atm_pin, debit_atm_list);
        this.context = context;
        this.debit_atm_list = debit_atm_list;

        this.back_up_debit_atm_list = new ArrayList<>();
        this.back_up_debit_atm_list.addAll(debit_atm_list);
        generalHelper = new PWEGeneralHelper(context);
    }


    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call; the view passed in for reuse is not used.
        View rowView = inflater.inflate(R.layout.item_debit_atm_pin, null, true);


        TextView tvdebit_atm_pin_bank = rowView.findViewById(R.id.text_debit_atm_pin_bank);
        ImageView imgdebit_atm_pin = rowView.findViewById(R.id.img_debit_atm_pin);

        tvdebit_atm_pin_bank.setText(debit_atm_list.get(position).bank_name);

        String imageUrl;
        // A real image path is joined to REST_BASE_URL; the values NA and empty are passed
        // unchanged, with PWEDefaultBankPaymentIcon as the helper's fallback.
        if (!debit_atm_list.get(position).image_path.equals("NA") && !debit_atm_list.get(position).image_path.equals("")) {
            imageUrl = PWEStaticDataModel.REST_BASE_URL + debit_atm_list.get(position).image_path;
        } else {
            imageUrl = debit_atm_list.get(position).image_path;
        }
        generalHelper.setImageToImageView(imageUrl, imgdebit_atm_pin, PWEStaticDataModel.PWEDefaultBankPaymentIcon);

        return rowView;
    }

    // Filters the list by bank name
    public void filter(String charText) {
        // Matching is a case-insensitive substring test in the default locale, so the query ban
        // matches any bank_name containing Bank. Because the shared list is cleared and refilled,
        // ArrayAdapter shows the result once notifyDataSetChanged runs, and an empty query
        // restores every bank.
        charText = charText.toLowerCase(Locale.getDefault());
        debit_atm_list.clear();
        if (charText.length() == 0) {
            debit_atm_list.addAll(back_up_debit_atm_list);
        } else {
            for (DebitAtmPinBankModel bankModel : back_up_debit_atm_list) {
                if (bankModel.bank_name.toLowerCase(Locale.getDefault())
                        .contains(charText)) {

                    debit_atm_list.add(bankModel);

                }
            }
        }
        notifyDataSetChanged();
    }
}
