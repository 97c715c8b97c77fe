/*
 * Shows the device's public IP address and approximate location, fetched from an IP lookup web
 * service, with a non-interactive Google map preview. onCreate looks up views by name through Res,
 * wires click listeners, requests the map asynchronously and sets the privacy indicator from
 * Prefs. The first automatic lookup starts only in onMapReady; later lookups come from the refresh
 * button. Each successful response is stored in currentLocation, which updateUI, updateMap and
 * openInGoogleMaps all read. Tapping the map or its card hands the coordinates to an external maps
 * app.
 */
package com.prisalio.app.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.prisalio.app.R;
import com.prisalio.app.model.LocationResponse;
import com.prisalio.app.network.IpApiService;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.Res;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LocationActivity extends AppCompatActivity implements OnMapReadyCallback {
    private static final String TAG = "LocationActivity";
    private static final String IP_API_BASE_URL = "https://ipapi.co/";
    
    private Prefs prefs;
    
    private ProgressBar progress;
    private TextView ipText;
    private TextView latitudeText;
    private TextView longitudeText;
    private TextView cityText;
    private TextView regionText;
    private TextView countryText;
    private ImageView backButton;
    private ImageView refreshButton;
    private View mapCard;
    private GoogleMap googleMap;
    
    private View privacyIndicator;
    private TextView privacyTitle;
    private TextView privacySubtitle;
    
    /**
     * Stays null until the first successful response; it is then replaced by each successful body,
     * even one whose ip is null.
     */
    private LocationResponse currentLocation;

    // Entry points used by the shared callback classes
    public static void callMapClick(LocationActivity activity, com.google.android.gms.maps.model.LatLng latLng) {
        activity.onMapClick(latLng);
    }

    public static void callFinishClick(LocationActivity activity, View view) {
        activity.onBackClick(view);
    }

    public static void callLoadLocation(LocationActivity activity, View view) {
        activity.onRefreshClick(view);
    }

    public static void callOpenMapsClick(LocationActivity activity, View view) {
        activity.onMapCardClick(view);
    }

    /**
     * updateUI returns at once while no location has been stored.
     */
    public static void callUpdateUiAction(LocationActivity activity) {
        activity.updateUI();
    }

    public static void callUpdateMapLayer(LocationActivity activity) {
        activity.updateMap();
    }

    public static void callShowErrorAction(LocationActivity activity, String message) {
        activity.showError(message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any findViewById below can return null when an id is absent from the layout, so every
        // later use of a view is null-guarded.
        setContentView(Res.layout(this, "activity_location"));

        prefs = new Prefs(this);

        progress = findViewById(Res.id(this, "progress"));
        ipText = findViewById(Res.id(this, "ip_text"));
        latitudeText = findViewById(Res.id(this, "latitude_text"));
        longitudeText = findViewById(Res.id(this, "longitude_text"));
        cityText = findViewById(Res.id(this, "city_text"));
        regionText = findViewById(Res.id(this, "region_text"));
        countryText = findViewById(Res.id(this, "country_text"));
        backButton = findViewById(Res.id(this, "back_button"));
        refreshButton = findViewById(Res.id(this, "refresh_button"));
        mapCard = findViewById(Res.id(this, "map_card"));
        privacyIndicator = findViewById(Res.id(this, "privacy_indicator"));
        privacyTitle = findViewById(Res.id(this, "privacy_title"));
        privacySubtitle = findViewById(Res.id(this, "privacy_subtitle"));

        if (backButton != null) {
            backButton.setOnClickListener(v -> onBackClick(v));
        }

        if (refreshButton != null) {
            refreshButton.setOnClickListener(v -> onRefreshClick(v));
        }

        if (mapCard != null) {
            mapCard.setOnClickListener(v -> onMapCardClick(v));
        }

        // If no map fragment is found, onMapReady never runs and no lookup starts until the
        // refresh button is tapped.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(Res.id(this, "map"));
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // Gives the system back action the same fade-out finish as the back button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // This is the only call, so the indicator reflects the connection state at creation and
        // does not change while the screen stays open.
        updatePrivacyStatus();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // With gestures off, the map is a fixed preview; a tap still reaches the click listener
        // below and opens an external maps app.
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        
        googleMap.setOnMapClickListener(latLng -> onMapClick(latLng));
        
        loadLocation();
    }

    private void onBackClick(View view) {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void onRefreshClick(View view) {
        loadLocation();
    }

    private void onMapCardClick(View view) {
        openInGoogleMaps();
    }

    private void onMapClick(com.google.android.gms.maps.model.LatLng latLng) {
        openInGoogleMaps();
    }

    private void updatePrivacyStatus() {
        // This one flag selects the indicator colour and both strings, so the three views always
        // agree.
        boolean connected = prefs.hasConnectedServer();
        
        if (privacyIndicator != null) {
            // A fresh oval drawable is built on each call and tinted with one of two colours.
            android.graphics.drawable.GradientDrawable indicator = new android.graphics.drawable.GradientDrawable();
            indicator.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            
            if (connected) {
                indicator.setColor(Color.parseColor("#10B981"));
            } else {
                indicator.setColor(Color.parseColor("#EF4444"));
            }
            privacyIndicator.setBackground(indicator);
        }
        
        if (privacyTitle != null) {
            if (connected) {
                privacyTitle.setText(R.string.privacy_protected_title);
            } else {
                privacyTitle.setText(R.string.privacy_not_protected_title);
            }
        }
        
        if (privacySubtitle != null) {
            if (connected) {
                privacySubtitle.setText(R.string.privacy_protected_subtitle);
            } else {
                privacySubtitle.setText(R.string.privacy_not_protected_subtitle);
            }
        }
    }

    /**
     * Builds a new client and Retrofit instance on every call, and earlier calls are not
     * cancelled, so repeated refreshes run side by side and whichever response arrives last sets
     * currentLocation.
     */
    private void loadLocation() {
        if (progress != null) progress.setVisibility(View.VISIBLE);

        // A connect or read wait longer than 30 seconds fails the call, which ends in onFailure
        // and shows the network error.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(LocationActivity::addApiHeaders)
                .build();

        // The system property prisalio.ipapi.url overrides the default base URL; Retrofit requires
        // the base URL to end with a slash.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("prisalio.ipapi.url", IP_API_BASE_URL))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                // Retrofit's own main-thread default applies only on Dalvik; set it for any host.
                .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post)
                .build();

        IpApiService service = retrofit.create(IpApiService.class);
        Call<LocationResponse> call = service.getLocation();

        // enqueue runs the request off the main thread, and the executor set above posts both
        // callbacks back to the main looper.
        call.enqueue(new Callback<LocationResponse>() {
            @Override
            public void onResponse(Call<LocationResponse> call, retrofit2.Response<LocationResponse> response) {
                if (progress != null) progress.setVisibility(View.GONE);

                // A non-2xx status or an empty body shows the generic location error. A body with
                // a null ip shows the same error but is still stored, so the maps button can still
                // use its coordinates.
                if (response.isSuccessful() && response.body() != null) {
                    currentLocation = response.body();

                    if (currentLocation.ip != null) {
                        updateUI();
                        updateMap();
                    } else {
                        showError(getString(R.string.location_error));
                    }
                } else {
                    showError(getString(R.string.location_error));
                }
            }

            @Override
            public void onFailure(Call<LocationResponse> call, Throwable t) {
                if (progress != null) progress.setVisibility(View.GONE);
                // Retrofit reports both I/O errors and body conversion errors here, so either one
                // shows the network error message.
                showError(getString(R.string.location_network_error));
            }
        });
    }

    private void updateUI() {
        if (currentLocation == null) return;

        // runOnUiThread runs the block at once when already on the main thread, as it is from the
        // Retrofit callback, and posts it otherwise.
        runOnUiThread(() -> {
            if (ipText != null) {
                String flag = getFlagEmoji(currentLocation.countryCode);
                String ipDisplay = flag.isEmpty() ? (currentLocation.ip != null ? currentLocation.ip : "--") : 
                        (flag + "  " + (currentLocation.ip != null ? currentLocation.ip : "--"));
                ipText.setText(ipDisplay);
            }

            // Formats with the default locale to four decimals, so 48.85661 becomes "48.8566". A
            // null value leaves the previous text in place.
            if (latitudeText != null && currentLocation.latitude != null) {
                latitudeText.setText(String.format("%.4f", currentLocation.latitude));
            }

            if (longitudeText != null && currentLocation.longitude != null) {
                longitudeText.setText(String.format("%.4f", currentLocation.longitude));
            }

            if (cityText != null) {
                cityText.setText(currentLocation.city != null ? currentLocation.city : "--");
            }

            if (regionText != null) {
                regionText.setText(currentLocation.region != null ? currentLocation.region : "--");
            }

            if (countryText != null) {
                countryText.setText(currentLocation.country != null ? currentLocation.country : "--");
            }
        });
    }

    /**
     * If a response arrives before the map is ready, it is not drawn, and only a later lookup
     * after onMapReady puts it on the map.
     */
    private void updateMap() {
        if (googleMap == null || currentLocation == null ||
            currentLocation.latitude == null || currentLocation.longitude == null) {
            return;
        }
        
        runOnUiThread(() -> {
            // Clearing first keeps repeated refreshes from stacking circles.
            googleMap.clear();
            
            com.google.android.gms.maps.model.LatLng location = new com.google.android.gms.maps.model.LatLng(
                currentLocation.latitude, currentLocation.longitude);
            
            // A circle with a radius of 55,000 metres marks an area instead of a precise point.
            // The fill uses the stroke's RGB with a leading alpha byte, so it is translucent.
            googleMap.addCircle(new com.google.android.gms.maps.model.CircleOptions()
                    .center(location)
                    .radius(55000)
                    .strokeColor(Color.parseColor("#3B82F6"))
                    .strokeWidth(2)
                    .fillColor(Color.parseColor("#1E3B82F6")));
            
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 9));
        });
    }

    private void openInGoogleMaps() {
        if (currentLocation != null && currentLocation.latitude != null && currentLocation.longitude != null) {
            String label = currentLocation.city != null ? currentLocation.city : "My Location";
            // Locale.US keeps a dot as the decimal separator so the geo URI parses. %f prints six
            // decimals, so 48.8566, 2.3522 and "Paris" give
            // geo:48.856600,2.352200?q=48.856600,2.352200(Paris).
            String uri = String.format(Locale.US, "geo:%f,%f?q=%f,%f(%s)", 
                    currentLocation.latitude, currentLocation.longitude,
                    currentLocation.latitude, currentLocation.longitude,
                    label);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // Prefers the Google Maps app. If it is not installed, the package is cleared so any
            // app handling geo: URIs can open it; with none at all a toast says so.
            intent.setPackage("com.google.android.apps.maps");
            
            // resolveActivity returns null when no installed activity in that package handles the
            // intent.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                intent.setPackage(null);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.location_no_maps_app, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(this, R.string.location_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posted to the main thread so it can be called from any thread.
     */
    private void showError(String message) {
        runOnUiThread(() -> {
            Toast.makeText(LocationActivity.this, message, Toast.LENGTH_SHORT).show();
        });
    }

    // Builds a flag emoji from a two-letter country code using regional indicator symbols.
    private String getFlagEmoji(String countryCode) {
        // Null input or input that is not two characters gives an empty string, and updateUI then
        // shows the IP without a flag.
        if (countryCode == null || countryCode.length() != 2) {
            return "";
        }

        String code = countryCode.toUpperCase();
        // Shifts 'A' to REGIONAL INDICATOR SYMBOL LETTER A (U+1F1E6). For "DE", 'D' (0x44) gives
        // 0x44 - 0x41 + 0x1F1E6 = 0x1F1E9, and the pair of symbols renders as that country's flag.
        int firstLetter = Character.codePointAt(code, 0) - 0x41 + 0x1F1E6;
        int secondLetter = Character.codePointAt(code, 1) - 0x41 + 0x1F1E6;

        return new String(Character.toChars(firstLetter)) +
                new String(Character.toChars(secondLetter));
    }

    /**
     * Runs as an OkHttp interceptor on every lookup request. header() replaces any existing value
     * for these names, and the method and body are copied unchanged before the chain proceeds.
     */
    static Response addApiHeaders(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        Request request = original.newBuilder()
                .header("User-Agent", "VPN Speedy Android App/1.0")
                .header("Accept", "application/json")
                .method(original.method(), original.body())
                .build();
        return chain.proceed(request);
    }
}
