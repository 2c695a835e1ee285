/*
 * Contract for one section of the dialog. A pane builds its view, then later reads, validates and
 * bundles its state by looking up that same view's ids.
 */
package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public abstract class DialogPane
{
    public abstract View createView(Context context, DialogFactory factory);

    public abstract String getParamName();

    public abstract String getValue(View view);

    public abstract Bundle readAndBundle(View view);

    public abstract Bundle toBundle();

    public abstract boolean validate(View view);

    public abstract boolean isRemember();
}
