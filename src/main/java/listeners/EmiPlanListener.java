/*
 * Callback receiving the chosen EmiPlansModel and its position in the list.
 */
package listeners;

import datamodels.EmiPlansModel;

public interface EmiPlanListener {
    void selectPlan(EmiPlansModel plan, int position);
}
