/*
 * Feeds a bank dropdown with EMI banks, showing each bank's display name and logo in both the
 * closed spinner and the open list. The super constructor gets no items, so getCount and getItem
 * are overridden to read the EmiBanksModel list directly, and getItem returns the display name as
 * the String item.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellalix.payment.kit.R;

import datamodels.EmiBanksModel;
import datamodels.PWEStaticDataModel;

import helper.PWEGeneralHelper;

import java.util.ArrayList;

public class EmiOtherBanksAdapter extends ArrayAdapter<String> {

    private PWEGeneralHelper generalHelper;
    ArrayList<EmiBanksModel> list;
    Activity context;

    /**
     * drop_down is only handed to ArrayAdapter; rows are always inflated from
     * item_netbanking_child in getCustomView.
     */
    public EmiOtherBanksAdapter(Activity context, int drop_down, ArrayList<EmiBanksModel> banks) {
        super(context, drop_down);
        this.generalHelper = new PWEGeneralHelper(context);

        this.context = context;
        this.list = banks;

    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public String getItem(int i) {
        return list.get(i).getBank_display_name();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        return getCustomView(i, convertView, viewGroup);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }


    /**
     * Kept in the row's tag so a recycled row skips the findViewById lookups.
     */
    public class ViewHolder {
        TextView bankNamne;
        ImageView imageView;

        LinearLayout linearRoot;


    }


    public View getCustomView(int i, View view, ViewGroup parent) {

        ViewHolder holder = null;

        // A row is inflated only when there is none to reuse; otherwise its holder is read back
        // from the tag set here.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_netbanking_child, null);
            holder = new ViewHolder();
            holder.bankNamne = view.findViewById(R.id.netbaning_bank_name);
            holder.imageView = view.findViewById(R.id.netbaning_bank_logo);
            holder.linearRoot = view.findViewById(R.id.linear_root_layout);


            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();

        }


        holder.bankNamne.setText(list.get(i).getBank_display_name());
        // Position 0 gets the platform search icon and an empty URL instead of a bank logo; every
        // other row gets REST_BASE_URL plus its logo path.
        if (i == 0) {
            generalHelper.setImageToImageView("", holder.imageView, android.R.drawable.ic_menu_search);
        } else {
            String imageUrl = PWEStaticDataModel.REST_BASE_URL + list.get(i).getBank_logo();
            generalHelper.setImageToImageView(imageUrl, holder.imageView, PWEStaticDataModel.PWEDefaultBankPaymentIcon);
        }

        return view;
    }


}
