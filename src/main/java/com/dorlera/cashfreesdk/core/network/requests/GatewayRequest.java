/*
 * Subclasses fix only the path. execute builds a URL-encoded form and runs post on a new thread,
 * then hands the outcome back through Handler posts to the main looper. Each call starts its own
 * thread. The callbacks are final because the worker's Runnables capture them.
 */
package com.dorlera.cashfreesdk.core.network.requests;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

/**
 * POSTs the payment params (and the payment type) as a form to the gateway of the stage, on a thread of its own, and
 * answers on the main thread: the raw body of a 2xx reply, else the error. The gateway's address for a stage is the
 * system property cashfree.gateway.STAGE, by default this machine.
 */
public abstract class GatewayRequest {

    private final String path;

    GatewayRequest(String path) {
        this.path = path;
    }

    public void execute(Context context, String stage, OrderCreateRequest.PaymentType paymentType, Bundle params,
                        final ResponseCallback responseCallback, final ErrorCallback errorCallback) {
        final String url = System.getProperty("cashfree.gateway." + stage, "http://localhost:8080/") + path;
        Uri.Builder form = new Uri.Builder();
        // paymentType may be null, in which case the form has no paymentType field.
        if (paymentType != null) {
            form.appendQueryParameter("paymentType", paymentType.name());
        }
        for (String key : params.keySet()) {
            // Null values are skipped; all others are sent as their toString().
            if (params.get(key) != null) {
                form.appendQueryParameter(key, params.get(key).toString());
            }
        }
        // A null query, as with no fields at all, becomes an empty body.
        final String body = Objects.toString(form.build().getEncodedQuery(), "");
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String reply = post(url, body);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            responseCallback.onResponse(reply);
                        }
                    });
                } catch (final IOException e) {
                    // Connection failures, timeouts and non-2xx statuses all arrive here as
                    // IOException and reach errorCallback with the exception's text.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            errorCallback.onError(String.valueOf(e));
                        }
                    });
                }
            }
        }).start();
    }

    private static String post(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting gives up after 15 s and each read after 30 s; both surface as IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // Integer division keeps only the status class, so 200–299 pass while 302 or 404 throw
        // with the URL and code.
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException(url + ": HTTP " + connection.getResponseCode());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop; chunks of up to 4096
            // bytes are appended.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        // The body is decoded as UTF-8 whatever charset the server declares.
        return body.toString("UTF-8");
    }
}
