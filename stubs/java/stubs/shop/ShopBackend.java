/*
 * Stand-in for the shop's backend server (its checkout API), which can't be had here. An HTTP server on a free port of
 * this machine that keeps the orders, customers and store payment modes of shop.json (beside this class), answers the
 * app's POST forms (AppConfig's URLs) with figures computed from each order's lines, makes OTP codes (printed, since no
 * SMS goes out), checks them, and records order confirmations.
 * Alone: mvn -q compile exec:java -Dexec.mainClass=stubs.shop.ShopBackend
 */
package stubs.shop;

import com.almebex.app.lib.app.AppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * handle splits each request's URL-encoded body into a form map and passes it to answer. answer
 * returns null for any path outside AppConfig's five checkout URLs, which handle sends as a 404.
 * For the five checkout URLs, answer first rejects any order whose session_id, customer_id or
 * currency_id differs from the form, then dispatches on the path. For payment modes with otp set,
 * SEND_OTP stores a fresh six-digit code and clears the order's verified mark, VERIFY_OTP consumes
 * a matching code and sets the mark, and PAYMENT_GATEWAY and CONFIRM_ORDER refuse until the mark
 * is set. review recomputes every total from the order lines with BigDecimal, rounded half-up to
 * two places, so all replies quote the same payable amount. A JSONException becomes a 500 whose
 * body is its text.
 */
public class ShopBackend {

    public final JSONObject data;
    /** URL paths received, in order */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> otps = new ConcurrentHashMap<>();
    private final Set<String> verified = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> confirmations = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public static ShopBackend start() throws IOException, JSONException {
        return new ShopBackend();
    }

