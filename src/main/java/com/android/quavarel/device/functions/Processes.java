package com.android.quavarel.device.functions;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.quavarel.device.utils.ContextSession;
import com.android.quavarel.device.utils.RefreshableDataCacher;
import com.android.quavarel.marker.Tag;

import java.util.ArrayList;
import java.util.List;

public class Processes extends ContextSession implements Tag {
    public class RunningProcesses extends RefreshableDataCacher<Integer, ActivityManager.RunningAppProcessInfo> {
        private RunningProcesses(Context ctx) {
            super(ctx);
        }

        @Override
        protected void load() {
            for(ActivityManager.RunningAppProcessInfo rApp : activityManager.getRunningAppProcesses()) {
                // Keys are taken from the current map size, so successive entries get consecutive
                // integers in the order the processes are returned.
                values.put(values.size(), rApp);
            }
        }

        @Override
        protected Class<Integer> getKeyClass() {
            return Integer.class;
        }
    }

    public class InstalledProcesses extends RefreshableDataCacher<Integer, ComponentInfo> {
        private InstalledProcesses(Context ctx) {
            super(ctx);
        }

        private ActivityInfo[] getActivities() {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ActivityInfo> packageNames = new ArrayList<ActivityInfo>();

            for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(mainIntent, 0)) {
                // Entries without an activityInfo are skipped and get no index.
                if (resolveInfo.activityInfo == null) {
                    continue;
                }
                packageNames.add(resolveInfo.activityInfo);
            }

            return packageNames.toArray(new ActivityInfo[packageNames.size()]);
        }

        private ServiceInfo[] getServices() {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ServiceInfo> packageNames = new ArrayList<>();

            // Uses the same MAIN/LAUNCHER intent as getActivities, but resolves services.
            for (ResolveInfo resolveInfo : packageManager.queryIntentServices(mainIntent, 0)) {
                if (resolveInfo.serviceInfo == null) {
                    continue;
                }
                packageNames.add(resolveInfo.serviceInfo);
            }

            return packageNames.toArray(new ServiceInfo[packageNames.size()]);
        }

        @Override
        protected void load() {
            for(ActivityInfo curr : getActivities()) {
                // Activities are added first and services continue the same index sequence. With 3
                // activities and 2 services, the keys are 0 to 2 for activities and 3 to 4 for
                // services.
                values.put(values.size(), curr);
            }
            for(ServiceInfo curr : getServices()) {
                values.put(values.size(), curr);
            }
        }

        @Override
        protected Class<Integer> getKeyClass() {
            return Integer.class;
        }
    }

    private ActivityManager activityManager;
    private PackageManager packageManager;

    public RunningProcesses runningProcesses;
    public InstalledProcesses installedProcesses;

    /**
     * Both managers must be assigned before refresh below, because load reaches the inner caches,
     * which read them.
     */
    public Processes(Context ctx) {
        super(ctx);
        activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        packageManager = ctx.getPackageManager();

        runningProcesses = new RunningProcesses(ctx);
        installedProcesses = new InstalledProcesses(ctx);

        refresh();
    }

    /**
     * Resets both caches. load then refreshes them in the same order, running processes first.
     */
    @Override
    protected void clearData() {
        runningProcesses.reset();
        installedProcesses.reset();
    }

    @Override
    protected void load() {
        runningProcesses.refresh();
        installedProcesses.refresh();
    }
}
