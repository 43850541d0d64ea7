/*
 * Holds one UPI option's image, key, label text, show flag and PSP list through setters and
 * getters. psp_list starts empty, and setPsp_list keeps the caller's list itself rather than a
 * copy.
 */
package datamodels;

import java.util.ArrayList;

/**
 * A UPI option (an app or the QR code) with the PSP handles a user may pick for it.
 */
public class PWEUPIOptionsDataModel {
    private String image, key, lable;
    private boolean show_label;
    private ArrayList<PWEUPIPspDataModel> psp_list = new ArrayList<>();

    public String getImage() { return image; }

    public void setImage(String image) { this.image = image; }

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public String getLable() { return lable; }

    public void setLable(String lable) { this.lable = lable; }

    public boolean isShow_label() { return show_label; }

    public void setShow_label(boolean show_label) { this.show_label = show_label; }

    public ArrayList<PWEUPIPspDataModel> getPsp_list() { return psp_list; }

    public void setPsp_list(ArrayList<PWEUPIPspDataModel> psp_list) { this.psp_list = psp_list; }
}
