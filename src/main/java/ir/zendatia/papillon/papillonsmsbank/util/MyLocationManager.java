package ir.zendatia.papillon.papillonsmsbank.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;

import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the location JSON that the place suggestions request sends as "loc":
 * {"lat":..., "lon":..., "acc": accuracy in metres, "src": SOURCE_*, "addresses": [...]},
 * where "addresses" (present only when known) holds reverse-geocoded addresses with the keys
 * country_name, admin_area, locality and thoroughfare.
 */
public class MyLocationManager {

    /**
     * The value of "src" for a location the system already had (a fix from location updates is 1).
     */
    public static final int SOURCE_LAST_KNOWN = 0;

    private static final int MAX_ADDRESSES = 3;

    /**
     * Two fixes closer in time than this are compared by accuracy; otherwise the newer wins.
     */
    private static final long SAME_TIME_WINDOW_MS = 2 * 60 * 1000;

    private MyLocationManager() {
    }

    /**
     * Returns the best location the device already knows (newest of the enabled providers,
     * the more accurate one among fixes taken close together), or null when there is none or
     * the location permission is missing. It does not wait for a new fix.
     *
     * @param withAddresses     also reverse-geocode it (this needs the network and may take a
     *                          moment); addresses are left out when that fails
     * @param requestPermission not used: the caller asks for the permission itself
     */
    @SuppressLint("MissingPermission")
    public static JSONObject getLastKnownLocation(Activity activity, boolean withAddresses, boolean requestPermission) {
        try {
            boolean fine = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarse = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!fine && !coarse) {
                return null;
            }

            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return null;
            }

            Location best = null;
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && isBetter(location, best)) {
                    best = location;
                }
            }
            if (best == null) {
                return null;
            }

            JSONArray addresses = withAddresses ? getAddresses(activity, best.getLatitude(), best.getLongitude()) : null;
            return getLocationJSONObject(best.getLatitude(), best.getLongitude(), best.getAccuracy(), addresses, SOURCE_LAST_KNOWN);
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
            return null;
        }
    }

    /**
     * @param addresses the reverse-geocoded addresses, or null to leave them out
     * @param source    SOURCE_LAST_KNOWN, or 1 for a fix from location updates
     */
    public static JSONObject getLocationJSONObject(double latitude, double longitude, float accuracy, JSONArray addresses, int source) {
        JSONObject location = new JSONObject();
        try {
            location.put("lat", latitude);
            location.put("lon", longitude);
            location.put("acc", (double) accuracy);
            location.put("src", source);
            if (addresses != null) {
                location.put("addresses", addresses);
            }
        } catch (JSONException e) {
            // Only a NaN or infinite coordinate is refused.
            PapillonUtils.reportStackTrace(e);
        }
        return location;
    }

    private static boolean isBetter(Location candidate, Location current) {
        if (current == null) {
            return true;
        }
        long timeDelta = candidate.getTime() - current.getTime();
        if (timeDelta > SAME_TIME_WINDOW_MS) {
            return true;
        }
        if (timeDelta < -SAME_TIME_WINDOW_MS) {
            return false;
        }
        if (!candidate.hasAccuracy()) {
            return false;
        }
        return !current.hasAccuracy() || candidate.getAccuracy() < current.getAccuracy();
    }

    /**
     * Up to MAX_ADDRESSES addresses for the point, or null when no geocoder is available or the
     * lookup fails.
     */
    private static JSONArray getAddresses(Context context, double latitude, double longitude) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, MAX_ADDRESSES);
            if (found == null) {
                return null;
            }
            JSONArray addresses = new JSONArray();
            for (Address address : found) {
                JSONObject item = new JSONObject();
                item.put("country_name", address.getCountryName());
                item.put("admin_area", address.getAdminArea());
                item.put("locality", address.getLocality());
                item.put("thoroughfare", address.getThoroughfare());
                addresses.put(item);
            }
            return addresses;
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
            return null;
        }
    }
}
