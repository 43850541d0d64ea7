package com.almebex.app.lib.payment.razorpay;

import androidx.appcompat.app.AppCompatActivity;

public class RazorpayPaymentActivity extends AppCompatActivity {
}
