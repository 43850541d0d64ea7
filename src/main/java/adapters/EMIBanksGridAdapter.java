/*
 * Shows EMI banks as grid cells with a display name and a logo. The logo is looked up in
 * PWECacheImageManager by the bank's image name; when it is not cached, a PWEDownloadImageManager
 * is started for REST_BASE_URL plus the bank's logo path, bound to the cell's ImageView and keyed
 * by that same image name.
 */
package adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellalix.payment.kit.R;

import datamodels.EmiBanksModel;
import datamodels.PWEStaticDataModel;

import helper.PWECacheImageManager;
import helper.PWEDownloadImageManager;

import java.util.ArrayList;

public class EMIBanksGridAdapter extends ArrayAdapter<EmiBanksModel> {
    private final Activity context;

    private ArrayList<EmiBanksModel> pay_opt_list;
    private ArrayList<EmiBanksModel> back_up_pay_opt_list;


    public EMIBanksGridAdapter(Activity context, ArrayList<EmiBanksModel> pay_opt_list) {
        super(context, R.layout.item_payment_option, pay_opt_list);
        this.context = context;
        this.pay_opt_list = pay_opt_list;
        this.back_up_pay_opt_list = new ArrayList<>();
        this.back_up_pay_opt_list.addAll(pay_opt_list);
    }


    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new cell is inflated on every call; the view passed in for reuse is not used.
        View rowView = inflater.inflate(R.layout.item_payment_option, null, true);

        TextView tvPaymentOption;
        ImageView imgPaymentOption;


        tvPaymentOption = rowView.findViewById(R.id.text_payment_option);
        imgPaymentOption = rowView.findViewById(R.id.img_payment_option);

        tvPaymentOption.setText(pay_opt_list.get(position).getBank_display_name());

        try {
            // The default icon is set first so the cell shows it until a cached or downloaded logo
            // replaces it.
            imgPaymentOption.setImageResource(PWEStaticDataModel.PWEDefaultBankPaymentIcon);

            Bitmap imgBitmap = PWECacheImageManager.getImage(context,
                    pay_opt_list.get(position).getBank_image_name());

            if (imgBitmap == null) {

                String imageUrl = PWEStaticDataModel.REST_BASE_URL
                        + pay_opt_list.get(position).getBank_logo();


                PWEDownloadImageManager downloadImage = new PWEDownloadImageManager(context,
                        pay_opt_list.get(position).getBank_image_name());
                downloadImage.setImageView(imgPaymentOption);
                downloadImage.execute(imageUrl);

            } else {
                imgPaymentOption.setImageBitmap(imgBitmap);

            }

        } catch (Exception e) {
            // Any exception from the lookup or from starting the download is printed, and the cell
            // is still returned with its name and the default icon.
            e.printStackTrace();
        }

        return rowView;
    }
}
