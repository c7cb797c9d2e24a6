// Stand-in for the Orange Trust Badge library: a custom section (kind, title and text resources).
package com.orange.essentials.otb.f;

import com.orange.essentials.otb.f.c.d_2;

public class a {
    public final d_2 kind;
    public final int titleRes;
    public final int contentRes;

    public a(d_2 kind, int titleRes, int contentRes) {
        this.kind = kind;
        this.titleRes = titleRes;
        this.contentRes = contentRes;
    }
}
