/*
 * Callback interface for showing a keyed message in a given context and for handing over a
 * ServiceFetcher fetch listener.
 */
package payment.lib.model;

import android.content.Context;

public interface ActionListener {

        void showMessage(Context context, String key, String message);

        public void onResult(ServiceFetcher.FetchListener listener);

}
