package com.android.quavarel.device.functions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.android.quavarel.device.utils.ContextSession;
import com.android.quavarel.device.utils.Enableable;
import com.android.quavarel.device.utils.ReadableStore;
import com.android.quavarel.marker.Tag;
import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.LooperTask;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class GPS extends ContextSession implements ReadableStore<Integer, Void>, Enableable, Tag {

    /**
     * Values in the same units are handed to the fused request each time requestFusedLocation
     * starts.
     */
    private long updateInterval = 10000;
    private long fastestInterval = 2000;
    private LocationRequest locationRequest;
    private LocationManager locationManager;
    private Location lastLocation;

    public GPS(Context ctx) {
        super(ctx);
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        refresh();
    }

    /**
     * Captures the GPS state before the broadcast is sent in onStart, and compares it with the
     * current state on each check. 5000 is passed in the position that requestFusedLocation fills
     * with timeoutMillis.
     */
    private void waitForStateChange() {
        final boolean initState = this.isEnabled();
        new LooperTask<Object>() {
            @Override
            public boolean shouldContinue(int numAttempts) {
                boolean currentState = isEnabled();
                Logger2.Console.printf("initState=%b, currentState=%b\n", initState, currentState);
                return (initState == currentState);
            }

            @Override
            protected void onStart() {
                Intent intent = new Intent();
                intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
                intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
                intent.setData(Uri.parse(String.valueOf(3)));
                context.sendBroadcast(intent);
            }
        }.execute(5000, 200);
    }

    @Override
    public Void get(Integer id) {
        Logger2.warn("GPS", "get(Integer index) has not been implemented yet");
        return null;
    }

    @Override
    public Integer[] getIds() {
        Logger2.warn("GPS", "getIds() has not been implemented yet");
        return null;
    }

    public String[] getProviders() {
        List<String> providers = locationManager.getAllProviders();
        return providers.toArray(new String[providers.size()]);
    }

    public Location getLastLocation() {
        return this.lastLocation;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public Location requestFusedLocation(long timeoutMillis) {
        final LooperTask<Location> gpsAct = new LooperTask<Location>() {
            com.google.android.gms.location.LocationCallback locationCallback;
            @Override
            protected void onStart() {
                locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(updateInterval);
                locationRequest.setFastestInterval(fastestInterval);
                com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder();
                builder.addLocationRequest(locationRequest);
                com.google.android.gms.location.LocationSettingsRequest locationSettingsRequest = builder.build();

                com.google.android.gms.location.LocationServices
                        .getSettingsClient(context)
                        .checkLocationSettings(locationSettingsRequest);

                // The permission state is only logged, and the request goes ahead either way. "not
                // granted" appears only when both fine and coarse are denied. 0 is
                // PackageManager.PERMISSION_GRANTED.
                String statusPermissions =
                        (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != 0
                                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != 0)
                                ? "gps permissions not granted" : "gps permissions granted";

                Logger2.debug("Tovi", statusPermissions);
                Logger2.debug("Tovi", "creating client");
                locationCallback = new com.google.android.gms.location.LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        Logger2.debug("Tovi", "Got Location: " + locationResult.getLastLocation().getAccuracy());
                        // Fixes reporting an accuracy of 200 m or worse are ignored, and waiting
                        // continues. lastLocation changes only when a fix is accepted.
                        if(locationResult.getLastLocation().getAccuracy() < 200.0f) {
                            setResult(locationResult.getLastLocation());
                            lastLocation = locationResult.getLastLocation();
                            Logger2.debug("Tovi", "Got Location: " + lastLocation.getLongitude());
                        }
                    }
                };
                com.google.android.gms.location.LocationServices
                        .getFusedLocationProviderClient(context)
                        .requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

                Logger2.debug("Tovi", "Created Client");
            }

            // Unregisters the callback registered in onStart, so updates stop once the action
            // ends.
            @Override
            protected void onStop() {
                com.google.android.gms.location.LocationServices
                        .getFusedLocationProviderClient(context)
                        .removeLocationUpdates(locationCallback);
            }
        };
        Location result = null;

        try {
            Logger2.debug("Tovi", "Starting action");
            result = gpsAct.execute(timeoutMillis, 200);
            // lastLocation is overwritten with whatever execute returns. If execute throws, null
            // is returned and lastLocation is left as it was.
            lastLocation = result;
            Logger2.debug("Tovi", "action started");
        } catch (Exception ex) {
            Logger2.debug("Tovi", "Exception in GPS");
            return null;
        }
        return result;
    }

    public Location requestLegacyLocation(long timeoutMillis) {
        final LooperTask<Location> gpsAct = new LooperTask<Location>() {
            LocationListener listener;
            private HashMap<String,Location> lastLocations;

            // Preference order is GPS, network, then passive. Returns null when none is enabled.
            private String getBestProvider() {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    return LocationManager.GPS_PROVIDER;
                }
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    return LocationManager.NETWORK_PROVIDER;
                }
                if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                    return LocationManager.PASSIVE_PROVIDER;
                }
                return null;
            }

            @Override
            protected void onStart() {
                listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Keeps only the latest fix per provider.
                        lastLocations.put(location.getProvider(),location);

                        String best = getBestProvider();
                        // A fix from the best enabled provider ends the wait early. Fixes from
                        // other providers stay in lastLocations for onStop to fall back on.
                        if(best != null && best.equals(location.getProvider())) {
                            // Best Provider delivered something
                            finish();
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                };
                // The map is created before any requestLocationUpdates call, so the listener never
                // writes into a null map.
                lastLocations = new HashMap<>();
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // A minimum time and distance of 0 deliver every update the provider reports.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
                }
                if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                    locationManager.requestLocationUpdates(
                            LocationManager.PASSIVE_PROVIDER, 0, 0, listener);
                }
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
                }
            }

            @Override
            protected void onStop() {
                locationManager.removeUpdates(listener);

                Location gps_loc=lastLocations.get(LocationManager.GPS_PROVIDER);
                Location network_loc=lastLocations.get(LocationManager.NETWORK_PROVIDER);
                Location passive_loc=lastLocations.get(LocationManager.PASSIVE_PROVIDER);

                Logger2.Console.println("BEST_PROVIDER: " + getBestProvider());
                Logger2.Console.println("gps_loc: " + gps_loc);
                Logger2.Console.println("network_loc: " + network_loc);
                Logger2.Console.println("passive_loc: " + passive_loc);

                // Picks GPS, then network, then passive, whatever order the fixes arrived in. If
                // no fix arrived, setResult is not called.
                if (gps_loc != null) {
                    setResult(gps_loc);
                } else if (network_loc != null) {
                    setResult(network_loc);
                } else if (passive_loc != null) {
                    setResult(passive_loc);
                }
            }
        };

        Location result = null;

        try {
            // When neither GPS nor network is enabled, no listener is registered and only cached
            // fixes are consulted.
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // if neither of them are activated the only thing that is working are cached locations
                Location[] find = {
                        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER),
                        locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER),
                        locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                };
                // Sorts nulls last and non-null fixes by ascending getTime, so find[0] is the
                // oldest cached fix. For example, times 500, 900 and null sort to [500, 900,
                // null], and 500 is returned. If all three are null, the result is null.
                Arrays.sort(find, new Comparator<Location>() {
                    @Override
                    public int compare(Location o1, Location o2) {
                        if(o1 == null)
                            return 1;
                        if(o2 == null)
                            return -1;
                        return o1.getTime() <= o2.getTime()?(o1.getTime() < o2.getTime()?-1:0):1;
                    }
                });

                Logger2.Console.println("LOCATIONS: {" + TextUtils.join(",", find) + "}");

                result = find[0];
            } else {
                result = gpsAct.execute(timeoutMillis, 200);
            }
            lastLocation = result;
        } catch (Exception ex) {
            Logger2.error(ex);
            return null;
        }
        return result;
    }

    /**
     * Returns null unless fine location permission is granted.
     */
    public GpsStatus getGpsStatus() {
        int hasAccessFineLocation = androidx.core.content.ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasAccessFineLocation != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return this.locationManager.getGpsStatus(null);
    }

    @Override
    public void enable() {
        // Below API 19 the provider is toggled directly. From API 19 on, a location mode value is
        // written under the "gps" key. Both writes go to Settings.Secure, which requires
        // WRITE_SECURE_SETTINGS.
        if(Build.VERSION.SDK_INT < 19) {
            Settings.Secure.setLocationProviderEnabled(
                    context.getContentResolver(),
                    LocationManager.GPS_PROVIDER, true);
        } else {
            Settings.Secure.putInt(context.getContentResolver(), LocationManager.GPS_PROVIDER,
                    Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        }
    }

    @Override
    public boolean isEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void disable() {
        if(Build.VERSION.SDK_INT < 19) {
            Settings.Secure.setLocationProviderEnabled(
                    context.getContentResolver(),
                    LocationManager.GPS_PROVIDER, false);
        } else {
            Settings.Secure.putInt(context.getContentResolver(), LocationManager.GPS_PROVIDER,
                    Settings.Secure.LOCATION_MODE_OFF);
        }
    }

    @Override
    protected void clearData() {
        this.lastLocation = null;
    }

    @Override
    protected void load() {

    }
}