    private ShopBackend() throws IOException, JSONException {
        try (InputStream in = ShopBackend.class.getResourceAsStream("shop.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The app's webUrl */
    public String url() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/";
    }

    /** The OTP code last made for the order, null once used */
    public String otp(String orderId) {
        return otps.get(orderId);
    }

    /** The order's recorded confirmation (payment_mode_id, payment_status, transaction_reference, amount), or null */
    public JSONObject confirmation(String orderId) {
        return confirmations.get(orderId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        calls.add(path);
        byte[] body;
        int code = 200;
        try {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            JSONObject reply = answer(path, form);
            if (reply == null) code = 404;
            body = new JSONObject().put("response", reply).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            code = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private JSONObject answer(String path, Map<String, String> p) throws JSONException {
        if (!List.of(AppConfig.CHECKOUT_REVIEW, AppConfig.SEND_OTP, AppConfig.VERIFY_OTP, AppConfig.PAYMENT_GATEWAY,
                AppConfig.CONFIRM_ORDER).contains(path)) return null;
        String orderId = p.get("order_id");
        JSONObject order = orderId == null ? null : data.getJSONObject("orders").optJSONObject(orderId);
        if (order == null || !order.getString("session_id").equals(p.get("session_id"))
                || !order.getString("customer_id").equals(p.get("customer_id"))
                || !order.getString("currency_id").equals(p.get("currency_id"))) {
            return reply(false, "Your cart session has expired, please add the items again.", null);
        }
        JSONObject mode = data.getJSONObject("payment_modes").getJSONObject(order.getString("payment_mode_id"));
        boolean otpEnabled = mode.getBoolean("otp");
        JSONObject review = review(order, mode);
        switch (path) {
            case AppConfig.CHECKOUT_REVIEW:
                return reply(true, "Order details", new JSONObject().put("order", review).put("order_products", products(order)));
            case AppConfig.SEND_OTP:
                if (!otpEnabled) return reply(false, "No OTP is needed for " + mode.getString("name") + ".", null);
                String otp = String.format("%06d", random.nextInt(1000000));
                otps.put(orderId, otp);
                verified.remove(orderId);
                System.out.println("[shop backend] OTP for order " + orderId + ": " + otp);
                return reply(true, "OTP sent to " + review.getString("payment_phone") + ".", null);
            case AppConfig.VERIFY_OTP:
                if (otp(orderId) == null || !otp(orderId).equals(p.get("otp_code"))) return reply(false, "Invalid OTP code.", null);
                otps.remove(orderId);
                verified.add(orderId);
                return reply(true, "OTP verified.", null);
        }
        if (otpEnabled && !verified.contains(orderId)) return reply(false, "Please verify the OTP first.", null);
        String orderNo = order.getString("order_no");
        if (path.equals(AppConfig.PAYMENT_GATEWAY)) {
            JSONObject info = new JSONObject(mode.getJSONObject("info").toString());
            if (order.getString("payment_mode_id").equals("13")) info.put("razorpay_order_id", "order_" + orderNo);
            return reply(true, "Payment details", new JSONObject().put("order", review).put("payment_mode_info", new JSONArray().put(info)));
        }
        String status = p.get("payment_status");
        if (!order.getString("payment_mode_id").equals(p.get("payment_mode_id"))) {
            return reply(false, "Order " + orderNo + " is not to be paid by this payment mode.", null);
        }
        String amount = review.getString("currency_code") + " " + review.getString("total_payable_amount");
        String message;
        if ("paid".equals(status)) {
            message = "Thank you! Order " + orderNo + " is confirmed, its payment of " + amount + " is received.";
        } else if ("pending".equals(status)) {
            message = "Thank you! Order " + orderNo + " is placed, " + amount + " to pay by " + mode.getString("name") + ".";
        } else if ("failed".equals(status)) {
            message = "The payment of order " + orderNo + " failed, please try again.";
        } else {
            return reply(false, "Unknown payment status: " + status, null);
        }
        confirmations.put(orderId, new JSONObject().put("payment_mode_id", p.get("payment_mode_id")).put("payment_status", status)
                .put("transaction_reference", p.get("transaction_reference")).put("amount", amount));
        return reply(true, message, new JSONObject().put("order_no", orderNo).put("payment_status", status));
    }

    private static JSONObject reply(boolean success, String message, JSONObject data) throws JSONException {
        JSONObject r = new JSONObject().put("success", success).put("message", message);
        return data == null ? r : r.put("data", data);
    }

    private JSONObject review(JSONObject order, JSONObject mode) throws JSONException {
        JSONObject customer = data.getJSONObject("customers").getJSONObject(order.getString("customer_id"));
        JSONObject r = new JSONObject().put("order_no", order.getString("order_no"))
                .put("customer_id", order.getString("customer_id"))
                .put("payment_mode_id", order.getString("payment_mode_id"))
                .put("payment_mode_name", mode.getString("name"))
                .put("store_payment_mode_id", mode.getString("store_payment_mode_id"))
                .put("is_otp_enabled", mode.getBoolean("otp"))
                .put("payment_email", customer.getString("email"))
                .put("currency_code", data.getJSONObject("currencies").getString(order.getString("currency_id")));
        for (String kind : new String[]{"payment", "shipping"}) {
            JSONObject address = customer.getJSONArray("addresses").getJSONObject(order.getInt(kind.equals("payment") ? "billing" : "shipping"));
            for (Iterator<String> keys = address.keys(); keys.hasNext(); ) {
                String key = keys.next();
                r.put(kind + "_" + key, address.getString(key));
            }
        }
        BigDecimal subTotal = BigDecimal.ZERO, discount = BigDecimal.ZERO, tax = BigDecimal.ZERO;
        JSONArray lines = order.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            BigDecimal qty = new BigDecimal(line.getString("quantity")), price = new BigDecimal(line.getString("price")),
                    lineDiscount = new BigDecimal(line.getString("discount"));
            subTotal = subTotal.add(price.multiply(qty));
            discount = discount.add(lineDiscount.multiply(qty));
            tax = tax.add(price.subtract(lineDiscount).multiply(qty).multiply(new BigDecimal(line.getString("tax_rate")))
                    .divide(new BigDecimal(100)));
        }
        BigDecimal gift = new BigDecimal(order.getString("gift_discount"));
        String points = order.getString("reward_points");
        BigDecimal reward = new BigDecimal(points).multiply(new BigDecimal(data.getString("reward_point_value")));
        JSONObject shipping = data.getJSONObject("shipping_options").getJSONObject(order.getString("shipping_option"));
        BigDecimal shippingCharge = new BigDecimal(shipping.getString("charge"));
        BigDecimal payable = subTotal.subtract(discount).subtract(gift).subtract(reward).add(shippingCharge).add(tax);
        return r.put("total_order_amount", money(subTotal)).put("total_discount", money(discount))
                .put("total_gift_discount", money(gift)).put("total_spended_reward_points", points)
                .put("total_reward_discount", money(reward)).put("shipping_option_name", shipping.getString("name"))
                .put("total_shipping", money(shippingCharge)).put("total_tax", money(tax))
                .put("total_payable_amount", money(payable));
    }

    private static JSONArray products(JSONObject order) throws JSONException {
        JSONArray products = new JSONArray(), lines = order.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            products.put(new JSONObject().put("product_id", line.getString("product_id"))
                    .put("product_name", line.getString("product_name")).put("quantity", line.getString("quantity"))
                    .put("product_price", line.getString("price")).put("sku", line.getString("sku"))
                    .put("variant_description", line.getString("variant_description"))
                    .put("medium_image", line.getString("image")));
        }
        return products;
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public static void main(String[] args) throws Exception {
        ShopBackend backend = start();
        System.out.println("Shop backend at " + backend.url() + " (the app's webUrl); Ctrl+C stops it. Carts (order_id: "
                + "customer_id, session_id, currency_id):");
        for (Iterator<String> ids = backend.data.getJSONObject("orders").keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject o = backend.data.getJSONObject("orders").getJSONObject(id);
            System.out.println("  " + id + ": " + o.getString("customer_id") + ", " + o.getString("session_id") + ", " + o.getString("currency_id"));
        }
        Thread.currentThread().join();
    }
}
