/*
 * Shows a static about screen. onCreate styles the action bar and status bar, fills the version
 * line from the installed package, hides three sections and fills the developer section through
 * setValues. The action bar's home item is routed to the back action in onOptionsItemSelected.
 */
package com.welrerel.mobileit;

import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

public class AboutActivity extends BaseLayoutActivity {

    /**
     * Fills the title and body TextViews inside the container with the given id from two string
     * resources. When both strings are empty, the whole container is hidden instead, so an unused
     * section takes no space.
     */
    @SuppressWarnings("ConstantConditions")
    private void setValues(int id, int title, int body) {
        View view = findViewById(id);
        String mtitle = getString(title);
        String mbody = getString(body);
        if ((mtitle.equals("") && mbody.equals(""))) {
            findViewById(id).setVisibility(View.GONE);
            return;
        } else {
            TextView t = (TextView) view.findViewById(R.id.about_item_title);

            t.setText(mtitle);
            t = (TextView) view.findViewById(R.id.about_item_body);
            t.setText(mbody);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        // The header row from the layout is not used on this screen.
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        header.setVisibility(View.GONE);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setBackgroundDrawable(new ColorDrawable(androidx.core.content.ContextCompat.getColor(this, R.color.illustrationArea)));

            String abtText;
            // Android N and later take an HTML mode flag, while older releases only have the
            // one-argument form. Both branches build the same markup so the title shows in black.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                abtText = "<font color='#000000'>" + getString(R.string.about_name) + "</font>";
                ab.setTitle(Html.fromHtml(abtText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                abtText = "<font color='#000000'>" + getString(R.string.about_name) + "</font>";
                ab.setTitle(Html.fromHtml(abtText));
            }
            ab.setElevation(0f);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.modifiedStatusBar));
        }

        TextView ver = (TextView) findViewById(R.id.version);
        // The version name comes from the installed package info. If the lookup fails, the stack
        // trace is printed and the version view keeps its layout text.
        try {
            String version = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0).versionName;

            ver.setText(getString(R.string.version_nb,version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        setHidden(R.id.about_editor);
        setHidden(R.id.about_accomodation);
        setHidden(R.id.about_pb_director);
        setValues(R.id.about_developer, R.string.about_developer_title, R.string.about_developer_body);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // After home triggers the back action, the call still falls through to the superclass
        // handler.
        int id = item.getItemId();
        // @warning - we need to use Action bar item ID ( not menu item id ) to detect
        // home action.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    public void setHidden(int id) {
        findViewById(id).setVisibility(View.GONE);
    }

}
