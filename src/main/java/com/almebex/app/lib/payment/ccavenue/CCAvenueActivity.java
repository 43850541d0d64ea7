package com.almebex.app.lib.payment.ccavenue;

import androidx.appcompat.app.AppCompatActivity;

public class CCAvenueActivity extends AppCompatActivity {
}
