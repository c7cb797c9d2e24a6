package com.welrerel.mobileit;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.welrerel.mobileit.utils.Navigation;

/**
 * The terms and conditions, opened from the link of the terms dialog.
 */
public class WebActivity extends BaseLayoutActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_layout);
        Navigation.enableActionBarHomeButton(this, R.color.defaultText);

        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.loadData(getString(R.string.terms_html), "text/html; charset=utf-8", "UTF-8");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
