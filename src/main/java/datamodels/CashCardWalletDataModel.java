/*
 * Holds one wallet entry. All fields are public and set together by the constructor: names, ids,
 * the logo URL and name, an int defaultImage, the bank code and a selection flag. isBankSelected
 * can be reassigned directly as the choice changes.
 */
package datamodels;

public class CashCardWalletDataModel {
    public String bank_name;
    public String cash_card_id;
    public String cash_card_img_url;
    public int defaultImage;
    public String bank_code;
    public String cash_card_img_name;
    public boolean isBankSelected;

    public CashCardWalletDataModel(String bank_name, String cash_card_id, String cash_card_img_url, int defaultImage,
                                   String bank_code, String cash_card_img_name, boolean isBankSelected) {
        this.bank_name = bank_name;
        this.cash_card_id = cash_card_id;
        this.cash_card_img_url = cash_card_img_url;
        this.defaultImage = defaultImage;
        this.bank_code = bank_code;
        this.cash_card_img_name = cash_card_img_name;
        this.isBankSelected = isBankSelected;
    }
}
