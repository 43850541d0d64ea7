/*
 * Shows net banking options with a name, a logo and a check marker on the one selected row. Rows
 * are recycled through a tagged ViewHolder, and logos come from PWECacheImageManager or are
 * downloaded by PWEDownloadImageManager into the row's ImageView. The selection is a single index
 * kept in the adapter; setSelectedPosition stores it and redraws the list, so getView moves the
 * marker to the new row.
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

import datamodels.NetBankingChild;
import datamodels.PWEStaticDataModel;

import helper.PWECacheImageManager;
import helper.PWEDownloadImageManager;

import java.util.ArrayList;
import java.util.Random;

public class PWENetbankingAdapter extends ArrayAdapter<NetBankingChild> {
    Random random = new Random();
    private final Activity context;

    /**
     * -1 means no row is selected, since no position equals it.
     */
    private int selectedPosition = -1;

    private ArrayList<NetBankingChild> pay_opt_list;

    public PWENetbankingAdapter(Activity context, ArrayList<NetBankingChild> pay_opt_list) {
        super(context, R.layout.item_payment_option, pay_opt_list);
        this.context = context;
        this.pay_opt_list = pay_opt_list;
    }


    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();

        ViewHolder holder;
        if (view == null) {

            view = inflater.inflate(R.layout.item_payment_option, null, true);
            holder = new ViewHolder(view);
             view.setTag(holder);
        }  else {
             holder = (ViewHolder) view.getTag();
        }


        holder.textPaymentOpt.setText(pay_opt_list.get(position).getName());


        {
            // The default icon is set on every bind because the row may be recycled from another
            // bank; without it the old logo would stay until the new one loads, or for good if the
            // lookup fails.
            holder.imageView.setImageResource(PWEStaticDataModel.PWEDefaultBankPaymentIcon);
        }


        try {
            Bitmap imgBitmap = PWECacheImageManager.getImage(context,
                    pay_opt_list.get(position).getImageName());

            // On a cache miss the download is keyed by getImageName, the same name used for the
            // cache lookup.
            if (imgBitmap == null) {

                String imageUrl = PWEStaticDataModel.REST_BASE_URL
                        + pay_opt_list.get(position).getImage_Path();


                PWEDownloadImageManager downloadImage = new PWEDownloadImageManager(context,
                        pay_opt_list.get(position).getImageName());
                downloadImage.setImageView(holder.imageView);
                downloadImage.execute(imageUrl);

            } else {
                holder.imageView.setImageBitmap(imgBitmap);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The check view carries its row position as a tag and is always visible; selection is
        // shown only by setting or clearing its background.
        holder.image_check.setTag(position);
        holder.image_check.setVisibility(View.VISIBLE);
        if (position == getSelectedPosition()) {
            holder.image_check.setBackgroundDrawable(context.getResources().getDrawable(PWEStaticDataModel.PWEDefaultSelectedIcon));

        } else {
            holder.image_check.setBackgroundDrawable(null);

        }

        return view;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * Static so holders keep no reference to the adapter; it is created once per inflated row.
     */
    private static class ViewHolder{
        private ImageView image_check;
        private TextView textPaymentOpt;

        ImageView imageView;

        public ViewHolder(View view){
            image_check = view.findViewById(R.id.img_select_image);
            textPaymentOpt=view.findViewById(R.id.text_payment_option);
            imageView=view.findViewById(R.id.img_payment_option);
        }
    }

}
