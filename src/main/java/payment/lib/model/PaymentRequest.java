/*
 * Holds one payment service's settings: identifiers and secret, display, legal and pending texts,
 * support contacts, prices, and the actions that drive card and DCB payment steps. An instance is
 * either built from an id and secret and filled by setters, or rebuilt from a Bundle written by
 * toBundle, with nested actions recreated through ActionFactory.createAction. validate checks the
 * minimum fields. getMode returns 4 whenever a CCB action is set and otherwise the stored DCB
 * mode; CardPaymentAction reads it to decide whether to overwrite a payment's request id. DCB
 * actions form a FIFO queue read by pollDcbAction, and toBundle empties that queue while saving
 * it.
 */
package payment.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;

import lombok.SneakyThrows;
import mobilepay.lib.BillingException;
import mobilepay.lib.Logger;
import mobilepay.lib.OfferTrigger;

public class PaymentRequest {

        private String serviceId = null;
    private String inAppSecret = null;
    private String name = null;
    
    private boolean showHistory;
    private boolean skipPaymentDialog;
    private boolean virtualCreditSales;
    private String vat;
    private String creditName;
    /**
     * Both constructors fall back to 60 when no timeout is given.
     */
    private long timeout = 60L;

    private String supportWebsite;
    private String supportEmail;
    private String supportPhone;

    private String englishInfo;
    private String localInfo;
    private String englishLegal;
    private String localLegal;
    private String englishPending;
    private String localPending;
    private String footer;
    private String footerLinkText;
    private String footerLinkUrl;

    private String confirmationText = null;
    private String confirmationHtml = null;
    
    /**
     * A raw list cast to Price on read; toBundle stores it as one Serializable value, and the
     * Bundle constructor keeps the empty list when none is stored.
     */
    private ArrayList prices;
    
    private boolean dcbFlag;
    
    /**
     * getCcbEncKey returns ccbEncKey only while this flag is true, so a key can be held while the
     * flag is off and takes effect once it is turned on.
     */
    private boolean ccbEncEnabled;
    private String ccbEncKey;

        /**
         * When set, getMode returns 4 whatever dcbMode holds.
         */
        private PaymentAction ccbAction;

    /**
     * validate requires at least one queued DCB action when this is 1.
     */
    private int dcbMode = 0;
    
    private PaymentAction dcbCancel;

        private String alternativeFlow;
        private boolean enablePendingText;
        
        /**
         * FIFO queue: addDcbAction appends at the tail, and pollDcbAction removes from the head,
         * returning null when the queue is empty.
         */
        private LinkedList dcbActions;
        
        private OfferTrigger offerTrigger;

        private boolean sandbox;
        private boolean reverseButtons;
        
        /**
         * Starts with empty price and DCB lists; info and legal texts must still be set through
         * setters before validate passes.
         */
        public PaymentRequest(String _serviceId, String _inAppSecret) {
                serviceId = _serviceId;
                inAppSecret = _inAppSecret;
                
                prices = new ArrayList();
                dcbActions = new LinkedList();
        }
        
