/*
 * Holds process-wide static values that every screen reads and writes directly, with no locking or
 * reset between payments. PWECouponsActivity writes the customer phone, both coupon totals, the
 * session clock and topActivityCoup. The other screens read these values and the fixed texts and
 * icon ids.
 */
package datamodels;

import com.mellalix.payment.kit.PWECouponsActivity;
import com.mellalix.payment.kit.R;

/**
 * Settings and run-time values shared by the kit's screens. The base URLs point at this machine;
 * the tests reassign them to the gateway stand-in's port.
 */
public class PWEStaticDataModel {

    /**
     * Not final, so they can be reassigned at run time. PWECouponsActivity picks one of the two by
     * pay mode and appends "/webservice/".
     */
    public static String REST_BASE_URL = "http://localhost:8080";
    public static String REST_BASE_URL_TEST = "http://localhost:8080";
    /**
     * Unlike the two base URLs above, this one ends in a slash.
     */
    public static String UPI_QR_BASE = "http://localhost:8080/";

    // Base64 X.509 public key; the stand-in gateway holds the matching private key.
    public static String public_key_for_rsa = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqnInRT4SpPiwzIzHRlqoW+arVBBOv1L1hXvMs2ii9laOgdt/zvRhWjiddlRjpGIeNSxEZKCevQObLr7U98AVKNs/jBeHZt/Yy+QyWrk3xkxbhf7HDExo8KYxrse6Wm+wj4D7s2ThDfIJik0xN2nR5bM8nvGtWKKzstE7DSKK4hKFyCl/gq2A4jZ9uiWZ9A34e/PCf9CHWWS3tJnc4b7+kSZXMJsa11XanjiIoriLuzL7elykK3I8W/WHSBrQv8Xx7qMwFmhoKM4lDO6LOawXq++Jj3zz8t1yFBLwaDCYQdL2ORIz6N28PMkHj8Rdbo7al2ReCitXw0BG4RTlmTWbSwIDAQAB";

    /**
     * sendServerError puts this text under "error", and ERROR_DESC_STR is its fallback
     * "error_msg".
     */
    public static final String SERVER_ERROR_STR = "Server error";
    public static final String ERROR_DESC_STR = "Something went wrong, please try again.";
    public static final String BANK_BACK_PRESSED_STR = "Transaction cancelled by user on bank page.";
    public static final String UPIQR_ERROR_STR = "UPI QR error";
    public static final String UPIQR_DESC_STR = "Unable to generate the UPI QR code.";

    // The signature permission of the app's manifest that a sender of the session timer's
    // broadcast must hold, so only the app's own broadcast reaches the screens' receivers
    public static final String PWE_TIMER_PERMISSION = "com.almebex.app.lib.permission.PWE_TIMER";

    /**
     * This is passed to getPWELoader, whose factory ignores the style.
     */
    public static final int PWE_LOADER_STYLE = 0;

    public static final int PWEDefaultAbIcon = R.drawable.pwe_ic_back;
    public static final int PWEDefaultBankPaymentIcon = R.drawable.pwe_ic_bank;
    public static final int PWEDefaultCardTypeIcon = R.drawable.pwe_ic_card;
    public static final int PWEDefaultCloseIcon = R.drawable.pwe_ic_close;
    public static final int PWEDefaultForwardIcon = R.drawable.pwe_ic_forward;
    public static final int PWEDefaultDiscountIcon = R.drawable.pwe_ic_discount;
    public static final int PWEDefaultPlaceholder = R.drawable.pwe_ic_placeholder;
    public static final int PWEDefaultSelectedIcon = R.drawable.pwe_ic_selected;
    public static final int PWEDefaultWalletIcon = R.drawable.pwe_ic_wallet;

    public static int IS_APP_MINIMIZE = 0;
    /**
     * The session timer rewrites these every second with the time left. For example, 125 seconds
     * left is stored as 2 and 5.
     */
    public static int TXN_SESSION_UPDATED_MINUTES = 0;
    public static int TXN_SESSION_UPDATED_SECONDS = 0;
    public static String CUSTOMER_PHONE = "";
    /**
     * The allowance comes from the server reply. The selected total is reset to 0 there and then
     * moves by each coupon's price as coupons are picked and unpicked.
     */
    public static double ALLOWED_COUPON_WORTH = 0;
    public static double SELECTED_COUPON_WORTH = 0;

    // The kit's entry screen while it is open.
    public static PWECouponsActivity topActivityCoup;
}
