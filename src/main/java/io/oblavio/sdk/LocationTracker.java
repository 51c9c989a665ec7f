/*
 * Takes a throttled snapshot of the device's last known location and stores it with a
 * reverse-geocoded address. The constructor runs only when online, and only when more than "ltil"
 * ms (default 3600000) have passed since the stored timestamp or forceCheck is set. It also needs
 * the "ilrc" in-progress flag to be clear; it then sets the flag and calls checkLocation. With
 * coarse permission, the fused provider's last location is geocoded and stored by saveLocation.
 * Otherwise the flag is cleared and the permission may be requested once. The success,
 * empty-result and failure callbacks all clear "ilrc", so a later construction can run again.
 */
package io.oblavio.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

class LocationTracker {

    /**
     * Captured before the lookup starts and stored as the new timestamp on success, so the
     * throttle counts from when the check began, not from when the location arrived.
     */
    private long lastCheckTime;
    private Context context;
    /**
     * Governs only whether checkLocation may ask for the permission; it never triggers a lookup
     * itself.
     */
    private boolean requestPermission;

    LocationTracker (Context _context, final boolean forceCheck, final boolean requestPermission) {

        context = _context;

        this.requestPermission = requestPermission;

        boolean isConnected = NetworkUtils.isConnected(context);
        if (! isConnected) {
            return;
        }

        lastCheckTime = Calendar.getInstance().getTimeInMillis();
        long previousTime = SdkPrefs.getTimestampLo(context);
        long ltil = SdkPrefs.getLongPref(context, "ltil", 3600000L);
        // With the default 3600000 ms, a stored stamp of 0 and a current time of 3600001 proceeds.
        // A stamp set ten minutes earlier does not, unless forceCheck is set.
        if (lastCheckTime - previousTime > ltil || forceCheck) {
            boolean inProgress = SdkPrefs.getBooleanPref(context, "ilrc", false);
            // The flag is set before the asynchronous lookup, so constructions made during the
            // lookup skip it until a callback or saveLocation clears it.
            if (! inProgress) {
                //  Check location permission
                SdkPrefs.putBooleanPref(context, "ilrc", true);
                checkLocation();
            }
        }
    }

    private void checkLocation() {

        try {
            if (! lacksCoarsePermission()) {
                requestLastLocation();
            } else {
                // Cleared first because no lookup follows here, whether the permission is asked
                // for or not. The permission result is not awaited; a later construction picks up
                // the grant.
                SdkPrefs.putBooleanPref(context, "ilrc", false);
                //  Ask for the permission once, only from an activity
                boolean ilpritsEnabled = SdkPrefs.isIlpritsEnabled(context);
                // setIlpritsEnabled is written before the request, so after a denial later
                // constructions do not ask again.
                if (!ilpritsEnabled && requestPermission && context instanceof Activity) {
                    SdkPrefs.setIlpritsEnabled(context, true);

                    ActivityCompat.requestPermissions(((Activity) context),
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            1);
                }
            }
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    /**
     * The lint check is suppressed because checkLocation calls this only after
     * lacksCoarsePermission has returned false.
     */
    @SuppressLint("MissingPermission")
    private void requestLastLocation() {
        // Obtain the FusedLocationProviderClient.
        FusedLocationProviderClient fusedLocationProviderClient =
                LocationServices.getFusedLocationProviderClient(context);

        fusedLocationProviderClient.getLastLocation()
                .addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        try {
                            // A successful task can still carry a null location when none is
                            // cached, and that case is handled like a failure.
                            if (task.isSuccessful() && task.getResult() != null) {
                                SdkUtils.logDebug("LocationManager", "isSuccessful");
                                saveLocation(task.getResult());
                            } else {
                                SdkUtils.logDebug("LocationManager", "onNoLocationFound");
                                SdkPrefs.putBooleanPref(context, "ilrc", false);
                            }
                        } catch (Exception e) {
                            SdkUtils.logException(e);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        try {
                            SdkUtils.logDebug("LocationManager", "onFailure");
                            SdkPrefs.putBooleanPref(context, "ilrc", false);
                        } catch (Exception e1) {
                            SdkUtils.logException(e1);
                        }
                    }
                });
    }

    /**
     * Returns true when coarse location is not granted; fine location alone is not checked here.
     */
    private boolean lacksCoarsePermission() {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    private void saveLocation(Location location) {

        try {
            if (location != null) {

                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                // Geocoder uses the default locale, so place names come back in that language.
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                String countryJson = null;

                try {
                    // At most one address is requested. An empty list makes get(0) throw, so the
                    // catch leaves countryJson null and the coordinates are still saved.
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

                    ArrayList<String> arrayList = new ArrayList<>();

                    // The order is country, admin area, locality, thoroughfare, and any of these
                    // may be null.
                    arrayList.add(addresses.get(0).getCountryName());
                    arrayList.add(addresses.get(0).getAdminArea());
                    arrayList.add(addresses.get(0).getLocality());
                    arrayList.add(addresses.get(0).getThoroughfare());
                    countryJson = SdkPrefs.toJsonArray(arrayList);
                } catch (Exception e) {
                    SdkUtils.logException(e);
                }

                // Coordinates and the permission level are turned into strings by concatenation,
                // so 48.1 becomes "48.1".
                HashMap<String, String> data = SdkUtils.buildLocationParams("" + latitude,
                        "" + longitude, countryJson, "" + getPermissionLevel());

                SdkPrefs.saveLocationData(context, data);
                // The timestamp advances only when a location was saved; with a null location only
                // the flag is cleared.
                SdkPrefs.setTimestampLo(context, lastCheckTime);
            }
            SdkPrefs.putBooleanPref(context, "ilrc", false);
        }
        catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    /**
     * Returns 1 when fine location is granted, 0 when only coarse is granted, and -1 when neither
     * is granted or the check throws.
     */
    private int getPermissionLevel() {
        int res;
        try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                res = 1;
            } else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                res = 0;
            } else {
                res = -1;
            }
        } catch (Exception e) {
            SdkUtils.logException(e);
            res = -1;
        }
        return res;
    }
}
