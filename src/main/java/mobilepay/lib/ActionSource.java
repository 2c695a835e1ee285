package mobilepay.lib;

import payment.lib.model.PaymentAction;

/**
 * An action that opens a card payment screen of its own. A payment answer hands it to the request
 * as the card action instead of queueing it with the other actions.
 */
public interface ActionSource extends PaymentAction {
}
