package cz.dratemex.ihcma.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The ViewFlipper the layouts use for their page switchers; it adds nothing to ViewFlipper.
 */
public class FixFlipper extends ViewFlipper {

    public FixFlipper(Context context) {
        super(context);
    }

    /**
     * This is the constructor layout inflation uses.
     */
    public FixFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
