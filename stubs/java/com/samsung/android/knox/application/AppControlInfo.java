/* Stand-in for the Knox SDK's per-admin application list entry. */
package com.samsung.android.knox.application;

import java.util.ArrayList;
import java.util.List;

public class AppControlInfo {
    public String adminPackageName;
    public List<String> entries = new ArrayList<>();
}
