package com.welrerel.mobileit;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.quavarel.util.Logger2;
import com.welrerel.mobileit.utils.Navigation;

/**
 * Shows an activation error (extra "message"). Extra "parent" tells who failed: 1 the activation
 * task and 2 the device-owner task, which the user may try again from the launcher; -1 a
 * localisation failure (operator not supported), which closes the app.
 */
public class ErrorActivity extends BaseLayoutActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_layout);

        String message = getIntent().getStringExtra("message");
        final int parent = getIntent().getIntExtra("parent", -1);
        Logger2.logFlow("ErrorActivity: " + message + " (parent " + parent + ")");

        ((TextView) findViewById(R.id.error_message)).setText(message);
        Button button = (Button) findViewById(R.id.error_button);
        button.setText(parent == -1 ? R.string.close : R.string.retry);
        button.setOnClickListener(view -> {
            if (parent == -1) {
                finishAffinity();
            } else {
                Navigation.showActivity(this, ActivationActivity.class);
                finish();
            }
        });
    }
}
