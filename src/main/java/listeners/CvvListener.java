/*
 * Two callbacks for a saved card at a list position: choose it or delete it.
 */
package listeners;

import datamodels.CardDataModel;

public interface CvvListener {
    void selectCard(CardDataModel card, int position);

    void deleteCard(CardDataModel card, int position);
}
