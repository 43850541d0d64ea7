/*
 * Shows wallet and cash card options as rows, lets the user pick one and filters them by name. The
 * list given to the constructor is the adapter's own data. A backup copy that holds the same
 * objects keeps the full set for filtering and selection. A click marks only the rows whose id
 * matches, redraws the rows and then reports the choice to the listener, which must be set first.
 */
package adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellalix.payment.kit.R;

import datamodels.CashCardWalletDataModel;
import datamodels.PWEStaticDataModel;

import helper.PWECacheImageManager;
import helper.PWEDownloadImageManager;

import java.util.ArrayList;
import java.util.Locale;

import listeners.PWEWalletListener;

public class WalletListAdapter extends ArrayAdapter<CashCardWalletDataModel> {

    private final Activity context;

    private int selectedPosition = -1;
    private ArrayList<CashCardWalletDataModel> cash_card_names;
    /**
     * Built once in the constructor from the initial items; it shares element objects with the
     * shown list, so flags set here show up in rows even while a filter is active.
     */
    private ArrayList<CashCardWalletDataModel> back_up_cash_card_list;
    public PWEWalletListener walletListener;

    public WalletListAdapter(Activity context, ArrayList<CashCardWalletDataModel> cash_card_names) {
        super(context, R.layout.item_wallet_cashcard, cash_card_names);
        this.context = context;
        this.cash_card_names = cash_card_names;
        back_up_cash_card_list = new ArrayList<>();
        back_up_cash_card_list.addAll(cash_card_names);
    }

    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = context.getLayoutInflater();
        // Every call inflates a fresh row and ignores convertView, so no state carries over from
        // one row to another.
        View rowView = inflater.inflate(R.layout.item_wallet_cashcard, null, true);
        TextView textView = rowView.findViewById(R.id.text_wallet_pay_cash);
        ImageView imageView = rowView.findViewById(R.id.img_wallet_logo);
        ImageView imageCheck = rowView.findViewById(R.id.img_select_image);
        LinearLayout linear_root = rowView.findViewById(R.id.linear_wallet_item_root);

        textView.setText(cash_card_names.get(position).bank_name);

        //----------------Setting up the image by URL START------------------//
        imageView.setImageResource(PWEStaticDataModel.PWEDefaultBankPaymentIcon);
        try {
            // Cached icons are keyed by cash_card_img_name; on a miss the image path is appended
            // to the base URL and downloaded into this row's ImageView. Any failure leaves the
            // default icon.
            Bitmap cachedImage = PWECacheImageManager.getImage(context, cash_card_names.get(position).cash_card_img_name);
            if (cachedImage == null) {
                String image_url = PWEStaticDataModel.REST_BASE_URL + cash_card_names.get(position).cash_card_img_url;
                PWEDownloadImageManager pweDownloadImageManager = new PWEDownloadImageManager(context, cash_card_names.get(position).cash_card_img_name);
                pweDownloadImageManager.setImageView(imageView);
                pweDownloadImageManager.execute(image_url);
            } else {
                imageView.setImageBitmap(cachedImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        linear_root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Walks the full backup rather than the filtered rows, so options hidden by a
                // filter are also unselected; every item whose id equals the clicked one is
                // selected, so duplicate ids select several rows.
                for (int i = 0; i < back_up_cash_card_list.size(); i++) {
                    CashCardWalletDataModel _cash_card = back_up_cash_card_list.get(i);
                    if (cash_card_names.get(position).cash_card_id == _cash_card.cash_card_id) {
                        _cash_card.isBankSelected = true;
                        back_up_cash_card_list.set(i, _cash_card);
                    } else {
                        _cash_card.isBankSelected = false;
                        back_up_cash_card_list.set(i, _cash_card);
                    }
                }
                // The redraw comes before the listener call, and the check mark code below reads
                // the isBankSelected values set by this loop.
                notifyDataSetChanged();
                walletListener.selectWallet(cash_card_names.get(position), position);
            }
        });

        if (cash_card_names.get(position).isBankSelected) {
            imageCheck.setBackgroundDrawable(context.getResources().getDrawable(PWEStaticDataModel.PWEDefaultSelectedIcon));
        } else
            imageCheck.setBackgroundDrawable(null);

        return rowView;
    }

    public void setPWEWalletListener(PWEWalletListener listener) {
        walletListener = listener;
    }

    /**
     * Rebuilds the shown list from the backup in its original order. Empty text restores all
     * items; otherwise only names containing the text are kept, compared in lower case with the
     * default locale, so "ca" matches a bank_name of "Cash Card".
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        // Clearing this list empties the adapter's data, since it is the same list handed to the
        // superclass.
        cash_card_names.clear();
        if (charText.length() == 0) {
            cash_card_names.addAll(back_up_cash_card_list);
        } else {
            for (CashCardWalletDataModel _cash_card : back_up_cash_card_list) {
                if (_cash_card.bank_name.toLowerCase(Locale.getDefault()).contains(charText)) {
                    cash_card_names.add(_cash_card);
                }
            }
        }
        notifyDataSetChanged();
    }

}
