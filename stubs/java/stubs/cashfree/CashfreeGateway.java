/*
 * Stand-in for the Cashfree payment gateway, a billing service that can't be had here (not a rebuilt gateway): an HTTP
 * server on a free port of this machine for one merchant (app id and secret key) that lets the payment SDK run. It
 * creates an order's transaction (status, message, transactionId, jwtToken, paymentLink), serves a payment page that
 * takes no payment, answers verify with the transaction's txStatus and cancels a pending one. A payment stays PENDING
 * unless a test's own call (settle) settles it. The SDK finds it through the system property cashfree.gateway.PROD.
 * Alone: mvn -q compile exec:java -Dexec.mainClass=stubs.cashfree.CashfreeGateway -Dexec.args="APP_ID SECRET_KEY"
 */
package stubs.cashfree;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CashfreeGateway {

    /** URL paths received, in order */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** Transactions by transactionId: orderId, orderAmount, currencyCode, token, txStatus, txMsg */
    private final Map<String, Map<String, String>> transactions = new ConcurrentHashMap<>();
    /** transactionId of each orderId's latest order create */
    private final Map<String, String> latest = new ConcurrentHashMap<>();
    private final String appId, secretKey;
    private final HttpServer server;

    public static CashfreeGateway start(String appId, String secretKey) throws IOException {
        return new CashfreeGateway(appId, secretKey);
    }

    private CashfreeGateway(String appId, String secretKey) throws IOException {
        this.appId = appId;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** What only a test may do: settles the order's pending transaction as SUCCESS or FAILED with the gateway's message */
    public void settle(String orderId, String txStatus, String txMsg) {
        Map<String, String> t = latest(orderId);
        if (t != null && t.get("txStatus").equals("PENDING")) {
            t.put("txStatus", txStatus);
            t.put("txMsg", txMsg);
        }
    }

    /** The txStatus of the order's latest transaction, or null */
    public String status(String orderId) {
        Map<String, String> t = latest(orderId);
        return t == null ? null : t.get("txStatus");
    }

    private Map<String, String> latest(String orderId) {
        return transactions.get(latest.getOrDefault(orderId, ""));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        calls.add(path);
        String raw = ex.getRequestMethod().equals("GET") ? ex.getRequestURI().getRawQuery()
                : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : String.valueOf(raw).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String body, type = "application/json";
        int code = 200;
        try {
            Map<String, String> t = transactions.get(String.valueOf(form.get("transactionId")));
            boolean known = t != null && t.get("token").equals(form.get("token"));
            if (path.equals("checkout/pay")) {
                type = "text/html";
                body = known ? "<html><body><h3>Order " + t.get("orderId") + ": " + t.get("currencyCode") + " " + t.get("orderAmount")
                        + "</h3><p>Payment " + t.get("txStatus") + ". This gateway stand-in takes no payment.</p>"
                        + "<button onclick=\"CashfreeCheckout.onPaymentDone()\">Done</button></body></html>" : "Unknown transaction";
                code = known ? 200 : 404;
            } else if (!List.of("api/order/create", "api/order/verify", "api/order/cancel").contains(path)) {
                body = "Not found";
                code = 404;
            } else {
                body = answer(path, form, known ? t : null).toString();
            }
        } catch (JSONException e) {
            body = String.valueOf(e);
            code = 500;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private JSONObject answer(String path, Map<String, String> p, Map<String, String> t) throws JSONException {
        boolean create = path.equals("api/order/create");
        for (String key : create ? new String[]{"appId", "secretKey", "paymentType", "orderId", "orderAmount", "currencyCode"}
                : new String[]{"appId", "secretKey", "paymentType", "transactionId", "token"}) {
            if (p.get(key) == null || p.get(key).isEmpty()) return error("Missing " + key);
        }
        if (!appId.equals(p.get("appId")) || !secretKey.equals(p.get("secretKey"))) return error("Invalid appId or secretKey");
        if (create) {
            String id = UUID.randomUUID().toString(), token = UUID.randomUUID().toString();
            t = new ConcurrentHashMap<>(Map.of("orderId", p.get("orderId"), "orderAmount", p.get("orderAmount"),
                    "currencyCode", p.get("currencyCode"), "token", token, "txStatus", "PENDING", "txMsg", "Awaiting payment"));
            transactions.put(id, t);
            latest.put(p.get("orderId"), id);
            return new JSONObject().put("status", "OK").put("message", "Order created").put("transactionId", id)
                    .put("jwtToken", token).put("paymentLink", url() + "checkout/pay?transactionId=" + id + "&token=" + token);
        }
        if (t == null) return error("Unknown transaction");
        if (path.equals("api/order/cancel")) {
            if (t.get("txStatus").equals("PENDING")) {
                t.put("txStatus", "CANCELLED");
                t.put("txMsg", "Cancelled by the customer");
            }
            return new JSONObject().put("status", "OK").put("message", "Transaction " + t.get("txStatus"));
        }
        return new JSONObject().put("status", "OK").put("orderId", t.get("orderId")).put("orderAmount", t.get("orderAmount"))
                .put("referenceId", p.get("transactionId")).put("txStatus", t.get("txStatus")).put("txMsg", t.get("txMsg"));
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("status", "ERROR").put("message", message);
    }

    public static void main(String[] args) throws Exception {
        CashfreeGateway gateway = start(args[0], args[1]);
        System.out.println("Cashfree gateway stand-in at " + gateway.url() + " (set -Dcashfree.gateway.PROD=" + gateway.url()
                + " for the SDK); Ctrl+C stops it.");
        Thread.currentThread().join();
    }
}
