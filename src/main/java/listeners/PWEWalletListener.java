/*
 * Callback receiving the chosen wallet and its position in the list.
 */
package listeners;

import datamodels.CashCardWalletDataModel;

public interface PWEWalletListener {
    void selectWallet(CashCardWalletDataModel wallet, int position);
}
