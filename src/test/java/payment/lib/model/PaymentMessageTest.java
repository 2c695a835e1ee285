/*
 * Saves PaymentMessage rows into the messages table of the DatabaseHelper's database and reads
 * them back through its static finders. setUp empties the table, so every row a test sees comes
 * from its own stored() calls, and tearDown closes the helper. The tests pin down how the product
 * name is normalised and how the request id is derived. They also check insert versus update on
 * save, which rows each finder picks and in what order, and the format of the confirm and error
 * codes.
 */
package payment.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import mobilepay.lib.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * PaymentMessage against the real messages table.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentMessageTest {

    private DatabaseHelper helper;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db = helper.getDatabase();
        // Emptied first, so counts and null lookups see only this test's rows.
        db.delete("messages", null, null);
    }

    @After
    public void tearDown() {
        helper.close();
    }

    /**
     * Builds, sets the status and saves one message; a null price also stores a null currency.
     */
    private PaymentMessage stored(String serviceId, String product, int type, int status, String price, long createdAt) {
        PaymentMessage message = new PaymentMessage.Builder(serviceId, "secret", createdAt)
                .setProduct(product, type).setUserId("user").setPrice(price, price == null ? null : "EUR").build();
        message.setBillingStatus(status);
        assertTrue(message.save(db));
        return message;
    }

    @Test
    public void savedMessageIsFoundByIdWithItsDerivedRequestId() {
        // The product is given as " Gold " to show it is stored trimmed and lower-cased.
        PaymentMessage message = stored("svc", " Gold ", 1, 1, "1.00", 1000L);

        PaymentMessage found = PaymentMessage.findById(db, message.getId());
        // The request id is the creation time, "a" and the row id: createdAt 1000 and id 7 give
        // "1000a7".
        assertEquals("1000a" + message.getId(), message.getRequestId());
        assertEquals(message.getRequestId(), found.getRequestId());
        assertEquals("svc", found.getServiceId());
        assertEquals("secret", found.getAppId());
        assertEquals("user", found.getUserId());
        assertEquals("gold", found.getProduct());
        assertEquals("1.00", found.getPriceAmount());
        assertEquals(1, found.getBillingStatus());
        // The table was emptied in setUp, so the next id has no row.
        assertNull(PaymentMessage.findById(db, message.getId() + 1));
    }

    @Test
    public void savingAStoredMessageUpdatesItsRow() {
        PaymentMessage message = stored("svc", "gold", 1, 1, "1.00", 1000L);
        // An explicit request id replaces the derived one.
        message.setBillingStatus(2);
        message.setRequestId("code-7");

        assertTrue(message.save(db));
        // Still one row, as saving a message that already has an id updates it.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "messages"));
        PaymentMessage found = PaymentMessage.findById(db, message.getId());
        assertEquals(2, found.getBillingStatus());
        assertEquals("code-7", found.getRequestId());
        // A message never saved has no row, so update returns false.
        assertFalse(new PaymentMessage.Builder("svc", "secret", 1L).build().update(db));
    }

    @Test
    public void findByProductPrefersConfirmedThenPendingOfTypeOneOnly() {
        stored("a", "gold", 1, 1, "1.00", 1L);
        PaymentMessage confirmed = stored("a", "gold", 1, 2, "1.00", 2L);
        stored("a", "gold", 1, 3, "1.00", 3L);
        stored("b", "gold", 1, 3, "1.00", 1L);
        stored("b", "gold", 0, 2, "1.00", 2L);
        stored("c", "gold", 1, 3, "1.00", 1L);
        PaymentMessage pending = stored("c", "gold", 1, 1, "1.00", 2L);

        // Service a has statuses 1, 2 and 3 of type 1; the 2 wins, and " GOLD " still matches
        // "gold".
        assertEquals(confirmed.getId(), PaymentMessage.findByProduct(db, "a", " GOLD ").getId());
        // Service c has 3 and 1; with no 2 the 1 is returned.
        assertEquals(pending.getId(), PaymentMessage.findByProduct(db, "c", "gold").getId());
        // Service b's status 3 row never matches and its status 2 row is type 0, so nothing is
        // found.
        assertNull(PaymentMessage.findByProduct(db, "b", "gold"));
    }

    @Test
    public void findBillableListsPricedPendingAndConfirmedNewestFirst() {
        PaymentMessage older = stored("svc", "gold", 1, 2, "1.00", 1L);
        PaymentMessage newer = stored("svc", "gold", 0, 1, "1.00", 3L);
        stored("svc", "gold", 1, 3, "1.00", 2L);
        stored("svc", "gold", 1, 0, "1.00", 2L);
        // Only the first two of these five rows are listed: status 3, status 0 and a null price
        // are left out, while type 0 is kept.
        stored("svc", "gold", 1, 2, null, 2L);

        List<PaymentMessage> billable = PaymentMessage.findBillable(db);
        assertEquals(2, billable.size());
        // Newest creation time first: 3 before 1.
        assertEquals(newer.getId(), billable.get(0).getId());
        assertEquals(older.getId(), billable.get(1).getId());
    }

    @Test
    public void confirmAndErrorCodesArePaddedHashDigits() {
        Price price = new Price();
        price.setPriceCode("p1");
        // Built from a PaymentRequest with a price whose code p1 enters only the error code's
        // hash.
        PaymentMessage message = new PaymentMessage.Builder(new PaymentRequest("svc", "secret"))
                .applyProductInfo(price).setUserId("user").build();
        message.setRequestId("1000a42");

        // md5("svyfkfk6731w73dsexeo") mod 100000 = 6288, md5("svazfdn8809v63n6ktfmbe") mod 100000 = 7764
        assertEquals("06288", message.getConfirmCode());
        // The hash remainder is padded to five digits, with "e" in front for the error code: 7764
        // becomes "e07764".
        assertEquals("e07764", message.getErrorCode());
    }
}
