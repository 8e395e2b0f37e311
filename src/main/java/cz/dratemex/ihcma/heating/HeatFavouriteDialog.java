/*
 * Shows a schedule's favourite temperatures in a list, lets the user change each one through a
 * temperature picker, and hands the edited set back on save. The schedule arrives serialized in
 * the fragment arguments. onCreate reads it, and onCreateView builds the list and calls
 * prepareData to copy the favourites into mFavouriteTemp, which the inner adapter renders and
 * onItemClick overwrites. Values are held as integers in hundredths of a degree and turned into
 * degrees only for display and for the picker. Back dismisses without reporting; save passes
 * mFavouriteTemp to the registered OnDialogEndListener before dismissing.
 */
package cz.dratemex.ihcma.heating;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.listeners.OnDialogEndListener;
import cz.dratemex.ihcma.view.TempPickerDialog;

public class HeatFavouriteDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TempSchedule mSchedule;
    private Dialog mDialog;
    private OnDialogEndListener mListener;
    /**
     * Working copy of the favourites as boxed ints in hundredths of a degree. Edits land here and
     * not in mSchedule, so dismissing with back discards them.
     */
    private Object[] mFavouriteTemp;
    private ListView mList;
    private FavouriteAdapter mAdapter;

    /**
     * The schedule is stored as a Serializable argument so it is restored with the fragment;
     * onCreate reads it back under the same "schedule" key.
     */
    public static HeatFavouriteDialog newInstance(TempSchedule schedule) {
        HeatFavouriteDialog hfd = new HeatFavouriteDialog();
        Bundle b = new Bundle();
        b.putSerializable("schedule", schedule);
        hfd.setArguments(b);
        return hfd;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSchedule = (TempSchedule) getArguments().getSerializable("schedule");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        mDialog = new Dialog(getActivity(), getTheme());
        // The dialog can be closed with the back key but not by touching outside it.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(true);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setOnDismissListener(this);
        return mDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.heat_favourite_dialog, null, false);
        mList = (ListView) v.findViewById(R.id.favouriteList);
        mAdapter = new FavouriteAdapter(getActivity());
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);

        // The layout is shared: the add button is hidden but keeps its space (INVISIBLE), while
        // the upper titles and buttons are removed from the layout (GONE).
        v.findViewById(R.id.add).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.upperTitles).setVisibility(View.GONE);
        v.findViewById(R.id.upperButtons).setVisibility(View.GONE);

        v.findViewById(R.id.back).setOnClickListener(this);
        v.findViewById(R.id.save).setOnClickListener(this);

        // Must run after mAdapter is created, because prepareData calls notifyDataSetChanged on
        // it.
        prepareData();

        return v;
    }

    private View setupFooter() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.heat_favourite_dialog_footer, null, false);

        v.findViewById(R.id.back).setOnClickListener(this);
        v.findViewById(R.id.save).setOnClickListener(this);
        return v;
    }

    private void prepareData() {
        // Copies entry by entry into an Object array, so each value is boxed and the adapter and
        // picker callback can cast it back to int; the length equals the number of favourites.
        mFavouriteTemp = new Object[mSchedule.favourite.length];
        for (int i = 0; i < mSchedule.favourite.length; i++) {
            mFavouriteTemp[i] = mSchedule.favourite[i];
        }
        mAdapter.notifyDataSetChanged();
    }

    public void setOnDialogEndListener(OnDialogEndListener listener) {
        mListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back:
                mDialog.dismiss();
                break;
            case R.id.save:
                if (mListener != null) {
                    // Passes the working array itself, including every change made through
                    // onItemClick.
                    mListener.onDialogEnd(OnDialogEndListener.DialogType.hc4Favourite, mFavouriteTemp);
                }
                mDialog.dismiss();
                break;
        }
    }

    /**
     * Reads the outer fragment's mFavouriteTemp directly; getCount reports 0 until prepareData has
     * filled the array.
     */
    public class FavouriteAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public FavouriteAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (mFavouriteTemp != null) {
                return mFavouriteTemp.length;
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_heat_favourite, parent, false);
            }
            TextView temp = (TextView) convertView.findViewById(R.id.selectTempText);
            TextView textUnder = (TextView) convertView.findViewById(R.id.textUnder);
            // Converts hundredths to degrees, for example 2150 becomes 21.5 and is shown as "21.5
            // °C".
            double t = (double)((int) mFavouriteTemp[position]) / 100d;
            temp.setText(String.valueOf(t + " °C"));
            textUnder.setText(getString(R.string.favourite_temp_default));
            // Row 0 keeps the default label; later rows get the favourite_temp string formatted
            // with their position, so row 2 receives "2".
            if (position > 0) {
                textUnder.setText(getString(R.string.favourite_temp,String.valueOf(position)));
            }
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Opens the picker at the row's current value in degrees, with the same limit and step
        // arguments as the interval editor's temperature picker.
        TempPickerDialog tpd = TempPickerDialog.newInstance(OnDialogEndListener.DialogType.hc4Favourite, (double) ((int) mFavouriteTemp[position]) / 100d, 200, -40, 0.5);
        tpd.setOnDialogEndListener(new OnDialogEndListener() {
            @Override
            public void onDialogEnd(DialogType dialogType, Object value) {
                if (value != null) {
                    // Back to hundredths with truncation: 21.5 gives 2150. The picker's result
                    // must be a Double, or the cast throws ClassCastException.
                    int temp = (int) (100d * (double) value);
                    // position is captured by the callback, so the picker's result always goes to
                    // the row that was tapped.
                    mFavouriteTemp[position] = temp;
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onDialogEnd(DialogType dialogType, Object... values) {
            }
        });
        tpd.show(getFragmentManager(), "tempPicker");
    }
}