        /**
         * A null bundle leaves null ids, empty lists and the 60 timeout, which validate then
         * rejects. Keys match those written by toBundle; ENABLE_PENDING_TEXT defaults to true
         * here, while the other constructor leaves it false.
         */
        public PaymentRequest(Context context, Bundle data) {
                prices = new ArrayList();
                dcbActions = new LinkedList();
                
                if (data != null){
                    serviceId = data.getString("SERVICEID");
                    inAppSecret = data.getString("APPID");
                    
                    name = data.getString("NAME");
                    
                    sandbox = data.getBoolean("IS_SANDBOX");
                    
                    showHistory = data.getBoolean("SHOW_HISTORY", false);
                    skipPaymentDialog = data.getBoolean("SKIP_PAYMENT_DIALOG", false);
                    
                    virtualCreditSales = data.getBoolean("VIRTUAL_CREDIT_SALES", false);
                    
                    vat = data.getString("VAT");
                    
                    timeout = data.getLong("TIMEOUT", 60L);
                    
                    setCreditName(data.getString("CREDIT_NAME"));
                    
                    supportWebsite = data.getString("SUPPORTWEBSITE");
                    supportEmail = data.getString("SUPPORTEMAIL");
                    supportPhone = data.getString("SUPPORTPHONE");
                    
                    englishInfo = data.getString("ENGLISHINFO");
                    localInfo = data.getString("LOCALINFO");
                    englishLegal = data.getString("ENGLISHLEGAL");
                    localLegal = data.getString("LOCALLEGAL");
                    englishPending = data.getString("ENGLISHPENDING");
                    localPending = data.getString("LOCALPENDING");
                    footer = data.getString("FOOTER");
                    footerLinkText = data.getString("FOOTER_LINK_TEXT");
                    footerLinkUrl = data.getString("FOOTER_LINK_URL");
                    
                    alternativeFlow = data.getString("ALTERNATIVE_FLOW");

                    enablePendingText = data.getBoolean("ENABLE_PENDING_TEXT", true);
                    
                    confirmationText = data.getString("KEY_CONFIRMATION_TEXT");
                    confirmationHtml = data.getString("KEY_CONFIRMATION_HTML");
                    
                    // A stored PRICES list replaces the empty one created above.
                    ArrayList storedPrices = (ArrayList) data.getSerializable("PRICES");
                    if (storedPrices != null) {
                            prices = storedPrices;
                    }

                    // The stored bundle must describe an OfferTrigger, because the factory result
                    // is cast to that type.
                    if (data.getBundle("KEY_OFFER_TRIGGER") != null) {
                            // this is passed while construction is still running: fields read
                            // above are already set, but the CCB action, the DCB actions and
                            // dcbMode are not.
                            offerTrigger = (OfferTrigger) ActionFactory.createAction(context, this,
                                            data.getBundle("KEY_OFFER_TRIGGER"));
                    }
                    
                    // If the factory returns null for a stored bundle, ccbAction stays null and
                    // getMode falls back to dcbMode.
                    Bundle bundle = data.getBundle("KEY_CCB_ACTION");
                    if(bundle != null) {
                            ccbAction = ActionFactory.createAction(context, this, bundle);
                            if (ccbAction != null) { 
                Logger.debug("Setting " + ccbAction.getType() + " to ccbAction");
                            } else {
                Logger.debug("Trying to deserialize CCB action but it is null");
                            }
                    } else {
                            ccbAction = null;
                    }
                    
                    ccbEncEnabled = data.getBoolean("KEY_CCB_ENC_ENABLED", false);
                    ccbEncKey = data.getString("KEY_CCB_ENC_KEY");

            // toBundle writes PRICE_COUNT as the DCB action count, so it gives the number of DCB_i
            // bundles to restore here.
            int dcbActionCount = data.getInt("PRICE_COUNT", 0);
            
            Bundle dcbCancelBundle =  data.getBundle("DCB_CANCEL");
            if (dcbCancelBundle != null) {setDcbCancel(ActionFactory.createAction(context, this,
                                            dcbCancelBundle));}
            
            Logger.debug("MpService reading " + dcbActionCount + " DCB actions");
            // Reads DCB_0 up to DCB_{n-1} in order, so the queue keeps the saved order; an action
            // the factory returns null for is skipped, so the queue can end shorter than the
            // count.
            for(int i = 0; i < dcbActionCount; i++) {
                PaymentAction dcbAction = ActionFactory.createAction(context, this, data
                                                .getBundle("DCB_" + i));
                if (dcbAction != null) { 
                    Logger.debug("Adding " + dcbAction.getType() + " to dcbActions");
                                addDcbAction(dcbAction);
                                } else {
                    Logger.debug("Trying to deserialize DCB action but it is null");
                                }
            }
            Logger.debug("DcbActions count: " + getDcbActionCount());
                    
            // Read after the actions; getMode still returns 4 if a CCB action was restored above.
            dcbMode = data.getInt("IS_DCB", 0);
                }
        }

