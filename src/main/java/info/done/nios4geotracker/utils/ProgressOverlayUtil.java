/*
 * Drives a full-screen progress overlay inside a container the caller supplies. The constructor
 * inflates the overlay layout into the container and binds the bar and message views. show and
 * hide fade the overlay in and out, and setProgressPercent and setMessage update it while it is
 * shown. Showing also holds a partial wake lock so the CPU keeps running during long work; hiding
 * or unbinding releases it. saveInstanceState and restoreInstanceState round-trip visibility,
 * percent and message through a Bundle. unbind must be the last call: it nulls the container,
 * after which every other method returns without doing anything.
 */
package info.done.nios4geotracker.utils;

import android.animation.Animator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindInt;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import info.done.nios4geotracker.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class ProgressOverlayUtil {

    /**
     * Progress is kept in thousandths so a percentage keeps one decimal place, e.g. 42.5 percent
     * becomes 425.
     */
    private static final int PROGRESS_BAR_MAX = 1000;

    @BindInt(R.integer.overlay_fade_duration)
    int animationDuration;

    @BindView(R.id.progress_bar)
    MaterialProgressBar progressBar;

    @BindView(R.id.message)
    TextView message;

    private Unbinder unbinder;

    private ViewGroup view;
    /**
     * Tracks the logical state rather than the view's visibility, which lags behind while the
     * fade-out runs.
     */
    private boolean isVisible;
    private PowerManager.WakeLock wakeLock;

    /**
     * The view must be a ViewGroup because the layout is inflated into it. It starts gone and
     * fully transparent, and being clickable makes it absorb touches aimed at the screen beneath.
     */
    public ProgressOverlayUtil(Context context, View view) {
        this.view = (ViewGroup) view;
        this.view.setVisibility(View.GONE);
        this.view.setAlpha(0);
        isVisible = false;
        this.view.setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.overlay_progress, this.view);
        unbinder = ButterKnife.bind(this, this.view);
        progressBar.setMax(PROGRESS_BAR_MAX);
    }

    public void show() {

        if (view == null) {
            return;
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
        message.setText("");
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
        // Clearing the listener drops the end-of-fade handler left by an earlier hide, so that
        // handler cannot set the view gone after this show.
        view.animate().setListener(null).setDuration(animationDuration).alpha(1);

        PowerManager powerManager = (PowerManager) view.getContext().getSystemService(Context.POWER_SERVICE);
        // The null check on wakeLock means repeated show calls hold only one lock. The two-hour
        // timeout bounds how long the lock lives if hide is never called.
        if (powerManager != null && wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
            wakeLock.acquire(2 * 60 * 60 * 1000L /*2 hours*/);
            Timber.i("Wake lock acquired");
        }

        isVisible = true;
    }

    public void show(String message) {
        show();
        setMessage(message);
    }

    public void setProgressPercent(float percent) {

        if (view == null) {
            return;
        }

        // The bar stays hidden at zero or negative percent, so after show resets it only the
        // message is visible.
        progressBar.setVisibility(percent > 0 ? View.VISIBLE : View.GONE);
        // e.g. 37.5 gives 0.375 * 1000 = 375.
        int progress = (int)((percent / 100f) * PROGRESS_BAR_MAX);
        if (Build.VERSION.SDK_INT >= 24) {
            progressBar.setProgress(progress, true);
        } else {
            progressBar.setProgress(progress);
        }
    }

    public void setMessage(String message) {

        if (view == null) {
            return;
        }

        this.message.setText(message);
    }

    public void hide() {

        // A hide while already hidden does nothing.
        if (view == null || !isVisible)  {
            return;
        }

        view.clearAnimation();
        view.animate().setDuration(animationDuration).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Re-checks the flag because show may run while the fade-out is still going.
                if (!isVisible && view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
        }).alpha(0);

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
            Timber.i("Wake lock released");
        }

        isVisible = false;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void restoreInstanceState(Bundle savedState) {
        if (savedState != null) {
            if (savedState.getBoolean("visible")) {
                // show runs first because it resets the progress to zero; the saved percent is
                // applied afterwards. A missing or blank message becomes empty text.
                show(StringUtils.defaultIfBlank(savedState.getString("message"), ""));
                setProgressPercent(savedState.getFloat("progressPercent"));
            } else {
                hide();
            }
        }
    }

    public Bundle saveInstanceState() {
        Bundle state = new Bundle();
        if (view != null) {
            state.putBoolean("visible", isVisible);
            // Converts back to percent, e.g. 375 / 1000 * 100 = 37.5. After unbind the Bundle is
            // empty, and restoring it only calls hide, since the visible flag then reads false.
            state.putFloat("progressPercent", progressBar.getProgress() / (float) PROGRESS_BAR_MAX * 100f);
            state.putString("message", message.getText().toString());
        }
        return state;
    }

    public void unbind() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
            Timber.i("Wake lock released");
        }
        view = null;
        // Clears the bound views; a second unbind throws from the binding.
        unbinder.unbind();
    }

}
