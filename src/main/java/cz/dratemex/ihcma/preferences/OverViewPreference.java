/*
 * Lets the user drag overview groups into a new order, switch each one on or off, and save the
 * result. The standard dialog buttons are removed, and the bound layout's own Save and Cancel
 * buttons are wired instead. The adapter edits the GrupWrapper list from OverviewGrup directly:
 * the drop listener moves entries and checkbox taps flip their enabled flag. Save writes that list
 * back in its current order, while Cancel dismisses without calling saveGrups.
 */
package cz.dratemex.ihcma.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.OverviewGrup;
import cz.dratemex.ihcma.view.DragSortListView;

import java.util.ArrayList;

public class OverViewPreference extends ListPreference
{
    /**
     * Created on every dialog bind; the drop listener reads it, so it must exist before a drag can
     * finish.
     */
    private OverViewItemAdapter adapter;

    public OverViewPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        builder.setTitle(R.string.overviewItem);
        // Null texts remove the builder's default buttons, so only the layout's buttons close the
        // dialog.
        builder.setNegativeButton(null, null);
        builder.setPositiveButton(null, null);
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        DragSortListView listView = (DragSortListView) view.findViewById(R.id.overview_dialog_listView);
        listView.setDropListener(onDrop);
        TextView emptyView = (TextView) view.findViewById(R.id.cameraEmptyView);
        // Defaults are filled only when no groups exist yet, so the first opening shows the
        // default set rather than nothing.
        if (OverviewGrup.getGrups() == null)
            OverviewGrup.fillDefaults();
        final ArrayList<OverviewGrup.GrupWrapper> list = OverviewGrup.getGrups();
        adapter = new OverViewItemAdapter(getContext(), list);

        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        Button buttonSetNumber = (Button) view.findViewById(R.id.cam_dialog_confirm);
        buttonSetNumber.setText(R.string.save);
        buttonSetNumber.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Saves the list as currently shown, including drag moves and checkbox changes
                // made since the dialog opened.
                OverviewGrup.saveGrups(list.toArray(new OverviewGrup.GrupWrapper[list.size()]));
                OverViewPreference.this.getDialog().dismiss();
            }
        });
        Button buttonCancel = (Button) view.findViewById(R.id.cam_dialog_close);
        buttonCancel.setText(android.R.string.cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OverViewPreference.this.getDialog().dismiss();
            }
        });
    }

    /**
     * Moves the dragged entry from index from to index to and records the target in its position
     * field. Example: dropping item 0 at 2 in [A,B,C] removes A to give [B,C], then inserts it to
     * give [B,C,A] with A.position = 2. The position fields of the other entries are not touched
     * here.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener()
    {
        @Override
        public void drop(int from, int to)
        {
            OverviewGrup.GrupWrapper item = adapter.getItem(from);
            item.position = to;
            adapter.remove(item);
            adapter.insert(item, to);
        }
    };

    /**
     * ArrayAdapter backed by the groups list itself; it also acts as the click listener for every
     * row's checkbox.
     */
    private class OverViewItemAdapter extends ArrayAdapter<OverviewGrup.GrupWrapper> implements View.OnClickListener
    {

        private LayoutInflater mInflater;
        /**
         * Holder of the row most recently bound; it is meaningful only inside a single getView
         * call.
         */
        private ViewHolder mHolder;

        public OverViewItemAdapter(Context context, ArrayList<OverviewGrup.GrupWrapper> list)
        {
            super(context, 0, 0, list);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.overview_item, parent, false);
                mHolder = new ViewHolder();
                mHolder.text = (CheckedTextView) convertView.findViewById(R.id.overViewItemCheck);
                mHolder.image = (ImageView) convertView.findViewById(R.id.drag);
                mHolder.text.setOnClickListener(this);
                convertView.setTag(mHolder);
            } else
                mHolder = (ViewHolder) convertView.getTag();

            // Index 2 of the mapped array is used as the label string resource and index 1 as the
            // image resource. The label gets a 1-based prefix, so the third row reads "3. "
            // followed by the label.
            int[] res = OverviewGrup.mapOverViewItemToRes(getItem(position));
            mHolder.text.setText((position + 1) + ". " + getContext().getString(res[2]));
            // The row index is stored on the checkbox so the shared onClick can find the tapped
            // item. It is refreshed on every bind because recycled views move between positions.
            mHolder.text.setTag(position);
            mHolder.text.setChecked(getItem(position).enabled);
            mHolder.image.setImageResource(res[1]);
            return convertView;
        }

        @Override
        public void onClick(View v)
        {
            CheckedTextView view = (CheckedTextView) v;
            // The visual state is toggled first and then copied into the item, so the item's
            // enabled flag follows the checkbox.
            final int position = (int) view.getTag();
            view.setChecked(!view.isChecked());
            getItem(position).enabled = view.isChecked();
        }

        private class ViewHolder
        {
            public CheckedTextView text;
            public ImageView image;
        }
    }
}
