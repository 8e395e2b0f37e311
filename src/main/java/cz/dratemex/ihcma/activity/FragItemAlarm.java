/*
 * Inflates the item_alarm layout and adds nothing else to FragItem; the factory sets no arguments,
 * so FragItem.onCreate returns early and loads no room or zone.
 */
package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.dratemex.ihcma.R;

public class FragItemAlarm extends FragItem
{

    public static FragItemAlarm newFragItemAlarm()
    {
        return new FragItemAlarm();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
         View view;

        view = inflater.inflate(R.layout.item_alarm, container, false);



        return view;
    }
}
