/*
 * Sends requests to the master web service and handles the default UI around them. The constructor
 * registers the object as its own event listener. As a result, onRequest shows a progress overlay,
 * onComplete hides it, and onError either logs the user out on "not_logged" or shows an alert
 * whose text comes from a map of error codes to string resources. The request variants build the
 * URL through getURL, set the JSON body, and send. getURL adds action, system, lang and the stored
 * user token as query parameters unless the caller already set them. Dismissing the error alert
 * notifies each ErrorMessageDismissListener with the code and the message.
 */
package info.done.nios4geotracker.master;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.lorenzostanco.utils.ProgressOverlay;
import com.lorenzostanco.utils.Request;

import info.done.nios4geotracker.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.json.JSONObject;

import timber.log.Timber;

public class MasterWS extends Request.JSON implements Request.IEventListener<JSONObject>  {

    public interface ErrorMessageDismissListener {
        void onErrorMessageDismiss(String code, String message);
    }

    private final Context c;
    private ProgressDialog progress;

    /**
     * These flags are fixed at construction and decide, for this instance, whether the progress
     * overlay, the error alerts and the logout on "not_logged" happen.
     */
    private final boolean defaultProgressOverlay;
    private final boolean defaultErrorAlert;
    private final boolean defaultLogoutKick;

    /**
     * Codes missing from this map fall back to GENERIC_ERROR_MSG in onError.
     */
    private Map<String, Integer> errorCodesToStringResource = new HashMap<>();

    private List<ErrorMessageDismissListener> errorMessageDismissListeners = new ArrayList<>();


    public MasterWS(Context c, boolean defaultProgressOverlay, boolean defaultErrorAlert, boolean defaultLogoutKick) {
        this.c = c;
        this.defaultProgressOverlay = defaultProgressOverlay;
        this.defaultErrorAlert = defaultErrorAlert;
        this.defaultLogoutKick = defaultLogoutKick;

        this.errorCodesToStringResource.put("connection_error", R.string.ERR_UNABLE_TO_CONNECT);
        this.errorCodesToStringResource.put("validation", R.string.FIELD_VALIDATION_ERROR);
        this.errorCodesToStringResource.put("not_logged", R.string.INVALID_CREDENTIALS);
        this.errorCodesToStringResource.put("not_logged_unconfirmed", R.string.not_logged_unconfirmed);
        this.errorCodesToStringResource.put("unauthorized", R.string.unauthorized);
        this.errorCodesToStringResource.put("unknown_error", R.string.unknown_error);
        this.errorCodesToStringResource.put("already_used", R.string.already_used);
        this.errorCodesToStringResource.put("user_duplicate", R.string.user_duplicate);


        // Registering itself is what makes the onRequest, onComplete and onError overrides below
        // run. Callers can add more listeners through addEventListener.
        this.addEventListener(this);
    }

    public MasterWS(Context c) {
        this(c, true, true, true);
    }

    /**
     * Overridden only to return MasterWS, so calls chain without a cast.
     */
    @Override
    public MasterWS addEventListener(IEventListener<JSONObject> el) {
        super.addEventListener(el);
        return this;
    }

    public MasterWS addErrorMessageDismissListener(ErrorMessageDismissListener el) {
        errorMessageDismissListeners.add(el);
        return this;
    }

    public Uri.Builder getURL(String ws, Map<String, String> p) {
        // Creazione URL
        Uri.Builder builder = Uri.parse(c.getString(R.string.config_master_url)).buildUpon();
        // A null map is replaced by a new one. A map passed in is changed in place by the default
        // keys added below.
        if (p == null) {
            p = new HashMap<>();
        }
        if (!p.containsKey("action")) {
            p.put("action", ws);
        }
        if (!p.containsKey("system")) {
            p.put("system", c.getString(R.string.config_system));
        }
        if (!p.containsKey("lang")) {
            p.put("lang", c.getString(R.string.LANG));
        }
        // Without a stored user, no token is added and the request goes out without one.
        if (!p.containsKey("token")) {
            User user = UserLoginManager.getUser(c);
            if (user != null) {
                p.put("token", user.token);
            }
        }
        for (String k : p.keySet()) {
            // Parameters with null values are skipped instead of being sent.
            if (p.get(k) != null) {
                builder.appendQueryParameter(k, p.get(k));
            }
        }
        return builder;
    }

    public void request(String ws) {
        this.request(ws, null);
    }

    public void request(String ws, Map<String, String> p) {
        this.request(ws, p, (String) null);
    }

    public void request(String ws, Map<String, String> p, String jsonBody) {
        // The shorter overloads pass a null body through here.
        this.setRequestBody(jsonBody);
        this.send(this.getURL(ws, p).toString());
    }

    public void request(String ws, Map<String, String> p, JSONObject jsonBody) {
        this.request(ws, p, jsonBody.toString());
    }

    @Override
    public void onRequest(String action) {
        // Mostra progress
        if (defaultProgressOverlay) {
            // The overlay is kept so that onComplete can dismiss it.
            progress = ProgressOverlay.show(c);
        }
    }

    @Override
    public void onSuccess(String action, JSONObject content) {

    }

    @Override
    public void onCancel(String action) {
        // Non fare niente
    }

    @Override
    public void onComplete(String result) {
        // Nascondi progress
        if (defaultProgressOverlay && progress != null) {
            // An IllegalArgumentException from dismiss is swallowed. progress is reset either way,
            // so a later completion does nothing.
            if (progress.isShowing()) {
                try {
                    progress.dismiss();
                } catch (IllegalArgumentException exc) {
                    // nop
                }
            }
            progress = null;
        }
    }

    @Override
    public void onError(String action, String code, String error) {
        Timber.e("Request error: " + error + " (" + code + ")");
        // With defaultLogoutKick set, "not_logged" never shows an alert, even when
        // defaultErrorAlert is set. The logout clears the stored user and the cloud databases.
        if (code.equals("not_logged") && defaultLogoutKick) {
            UserLoginManager.logout(c);
        } else if (defaultErrorAlert) {
            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setCancelable(true);
            // For example, "validation" shows FIELD_VALIDATION_ERROR, while an unmapped code shows
            // GENERIC_ERROR_MSG. The error text itself is not displayed and only reaches the
            // dismiss listeners.
            int errorMessage = ObjectUtils.defaultIfNull(errorCodesToStringResource.get(code), R.string.GENERIC_ERROR_MSG);
            builder.setMessage(errorMessage);
            builder.setPositiveButton(R.string.DISMISS, null);
            // Listeners run whenever the alert goes away: Dismiss button, back button or an outside
            // tap.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    MasterWS.this.onErrorMessageDismiss(code, error);
                }
            });
            try {
                // A BadTokenException from show is logged instead of propagating.
                builder.show();
            } catch (WindowManager.BadTokenException exc) {
                Timber.e(exc);
            }
        }
    }


    /**
     * Listeners run in the order they were added.
     */
    protected void onErrorMessageDismiss(String code, String message) {
        for (ErrorMessageDismissListener el : this.errorMessageDismissListeners) {
            el.onErrorMessageDismiss(code, message);
        }
    }
}