        @SneakyThrows
        public void validate() {
                if (TextUtils.isEmpty(serviceId)) {
                        throw new BillingException(true,-4,"Service validation error: service field serviceId is empty");
                }
                if (TextUtils.isEmpty(inAppSecret)) {
                        throw new BillingException(true,-4,"Service validation error: service field inAppSecret is empty");
                }
                boolean isEmpty = TextUtils.isEmpty(localInfo) && TextUtils.isEmpty(englishInfo);
                if (isEmpty) {
                        throw new BillingException(true,-4,"Service validation error: service info text should be specified");
                }
                isEmpty = TextUtils.isEmpty(localLegal) && TextUtils.isEmpty(englishLegal);
                if (isEmpty) {
                        throw new BillingException(true,-4,"Service validation error: service legal text should be specified");
                }
                // Uses the stored dcbMode rather than getMode, so an empty queue with dcbMode 1
                // fails even when a CCB action is set.
                if(dcbMode == 1 && dcbActions.isEmpty()) {
                        throw new BillingException(true,-4,"Service validation error: if dcb active, service dcb actions can't be empty");
                }
        }

        
    public boolean isReverseButtons() {
        return reverseButtons;
    }
    public void setReverseButtons(boolean reverseButtons) {
        this.reverseButtons = reverseButtons;
    }
    public boolean isSandbox() {
        return sandbox;
    }

    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }

    public boolean isEnablePendingText() {
        return enablePendingText;
    }

    public void setEnablePendingText(boolean enablePendingText) {
        this.enablePendingText = enablePendingText;
    }

    public String getAlternativeFlow() {
        return alternativeFlow;
    }

    public void setAlternativeFlow(String alternativeFlow) {
        this.alternativeFlow = alternativeFlow;
    }

    public boolean isShowHistory() {
        return showHistory;
    }

    public void setShowHistory(boolean showHistory) {
        this.showHistory = showHistory;
    }

    public boolean isSkipPaymentDialog() {
        return skipPaymentDialog;
    }

    public void setSkipPaymentDialog(boolean skipPaymentDialog) {
        this.skipPaymentDialog = skipPaymentDialog;
    }

    public String getServiceId() {
            return serviceId;
    }

    public String getInAppSecret() {
            return inAppSecret;
    }

    public String getName() {
            return name;
    }

    public boolean isVirtualCreditSales() {
            return virtualCreditSales;
    }

    public void setVirtualCreditSales(boolean virtualCreditSales) {
            this.virtualCreditSales = virtualCreditSales;
    }

    public void setSupportWebsite(String supportWebsite) {
            this.supportWebsite = supportWebsite;
    }

    public void setSupportEmail(String supportEmail) {
            this.supportEmail = supportEmail;
    }

    public void setSupportPhone(String supportPhone) {
            this.supportPhone = supportPhone;
    }
    
    public String getEnglishInfo() {
            return englishInfo;
    }

    public void setEnglishInfo(String englishInfo) {
            this.englishInfo = englishInfo;
    }

    public String getLocalInfo() {
            return localInfo;
    }

    public void setLocalInfo(String localInfo) {
            this.localInfo = localInfo;
    }

    public String getEnglishLegal() {
            return englishLegal;
    }

    public void setEnglishLegal(String englishLegal) {
            this.englishLegal = englishLegal;
    }

    public String getLocalLegal() {
            return localLegal;
    }

    public void setLocalLegal(String localLegal) {
            this.localLegal = localLegal;
    }
        
        public int getPriceCount() {
                return prices.size();
        }
        
        public void addPrice(Price price) {
                prices.add(price);
        }

        /**
         * An index outside 0 to getPriceCount()-1 throws IndexOutOfBoundsException from the list.
         */
        public Price getPrice(int index) {
                return (Price) prices.get(index);
        }
        
        public PaymentAction getCcbAction() {
                return ccbAction;
        }

        public void setCcbAction(PaymentAction _ccbAction) {
                ccbAction = _ccbAction;
        }
        
        public String getCcbEncKey() {
                return ccbEncEnabled ? ccbEncKey : null;
        }
        
        public void setCcbEncEnabled(boolean _ccbEncEnabled) {
                ccbEncEnabled = _ccbEncEnabled;
        }
        
        public void setCcbEncKey(String _ccbEncKey) {
                ccbEncKey = _ccbEncKey;
        }

        public int getDcbActionCount() {
                return dcbActions.size();
        }

        public void addDcbAction(PaymentAction dcbAction) {
                dcbActions.add(dcbAction);
        }

        public PaymentAction pollDcbAction() {
                return (PaymentAction) dcbActions.poll();
        }

        public void setDcbMode(int dcbMode) {
                this.dcbMode = dcbMode;
        }
        
        /**
         * Example: a CCB action set with dcbMode 1 gives 4; no CCB action with dcbMode 1 gives 1.
         */
        public int getMode() {
                return ccbAction != null ? 4 : dcbMode;
        }

        public String getVat() {
                return vat;
        }
        
        public void setVat(String _vat) {
                vat = _vat;
        }
        
        public String getConfirmationText() {
                return confirmationText;
        }
        
        public void setConfirmationText(String _confirmationText) {
                confirmationText = _confirmationText;
        }
        
        /**
         * Writes the keys the Bundle constructor reads, with each nested action stored as its own
         * getBundle result. It empties the DCB queue, so afterwards getDcbActionCount returns 0
         * and pollDcbAction returns null on this object.
         */
        public Bundle toBundle() {
                Bundle data = new Bundle();
                data.putString("SERVICEID", serviceId);
                data.putString("APPID", inAppSecret);
                data.putString("NAME", name);
                
                data.putBoolean("IS_SANDBOX", sandbox);
                
                
                data.putBoolean("SHOW_HISTORY", showHistory);
                data.putBoolean("SKIP_PAYMENT_DIALOG", skipPaymentDialog);
                data.putBoolean("VIRTUAL_CREDIT_SALES", virtualCreditSales);
                
                data.putString("VAT", vat);
                data.putString("CREDIT_NAME", creditName);
                data.putLong("TIMEOUT", timeout);
                
                data.putString("SUPPORTWEBSITE", supportWebsite);
                data.putString("SUPPORTEMAIL", supportEmail);
                data.putString("SUPPORTPHONE", supportPhone);
                
                data.putString("ENGLISHINFO", englishInfo);
                data.putString("LOCALINFO", localInfo);
                data.putString("ENGLISHLEGAL", englishLegal);
                data.putString("LOCALLEGAL", localLegal);
                data.putString("ENGLISHPENDING", englishPending);
                data.putString("LOCALPENDING", localPending);
                data.putString("FOOTER", footer);
                data.putString("FOOTER_LINK_TEXT", footerLinkText);
                data.putString("FOOTER_LINK_URL", footerLinkUrl);
                
                data.putString("ALTERNATIVE_FLOW", alternativeFlow);
                data.putBoolean("ENABLE_PENDING_TEXT", enablePendingText);
                
                data.putString("KEY_CONFIRMATION_TEXT", confirmationText);
                data.putString("KEY_CONFIRMATION_HTML", confirmationHtml);

                data.putSerializable("PRICES", prices);

                data.putBoolean("KEY_CCB_ENC_ENABLED", ccbEncEnabled);
                // Stored even while encryption is off, so the flag and the key are saved and
                // restored separately.
                data.putString("KEY_CCB_ENC_KEY", ccbEncKey);
                if (ccbAction != null) {
                        Logger.debug("MpService persisting the CCB action");
                        data.putBundle("KEY_CCB_ACTION", ccbAction.getBundle());
                }
                if (dcbCancel != null) {
                        data.putBundle("DCB_CANCEL", dcbCancel.getBundle());
                }
                data.putInt("IS_DCB", dcbMode);
                // Written before the loop below, which empties the queue, so it equals the number
                // of DCB_i entries saved.
                data.putInt("PRICE_COUNT", getDcbActionCount());
                
                Logger.debug("MpService persisting " + getDcbActionCount()
                                + " DCB actions");
                // Drains the DCB action queue while storing each action
                int i = 0;
                // With two queued actions this writes DCB_0 then DCB_1, the order the constructor
                // reads them back.
                while (getDcbActionCount() > 0) {
                        data.putBundle("DCB_" + i++, pollDcbAction().getBundle());
                }
                
                return data;    
        }
        
        /**
         * Clears the list held in prices, which after the Bundle constructor may be the stored
         * PRICES list rather than a new one.
         */
        public void clearPrices() {
                prices.clear();
        }
        

