/*
 * Fields are private with getters only, so a card type cannot change once it is built. The
 * expression is kept as a string.
 */
package datamodels;

/**
 * A card type with the regular expression its numbers match and the server path of its logo.
 */
public class CardValidationModel {
    private String card_type;
    private String card_reg_exp;
    private String card_type_image;

    public CardValidationModel(String card_type, String card_reg_exp, String card_type_image) {
        this.card_type = card_type;
        this.card_reg_exp = card_reg_exp;
        this.card_type_image = card_type_image;
    }

    public String getCard_type() {
        return card_type;
    }

    public String getCard_reg_exp() {
        return card_reg_exp;
    }

    public String getCard_type_image() {
        return card_type_image;
    }
}
