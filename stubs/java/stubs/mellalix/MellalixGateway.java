/*
 * Stand-in for the Mellalix payment kit's gateway, a billing service that can't be had here (not rebuilt). An HTTP
 * server on a free port of this machine, with its merchants in gateway.json beside this class: key, salt, name, the
 * customers' saved cards and the options the kit reads (enabled modes, bank codes, UPI list, card types, discount
 * codes, coupons, flags, fees). Each call the kit makes is one small handler, found by the last segment of the URL
 * path (<base>/webservice/<method>, <base>/upi/<method>, <base>/payment/initiateLink), and the fields each was sent
 * are kept. It decrypts card fields with the private key of the kit's test RSA key pair (rsa_private_key.txt beside
 * this class). A payment it is sent stays unpaid: only a test's own settle(..., true) marks one as paid. A UPI or
 * Google Pay payment stays pending until a test settles it; its status call then answers the outcome. A payment in a
 * mode with auto-OTP first gets the bank's OTP page; its code goes out as an SMS text that is printed and kept with the
 * payment (sms, otp), and the auto-OTP script beside this class works on that page.
 */
package stubs.mellalix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class MellalixGateway {

    private interface Handler {
        String answer(Map<String, String> form) throws Exception;
    }

    public final JSONObject data;
    private final Map<String, JSONObject> payments = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Map<String, String>> sent = new ConcurrentHashMap<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final PrivateKey privateKey;
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public static MellalixGateway start() throws IOException, GeneralSecurityException, JSONException {
        return new MellalixGateway();
    }

    private MellalixGateway() throws IOException, GeneralSecurityException, JSONException {
        data = new JSONObject(read("gateway.json"));
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(read("rsa_private_key.txt"))));
        handlers.put("initiateLink", this::initiateLink);
        handlers.put("getPaymentInfo", this::getPaymentInfo);
        handlers.put("submitInitiatePayment", this::submitInitiatePayment);
        handlers.put("verifyBankOtp", this::verifyBankOtp);
        handlers.put("pwe-auto-otp.js", this::script);
        handlers.put("userCancelRequest", this::userCancelRequest);
        handlers.put("applyCoupon", this::applyCoupon);
        handlers.put("getEMIOptions", this::getEMIOptions);
        handlers.put("deleteSavedCard", this::deleteSavedCard);
        handlers.put("checkOlaEligibilty", this::checkOlaEligibilty);
        handlers.put("submitInitiateUPI", this::submitInitiateUPI);
        handlers.put("checkUpiTransactionStatus", this::checkUpiTransactionStatus);
        handlers.put("cancelUPIRequest", this::cancelUPIRequest);
        handlers.put("submitInitiateGPay", this::submitInitiateGPay);
        handlers.put("submitPostGPay", this::submitPostGPay);
        handlers.put("chart", this::chart);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, without a trailing slash, as PWEStaticDataModel.REST_BASE_URL[_TEST] take it */
    public String url() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    /** The payment of the access key or merchant transaction id (the last one started), or null */
    public JSONObject payment(String id) {
        synchronized (payments) {
            JSONObject found = payments.get(id);
            if (found == null) {
                for (JSONObject p : payments.values()) {
                    if (id.equals(p.optString("txnid"))) found = p;
                }
            }
            return found;
        }
    }

    /** Settles the payment as paid or not; a payment's page (or UPI status) then answers success or failure */
    public void settle(String id, boolean paid) throws JSONException {
        payment(id).put("paid", paid).put("settled", true);
    }

    /** The fields the last call of the method was sent, or null */
    public Map<String, String> sent(String method) {
        return sent.get(method);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        String method = path[path.length - 1];
        byte[] body;
        int code = 200;
        try {
            Map<String, String> form = new HashMap<>();
            for (String pair : (new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "&" + ex.getRequestURI().getRawQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            Handler handler = handlers.get(method);
            if (handler != null) sent.put(method, form);
            body = (handler == null ? "{\"status\":false,\"error\":\"Unknown call\"}" : handler.answer(form)).getBytes(StandardCharsets.UTF_8);
            if (handler == null) code = 404;
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", method.endsWith(".js") ? "text/javascript" : body.length > 0 && body[0] == '{' ? "application/json" : "text/html");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // The merchant's order and customer, signed with its salt: SHA-512 of key|txnid|amount|firstname|email|phone|salt
    private String initiateLink(Map<String, String> f) throws Exception {
        JSONObject merchant = data.getJSONObject("merchants").optJSONObject(f.get("key"));
        if (merchant == null) return new JSONObject().put("status", false).put("error", "Unknown merchant key.").toString();
        String signed = f.get("key") + "|" + f.get("txnid") + "|" + f.get("amount") + "|" + f.get("firstname") + "|"
                + f.get("email") + "|" + f.get("phone") + "|" + merchant.getString("salt");
        String hash = String.format("%0128x", new BigInteger(1, MessageDigest.getInstance("SHA-512").digest(signed.getBytes(StandardCharsets.UTF_8))));
        if (!hash.equals(f.get("hash"))) return new JSONObject().put("status", false).put("error", "Hash mismatch.").toString();
        String accessKey = UUID.randomUUID().toString().replace("-", "");
        JSONObject p = new JSONObject().put("key", f.get("key")).put("payment_id", "MLX" + (payments.size() + 1001))
                .put("status", "initiated").put("paid", false);
        for (String field : new String[]{"txnid", "amount", "firstname", "email", "phone"}) p.put(field, f.get(field));
        payments.put(accessKey, p);
        return new JSONObject().put("status", true).put("access_key", accessKey).toString();
    }

    private String getPaymentInfo(Map<String, String> f) throws JSONException {
        JSONObject p = payments.get(f.get("access_key"));
        if (p == null) return new JSONObject().put("status", false).put("error", "Unknown payment.").toString();
        JSONObject merchant = merchant(p);
        JSONObject info = new JSONObject(merchant.getJSONObject("options").toString()).put("merchant_name", merchant.getString("name"))
                .put("txn_id", p.getString("txnid")).put("amount", p.getString("amount")).put("customer_phone", p.getString("phone"))
                .put("saved_cards", savedCards(p));
        if (!info.getString("auto_otp_js_url").isEmpty()) info.put("auto_otp_js_url", url() + info.getString("auto_otp_js_url"));
        return new JSONObject().put("status", true).put("data", info).toString();
    }

    // The form of the kit's auto-submit page. A payment no longer open, or a card of a type the merchant does not take, is
    // refused (flag 1); a payment in a mode with auto-OTP gets the bank's OTP page, the others their outcome page
    private String submitInitiatePayment(Map<String, String> f) throws Exception {
        JSONObject p = payments.get(f.get("access_key")), merchant = merchant(p);
        if (!open(p)) return closed();
        String card = decrypt(f.get("card_num"));
        if (!card.isEmpty() && !takesCard(merchant, card)) {
            return page(new JSONObject().put("flag", "1").put("error_status", "cardvalidation").put("msg", "Card not accepted")
                    .put("msg_desc", merchant.getString("name") + " does not take this card type. Please use another card."));
        }
        p.put("mode", f.get("paymentoption")).put("card_number", card.replaceAll(".(?=.{4})", "X"))
                .put("name_on_card", decrypt(f.get("name_on_card"))).put("exp_date", decrypt(f.get("exp_date")))
                .put("cvv_given", !(decrypt(f.get("cvv")) + decrypt(f.get("saved_card_cvv"))).isEmpty())
                .put("net_amount", amounts(p, f.get("paymentoption"), f.get("discount_code")).getDouble("payment_amount"));
        savedCardAndEmi(p, f);
        if (!merchant.getJSONObject("options").getJSONObject("auto_otp_extra_data").has(f.get("paymentoption"))) return outcome(p);
        String otp = String.format("%06d", random.nextInt(1000000));
        p.put("otp", otp).put("sms", "Your OTP for the payment of INR " + p.get("net_amount") + " to " + merchant.getString("name")
                + " is " + otp + ". Do not share it with anyone.");
        System.out.println("[mellalix gateway] SMS to " + p.getString("phone") + ": " + p.getString("sms"));
        return otpPage(f.get("access_key"), "");
    }

    // The bank's OTP page posted: the right code answers the outcome page, a wrong one the OTP page again with its error
    private String verifyBankOtp(Map<String, String> f) throws JSONException {
        JSONObject p = payments.get(f.get("access_key"));
        if (!p.has("otp") || !open(p)) return closed();
        if (!p.getString("otp").equals(f.get("otp"))) return otpPage(f.get("access_key"), "The OTP you entered is incorrect. Please try again.");
        p.remove("otp");
        return outcome(p);
    }

    private String otpPage(String accessKey, String error) throws JSONException {
        JSONObject p = payments.get(accessKey);
        return "<html><body><h3>" + merchant(p).getString("name") + ": INR " + p.get("net_amount") + "</h3>"
                + "<p>Enter the OTP sent to your mobile number ending in " + p.getString("phone").replaceAll(".(?=.{4})", "") + ".</p>"
                + (error.isEmpty() ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"" + url() + "/bank/verifyBankOtp\"><input type=\"hidden\" name=\"access_key\" value=\""
                + accessKey + "\"><input type=\"tel\" name=\"otp\" autocomplete=\"one-time-code\" maxlength=\"6\">"
                + "<button type=\"submit\">Submit</button></form></body></html>";
    }

    // A payment takes attempts until it is cancelled or ended
    private static boolean open(JSONObject p) throws JSONException {
        return p.getString("status").matches("initiated|pending");
    }

    private static String closed() throws JSONException {
        return page(new JSONObject().put("flag", "1").put("error_status", "txn_not_open").put("msg", "Transaction not allowed")
                .put("msg_desc", "This payment is closed and takes no more attempts."));
    }

    // The card number matches one of the merchant's card types
    private static boolean takesCard(JSONObject merchant, String card) throws JSONException {
        JSONArray types = merchant.getJSONObject("options").getJSONArray("card_types");
        for (int i = 0; i < types.length(); i++) {
            if (card.matches(types.getJSONObject(i).getString("card_reg_exp"))) return true;
        }
        return false;
    }

    // Ends the payment as paid or not: the page that hands the outcome to PwePayStatus.onResponse
    private static String outcome(JSONObject p) throws JSONException {
        p.put("status", p.getBoolean("paid") ? "success" : "failure");
        return page(response(p).put("flag", "0"));
    }

    private static String page(JSONObject answer) {
        return "<html><body><script type=\"text/javascript\">PwePayStatus.onResponse(JSON.stringify(" + answer + "));</script></body></html>";
    }

    // The auto-OTP script the payment's data point the kit at (auto_otp_js_url)
    private String script(Map<String, String> f) throws IOException {
        return read("pwe-auto-otp.js");
    }

    private String userCancelRequest(Map<String, String> f) throws JSONException {
        JSONObject p = payments.get(f.get("access_key"));
        p.put("status", "userCancelled").put("cancellation_reason", f.get("cancellation_reason"));
        return new JSONObject().put("final_response", response(p).toString()).toString();
    }

    private String applyCoupon(Map<String, String> f) throws JSONException {
        String mode = f.get("mode_selected_for_discount");
        JSONObject amounts = amounts(payments.get(f.get("access_key")), mode, f.get("discount_code"));
        if (!amounts.has("offer_type")) return new JSONObject().put("status", false).put("error", "Invalid discount code.").toString();
        return new JSONObject().put("status", true).put("possible_tdr", new JSONObject().put(mode, amounts))
                .put("discount_desc", amounts.remove("description")).put("msg", f.get("discount_code") + " applied.").toString();
    }

    // The EMI plans of the merchant's banks whose minimum the amount reaches, instalments on the reducing balance
    private String getEMIOptions(Map<String, String> f) throws JSONException {
        double amount = Double.parseDouble(f.get("emi_amount"));
        JSONArray banks = merchant(payments.get(f.get("access_key"))).getJSONArray("emi_banks"), data = new JSONArray();
        for (int i = 0; i < banks.length(); i++) {
            JSONObject bank = banks.getJSONObject(i);
            JSONArray plans = bank.getJSONArray("plans"), emis = new JSONArray();
            if (amount < bank.getDouble("min_amount")) continue;
            for (int j = 0; j < plans.length(); j++) {
                int n = plans.getJSONObject(j).getInt("emi_tenure");
                double rate = plans.getJSONObject(j).getDouble("rate_of_interest"), r = rate / 1200, emi = round(amount * r / (1 - Math.pow(1 + r, -n)));
                emis.put(new JSONObject(plans.getJSONObject(j).toString()).put("description", n + " months at " + rate + "%")
                        .put("emi_amount", emi).put("principal_amount", amount).put("is_flat_rate", 0).put("discount", 0).put("total_interest", round(emi * n - amount)));
            }
            data.put(new JSONObject(bank.toString()).put("emis", emis));
        }
        if (data.length() == 0) return new JSONObject().put("status", false).put("msg_desc", "No EMI options for this amount.").toString();
        return new JSONObject().put("status", true).put("data", data).toString();
    }

    // Removes the customer's saved card: getPaymentInfo answers without it from then on
    private String deleteSavedCard(Map<String, String> f) throws JSONException {
        JSONArray cards = savedCards(payments.get(f.get("access_key")));
        for (int i = 0; i < cards.length(); i++) {
            if (String.valueOf(cards.getJSONObject(i).getInt("saved_card_id")).equals(f.get("card_id"))) {
                cards.remove(i);
                return new JSONObject().put("status", true).toString();
            }
        }
        return new JSONObject().put("status", false).put("error", "Unknown card.").toString();
    }

    // A saved card's payment gets the card's number, an EMI payment its bank, plan and tenure
    private void savedCardAndEmi(JSONObject p, Map<String, String> f) throws JSONException {
        JSONArray cards = savedCards(p);
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            if (String.valueOf(card.getInt("saved_card_id")).equals(f.get("card_id"))) p.put("card_number", card.getString("saved_card_number"));
        }
        if (f.containsKey("emi_dict") && !f.get("emi_dict").isEmpty()) {
            JSONObject emi = new JSONObject(f.get("emi_dict"));
            p.put("emi_bank", emi.getString("bank_code")).put("emi_id", emi.getString("emi_id")).put("emi_tenure", emi.getInt("emi_tenure"));
        }
    }

    private JSONArray savedCards(JSONObject p) throws JSONException {
        JSONArray cards = merchant(p).getJSONObject("saved_cards").optJSONArray(p.getString("email"));
        return cards == null ? new JSONArray() : cards;
    }

    // Ola Money postpaid: eligible when the customer's phone has an account whose limit (ola_money_limits) covers the amount
    private String checkOlaEligibilty(Map<String, String> f) throws JSONException {
        JSONObject p = payments.get(f.get("access_key"));
        boolean eligible = data.getJSONObject("ola_money_limits").optDouble(p.getString("phone"), 0) >= Double.parseDouble(p.getString("amount"));
        return new JSONObject().put("status", eligible).put("message", eligible ? "You are eligible to pay with Ola Money."
                : "Mobile number " + p.getString("phone") + " is not eligible for Ola Money.").toString();
    }

    // A collect request to the customer's UPI id, or a QR of the payment's UPI link
    private String submitInitiateUPI(Map<String, String> f) throws Exception {
        JSONObject p = payments.get(f.get("access_key"));
        boolean qr = Boolean.parseBoolean(f.get("is_selected_upi_qr"));
        p.put("mode", f.get("paymentoption")).put("upi_va", f.get("upi_va")).put("status", "pending")
                .put("net_amount", amounts(p, f.get("paymentoption"), f.get("discount_code")).getDouble("payment_amount"));
        JSONObject merchant = merchant(p);
        String link = "upi://pay?pa=" + merchant.getString("upi_id") + "&pn=" + URLEncoder.encode(merchant.getString("name"), "UTF-8")
                + "&tr=" + p.getString("payment_id") + "&am=" + p.get("net_amount") + "&cu=INR";
        return new JSONObject().put("status", true).put("message", qr ? "Scan the QR code to pay" : "Request sent to " + f.get("upi_va"))
                .put("qr_link", qr ? link : "").toString();
    }

    private String checkUpiTransactionStatus(Map<String, String> f) throws JSONException {
        return upiAnswer(payments.get(f.get("access_key")));
    }

    private String cancelUPIRequest(Map<String, String> f) throws JSONException {
        return end(payments.get(f.get("access_key")), "cancelled");
    }

    // The Google Pay request: the merchant's UPI id, the amount, and the ids Google Pay's answer comes back with
    private String submitInitiateGPay(Map<String, String> f) throws JSONException {
        JSONObject p = payments.get(f.get("access_key")), merchant = merchant(p);
        if (merchant.getJSONObject("options").getInt("is_gpay_enabled") != 1) {
            return new JSONObject().put("status", false).put("error", "Google Pay is not enabled.").toString();
        }
        p.put("mode", f.get("paymentoption")).put("status", "pending")
                .put("net_amount", amounts(p, f.get("paymentoption"), f.get("discount_code")).getDouble("payment_amount"));
        JSONObject parameters = new JSONObject().put("payeeVpa", merchant.getString("upi_id")).put("payeeName", merchant.getString("name"))
                .put("transactionId", "GP" + p.getString("payment_id")).put("transactionReferenceId", f.get("access_key"));
        return new JSONObject().put("status", true).put("gpay_details", new JSONObject()
                .put("allowedPaymentMethods", new JSONArray().put(new JSONObject().put("type", "UPI").put("parameters", parameters)))
                .put("transactionInfo", new JSONObject().put("totalPrice", p.get("net_amount")).put("currencyCode", "INR"))).toString();
    }

    // Google Pay's payment data (pending until settled), or its error, which fails the payment
    private String submitPostGPay(Map<String, String> f) throws JSONException {
        JSONObject answer = new JSONObject(f.get("gpay_response"));
        JSONObject p = payments.get(answer.optString("transactionReferenceId", answer.optString("peb_transaction_id")));
        return answer.has("error") ? end(p, "failure") : upiAnswer(p);
    }

    // The QR page of a UPI link (UPI_QR_BASE + "chart?...&chl=<link>"): a plain page with the link to scan
    private String chart(Map<String, String> f) {
        // This stub answers an HTML page with the chl link as text and ignores cht and chs, unlike
        // the Google Chart API's QR endpoint, which returns a PNG image of the code.
        return "<html><body><p>Scan to pay</p><pre>" + f.get("chl").replace("&", "&amp;").replace("<", "&lt;") + "</pre></body></html>";
    }

    // A UPI payment's outcome once settled, else pending (status false)
    private String upiAnswer(JSONObject p) throws JSONException {
        if (!p.optBoolean("settled")) return new JSONObject().put("status", false).toString();
        if (p.getString("status").equals("pending")) p.put("status", p.getBoolean("paid") ? "success" : "failure");
        return new JSONObject().put("status", true).put("payment_response", response(p).toString()).toString();
    }

    // Ends a UPI payment not yet settled with this status, and answers its outcome
    private String end(JSONObject p, String status) throws JSONException {
        if (!p.optBoolean("settled")) p.put("settled", true).put("status", status);
        return upiAnswer(p);
    }

    /**
     * The amounts of a payment in a mode ("creditcardview", ...), with the discount code when one of the merchant's
     * codes of that mode matches: then also offer_type and description. The fee is the customer surcharge of the mode.
     */
    private JSONObject amounts(JSONObject p, String mode, String code) throws JSONException {
        JSONObject options = merchant(p).getJSONObject("options"), amounts = new JSONObject();
        double amount = Double.parseDouble(p.getString("amount")), discount = 0;
        double fee = options.getInt("is_customer_surcharge") == 1 ? options.getJSONObject("customer_surcharge").optDouble(mode.replace("view", ""), 0) : 0;
        JSONArray codes = options.getJSONArray("discount_codes");
        for (int i = 0; i < codes.length(); i++) {
            JSONObject c = codes.getJSONObject(i);
            if (c.getString("discount_code").equalsIgnoreCase(code) && c.getString("payment_mode").contains(mode) && amount >= c.optDouble("min_amount", 0)) {
                discount = Math.min(c.has("percent") ? amount * c.getDouble("percent") / 100 : c.getDouble("flat"), c.optDouble("max", amount));
                amounts.put("offer_type", c.getString("offer_type")).put("description", c.getString("description"));
            }
        }
        return amounts.put("discount_amount", round(discount)).put("discounted_amount", round(amount - discount))
                .put("convenience_fee", fee).put("payment_amount", round(amount - discount + fee));
    }

    // What the merchant is told of a payment
    private static JSONObject response(JSONObject p) throws JSONException {
        JSONObject r = new JSONObject();
        for (String field : new String[]{"payment_id", "txnid", "amount", "net_amount", "status", "mode", "card_number", "cancellation_reason"}) {
            r.putOpt(field, p.opt(field));
        }
        return r;
    }

    private JSONObject merchant(JSONObject p) throws JSONException {
        return data.getJSONObject("merchants").getJSONObject(p.getString("key"));
    }

    /** The text of a field the kit RSA-encrypted */
    public String decrypt(String base64) throws GeneralSecurityException {
        if (base64 == null || base64.isEmpty()) return "";
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String read(String name) throws IOException {
        try (InputStream in = MellalixGateway.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
