package com.almebex.app.lib.payment.mellalix;

import androidx.appcompat.app.AppCompatActivity;

public class MellalixPaymentActivity extends AppCompatActivity {
}
