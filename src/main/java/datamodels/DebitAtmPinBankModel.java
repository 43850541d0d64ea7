/*
 * Holds one bank's name, id and image path, all set together by the constructor.
 */
package datamodels;

public class DebitAtmPinBankModel {
    public String bank_name;
    public String bank_id;
    public String image_path;

    public DebitAtmPinBankModel(String bank_name, String bank_id, String image_path) {
        this.bank_name = bank_name;
        this.bank_id = bank_id;
        this.image_path = image_path;
    }
}
