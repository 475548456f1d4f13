/*
 * End-to-end sync tests against TestSupport's server, on which accounts and databases are
 * registered before devices log in. One test checks that writes and a delete from one device reach
 * a second device, which keeps its own storage, across more than one page. The other checks that a
 * token the server never issued ends in a 401 error and leaves no last-sync time.
 */
package info.done.syncone;

import android.content.ContentValues;
import android.content.Context;

import info.done.TestSupport;
import info.done.nios4geotracker.R;
import info.done.nios4geotracker.master.Database;
import info.done.nios4geotracker.master.DatabaseManager;
import info.done.nios4geotracker.master.UserLoginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final TestSupport support = new TestSupport();

    @After
    public void tearDown() {
        support.close();
    }

    /**
     * sync runs asynchronously, so the helper blocks on the Success event before the test reads
     * any results.
     */
    private void sync(Syncone syncone) {
        syncone.sync();
        support.await(SynconeEvents.Success.class);
    }

    @Test
    public void writesAndDeletesOfOneFileReachASecondOneWholeAcrossPages() throws Exception {
        support.server().addAccount("ann@example.com", "secret", 7).addDatabase("shop", "Shop", "S1");
        // a second device: its own files and its own login to the same account
        Context other = support.context.createDeviceProtectedStorageContext();
        TestSupport.login(support.context, "ann@example.com", "secret");
        TestSupport.login(other, "ann@example.com", "secret");
        // Each device takes its Syncone from its own context, so their local files differ while
        // the account is shared.
        Syncone first = DatabaseManager.getDatabase(support.context, "shop").syncone(support.context);
        Syncone second = DatabaseManager.getDatabase(other, "shop").syncone(other);

        first.createTable("orders");
        first.createField("orders", "title", SynconeCampo.TIPO_TESTO, null);
        List<ContentValues> orders = new ArrayList<>();
        // The loop makes SYNC_PARTIAL_N + 1 orders, one more than a page, so the second device
        // gets them all only if fetching continues past the first page.
        for (int i = 0; i <= Syncone.SYNC_PARTIAL_N; i++) {
            ContentValues order = new ContentValues();
            order.put(Syncone.KEY_GGUID, "order-" + i);
            order.put("title", "Order " + i);
            orders.add(order);
        }
        first.updateRecords("orders", orders);
        // The first device pushes before the second pulls, because the second can only receive
        // what the server already holds.
        sync(first);
        sync(second);
        assertEquals(Syncone.SYNC_PARTIAL_N + 1, second.modelForTable("orders", null, null, null, null).size());
        assertEquals("Order 5", second.modelForTable("orders", "order-5").getAsString("title"));

        // Killing one record must travel the same way as a delete, leaving SYNC_PARTIAL_N rows on
        // the second device.
        first.killRecords("orders", Collections.singletonList(orders.get(5)));
        sync(first);
        sync(second);
        assertNull(second.modelForTable("orders", "order-5"));
        assertEquals(Syncone.SYNC_PARTIAL_N, second.modelForTable("orders", null, null, null, null).size());
    }

    @Test
    public void aTokenThatNoLoginGaveEndsInInvalidCredentials() throws Exception {
        support.server().addAccount("ann@example.com", "secret", 7).addDatabase("shop", "Shop", "S1");
        // Stores a login whose token the server never issued, skipping TestSupport.login.
        UserLoginManager.update(support.context, new com.google.gson.Gson().fromJson(
                "{\"user\":{\"id\":7,\"email\":\"ann@example.com\",\"token\":\"forged\"},\"db\":[{\"name\":\"shop\",\"size\":\"0\"}]}",
                UserLoginManager.LoginResponse.class));
        Database shop = DatabaseManager.getDatabase(support.context, "shop");

        shop.syncone(support.context).sync();
        SynconeEvents.Error error = support.await(SynconeEvents.Error.class);
        assertEquals(401, error.getErrorCode());
        assertEquals(support.context.getString(R.string.INVALID_CREDENTIALS), error.getErrorMessage(support.context));
        // The failed sync leaves the database's last sync time null.
        assertNull(shop.getLastSync(support.context));
    }
}
