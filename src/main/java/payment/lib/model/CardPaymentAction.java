/*
 * Runs one HTTP step of a payment flow, holding the target URL, HTTP method, response type and a
 * map of named parameters. It can be saved with getBundle and rebuilt through the Bundle
 * constructor, which reads the same keys back. execute first fills parameters that are still empty
 * from the payment, the service, the device and an optional overlay map, and drops empty values.
 * It adds a computed sig value when signing is on, sends the request through the inherited
 * execute(config), and for response types 1 and 3 parses the reply into result title, result text,
 * next action and possibly a new request id on the payment. cancel reaches the base request only
 * while the volatile inProgress flag shows a request is running.
 */
package payment.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;
import mp.Analytics;
import mobilepay.lib.BaseHttpRequest;
import mobilepay.lib.BillingException;
import mobilepay.lib.DeviceUtils;
import mobilepay.lib.Hasher;
import mobilepay.lib.Logger;
import mobilepay.lib.PaymentResponseParser;

/**
 * execute(config) and cancel(), used below, come from BaseHttpRequest; this class supplies the
 * parameters and interprets the response.
 */
public class CardPaymentAction extends BaseHttpRequest implements
                PaymentAction {

        private String url;
        private String method;
        private String actionName;
        private int responseType;
        /**
         * Turned on either by the stored bundle flag or by addParam seeing a parameter named sig
         * in any case; when true, execute adds a computed sig entry to the request.
         */
        private boolean signed = false;
        /**
         * These three fields stay null until execute parses a response of type 1 or 3, and each
         * later parse overwrites them.
         */
        private String resultTitle = null;
        private String resultText = null;
        private PaymentAction nextAction = null;

        public String getResultTitle() {
                return resultTitle;
        }

        public String getResultText() {
                return resultText;
        }

        public PaymentAction getNextAction() {
                return nextAction;
        }

        /**
         * True only around the blocking request call in execute; being volatile lets cancel() on
         * another thread read the current state without sharing a lock with execute.
         */
        private volatile boolean inProgress;
        /**
         * Keys compare ignoring case, so "Device_ID" and "device_id" are one entry and a later put
         * replaces the earlier one; values are ActionField objects, iterated in case-insensitive
         * key order, which fixes the order of the signature string.
         */
        private TreeMap params = new TreeMap(String.CASE_INSENSITIVE_ORDER);

        /**
         * Rebuilds an action saved by getBundle, with response type 1 when the key is absent. The
         * field constructor runs first, so for type 3 its default device_id and payment_code
         * fields are later replaced by same-named stored entries.
         */
        public CardPaymentAction(Context context, PaymentRequest service,
                        Bundle data) {
                this(context, service, data
                                .getString("com.fortumo.android.bundle.URL"), data
                                .getString("com.fortumo.android.bundle.METHOD"), data
                                .getString("com.fortumo.android.bundle.NAME"), data.getInt(
                                "com.fortumo.android.bundle.RESPONSE_TYPE",
                                1));
                signed = data.getBoolean("com.fortumo.android.bundle.SIGNATURE",
                                false);
                // The bundle must contain the params map, because keySet() is called on it with no
                // null check.
                HashMap tmpParams = (HashMap) data
                                .getSerializable("com.fortumo.android.bundle.PARAMS");
                Iterator it = tmpParams.keySet().iterator();

                while (it.hasNext()) {
                        String key = (String) it.next();
                        // Entries are copied with put, bypassing addParam's sig handling; that is
                        // why signing is restored from its own bundle flag above.
                        params.put(key, tmpParams.get(key));
                }
        }

        public CardPaymentAction(Context context, PaymentRequest service,
                        String _url, String _method, String _actionName,
                        int _responseType) {
                super(context);
                Logger.debug("New httpAction[" + _method + ", " + _url
                                + "]");
                url = _url;
                method = _method;
                actionName = _actionName;
                responseType = _responseType;
                // Response type 3 gets device_id and payment_code fields with null values, so
                // setParamIfEmpty in execute fills them from the device and the payment.
                if (responseType == 3) {
                        addParam(new ActionField("device_id", null, true, null));
                        addParam(new ActionField("payment_code", null, false, null));
                }
        }

        /**
         * Returns action parameters.
         * 
         * @param name --
         *                action parameter name.
         * @return action parameter
         */
        public ActionField getParam(String name) {
                return (ActionField) params.get(name);
        }

        /**
         * Adds parameter to action parameters list.
         * 
         * @param param --
         *                action parameter.
         */
        @Override
        public final void addParam(ActionField param) {
                Logger.debug("trying to add param " + param.getName() + " = "
                                + param.getValue());
                // A sig parameter is never stored; it only switches signing on, so the signature
                // is computed at execute time from the other fields. Any other name replaces an
                // existing entry with the same name, ignoring case.
                if ("sig".equalsIgnoreCase(param.getName())) {
                        Logger.debug("For this action should be computed signature.");
                        signed = true;
                } else {
                        Logger.debug("Added param " + param.getName() + " = "
                                        + param.getValue());
                        params.put(param.getName(), param);
                }
        }

        /**
         * Returns action entity - description of the action.
         * 
         * @return bundle was used for storing this action
         */
        @Override
        public Bundle getBundle() {
                // Writes the keys the Bundle constructor reads, plus a TYPE entry that the
                // constructor here does not read.
                Bundle data = new Bundle();
                data.putString("com.fortumo.android.bundle.URL", url);
                data.putString("com.fortumo.android.bundle.METHOD", method);
                data.putString("com.fortumo.android.bundle.NAME", actionName);
                data.putString("com.fortumo.android.bundle.TYPE", "http_request");
                data.putInt("com.fortumo.android.bundle.RESPONSE_TYPE", responseType);
                data.putBoolean("com.fortumo.android.bundle.SIGNATURE", signed);
                // Copied into a HashMap because the Bundle constructor casts the stored value to
                // HashMap; case-insensitive lookup comes back when the entries are put into a new
                // params map.
                HashMap tmpParams = new HashMap(params.size());
                Iterator it = params.keySet().iterator();

                while (it.hasNext()) {
                        String key = (String) it.next();
                        tmpParams.put(key, params.get(key));
                }

                data.putSerializable("com.fortumo.android.bundle.PARAMS", tmpParams);
                return data;
        }

        /**
         * Returns action name
         * 
         * @return action name
         */
        @Override
        public String getType() {
                return actionName;
        }

        /**
         * Only changes parameters already declared in params: an unknown name is ignored rather
         * than added, and a non-empty value is kept. Example: payment_code declared with "abc"
         * stays "abc"; declared with null, it takes the given value.
         */
        private void setParamIfEmpty(String paramName, String paramValue) {
                ActionField param = (ActionField) params.get(paramName);
                if (param != null) {
                        if (TextUtils.isEmpty(param.getValue())) {
                                param.setValue(paramValue);
                        }
                }

        }

        /**
         * Executes the action: fills empty parameters from the payment, sends the
         * request and parses the response.
         */
        @Override
        @SneakyThrows
        public void execute(PaymentRequest service, PaymentMessage payment,
                        Map overlays, PaymentListener.Callback callback) {
                Logger.debug("HttpAction act()");

                // Payment, service and device values are applied before the overlays, so an
                // overlay entry can only fill a declared parameter that none of these filled.
                setParamIfEmpty("network_type", DeviceUtils.getNetworkType(context));
                setParamIfEmpty("service_id", payment.getServiceId());
                setParamIfEmpty("payment_code", payment.getRequestId());
                setParamIfEmpty("price_code", payment.getPriceCode());
                setParamIfEmpty("product_name", payment.getProduct());
                setParamIfEmpty("service_name", service.getName());

                setParamIfEmpty("user_id", payment.getUserId());
                // The English locale makes the decimal separator a dot on any device locale; a
                // multiplier of 1.5 becomes "1.50".
                setParamIfEmpty("multiplier", String.format(Locale.ENGLISH,
                                "%.2f", payment.getPriceMultiplier()));
                setParamIfEmpty("channel_id",
                                Analytics.getApkSource(context));

                setParamIfEmpty("device_id", DeviceUtils.getDeviceId(context));
                setParamIfEmpty("price_amount", payment.getPriceAmount());
                setParamIfEmpty("price_currency", payment.getPriceCurrency());

                // Overlay keys and values are cast to String, and they fill only empty declared
                // parameters, never adding new ones.
                if (overlays != null) {
                        Iterator it = overlays.entrySet().iterator();
                        while (it.hasNext()) {
                                Map.Entry entry = (Map.Entry) it.next();
                                setParamIfEmpty((String) entry.getKey(),
                                                (String) entry.getValue());
                        }
                }

                // Uses natural, case-sensitive key order, unlike params, and holds only the
                // non-empty values that are actually sent.
                TreeMap paramsList = new TreeMap();
                ActionField param;
                String paramValue;
                for (Iterator paramIter = params.values().iterator(); paramIter
                                .hasNext();) {
                        param = (ActionField) paramIter.next();
                        paramValue = param.getValue();
                        Logger.debug("extra param: " + param.getName() + " - value: "
                                        + param.getValue());
                        // An empty value is left out of the request; a required one is only
                        // logged, so the request is still sent without it.
                        if (!TextUtils.isEmpty(paramValue)) {
                                param.setValue(paramValue);
                                paramsList.put(param.getName(), paramValue);
                        } else if (param.isRequired()) {
                                Logger.error("Required param (" + param.getName()
                                                + ") left empty.");
                        }
                }

                // sig is added after the filtering, so it never enters its own hash;
                // computeSignature reads params, which by now hold the filled values.
                if (signed) {
                        paramsList.put("sig", computeSignature(service));
                }

                HttpRequestConfig config = new HttpRequestConfig(url, paramsList,
                                1, 20000, 1,
                                method);

                HttpResponseData response = null;
                // The flag brackets only the network call, so cancel() has an effect only while
                // the request is in flight.
                inProgress = true;
                response = execute(config);
                inProgress = false;
                Logger.debug("response received, statusCode "
                                + response.statusCode);

                String paymentCode = null;

                // Only response types 1 and 3 are parsed; any other type sends the request and
                // leaves the results, next action and request id untouched.
                if ((responseType == 1)
                                || (responseType == 3)) {
                        PaymentResponseParser parser = new PaymentResponseParser(context,
                                        service, payment);
                        try {
                                // A transport error recorded on the response is rethrown as it is;
                                // if it is an IOException, the handler below reports it as a
                                // BillingException.
                                if (response.error != null) {
                                        throw response.error;
                                }
                                if ((response.statusCode != 200)
                                                || (response.stream == null)) {
                                        Logger.error("Server didn't return code 200 OK.");
                                        throw new BillingException(
                                                        true, 8,
                                                        "Server didn't return code 200 OK");
                                }
                                parser.parse(response.stream);
                                paymentCode = parser.getCode();

                                // A null from the parser replaces any value left by an earlier
                                // execute.
                                nextAction = parser.getCreditCardAction();
                                resultTitle = parser.getError();
                                resultText = parser.getText();

                        } catch (IOException e) {
                                // The log label is DCB for type 1 and CCB for type 3, and any
                                // IOException is reported to the caller as code 8 with "Timeout".
                                Logger.debug("Unknown io exception while parsing RESPONSE_"
                                                + (responseType == 1 ? "DCB" : "CCB")
                                                + "_XML", e);
                                throw new BillingException(true,
                                                8, "Timeout");
                        }
                }

                // getMode returns 4 whenever the service holds a CCB action, so in that case a
                // non-empty server code replaces the payment's request id; an empty or missing
                // code leaves it as it was.
                if (!TextUtils.isEmpty(paymentCode)
                                && service.getMode() == 4) {
                        payment.setRequestId(paymentCode);
                }
        }

        /**
         * Joins name=value for each non-empty parameter, in params' case-insensitive order and
         * with no separator between pairs, then appends the service's in-app secret and hashes the
         * whole string. Example: b="2" and A="1" give "A=1b=2" followed by the secret.
         */
        private String computeSignature(PaymentRequest service) {
                StringBuilder concaString = new StringBuilder();
                ActionField param;
                for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
                        param = (ActionField) ((Map.Entry) it.next()).getValue();
                        if (!TextUtils.isEmpty(param.getValue())) {
                                concaString.append(param.getName()).append('=')
                                                .append(param.getValue());
                        }
                }
                concaString.append(service.getInAppSecret());
                String hash = Hasher.hash(concaString.toString());
                Logger.debug("hash: " + hash);
                return hash;
        }

        /**
         * Cancels the request if it is in progress, otherwise ignores the command.
         */
        @Override
        public synchronized void cancel() {
                // The method is synchronized, but execute does not take this lock; the volatile
                // read of inProgress decides whether the base cancel runs.
                if (inProgress) {
                        super.cancel();
                }
        }
}
