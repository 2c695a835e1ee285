/*
 * Shared base for payment screens. A subclass builds the dialog in createDialog, exposes its field
 * values as the map from getParams, and exposes its state through toBundle. The setters only store
 * the listeners, the Braintree provider and the host. The protected navigate and submitAction
 * forward to that host, and the status and report hooks do nothing until a subclass overrides
 * them.
 */
package mobilepay.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.braintreegateway.encryption.Braintree;

import java.util.Map;

import payment.lib.model.PaymentAction;

/**
 * A payment screen that the host shows with createDialog and bindDialog. Submit and cancel go to
 * the listeners the host sets; navigation targets and actions to run go to the host.
 */
public abstract class BaseBuilder {

    public interface Host {
        void navigate(BaseBuilder builder, String target);

        void submitAction(BaseBuilder builder, PaymentAction action);
    }

    public interface BraintreeProvider {
        Braintree getBraintree();
    }

    protected DialogInterface.OnClickListener submitListener;
    protected DialogInterface.OnCancelListener cancelListener;
    protected BraintreeProvider braintreeProvider;
    protected Host host;

    public void setSubmitListener(DialogInterface.OnClickListener submitListener) {
        this.submitListener = submitListener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setBraintreeProvider(BraintreeProvider braintreeProvider) {
        this.braintreeProvider = braintreeProvider;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public abstract Dialog createDialog(Context context, DialogFactory factory);

    public abstract Bundle toBundle();

    public abstract Map getParams();

    public void bindDialog(Context context, Dialog dialog, DialogFactory factory) {
    }

    public void onDialogDisplayed(Context context, Dialog dialog, DialogFactory factory) {
    }

    public void setHeaderText(String headerText) {
    }

    public void setIconId(int iconId) {
    }

    public void onStatus(String status) {
    }

    public void reportSuccess(String message) {
    }

    public void reportFailure(String message) {
    }

    /**
     * Without a host the request is dropped silently, and submitAction behaves the same way.
     */
    protected void navigate(String target) {
        if (host != null) {
            host.navigate(this, target);
        }
    }

    protected void submitAction(PaymentAction action) {
        if (host != null) {
            host.submitAction(this, action);
        }
    }

    public String getParamValue(String name) {
        Map params = getParams();
        // Values are cast to String, so another type stored under this name throws
        // ClassCastException. A null map or an absent name gives null.
        return params != null ? (String) params.get(name) : null;
    }

    /**
     * Writes into whatever map getParams returns, so the change is seen later only if that map is
     * the builder's own live one. A null map drops the change.
     */
    public void onFieldChanged(String name, String value) {
        Map params = getParams();
        if (params != null) {
            params.put(name, value);
        }
    }
}
