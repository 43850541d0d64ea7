/*
 * Holds one bank and its plans through setters and getters, with no checks. emi_list starts empty,
 * so getEmi_list returns a list unless null is set. The getter returns the live list, and
 * setEmi_list keeps the caller's list itself, so changes on either side show on both.
 */
package datamodels;

import java.util.ArrayList;

/**
 * An EMI bank with its logo and the EMI plans it offers.
 */
public class EmiBanksModel {
    private String id, bank_code, bank_logo, bank_display_name, bank_image_name;
    private ArrayList<EmiPlansModel> emi_list = new ArrayList<>();

    public void setId(String id) { this.id = id; }

    public String getBank_code() { return bank_code; }

    public void setBank_code(String bank_code) { this.bank_code = bank_code; }

    public String getBank_logo() { return bank_logo; }

    public void setBank_logo(String bank_logo) { this.bank_logo = bank_logo; }

    public String getBank_display_name() { return bank_display_name; }

    public void setBank_display_name(String bank_display_name) { this.bank_display_name = bank_display_name; }

    public String getBank_image_name() { return bank_image_name; }

    public void setBank_image_name(String bank_image_name) { this.bank_image_name = bank_image_name; }

    public ArrayList<EmiPlansModel> getEmi_list() { return emi_list; }

    public void setEmi_list(ArrayList<EmiPlansModel> emi_list) { this.emi_list = emi_list; }
}
