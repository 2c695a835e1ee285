/*
 * A LinearLayout that caps its width at maxWidth by shrinking the width spec before the normal
 * measurement; the default Integer.MAX_VALUE means no cap.
 */
package mobilepay.lib;

import android.content.Context;
import android.widget.LinearLayout;

public class MaxWidthLinearLayout extends LinearLayout {
    private Context context;
    private int maxWidth = Integer.MAX_VALUE;

    public MaxWidthLinearLayout(Context context) {
        super(context);
        this.context = context;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int specMode = MeasureSpec.getMode(widthMeasureSpec);
        final int specWidth = MeasureSpec.getSize(widthMeasureSpec);

        // E.g. an AT_MOST spec of 1080 with maxWidth 600 is measured as AT_MOST 600; the mode is
        // kept unchanged.
        final int w = Math.min(specWidth, maxWidth);
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, specMode), heightMeasureSpec);
    }
}
