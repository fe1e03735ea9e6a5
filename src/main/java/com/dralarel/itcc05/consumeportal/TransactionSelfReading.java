/*
 * Shows a finished self-reading transaction from what the starting intent carries: bill number,
 * date, amount, CA number and reading, each behind a fixed label.
 */
package com.dralarel.itcc05.consumeportal;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TransactionSelfReading extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_self_reading);

        // Extras are read by key, so the sender must use these exact names; a missing one makes
        // its label end in "null", since string concatenation prints a null reference that way.
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tv_bill_no)).setText("Bill number: " + intent.getStringExtra("billNo"));
        ((TextView) findViewById(R.id.tv_bill_date)).setText("Date: " + intent.getStringExtra("billDate"));
        ((TextView) findViewById(R.id.tv_bill_amount)).setText("Amount: " + intent.getStringExtra("billAmount"));
        ((TextView) findViewById(R.id.tv_ca_number)).setText("CA number: " + intent.getStringExtra("ca_number"));
        ((TextView) findViewById(R.id.tv_readings)).setText("Reading: " + intent.getStringExtra("readings"));
    }
}
