package info.done;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;

import info.done.nios4geotracker.R;
import info.done.nios4geotracker.master.DatabaseManager;
import info.done.nios4geotracker.master.MasterWS;
import info.done.nios4geotracker.master.UserLoginManager;
import info.done.standin.StandInServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/** Shared test helpers: the stand-in server, waiting on the main looper, and recorded events. */
public class TestSupport {

    public final Context context = RuntimeEnvironment.getApplication();
    public final List<Object> events = new ArrayList<>();
    /** Sees each event as it arrives, before the app's subscribers. */
    public Consumer<Object> onEvent = e -> { };
    private StandInServer server;

    public TestSupport() {
        // The cast selects the String overload; a bare null would be ambiguous. Each test starts
        // with no current database.
        DatabaseManager.setCurrentDatabase(context, (String) null);
        // Subscribing on Object receives every posted event type, so tests can await any of them.
        EventBus.getDefault().register(this);
    }

    public StandInServer server() throws Exception {
        // The port is taken from the app's master URL so the app's own requests reach this local
        // server.
        int port = Uri.parse(context.getString(R.string.config_master_url)).getPort();
        return server = new StandInServer(port).start();
    }

    public void close() {
        EventBus.getDefault().unregister(this);
        // Null when the test never called server().
        if (server != null) server.stop();
    }

    /** Logs in on the given context through MasterWS, as the app does, and waits for the answer. */
    public static void login(Context c, String email, String password) {
        // A one-element array lets the anonymous callback set the flag.
        boolean[] done = {false};
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        new MasterWS(c, false, false, false) {
            @Override
            public void onSuccess(String action, JSONObject content) {
                UserLoginManager.update(c, new Gson().fromJson(content.toString(), UserLoginManager.LoginResponse.class));
            }

            @Override
            public void onComplete(String result) {
                done[0] = true;
            }
        }.request("login", params);
        waitFor(() -> done[0]);
    }

    /** Idles the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // 20000 ms = 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs callbacks posted to the main thread; the short sleep gives background
            // work time to post them.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the next event of the given type, drops it and those before it, and returns it. */
    public <T> T await(Class<T> type) {
        // Earlier events of other types are dropped with the match. Later events of the same type
        // stay for the next await.
        waitFor(() -> events.stream().anyMatch(type::isInstance));
        int i = 0;
        while (!type.isInstance(events.get(i))) i++;
        T event = type.cast(events.get(i));
        events.subList(0, i + 1).clear();
        return event;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Object event) {
        // The hook runs before the event is recorded, while app subscribers may not yet have
        // reacted.
        onEvent.accept(event);
        events.add(event);
    }
}
