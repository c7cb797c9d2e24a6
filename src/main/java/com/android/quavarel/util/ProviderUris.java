/*
 * Builds content URIs for calendar, APN and home-launcher settings providers from an authority
 * plus fixed paths. Each builder class passes its authority to UriBuilderBase and builds all its
 * URIs once in the constructor into public final fields. The two finder methods decide which
 * authority applies on the current device, by probing calendar URIs or by matching the default
 * home app's package, and return null when nothing matches.
 */
package com.android.quavarel.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.android.quavarel.storage.UriChecker;

/**
 * Contains convenience classes for building URIs to common ContentProviders.
 */
public class ProviderUris {

    private ProviderUris() {
    }

    /**
     * Holds the authority that every URI of a subclass shares.
     */
    private static class UriBuilderBase {
        public final String authority;

        protected UriBuilderBase(String authority) {
            this.authority = authority;
        }

        protected Uri buildUri(String path) {
            return Uri.parse(String.format("content://%s/%s", authority, path));
        }
    }

    /**
     * Builds URIs for the top level Launcher provider.
     */
    public static class LauncherSettingsUris extends UriBuilderBase {
        public final Uri favoritesUri;

        /**
         * The favorites path carries the query notify=true, so favoritesUri ends in
         * favorites?notify=true.
         */
        protected LauncherSettingsUris(String authority) {
            this(authority,
                    "favorites?notify=true");
        }

        private LauncherSettingsUris(String authority, String favoritesPath) {
            super(authority);
            this.favoritesUri = buildUri(favoritesPath);
        }
    }

    /**
     * Builds URIs for the top level Calendar provider.
     */
    public static class CalendarUris extends UriBuilderBase {
        public final Uri calendarsUri;
        public final Uri attendeesUri;
        public final Uri remindersUri;
        public final Uri alertsUri;
        public final Uri extendedPropertiesUri;
        public final Uri eventsUri;

        /**
         * Constructors are private, so outside code gets CalendarUris only through
         * findCalendarUris.
         */
        private CalendarUris(String authority) {
            this(authority,
                    "calendars",
                    "attendees",
                    "reminders",
                    "calendar_alerts",
                    "extendedproperties",
                    "events");
        }

        private CalendarUris(String authority,
                             String calendarsPath,
                             String attendeesPath,
                             String remindersPath,
                             String alertsPath,
                             String extendedPropertiesPath,
                             String eventsPath) {
            super(authority);
            this.calendarsUri = buildUri(calendarsPath);
            this.attendeesUri = buildUri(attendeesPath);
            this.remindersUri = buildUri(remindersPath);
            this.alertsUri = buildUri(alertsPath);
            this.extendedPropertiesUri = buildUri(extendedPropertiesPath);
            this.eventsUri = buildUri(eventsPath);
        }

        @Override
        public String toString() {
            return "CALENDARS: " + calendarsUri
                    + ", ATTENDEES: " + attendeesUri
                    + ", REMINDERS: " + remindersUri
                    + ", ALERTS: " + alertsUri
                    + ", EXTENDED_PROPERTIES: " + extendedPropertiesUri
                    + ", EVENTS: " + eventsUri;
        }
    }

    /**
     * Builds URIs for the top level APN provider.
     */
    public static class ApnUris extends UriBuilderBase {
        public final Uri apnsUri;
        public final Uri preferredApnUri;

        private ApnUris(String authority) {
            this(authority,
                    "carriers",
                    "carriers/preferapn");
        }

        private ApnUris(String authority,
                        String apnsPath,
                        String preferredApnPath) {
            super(authority);
            this.apnsUri = buildUri(apnsPath);
            this.preferredApnUri = buildUri(preferredApnPath);
        }

        @Override
        public String toString() {
            return "APNS: " + apnsUri + ", PREFERRED: " + preferredApnUri;
        }
    }

    /**
     * @param cr Content resolver.
     * @return Uris for CalendarProvider, or null if none are found.
     */
    public static CalendarUris findCalendarUris(ContentResolver cr) {
        // The com.android.calendar authority is tried first, then the plain calendar authority;
        // the first whose calendars URI UriChecker reports as existing wins.
        if (UriChecker.exists(cr, Uri.parse("content://com.android.calendar/calendars"))) {
            return new CalendarUris("com.android.calendar");
        } else if (UriChecker.exists(cr, Uri.parse("content://calendar/calendars"))) {
            return new CalendarUris("calendar");
        } else {
            // Neither authority answered, so callers must handle null.
            return null;
        }
    }

    /**
     * @param context Context.
     * @return Uris for the settings provider of the default home launcher, or null if it is not a known one.
     */
    public static LauncherSettingsUris findLauncherUris(Context context) {
        String launcherPackage;

        {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            PackageManager pm = context.getPackageManager();
            // Resolves the activity that would handle a HOME intent, using only activities that
            // accept the default category, and takes its package name.
            final ResolveInfo info = pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
            launcherPackage = info.activityInfo.packageName;
        }

        // Each known launcher package maps to a fixed settings authority, mostly the package name
        // plus ".settings"; the first two packages share one authority. Matching is by exact
        // string.
        if (launcherPackage.equals("com.betterandroid.openhome2")) {
            return new LauncherSettingsUris("com.betterandroid.openhome2.settings");
        } else if (launcherPackage.equals("com.betterandroid.openhome")) {
            return new LauncherSettingsUris("com.betterandroid.openhome2.settings");
        } else if (launcherPackage.equals("com.sec.android.app.twlauncher")) {
            return new LauncherSettingsUris("com.sec.android.app.twlauncher.settings");
        } else if (launcherPackage.equals("com.fede.launcher")) {
            return new LauncherSettingsUris("com.fede.launcher.settings");
        } else if (launcherPackage.equals("mobi.intuitit.android.x.launcher")) {
            return new LauncherSettingsUris("mobi.intuitit.android.x.launcher.settings");
        } else if (launcherPackage.equals("com.htc.launcher")) {
            return new LauncherSettingsUris("com.htc.launcher.settings");
        } else if (launcherPackage.equals("com.android.launcher2")) {
            return new LauncherSettingsUris("com.android.launcher2.settings");
        } else if (launcherPackage.equals("com.android.launcher")) {
            return new LauncherSettingsUris("com.android.launcher.settings");
        } else {
            // Any other home package yields null.
            return null;
        }
    }
}
