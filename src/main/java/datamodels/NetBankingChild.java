/*
 * A mutable bank entry built through setters, with plain getters and no checks. The strings start
 * null until set.
 */
package datamodels;

/**
 * A net banking bank. image is a drawable id for rows that have no server logo (the placeholder
 * row), 0 otherwise.
 */
public class NetBankingChild {
    private String name, bankId, bankCode, image_Path, imageName;
    private int image;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getBankId() { return bankId; }

    public void setBankId(String bankId) { this.bankId = bankId; }

    public String getBankCode() { return bankCode; }

    public void setBankCode(String bankCode) { this.bankCode = bankCode; }

    public String getImage_Path() { return image_Path; }

    public void setImage_Path(String image_Path) { this.image_Path = image_Path; }

    public String getImageName() { return imageName; }

    public void setImageName(String imageName) { this.imageName = imageName; }

    public int getImage() { return image; }

    public void setImage(int image) { this.image = image; }
}
