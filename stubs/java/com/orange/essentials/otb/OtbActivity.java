// Stand-in for the Orange Trust Badge library's screen: lists the sections and trust elements
// handed to f_2.INSTANCE.
package com.orange.essentials.otb;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.orange.essentials.otb.e.f_2;
import com.orange.essentials.otb.f.a;
import com.orange.essentials.otb.f.b_2;

public class OtbActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder();
        for (a section : f_2.INSTANCE.sections) {
            text.append(getString(section.titleRes)).append('\n').append(getString(section.contentRes)).append("\n\n");
        }
        for (b_2 element : f_2.INSTANCE.elements) {
            text.append(element.name).append(": ").append(element.status).append('\n');
        }
        TextView view = new TextView(this);
        view.setPadding(32, 32, 32, 32);
        view.setText(text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(view);
        setContentView(scroll);
    }
}
