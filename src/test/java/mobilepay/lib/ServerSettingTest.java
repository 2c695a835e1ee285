/*
 * Points the mp.server.url system property at a BillingServer started for each test.
 * BaseHttpRequest.parseUri then sends the client's fixed service URLs to that server. setUp and
 * tearDown set and clear the property around every test, and the server records each request so
 * tests can compare what the client sent. Some tests also read and write the messages table
 * through the shared DatabaseHelper and close it afterwards. Other tests call the parser and the
 * response helpers directly, with no server involved.
 */
package mobilepay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import mp.stub.BillingServer;
import payment.lib.model.CardPaymentAction;
import payment.lib.model.PaymentAction.ActionField;
import payment.lib.model.PaymentMessage;
import payment.lib.model.PaymentRequest;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The client's own request classes against the stand-in server, reached through the mp.server.url setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BillingServer server;

    @Before
    public void setUp() throws Exception {
        server = BillingServer.start();
        // The property is set only after start, because baseUrl is read from the running server.
        System.setProperty("mp.server.url", server.baseUrl());
    }

    @After
    public void tearDown() {
        // System properties belong to the whole process, so the property is cleared here so that
        // later tests do not see the URL of a stopped server.
        System.clearProperty("mp.server.url");
        server.stop();
    }

    @Test
    public void theSettingReplacesOnlySchemeAndAuthority() {
        // Only the scheme and authority change. The path /api/in-app/service.xml and the query
        // service_id=s stay, and are appended to baseUrl as the expected string shows.
        String fixed = "https://api.payments.example/api/in-app/service.xml?service_id=s";
        assertEquals(server.baseUrl() + "/api/in-app/service.xml?service_id=s", BaseHttpRequest.parseUri(fixed).build().toString());

        // Without the property, parseUri returns the URL unchanged.
        System.clearProperty("mp.server.url");
        assertEquals(fixed, BaseHttpRequest.parseUri(fixed).build().toString());
    }

    @Test
    public void aNonConsumableIsStoredOnlyOnceTheServerWasToldItIsPaid() {
        DatabaseHelper helper = DatabaseHelper.getInstance(app);
        SQLiteDatabase db = helper.getDatabase();
        try {
            // The table is emptied first, because rows left by earlier tests would make the null
            // check below meaningless.
            db.delete("messages", null, null);
            new InAppPaymentsListRequest(app, db).requestList("sms-sample", "sms-secret", "coins40");
            // The path holds the service id, device id and product, then a hash of those three
            // values joined to the secret with no separators. Exactly one request at that path
            // shows the client signed it this way.
            assertEquals(1, server.received("/list-by-product/sms-sample/" + DeviceUtils.getDeviceId(app) + "/coins40/"
                    + Hasher.hash("sms-sample" + DeviceUtils.getDeviceId(app) + "coins40sms-secret")).size());
            // The server has not marked the product paid, so nothing is stored for it.
            assertNull(PaymentMessage.findByProduct(db, "sms-sample", "coins40"));

            // After the product is marked paid, a second list request stores it with billing
            // status 2.
            server.markProductPaid("sms-sample", "coins40");
            new InAppPaymentsListRequest(app, db).requestList("sms-sample", "sms-secret", "coins40");
            assertEquals(2, PaymentMessage.findByProduct(db, "sms-sample", "coins40").getBillingStatus());
        } finally {
            // close runs in finally so that it matches getDatabase even when an assertion fails.
            helper.close();
        }
    }

    @Test
    public void aConfirmedPaymentListedAfterOtherProductsIsFound() throws Exception {
        // Two CONFIRMED payments are listed with the wanted product second, so the parser must
        // look past the first entry.
        String xml = "<payments_list_response><status>OK</status><payments>"
                + "<payment payment_code=\"1386000000000a1\" product_name=\"coins10\" status=\"CONFIRMED\"/>"
                + "<payment payment_code=\"1386100000000a2\" product_name=\"coins40\" status=\"CONFIRMED\"/>"
                + "</payments></payments_list_response>";
        PaymentMessage found = new PaymentListParser("sms-sample", "sms-secret", "coins40", "user-1")
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals(2, found.getBillingStatus());
    }

    @Test
    public void headersMatchByTheirCaseFlagAndACancelBeforeAnyRequestIsIgnored() {
        BaseHttpRequest.HttpResponseData data = new BaseHttpRequest.HttpResponseData(null, 200,
                new Header[] {new BasicHeader("Content-Type", "text/xml")});
        // With the flag true the lower-case name still finds Content-Type. With false the
        // comparison is exact and finds nothing. The one-argument form finds the exact name.
        assertEquals("text/xml", data.getHeader("content-type", true));
        assertNull(data.getHeader("content-type", false));
        assertEquals("text/xml", data.getHeader("Content-Type"));

        // Cancelling a request that never started must not throw. A null database is passed
        // because nothing runs.
        new InAppPaymentsListRequest(app, null).cancel();
    }

    @Test
    public void aSignedStepGetsTheServersNextAction() {
        PaymentRequest request = new PaymentRequest("card-sample", "card-secret");
        PaymentMessage message = new PaymentMessage.Builder(request).setProduct("tokens50", 0).setUserId("user-1").build();
        message.setRequestId("1000a42");
        CardPaymentAction step = step(request);

        // The step posts to the /step/card_start URL that step() gave it.
        step.execute(request, message, null, null);

        List<Map<String, String>> sent = server.received("/step/card_start");
        assertEquals(1, sent.size());
        // The posted form holds the message's request id as payment_code, its product and the
        // device id.
        assertEquals("1000a42", sent.get(0).get("payment_code"));
        assertEquals("tokens50", sent.get(0).get("product_name"));
        assertEquals(DeviceUtils.getDeviceId(app), sent.get(0).get("device_id"));
        // The server's reply names the next step, and the action keeps it.
        assertEquals("add_credit_card", step.getNextAction().getType());
    }

    @Test
    public void aWrongSignatureIsRefused() {
        // A different secret gives a different signature. The step must fail with BillingException
        // code 8, and nothing is recorded at the step path.
        PaymentRequest request = new PaymentRequest("card-sample", "not-the-secret");
        PaymentMessage message = new PaymentMessage.Builder(request).setUserId("user-1").build();
        message.setRequestId("1000a42");
        try {
            step(request).execute(request, message, null, null);
            fail("a refused step must fail");
        } catch (Exception e) {
            // An exception of any other type fails the test here with a ClassCastException.
            assertEquals(8, ((BillingException) e).getCode());
        }
        assertTrue(server.received("/step/card_start").isEmpty());
    }

    /**
     * Builds the card_start step against the running server. service_id is the only field added
     * with its boolean set to true.
     */
    private CardPaymentAction step(PaymentRequest request) {
        CardPaymentAction step = new CardPaymentAction(app, request, server.baseUrl() + "/step/card_start", "POST", "card_start", 3);
        step.addParam(new ActionField("service_id", null, true, null));
        step.addParam(new ActionField("product_name", null, false, null));
        step.addParam(new ActionField("sig", null, false, null));
        return step;
    }
}
