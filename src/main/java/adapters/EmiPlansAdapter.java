/*
 * Shows EmiPlansModel rows as radio buttons in a RecyclerView, each with the plan's description
 * and a line giving the rupee string, the monthly amount and the tenure. At most one plan is
 * checked at a time. selectedPosition alone decides each row's checked state at bind time. A tap
 * stores the new position, rebinds every row and then reports the plan to the EmiPlanListener,
 * which must be set before any tap.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellalix.payment.kit.R;

import datamodels.EmiPlansModel;

import java.util.List;

import listeners.EmiPlanListener;

/**
 * Lists one bank's EMI plans with their monthly amount; the tapped plan is marked and handed to
 * the EmiPlanListener.
 */
public class EmiPlansAdapter extends RecyclerView.Adapter<EmiPlansAdapter.PlanViewHolder> {

    private List<EmiPlansModel> planList;
    public Context context;
    private EmiPlanListener emiPlanListener;
    /**
     * -1 matches no row, so no plan is checked until the first tap.
     */
    private int selectedPosition = -1;

    public EmiPlansAdapter(List<EmiPlansModel> planList, Context context) {
        this.planList = planList;
        this.context = context;
    }

    public void setEmiPlanListener(EmiPlanListener emiPlanListener) {
        this.emiPlanListener = emiPlanListener;
    }

    @NonNull
    @Override
    public PlanViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_emi_plan, viewGroup, false);
        return new PlanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlanViewHolder holder, final int position) {
        final EmiPlansModel plan = planList.get(position);
        holder.radioPlan.setText(plan.getEmi_desc());
        holder.radioPlan.setChecked(position == selectedPosition);
        // The tenure is cast to int, so an amount of 1050.5 with a tenure of 6.0 shows as the
        // rupee string, then " 1050.5 x 6"; any fraction of the tenure is dropped.
        holder.textAmount.setText(context.getString(R.string.rupees) + " " + plan.getEmi_amount() + " x " + (int) plan.getEmi_tenure());
        holder.radioPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is the one captured when this row was bound.
                selectedPosition = position;
                // Rebinding every row clears the previously checked button. Buttons in separate
                // rows are not grouped, so without this the old plan would stay checked next to
                // the new one.
                notifyDataSetChanged();
                emiPlanListener.selectPlan(plan, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return planList.size();
    }

    public class PlanViewHolder extends RecyclerView.ViewHolder {
        private RadioButton radioPlan;
        private TextView textAmount;

        PlanViewHolder(View itemView) {
            super(itemView);
            radioPlan = itemView.findViewById(R.id.radio_emi_plan);
            textAmount = itemView.findViewById(R.id.text_emi_plan_amount);
        }
    }
}
