// Stand-in for the Orange Trust Badge library: holds what the badge screen (OtbActivity) shows.
package com.orange.essentials.otb.e;

import android.content.Context;

import com.orange.essentials.otb.f.a;
import com.orange.essentials.otb.f.b_2;

import java.util.ArrayList;
import java.util.List;

public enum f_2 {
    INSTANCE;

    public List<b_2> elements = new ArrayList<>();
    public List<a> sections = new ArrayList<>();

    public void B(Context context, List<b_2> elements, List<a> sections) {
        this.elements = elements;
        this.sections = sections;
    }
}
