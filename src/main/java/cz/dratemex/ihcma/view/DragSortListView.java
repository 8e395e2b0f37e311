package cz.dratemex.ihcma.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cz.dratemex.ihcma.R;

/**
 * ListView whose rows are moved by dragging their handle (the row's R.id.drag view). The row follows
 * the finger; on release the DropListener gets the row's position and the position it was dropped
 * on, and the owner of the adapter moves the item.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    private int mFrom = INVALID_POSITION;
    private View mDragView;
    private float mDownY;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a down event on a row's R.id.drag handle starts a drag, and only once a
        // DropListener is set.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mDropListener != null) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            // getChildAt counts only visible rows, hence the first visible position is subtracted.
            View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            View handle = row == null ? null : row.findViewById(R.id.drag);
            if (handle != null) {
                Rect rect = new Rect();
                handle.getDrawingRect(rect);
                // The drawing rect is in the handle's own coordinates; this moves it into the
                // list's, where the touch is.
                offsetDescendantRectToMyCoords(handle, rect);
                if (rect.contains((int) ev.getX(), (int) ev.getY())) {
                    mFrom = position;
                    mDragView = row;
                    mDownY = ev.getY();
                    // Taking the event sends the rest of the gesture to onTouchEvent.
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Only the row's view moves; the adapter items stay put until the drop.
                mDragView.setTranslationY(ev.getY() - mDownY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragView.setTranslationY(0);
                int to = positionAt((int) ev.getY());
                // A cancel only puts the row back, and dropping a row on its own position does
                // nothing.
                if (ev.getAction() == MotionEvent.ACTION_UP && to != mFrom) {
                    mDropListener.drop(mFrom, to);
                }
                mFrom = INVALID_POSITION;
                mDragView = null;
                break;
        }
        return true;
    }

    /**
     * The visible row under y; above the first row gives the first, below the last gives the last.
     */
    private int positionAt(int y) {
        int i = 0;
        // Stops at the last visible row, so a drop below it lands there.
        while (i < getChildCount() - 1 && y >= getChildAt(i).getBottom()) {
            i++;
        }
        return getFirstVisiblePosition() + i;
    }
}
