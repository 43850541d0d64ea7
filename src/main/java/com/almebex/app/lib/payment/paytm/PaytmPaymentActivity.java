package com.almebex.app.lib.payment.paytm;

import androidx.appcompat.app.AppCompatActivity;

public class PaytmPaymentActivity extends AppCompatActivity {
}
