/*
 * Callback receiving the chosen UPI option and its position in the list.
 */
package listeners;

import datamodels.PWEUPIOptionsDataModel;

public interface PWEUpiOptionListener {
    void selectUPIOption(PWEUPIOptionsDataModel option, int position);
}
