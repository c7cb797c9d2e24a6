/* Stand-in for the Knox SDK's APN policy: the admin's APNs by id, and the preferred one. */
package com.samsung.android.knox.net.apn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApnSettingsPolicy {
    private final Map<Long, ApnSettings> apns = new LinkedHashMap<>();
    private long nextId = 1;
    private long preferredId = -1;

    /** Stores a copy under a new id and returns the id, or -1 without an APN name. */
    public long createApnSettings(ApnSettings settings) {
        if (settings == null || settings.apn == null || settings.apn.isEmpty())
            return -1;
        ApnSettings stored = settings.copy();
        stored.id = nextId++;
        apns.put(stored.id, stored);
        return stored.id;
    }

    public ApnSettings getApnSettings(long id) {
        ApnSettings stored = apns.get(id);
        return stored == null ? null : stored.copy();
    }

    public List<ApnSettings> getApnList() {
        List<ApnSettings> list = new ArrayList<>();
        for (ApnSettings stored : apns.values())
            list.add(stored.copy());
        return list;
    }

    public boolean deleteApn(long id) {
        if (id == preferredId)
            preferredId = -1;
        return apns.remove(id) != null;
    }

    public ApnSettings getPreferredApnSettings() {
        return getApnSettings(preferredId);
    }

    public boolean setPreferredApn(long id) {
        if (!apns.containsKey(id))
            return false;
        preferredId = id;
        return true;
    }
}
