/*
 * Binds cancellation reasons to radio-button rows in a RecyclerView, one row for each
 * CancellationReasonModel in the given list. A row's checked state comes from the model's selected
 * flag, not from the button. A tapped button checks itself, but the other rows keep their old
 * checks until a rebind reads the updated flags.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mellalix.payment.kit.R;

import datamodels.CancellationReasonModel;

import java.util.List;

import listeners.CancelReasonListener;

/**
 * Lists the cancellation reasons. A tap goes to the CancelReasonListener, which sets the
 * selected flags and refreshes the list.
 */
public class CancellationReasonAdapter extends RecyclerView.Adapter<CancellationReasonAdapter.ReasonViewHolder> {

    /**
     * The list is held by reference, so model changes the listener makes show on the next bind
     * without handing a new list in.
     */
    private List<CancellationReasonModel> reasonList;
    public Context context;
    public AppCompatActivity activity;
    private CancelReasonListener cancelReasonListener;

    public CancellationReasonAdapter(List<CancellationReasonModel> reasonList, Context context, AppCompatActivity activity) {
        this.reasonList = reasonList;
        this.context = context;
        this.activity = activity;
    }

    /**
     * This must be called before any row can be tapped, because the click handler uses the
     * listener without checking it.
     */
    public void setCancelReasonListener(CancelReasonListener cancelReasonListener) {
        this.cancelReasonListener = cancelReasonListener;
    }

    @NonNull
    @Override
    public ReasonViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cancellation_reason, viewGroup, false);
        return new ReasonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReasonViewHolder holder, final int position) {
        final CancellationReasonModel reason = reasonList.get(position);
        holder.radioReason.setText(reason.getReason());
        // Setting the check from the flag on every bind is needed because a recycled holder keeps
        // the checked state of the row it showed last.
        holder.radioReason.setChecked(reason.isSelected_flag());
        holder.radioReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Always reports selection as true, together with the position captured when this
                // row was bound.
                cancelReasonListener.selectReason(reason, true, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return reasonList.size();
    }

    public class ReasonViewHolder extends RecyclerView.ViewHolder {
        private RadioButton radioReason;

        ReasonViewHolder(View itemView) {
            super(itemView);
            radioReason = itemView.findViewById(R.id.radio_cancellation_reason);
        }
    }
}
