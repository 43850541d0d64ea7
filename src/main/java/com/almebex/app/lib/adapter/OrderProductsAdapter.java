/*
 * Lists an order's OrderProducts in a RecyclerView, one order_products_row for each item, showing
 * the name, the SKU with its variant, and the quantity times the rate. The list is held by
 * reference and never copied, so changes the caller makes appear only after the caller notifies
 * the adapter.
 */
package com.almebex.app.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.model.OrderProducts;

import java.util.List;

public class OrderProductsAdapter extends RecyclerView.Adapter<OrderProductsAdapter.MyViewHolder> {

    private final Context mContext;
    private final List<OrderProducts> productsList;

    public OrderProductsAdapter(Context mContext, List<OrderProducts> productsList) {
        this.mContext = mContext;
        this.productsList = productsList;
    }

    /**
     * The holder is static, so it keeps no reference to the adapter; its three views are found
     * once and reused on every bind.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        final TextView txtProductName, txtVariant, txtQtyRate;

        MyViewHolder(View view) {
            super(view);
            txtProductName = view.findViewById(R.id.txtProductName);
            txtVariant = view.findViewById(R.id.txtVariant);
            txtQtyRate = view.findViewById(R.id.txtQtyRate);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.order_products_row, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        OrderProducts product = productsList.get(position);
        holder.txtProductName.setText(product.getProductName());
        // Two spaces separate the SKU from the variant; a null field prints as "null" because
        // string concatenation converts it.
        holder.txtVariant.setText(product.getSku() + "  " + product.getVariant());
        // With qty "2" and rate "150.00" the row reads "2 x 150.00"; both values are strings, so
        // no arithmetic happens here.
        holder.txtQtyRate.setText(product.getQty() + " x " + product.getRate());
    }

    @Override
    public int getItemCount() {
        return productsList.size();
    }
}
