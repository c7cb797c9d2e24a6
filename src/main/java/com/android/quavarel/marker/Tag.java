package com.android.quavarel.marker;

/**
 * A marker interface.
 */
public interface Tag {}
