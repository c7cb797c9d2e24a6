package com.welrerel.mobileit;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * Explains why a group of permissions is asked for, before the request. Extra "request_code" is
 * the group (UserPermission.RQ_*: 0 mandatory before activation, 1 optional, 2 battery
 * optimisation, 3 mandatory during activation, 4 all-files access, 5 background location). The
 * caller gets RESULT_OK when the user goes on, RESULT_CANCELED otherwise.
 */
public class MessageActivity extends BaseLayoutActivity {

    private static final int[] TITLES = {R.string.perm_title_mandatory, R.string.perm_title_optional,
            R.string.perm_title_battery, R.string.perm_title_mandatory, R.string.perm_title_storage,
            R.string.perm_title_location};
    private static final int[] TEXTS = {R.string.perm_text_mandatory, R.string.perm_text_optional,
            R.string.perm_text_battery, R.string.perm_text_mandatory, R.string.perm_text_storage,
            R.string.perm_text_location};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_layout);

        int code = getIntent().getIntExtra("request_code", 0);
        ((TextView) findViewById(R.id.message_title)).setText(TITLES[code]);
        ((TextView) findViewById(R.id.message_text)).setText(TEXTS[code]);

        setResult(RESULT_CANCELED);
        findViewById(R.id.message_ok).setOnClickListener(view -> {
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.message_cancel).setOnClickListener(view -> finish());
    }
}
