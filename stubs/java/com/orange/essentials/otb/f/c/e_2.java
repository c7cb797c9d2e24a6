// Stand-in for the Orange Trust Badge library: the status of a trust element.
package com.orange.essentials.otb.f.c;

public enum e_2 {
    GRANTED,
    NOT_GRANTED
}
