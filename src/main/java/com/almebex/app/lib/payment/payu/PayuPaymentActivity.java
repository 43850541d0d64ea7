package com.almebex.app.lib.payment.payu;

import androidx.appcompat.app.AppCompatActivity;

public class PayuPaymentActivity extends AppCompatActivity {
}
