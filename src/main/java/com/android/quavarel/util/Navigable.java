/*
 * Steps through a sequence: the next, the previous and the first item.
 */
package com.android.quavarel.util;

public interface Navigable {
    Navigable next();

    Navigable previous();

    Navigable first();
}
