/*
 * Binds UPI payment options into grid cells and keeps one of them marked as chosen. getView fills
 * each recycled cell with an icon, an optional label and a click handler, and it selects again the
 * cell whose key matches the stored key. The icon comes from the image cache, or is downloaded
 * when it is not cached. Selection goes through selectUpiOption, which records the key, tells the
 * listener, hides the check mark on the previous cell and shows it on the new one. The listener
 * must be set before rows are bound or clicked, since both paths call it.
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

import datamodels.PWEStaticDataModel;
import datamodels.PWEUPIOptionsDataModel;

import helper.PWECacheImageManager;
import helper.PWEDownloadImageManager;
import helper.PWEGeneralHelper;

import java.util.ArrayList;

import listeners.PWEUpiOptionListener;

public class PWEUpiOptionsGridAdapter extends ArrayAdapter<PWEUPIOptionsDataModel> {


    private final Activity context;

    private ArrayList<PWEUPIOptionsDataModel> upi_option_list;
    /**
     * Cell chosen most recently; its parent's check mark is hidden when another option is chosen.
     */
    public View last_selected_view;
    public PWEUpiOptionListener upiOptionListener;
    public PWEGeneralHelper generalHelper;
    private int selectedPosition = -1;
    /**
     * Key of the chosen option; the constructor overwrites this initial value, and each selection
     * replaces it so that rebinding marks the right cell.
     */
    private String selected_upi_option_key = "gpay";

    public PWEUpiOptionsGridAdapter(Activity context, ArrayList<PWEUPIOptionsDataModel> items, String selected_upi_option_key) {
        super(context, R.layout.item_grid_upi_option, items);
        this.context = context;
        generalHelper = new PWEGeneralHelper(context);
        this.upi_option_list = items;
        this.selected_upi_option_key = selected_upi_option_key;
    }

    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = context.getLayoutInflater();
        ViewHolder viewHolder;
        // Cells are recycled: a new one is inflated and given a ViewHolder only when there is none
        // to reuse, otherwise the holder saved in its tag is used.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_grid_upi_option, null, true);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        // A recycled cell may still show another option's state, so the check mark is hidden and
        // the default icon is set before this option's data is applied.
        viewHolder.image_check.setImageResource(PWEStaticDataModel.PWEDefaultSelectedIcon);
        viewHolder.image_check.setVisibility(View.INVISIBLE);

        viewHolder.imageView.setImageResource(PWEStaticDataModel.PWEDefaultBankPaymentIcon);
        try {
            // The cache key is the last path segment of the image path, so "icons/upi/app.png"
            // gives "app.png"; on a cache miss the full path is appended to the base URL and
            // downloaded into this cell's ImageView. Any failure is printed and the default icon
            // stays.
            String[] imageUrlToSave = upi_option_list.get(position).getImage().split("/");
            Bitmap cachedImage = PWECacheImageManager.getImage(context, imageUrlToSave[imageUrlToSave.length - 1]);
            if (cachedImage == null) {
                String image_url = PWEStaticDataModel.REST_BASE_URL + upi_option_list.get(position).getImage();

                PWEDownloadImageManager pweDownloadImageManager = new PWEDownloadImageManager(context, imageUrlToSave[(imageUrlToSave.length - 1)]);
                pweDownloadImageManager.setImageView(viewHolder.imageView);
                pweDownloadImageManager.execute(image_url);
            } else
                viewHolder.imageView.setImageBitmap(cachedImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // INVISIBLE keeps the hidden label's space in the layout, unlike GONE.
        if (upi_option_list.get(position).isShow_label()) {
            viewHolder.tvDisplayName.setVisibility(View.VISIBLE);
            viewHolder.tvDisplayName.setText(upi_option_list.get(position).getLable());
        } else
            viewHolder.tvDisplayName.setVisibility(View.INVISIBLE);

        // Binding the cell with the stored key selects it again, which also calls the listener
        // each time that cell is drawn.
        if (upi_option_list.get(position).getKey().equals(this.selected_upi_option_key)) {
            selectUpiOption(viewHolder.linearRoot, position);
        }
        viewHolder.linearRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectUpiOption(view, position);
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        private TextView tvDisplayName;
        private ImageView imageView;
        private ImageView image_check;
        private LinearLayout linearRoot;

        public ViewHolder(View view) {
            linearRoot = view.findViewById(R.id.linear_upi_option_root);
            image_check = view.findViewById(R.id.img_select_upi);
            imageView = view.findViewById(R.id.img_upi_option);
            tvDisplayName = view.findViewById(R.id.text_upi_option_display_name);
        }
    }

    /**
     * The old cell is cleared before the new one is marked, so when the same view is chosen again
     * its check mark ends up visible.
     */
    private void selectUpiOption(View view, int position) {
        selected_upi_option_key = upi_option_list.get(position).getKey();
        upiOptionListener.selectUPIOption(upi_option_list.get(position), position);
        if (last_selected_view != null) {
            deselect(last_selected_view);
        }
        select(view);
        last_selected_view = view;
    }

    /**
     * The check mark is found through the parent of the given view, so that parent must be a
     * LinearLayout that holds img_select_upi.
     */
    private void select(View view) {
        LinearLayout parent = ((LinearLayout) view.getParent());
        ImageView image = parent.findViewById(R.id.img_select_upi);
        image.setVisibility(View.VISIBLE);
    }

    private void deselect(View view) {
        LinearLayout parent = ((LinearLayout) view.getParent());
        ImageView image = parent.findViewById(R.id.img_select_upi);
        image.setVisibility(View.INVISIBLE);
    }

    public void setPWEUpiOptionListener(PWEUpiOptionListener upiOptionListener) {
        this.upiOptionListener = upiOptionListener;
    }


    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Stores the position and redraws every cell through notifyDataSetChanged; getView marks cells
     * by key, not by this position.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

}
