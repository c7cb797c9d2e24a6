// Stand-in for the Orange Trust Badge library: a trust element (what the app uses, and its status).
package com.orange.essentials.otb.f;

import com.orange.essentials.otb.f.c.e_2;

public class b_2 {
    public final String name;
    public e_2 status;
    public Boolean toggable = Boolean.TRUE;

    public b_2(String name, e_2 status) {
        this.name = name;
        this.status = status;
    }

    public void C(Boolean toggable) {
        this.toggable = toggable;
    }

    public void D(e_2 status) {
        this.status = status;
    }
}
