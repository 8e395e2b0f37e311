package cz.dratemex.ihcma.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Shows how far the playing item has got; it only displays, a touch does not move it.
 */
public class NowPlayingSeekbar extends SeekBar {

    public NowPlayingSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false ignores every touch, so the user cannot drag the thumb; progress is set
        // from code.
        return false;
    }
}
