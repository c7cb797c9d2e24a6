// Stand-in for the Orange Trust Badge library: the kind of a custom section of the badge screen.
package com.orange.essentials.otb.f.c;

public enum d_2 {
    TEXT
}
