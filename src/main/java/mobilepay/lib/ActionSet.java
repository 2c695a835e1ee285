/*
 * Holds a named list of payment actions that can be rebuilt from an Android Bundle and written
 * back to one. Values passed to addParam are gathered into a name-to-value map. When execute runs,
 * the set hands its name, those values and a map of its actions keyed by type to a
 * CcbActionDialogBuilder through callback.onShowBuilder.
 */
package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import payment.lib.model.ActionFactory;
import payment.lib.model.PaymentAction;
import payment.lib.model.PaymentListener;
import payment.lib.model.PaymentMessage;
import payment.lib.model.PaymentRequest;

public class ActionSet implements ActionSource {

	private final String name;

	private final List<PaymentAction> actions;

	/**
	 * Name-to-value pairs collected by addParam and passed to the dialog builder in execute.
	 */
	private Map<String, String> results;

	public ActionSet(String name, List<PaymentAction> actions) {
		this.name = name;
		this.actions = actions;
		results = new HashMap<String, String>();
	}
	
	public ActionSet(Context context, PaymentRequest request, Bundle bundle) {
		// A missing count reads as 0, which leaves actions null rather than an empty list.
		// getBundle omits the count when there are no actions, so an empty set comes back from a
		// bundle with null actions.
		int len = bundle.getInt("com.fortumo.android.bundle.ACTION_COUNT", 0);
		name = bundle.getString("com.fortumo.android.bundle.NAME");
		results = new HashMap<String, String>();
		if (len > 0) {
                actions = new ArrayList<PaymentAction>();
                for (int i = 0; i < len; i++) {
                	PaymentAction action = ActionFactory.createAction(context, request,
                        bundle.getBundle("com.fortumo.android.bundle.ACTION_" + i));
                	// Entries the factory cannot rebuild are dropped. The list can then be shorter
                	// than the stored count, and later actions move to lower indices when the set
                	// is bundled again.
                	if(action != null) {
                		Logger.info("Adding " + action.getType() + " to predefined actions");
                		actions.add(action);
                	} else {
                		Logger.info("Trying to deserialize CCB action but it is null");
                	}
                }
            } else {
                actions = null;
            }
		
	}
	
	/**
	 * Keys each action by getType(). If two actions share a type, the later one in the list
	 * replaces the earlier.
	 */
	private Map<String, PaymentAction> buildActionMap() {
		int len = actions != null ? actions.size() : 0;

		Map<String, PaymentAction> actionMap = new HashMap<String, PaymentAction>();
		for (int i = 0; i < len; i++) {
			PaymentAction action = actions.get(i);
			actionMap.put(action.getType(), action);
		}
		return actionMap;
	}
	
	@Override
    public Bundle getBundle() {
        int len = actions != null ? actions.size() : 0;
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.bundle.TYPE", "ui_predefined");
        bundle.putString("com.fortumo.android.bundle.NAME", name);
        if (len > 0) {
            bundle.putInt("com.fortumo.android.bundle.ACTION_COUNT", len);
            for (int i = 0; i < len; i++) {
                bundle.putBundle("com.fortumo.android.bundle.ACTION_" + i, actions.get(i).getBundle());
            }
        }
        Logger.info("bundle: " + bundle.toString());

        return bundle;
    }
	
	@Override
	public void addParam(PaymentAction.ActionField param) {
		// A null param, or a param with a null name or value, is ignored. A repeated name
		// overwrites the earlier value.
		if (param != null && param.getName() != null && param.getValue() != null) {
			results.put(param.getName(), param.getValue());
		}
	}

	@Override
	public String getType() {
		return name;
	}

	@Override
	public String toString() {
		// For name "pay" with actions of types "sms" and "card", this yields "pay actions:
		// [sms,card]". With no actions it yields "pay actions: []".
		String actionList = "";
		int len = actions != null ? actions.size() : 0;
		for (int i = 0; i < len; i++) {
			if (actionList.length() != 0) {
				actionList += ',';
			}
			actionList += actions.get(i).getType();
		}
		return getType() + " actions: [" + actionList + "]";
	}

	@Override
	public void execute(PaymentRequest request, PaymentMessage payment, Map values,
			PaymentListener.Callback callback) {
		// The payment and values arguments are not used. The builder gets the name, the collected
		// results and a type map built fresh on each call.
		callback.onShowBuilder(new CcbActionDialogBuilder(request, name, results, buildActionMap()));
	}
}