@Override
public String toString() {
        return null;
}

        
        public void setCreditName(String _creditName) {
                creditName = _creditName;
        }

        public void setTimeout(long _timeout) {
                timeout = _timeout;
        }

        public long getTimeout() {
                return timeout;
        }

        public void setEnglishPending(String _englishPending) {
                englishPending = _englishPending;
        }
        
        public String getEnglishPending() {
                return englishPending;
        }
        
        public void setLocalPending(String _localPending) {
                localPending = _localPending;
        }
        
        public String getLocalPending() {
                return localPending;
        }

        public void setDcbCancel(PaymentAction dcbCancel) {
                this.dcbCancel = dcbCancel;
        }
        
        public PaymentAction getDcbCancel() {
                return dcbCancel;
        }

        public void setConfirmationHtml(String _confirmationHtml) {
                confirmationHtml = _confirmationHtml;
        }

        public String getConfirmationHtml() {
                return confirmationHtml;
        }

        public String getFooterLinkText() {
                return footerLinkText;
        }

        public void setFooterLinkText(String footerLinkText) {
                this.footerLinkText = footerLinkText;
        }

        public String getFooterLinkUrl() {
                return footerLinkUrl;
        }

        public void setFooterLinkUrl(String footerLinkUrl) {
                this.footerLinkUrl = footerLinkUrl;
        }

        public void setFooter(String footer) {
                this.footer = footer;
        }

        public String getFooter() {
                return footer;
        }

        public void setDcbFlag(boolean dcbFlag) {
                this.dcbFlag = dcbFlag;
        }

}
