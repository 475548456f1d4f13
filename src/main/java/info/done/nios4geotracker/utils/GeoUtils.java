/*
 * Checks whether the device's location settings satisfy a given LocationRequest and reports the
 * outcome through one of three callback methods. checkLocationSettings wraps the request in a
 * settings request and passes it to the Play services SettingsClient. It then registers a success
 * listener and a failure listener on the returned Task. The task ends in exactly one of these, so
 * each check produces exactly one callback. When the user can fix the settings, the caller
 * receives the ResolvableApiException so it can launch the system resolution dialog itself.
 */
package info.done.nios4geotracker.utils;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class GeoUtils {

    public static void checkLocationSettings(Activity activity, LocationRequest locationRequest,
            final CheckLocationSettingsCallback callback) {
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
                .build();
        SettingsClient client = LocationServices.getSettingsClient(activity);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(settingsRequest);
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                callback.onSuccess();
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failures are read as ApiException status codes. Only RESOLUTION_REQUIRED carries
                // a resolvable exception; every other code, such as settings that cannot be
                // changed, ends in onResolutionUnavailable.
                int statusCode = ((ApiException) e).getStatusCode();
                if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    callback.onResolutionRequired((ResolvableApiException) e);
                } else {
                    callback.onResolutionUnavailable();
                }
            }
        });
    }

    public interface CheckLocationSettingsCallback {

        void onSuccess();

        void onResolutionRequired(ResolvableApiException e);

        void onResolutionUnavailable();

    }

}
