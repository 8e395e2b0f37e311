/*
 * Tests touch-drag reordering in DragSortListView with five 50 px rows, each holding a text and a
 * 40 px handle at its right end. Every drop callback is recorded as "from>to". drag() feeds the
 * list a down, two moves and an up event. The tests check that drags started on the handle report
 * the start and target rows and leave no row offset, and that drags started off the handle or
 * released on their own row report nothing.
 */
package cz.dratemex.ihcma.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dratemex.ihcma.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rows of 50 px, each a text and a 40 px drag handle (R.id.drag) at its right end. */
@RunWith(RobolectricTestRunner.class)
public class DragSortListViewTest {
    private DragSortListView list;
    /**
     * Holds one "from>to" string per drop callback, in call order; setUp registers the listener
     * that fills it.
     */
    private final List<String> drops = new ArrayList<>();

    @Before
    public void setUp() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new DragSortListView(activity, null);
        // Resource id 0 is never inflated because getView is overridden and builds every row in
        // code.
        list.setAdapter(new ArrayAdapter<String>(activity, 0, Arrays.asList("a", "b", "c", "d", "e")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(activity);
                // A fixed height of 50 puts row i between y = 50i and 50i + 50, which the y values
                // in the tests rely on.
                row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 50));
                TextView text = new TextView(activity);
                text.setText(getItem(position));
                // Width 0 with weight 1 gives the text whatever the 40 px handle leaves, so the
                // handle spans the last 40 px and getWidth() - 20 is its centre.
                row.addView(text, new LinearLayout.LayoutParams(0, 50, 1));
                ImageView handle = new ImageView(activity);
                handle.setId(R.id.drag);
                row.addView(handle, new LinearLayout.LayoutParams(40, 50));
                return row;
            }
        });
        list.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                drops.add(from + ">" + to);
            }
        });
        activity.setContentView(list);
        // Running the main looper lets layout finish, so getWidth() and getChildAt() return
        // laid-out values in the tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drag(float x, float fromY, float toY) {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // The first move goes to the midpoint, so the list sees one position between start and end
        // before the final one.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void dragByHandleReportsFromAndTo() {
        float handleX = list.getWidth() - 20;
        // y = 25 is the middle of row 0 (0 to 50) and y = 125 the middle of row 2 (100 to 150).
        drag(handleX, 25, 125);   // row 0 dropped on row 2
        // y = 175 lies in row 3 (150 to 200) and y = 60 in row 1 (50 to 100).
        drag(handleX, 175, 60);   // row 3 dropped on row 1
        assertEquals(Arrays.asList("0>2", "3>1"), drops);
        // After the drops, the first visible row must have no vertical offset left from dragging.
        assertEquals(0f, list.getChildAt(0).getTranslationY(), 0f);
    }

    @Test
    public void dragOutsideHandleMovesNothing() {
        // x = 10 falls on the text, not the handle, so the list must not start a drag.
        drag(10, 25, 125);
        // y = 75 and y = 80 both lie in row 1 (50 to 100), so the drag would drop a row on itself.
        drag(list.getWidth() - 20, 75, 80);   // released on its own row
        assertTrue(drops.isEmpty());
    }
}
