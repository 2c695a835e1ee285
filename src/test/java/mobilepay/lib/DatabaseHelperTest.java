/*
 * Checks that DatabaseHelper closes its database only when its last caller closes. The test holds
 * a handle through PendingPaymentQueue.rebuild, which must not close it, and the handle shuts only
 * when the test's own close runs.
 */
package mobilepay.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

import payment.lib.model.PaymentMessage;
import payment.lib.model.PendingPaymentQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void theDatabaseClosesOnlyWithItsLastCaller() throws Exception {
        // a helper of this test alone, so no open left by an earlier test is counted
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is cleared through reflection so the next getInstance builds a new helper.
        // setAccessible is called first so the write works whatever the field's access.
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper helper = DatabaseHelper.getInstance(app);

        SQLiteDatabase outer = helper.getDatabase();
        new PendingPaymentQueue(app).rebuild();
        assertTrue(outer.isOpen());
        // Saving a message through the handle after rebuild shows the handle still works, and not
        // only that isOpen reports true.
        assertTrue(new PaymentMessage.Builder("svc", "secret", 1L).build().save(outer));

        // One close matches the test's single getDatabase, so it is enough to shut the handle if
        // rebuild left no open of its own behind.
        helper.close();
        assertFalse(outer.isOpen());
    }
}
