/*
 * Callback a reason list uses to report a reason toggled at a position.
 */
package listeners;

import datamodels.CancellationReasonModel;

public interface CancelReasonListener {
    void selectReason(CancellationReasonModel model, boolean isSelected, int position);
}
