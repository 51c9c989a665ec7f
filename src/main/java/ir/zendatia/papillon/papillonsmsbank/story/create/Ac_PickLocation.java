/*
 * Lets the user pick a nearby place and returns it to the caller as JSON in the result intent.
 * Startup walks a chain: permission check, GPS provider check, then a first place list from the
 * last known location, followed by live fused-location updates whose fixes are geocoded and used
 * to reload the places. Every place query goes through GetSuggestedPlaces on the AsyncTask thread
 * pool. Its callbacks either fill the adapter or turn the loading overlay into a tap-to-retry
 * target. The geocoded fix is kept in currentLocation and the last query in searchTerm, and search
 * and paging reuse both, so search does nothing until a fix has been geocoded. Tapping a place
 * sets the result and leaves through onBackPressed, which also stops location updates.
 */
package ir.zendatia.papillon.papillonsmsbank.story.create;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;

import ir.zendatia.papillon.papillonsmsbank.Ac_Post;
import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.NetUtil;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.util.MyLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ac_PickLocation extends AppCompatActivity {
    private Adapter_PlaceSuggestion placeAdapter;
    private EditText searchInput;

    /**
     * Last term sent to a place query. It starts empty, so pressing search with an empty box
     * before typing sends nothing. Only the search-retry listener sets it to null, which forces a
     * resend.
     */
    private String searchTerm = "";
    /**
     * Set only by fetchPlacesForLocation, on a pool thread, from a geocoded fix. It stays null
     * until the first fix arrives, and searchPlaces does nothing while it is null.
     */
    private JSONObject currentLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.story_create_a_pick_location);
        // Keeps the soft keyboard hidden when the screen opens, even though the layout has a
        // search box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The overlay starts in its spinner state. It stays up until showPlaces hides it or a
        // failure turns it into a retry target.
        resetLoadingState();
        showLoading();
        initViews();

        try {

            // The same permission, GPS, load chain is repeated by onActivityResult,
            // onRequestPermissionsResult and the retry listener. Each resumes from whichever step
            // blocked.
            if (hasLocationPermission()) {
                if (isGpsEnabled()) {
                    loadNearbyPlaces();
                } else {
                    showLocationSettingsDialog();
                }
            } else {
                requestLocationPermission();
            }
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }

    }

    /**
     * Offers to open the system location settings, and the result comes back to onActivityResult
     * under request code 90. Cancel and dismiss do nothing, so the overlay keeps its current state
     * with no retry.
     */
    private void showLocationSettingsDialog() {
        showDialog(
                getString(R.string.permission_title_rationale),
                getString(R.string.gps_rationale),
                getString(R.string.label_ok),
                getString(R.string.label_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent enableGpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(enableGpsIntent, 90);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                },
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                }
        );
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the settings screen opened with 90 is handled. The result code is ignored because
        // the provider state is checked directly. If GPS is still off the dialog is shown again,
        // so the user can loop until enabling it or cancelling.
        if (requestCode == 90) {
            try {
                if (isGpsEnabled()) {
                    loadNearbyPlaces();
                } else {
                    showLocationSettingsDialog();
                }
            } catch (Exception ex) {
                PapillonUtils.reportStackTrace(ex);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        try {

            // 80 is the code passed by requestLocationPermission. Any other code goes to the
            // superclass untouched.
            if (requestCode != 80) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }

            // Index 0 is fine location, the first permission requested. An empty result array
            // throws and is reported by the catch. A denial asks again through the rationale
            // dialog; once the system no longer shows one (don't ask again), asking would be
            // refused at once, so the retry overlay waits for a tap instead.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isGpsEnabled()) {
                    loadNearbyPlaces();
                } else
                    showLocationSettingsDialog();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION))
                requestLocationPermission();
            else
                showError("تلاش دوباره", createRetryListener());

        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }
    }
    /**
     * First, quick pass: when MyLocationManager returns a last known location, it drives an
     * initial place list, and live updates then start to refine it. Without one, the list waits
     * for the first live fix.
     */
    private void loadNearbyPlaces() {
        try {
            JSONObject locationObj = MyLocationManager.getLastKnownLocation(this, true, false);

            if (locationObj != null) {
                GetSuggestedPlaces locationTask = new GetSuggestedPlaces(this, locationObj, searchTerm, new GetSuggestedPlaces.MyLocationListener() {
                    @Override
                    public void onResult(ArrayList<Place> places) {
                        showPlaces(places);
                        // Updates start only after the first list is shown, so a fresh fix later
                        // replaces the list built from the older location.
                        startLocationUpdates();
                    }

                    @Override
                    public void onFailed(String error) {
                        // On this failure live updates are not started. The retry runs the whole
                        // startup chain again.
                        showError("تلاش دوباره", createRetryListener());
                    }
                });
                locationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                startLocationUpdates();
            }
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }
    }

    /**
     * Retry for the startup chain. Permission and GPS are checked again on each tap, since either
     * may have changed while the error was showing.
     */
    private View.OnClickListener createRetryListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    if (hasLocationPermission()) {
                        if (isGpsEnabled()) {
                            loadNearbyPlaces();
                        } else {
                            showLocationSettingsDialog();
                        }
                    } else {
                        requestLocationPermission();
                    }
                } catch (Exception ex) {
                    PapillonUtils.reportStackTrace(ex);
                }
            }
        };
    }

    /**
     * progress_send is a separate indicator from the ll_loading overlay. hideLoading and
     * hideLoadingView each clear only their own view.
     */
    private void showLoading() {
        findViewById(R.id.progress_send).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        findViewById(R.id.progress_send).setVisibility(View.GONE);
    }

    /**
     * Wires the title, search box, list and back button. It must run before any place result
     * arrives, because showPlaces uses placeAdapter.
     */
    private void initViews() {
        Typeface typeface = Helper.getFontTypeFace(this);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("موقعیت مکانی");
        tvTitle.setTypeface(typeface);

        TextView tvLoadingMore = (TextView) findViewById(R.id.tv_loading_more);
        tvLoadingMore.setTypeface(typeface);

        searchInput = (EditText) findViewById(R.id.search_et_term);
        searchInput.setTypeface(typeface);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchPlaces();
                }
                return false;
            }
        });

        findViewById(R.id.rel_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPlaces();
            }
        });

        // The adapter starts empty, and updatePlaces later swaps in each result list.
        placeAdapter = new Adapter_PlaceSuggestion(this, Ac_PickLocation.this, new ArrayList<Place>());
        placeAdapter.setOnLocationSuggestionClickListener(new Adapter_PlaceSuggestion.OnLocationSuggestionClickListener() {
            @Override
            public void onLocationSuggestionClickListener(Place location) {
                // The picked place is returned as Gson JSON under extras_pick_location.
                // onBackPressed then closes the screen and stops location updates.
                setResult(Activity.RESULT_OK, new Intent().putExtra("extras_pick_location", new Gson().toJson(location)));
                onBackPressed();
            }
        });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        RecyclerView placesRecyclerView = (RecyclerView) findViewById(R.id.rvSuggestions);
        placesRecyclerView.setHasFixedSize(true);
        placesRecyclerView.setLayoutManager(layoutManager);
        placesRecyclerView.setAdapter(placeAdapter);
        placesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Near-bottom test, for example: first visible position 40, 10 visible and 50 in
                // total gives 40 + 10 >= 50, which requests the next page.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // loadingMore blocks overlapping page requests, totalItemCount != 0 skips an empty
                // list, and the network check avoids a request while offline. The page query
                // reuses currentLocation and searchTerm so it continues the list being shown.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && nextPageToken != null && totalItemCount != 0 && !loadingMore && NetUtil.isConnected(getApplicationContext())) {
                    loadingMore = true;
                    findViewById(R.id.tv_loading_more).setVisibility(View.VISIBLE);
                    GetSuggestedPlaces locationTask = new GetSuggestedPlaces(Ac_PickLocation.this, currentLocation, searchTerm, new GetSuggestedPlaces.MyLocationListener() {
                        @Override
                        public void onResult(ArrayList<Place> places) {
                            // Pages are appended, not replaced, so earlier rows keep their
                            // positions.
                            placeAdapter.addPlaces(places);
                        }

                        @Override
                        public void onFailed(String error) {
                        }
                    }, nextPageToken);
                    locationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        findViewById(R.id.fr_acbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Runs a new query for the trimmed box text only when it differs from searchTerm, so repeated
     * presses with the same term do nothing. It needs a geocoded fix in currentLocation.
     */
    private void searchPlaces() {
        try {
            if (searchInput != null && currentLocation != null) {
                Ac_Post.hideSoftKeyboard(this, searchInput);
                String currentTerm = searchInput.getText().toString().trim();

                if (currentTerm.isEmpty()) {
                    currentTerm = "";
                }

                // Example: with searchTerm "", the box text " cafe " trims to "cafe", differs and
                // is sent. Pressing again with "cafe" is then skipped.
                if (!currentTerm.equals(searchTerm)) {
                    searchTerm = currentTerm;
                    showLoading();
                    GetSuggestedPlaces locationTask = new GetSuggestedPlaces(this, currentLocation, searchTerm, new GetSuggestedPlaces.MyLocationListener() {
                        @Override
                        public void onResult(ArrayList<Place> places) {
                            showPlaces(places);
                            hideLoading();
                        }

                        @Override
                        public void onFailed(String error) {
                            // Search failures get a retry that resends this term, rather than one
                            // that restarts the location chain.
                            showError("تلاش دوباره", createSearchRetryListener());
                        }
                    });
                    locationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }
    }

    private View.OnClickListener createSearchRetryListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The failed search already holds its term; cleared so the same term is sent again
                searchTerm = null;
                searchPlaces();
            }
        };
    }

    /**
     * Replaces the whole list and hides the ll_loading overlay. progress_send is left as it is.
     */
    private void showPlaces(ArrayList<Place> places) {
        placeAdapter.updatePlaces(places);
        hideLoadingView();
    }

    /**
     * Counts fixes received since startLocationUpdates reset it. The callback stops updates after
     * 10.
     */
    private int updateCount;
    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    /**
     * Asks for high-accuracy fixes every 10 s, and at most every 5 s, once the fused provider's
     * settings check passes. A failed check is only logged, so no live fixes arrive and the list
     * stays as the last load left it.
     */
    private void startLocationUpdates() {
        try {
            updateCount = 0;
            SettingsClient mSettingsClient = LocationServices.getSettingsClient(Ac_PickLocation.this);
            locationRequest = new LocationRequest();
            locationRequest.setInterval(10 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            final LocationSettingsRequest mLocationSettingsRequest = builder.build();

            locationClient = LocationServices.getFusedLocationProviderClient(Ac_PickLocation.this);

            mSettingsClient.checkLocationSettings(mLocationSettingsRequest).addOnSuccessListener(Ac_PickLocation.this, new OnSuccessListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onSuccess(Object o) {
                    // The listener was registered with the activity, so it runs on the main thread
                    // and Looper.myLooper() delivers fixes there. A new callback is created and
                    // stored each time this succeeds.
                    locationClient.requestLocationUpdates(locationRequest, createLocationCallback(), Looper.myLooper());
                }
            }).addOnFailureListener(Ac_PickLocation.this, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    String tag = "Ac_PickLocation";
                    String sendUrl = "NO URL";
                    String log = "onFailure of checkLocationSettings";
                    PapillonUtils.logToCrashlyticsWithException(tag, sendUrl, log);
                }
            });
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }
    }

    /**
     * Builds the update callback and keeps it in locationCallback so that onBackPressed can
     * unregister it.
     */
    private LocationCallback createLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                updateCount++;

                try {

                    final Location location = locationResult.getLastLocation();

                    if (location != null) {
                        // Every fix reloads the places, so the list may refresh up to 10 times.
                        // Each fix is geocoded first, which waits on the network: off the UI thread.
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                fetchPlacesForLocation(location);
                            }
                        });

                        // Stops at the first fix under 20 m accuracy or at the 10th fix. Example:
                        // accuracies 35, 28 and 15 give three fixes and three reloads, and then
                        // updates end. The fix that ends them is still loaded.
                        if (location.getAccuracy() < 20 || updateCount >= 10) {
                            // this is the callback object itself, the one passed to
                            // requestLocationUpdates.
                            locationClient.removeLocationUpdates(this);
                        }
                    }
                } catch (Exception ex) {
                    PapillonUtils.reportStackTrace(ex);
                }
            }
        };
        return locationCallback;
    }

    @Override
    public void onBackPressed() {
        // The superclass runs first. Updates are then removed so no fix arrives for a closing
        // screen.
        super.onBackPressed();
        try {
            if (locationClient != null && locationCallback != null)
                locationClient.removeLocationUpdates(locationCallback);
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }
    }

    /**
     * Runs on a pool thread. It reverse-geocodes the fix into at most 3 address objects, stores
     * the result as currentLocation and reloads places for it with the current searchTerm.
     */
    private void fetchPlacesForLocation(Location location) {

        if (location != null) {
            try {


                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                float accuracy = location.getAccuracy();
                JSONArray addressArray = null;
                Geocoder geocoder = new Geocoder(Ac_PickLocation.this, Locale.getDefault());
                // A geocoding failure is not fatal: addressArray becomes null, and the location is
                // still stored and queried.
                try {
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 3);
                    addressArray = new JSONArray();

                    for (Address address : addresses) {
                        JSONObject locationObj = new JSONObject();
                        locationObj.put("country_name", address.getCountryName());
                        locationObj.put("admin_area", address.getAdminArea());
                        locationObj.put("locality", address.getLocality());
                        locationObj.put("thoroughfare", address.getThoroughfare());
                        addressArray.put(locationObj);
                    }
                } catch (Exception ex) {
                    PapillonUtils.reportStackTrace(ex);
                    // Also discards any addresses built before the failure, so a partial array is
                    // never passed on.
                    addressArray = null;
                }

                // Each fix overwrites the previous one, so search, paging and retry use the newest
                // location.
                currentLocation = MyLocationManager.getLocationJSONObject(latitude, longitude, accuracy, addressArray, 1);

                GetSuggestedPlaces locationTask = new GetSuggestedPlaces(this, currentLocation, searchTerm, new GetSuggestedPlaces.MyLocationListener() {
                    @Override
                    public void onResult(ArrayList<Place> places) {
                        showPlaces(places);
                        hideLoading();
                    }

                    @Override
                    public void onFailed(String error) {
                        // A failure here retries the same query, not the startup chain, because a
                        // fix already exists.
                        showError("تلاش دوباره", createLoadErrorListener());
                    }
                });
                locationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception ex) {
                PapillonUtils.reportStackTrace(ex);
            }
        }
    }

    /**
     * Each tap resends the stored currentLocation and searchTerm. A further failure installs a
     * fresh listener of the same kind, so retries can repeat without limit.
     */
    private View.OnClickListener createLoadErrorListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    GetSuggestedPlaces locationTask = new GetSuggestedPlaces(Ac_PickLocation.this, currentLocation, searchTerm, new GetSuggestedPlaces.MyLocationListener() {
                        @Override
                        public void onResult(ArrayList<Place> places) {
                            showPlaces(places);
                        }

                        @Override
                        public void onFailed(String error) {
                            showError("تلاش دوباره", createLoadErrorListener());
                        }
                    });
                    locationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception ex) {
                    PapillonUtils.reportStackTrace(ex);
                }
            }
        };
    }

    /**
     * Checks only the GPS provider, so network-only location counts as off and leads to the
     * settings dialog.
     */
    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Shows an explanation first when the system says one is due, and otherwise requests at once.
     * Both paths ask for fine and coarse location under code 80, which onRequestPermissionsResult
     * handles.
     */
    private void requestLocationPermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(Ac_PickLocation.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            showDialog(
                    getString(R.string.permission_title_rationale),
                    getString(R.string.permission_location_rationale),
                    getString(R.string.label_ok),
                    getString(R.string.label_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(Ac_PickLocation.this,
                                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                    80);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    },
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {

                        }
                    }
            );
        } else {
            ActivityCompat.requestPermissions(Ac_PickLocation.this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    80);
        }
    }
    /**
     * A thin AlertDialog.Builder wrapper in which any listener may be null.
     */
    private void showDialog(@Nullable String title,
                            @Nullable String message,
                            @NonNull String positiveBtnTxt,
                            @NonNull String negativeBtnTxt,
                            @Nullable DialogInterface.OnClickListener positiveListener,
                            @Nullable DialogInterface.OnClickListener negativeListener,
                            @Nullable DialogInterface.OnDismissListener dismissListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveBtnTxt, positiveListener);
        builder.setNegativeButton(negativeBtnTxt, negativeListener);
        builder.setOnDismissListener(dismissListener);
        builder.show();

    }

    /**
     * Only fine location counts, so a grant of coarse alone still reads as no permission.
     */
    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Puts ll_loading in its spinner state with error and retry hidden. Its click handler is
     * removed, so taps do nothing while loading.
     */
    private void resetLoadingState() {
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_error).setVisibility(View.GONE);
        findViewById(R.id.retry).setVisibility(View.GONE);
        findViewById(R.id.ll_loading).setOnClickListener(null);


    }

    /**
     * Turns ll_loading into a retry target: the spinner is hidden, the given text goes into
     * tv_error, and the whole overlay acts as the button for retryListener. Each call replaces the
     * previous listener.
     */
    private void showError(String buttonText, View.OnClickListener retryListener) {
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.newpbar).setVisibility(View.GONE);
        findViewById(R.id.retry).setVisibility(View.VISIBLE);
        TextView tvError = (TextView) findViewById(R.id.tv_error);
        tvError.setText(buttonText);
        tvError.setTypeface(Helper.getFontTypeFace(getApplicationContext()));
        tvError.setVisibility(View.VISIBLE);
        findViewById(R.id.ll_loading).setOnClickListener(retryListener);
    }

    /**
     * Hides the overlay only. tv_error and retry keep their state, and showError sets both again
     * when it next runs.
     */
    private void hideLoadingView() {
        findViewById(R.id.ll_loading).setVisibility(View.GONE);
    }

    /**
     * Set when a page request starts, so the scroll listener does not start another.
     */
    boolean loadingMore = false;
    /**
     * Page loading on scroll runs only while this is non-null. It is passed as the last argument
     * of the page query.
     */
    String nextPageToken = null;

}
