/*
 * Stateless apart from the Context given at construction: each call builds whatever handler it
 * needs and re-reads stored data, so the title and card type results follow the latest stored
 * merchant name and card types. The card-number and auto-OTP checks depend only on their
 * arguments. The toast, label and image calls act on views and so belong on the UI thread.
 */
package helper;

import ZenteTra.MerchentPaymentInfoHandler;
import ZenteTra.PWECardTypesHandler;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mellalix.payment.kit.R;

import datamodels.CancellationReasonModel;
import datamodels.CardValidationModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small tasks the kit's screens and adapters share. The context may be an application context;
 * only the action bar methods need the screen itself.
 */
public class PWEGeneralHelper {

    /**
     * Used for resources, toasts and stored payment data, and for the action bar when it is an
     * AppCompatActivity.
     */
    private Context context;

    public PWEGeneralHelper(Context context) {
        this.context = context;
    }

    /**
     * A screen without an action bar is left as it is; showBack only toggles the up arrow.
     */
    public void setPWEActionBar(ActionBar actionBar, boolean showBack) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showBack);
        }
    }

    /**
     * Titles the screen's action bar with the merchant's name.
     */
    public void setPWEActionBarTitle() {
        // Does nothing unless the Context is an AppCompatActivity that has a support action bar;
        // an empty stored merchant name falls back to the fixed kit title.
        if (context instanceof AppCompatActivity && ((AppCompatActivity) context).getSupportActionBar() != null) {
            String name = new MerchentPaymentInfoHandler(context).getMerchantName();
            ((AppCompatActivity) context).getSupportActionBar().setTitle(name.isEmpty() ? "Pay with mellalix" : name);
        }
    }

    public void showPweToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the screen's no-internet label for a few seconds, or a toast where the screen has none.
     */
    public void showNotInternetSnack(View root) {
        // getRootView climbs to the window's top view, so any view of the screen may be passed and
        // the label is found wherever it sits in the layout.
        final View label = root.getRootView().findViewById(R.id.no_internet_text);
        if (label == null) {
            showPweToast("No internet connection");
            return;
        }
        label.setVisibility(View.VISIBLE);
        // The hide is posted on the label itself, so it runs on the UI thread 3000 ms later.
        label.postDelayed(new Runnable() {
            @Override
            public void run() {
                label.setVisibility(View.GONE);
            }
        }, 3000);
    }

    /**
     * Luhn check of a card number given as 12 to 19 digits.
     */
    public boolean validatePweCardByLunh(String digits) {
        // Anything other than 12 to 19 ASCII digits fails at once, including spaces, dashes and
        // null, so callers must strip separators first.
        if (digits == null || !digits.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            // Walks from the rightmost digit; i counts positions from the right, so every second
            // digit from the right is doubled.
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                // Subtracting 9 from a doubled digit above 9 equals the sum of its two digits: 7
                // gives 14, then 5. For 4111111111111111 the eight undoubled ones give 8, seven
                // doubled ones give 14 and the leading 4 doubled gives 8, so the sum is 30 and the
                // number passes.
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /**
     * The last reason is the free-text one: the screens read its text from their own field.
     */
    public List<CancellationReasonModel> getCancellationsReasonList() {
        // A new list on each call, so callers may mark selections on it without affecting later
        // calls.
        List<CancellationReasonModel> reasons = new ArrayList<>();
        reasons.add(new CancellationReasonModel("Changed my mind"));
        reasons.add(new CancellationReasonModel("Want to pay with another payment mode"));
        reasons.add(new CancellationReasonModel("Payment is taking too long"));
        reasons.add(new CancellationReasonModel("Other"));
        return reasons;
    }

    /**
     * The card types stored by PWECardTypesHandler (JSON array of card_type, card_reg_exp,
     * card_type_image), in their stored order.
     */
    public ArrayList<CardValidationModel> getCardTypeExpressionsList() {
        ArrayList<CardValidationModel> list = new ArrayList<>();
        try {
            // Parsing stops at the first malformed entry or one lacking card_type or card_reg_exp,
            // and the list then holds only the entries before it; stored text that is not a JSON
            // array yields an empty list.
            JSONArray types = new JSONArray(new PWECardTypesHandler(context).getCardTypsExpJson());
            for (int i = 0; i < types.length(); i++) {
                JSONObject type = types.getJSONObject(i);
                // optString leaves the image empty when card_type_image is absent, while the other
                // two keys are required.
                list.add(new CardValidationModel(type.getString("card_type"), type.getString("card_reg_exp"),
                        type.optString("card_type_image")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Never null: an unknown type gets a model with no expression and no image.
     */
    public CardValidationModel getCardTypeObject(String cardType) {
        // Re-reads and re-parses the stored JSON on every call; the first entry whose card_type
        // equals the argument exactly, case included, wins.
        for (CardValidationModel model : getCardTypeExpressionsList()) {
            if (model.getCard_type().equals(cardType)) {
                return model;
            }
        }
        return new CardValidationModel(cardType, "", "");
    }

    /**
     * Shows the placeholder, then the image of url from the cache or, on a miss, once downloaded.
     * The cache name is the url's last path segment. An empty url leaves the placeholder.
     */
    public void setImageToImageView(String url, ImageView imageView, int placeholderRes) {
        // Set first so the view never keeps a previous image while the download below is pending.
        imageView.setImageResource(placeholderRes);
        if (url == null || url.isEmpty()) {
            return;
        }
        String[] segments = url.split("/");
        // The cache key is only the text after the last slash: x/y/card.png gives card.png, so two
        // URLs ending in the same name share one cached image.
        String fileName = segments[segments.length - 1];
        Bitmap cached = PWECacheImageManager.getImage(context, fileName);
        if (cached != null) {
            imageView.setImageBitmap(cached);
        } else {
            // On a miss the download manager gets the view and the cache name, then is started
            // with the full url.
            PWEDownloadImageManager download = new PWEDownloadImageManager(context, fileName);
            download.setImageView(imageView);
            download.execute(url);
        }
    }

    /**
     * Returns the auto-OTP script's URL, or "" when it is not an http(s) URL.
     */
    public String validateJS(String url) {
        return URLUtil.isNetworkUrl(url) ? url : "";
    }

    /**
     * extraData is a JSON object keyed by payment option; each value lists the bank codes that
     * get auto-OTP, and an empty list means every bank.
     */
    public boolean checkAutoOtpEnableForMode(String extraData, String paymentOption, String bankCode) {
        try {
            // Example: with {"NB":["B1"],"DC":[]}, (NB, B1) is true, (NB, B2) false, any bank
            // under DC true, and a mode that is missing or not mapped to an array false.
            JSONArray banks = new JSONObject(extraData).optJSONArray(paymentOption);
            if (banks == null) {
                return false;
            }
            for (int i = 0; i < banks.length(); i++) {
                if (banks.getString(i).equals(bankCode)) {
                    return true;
                }
            }
            return banks.length() == 0;
        } catch (JSONException e) {
            return false;
        }
    }
}
