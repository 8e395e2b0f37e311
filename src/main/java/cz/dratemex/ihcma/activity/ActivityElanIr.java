/*
 * IR remote screen with a menu fragment and a container whose fragment is swapped to match the
 * chosen menu. notifyConnected hands the connection to the fragment currently in the container,
 * then signals the menu with a null item.
 */
package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.listeners.OnItemChangedListener;
import cz.dratemex.ihcma.network.ConnectionService;

import java.util.List;

public class ActivityElanIr extends ActivityRoot implements FragMenu.OnMenuChangedListener {


    private ReducedDeviceType actualType;


    private OnItemChangedListener menuListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.elan_ir);

        // The irMenu fragment in the layout must be a FragMenu. It is kept only through its
        // OnItemChangedListener interface.
        menuListener = (FragMenu) getSupportFragmentManager().findFragmentById(R.id.irMenu);
    }

    @Override
    public void notifyConnected(ConnectionService connection) {

        FragRoot frag = (FragRoot) getSupportFragmentManager().findFragmentById(R.id.deviceList);

        if (frag != null) {
            frag.onServiceConnected(connection);
        }

        // menuListener is set in onCreate, so this needs onCreate to have run first.
        menuListener.onItemChanged(null);
    }

    @Override
    public void onMenuChanged(ReducedDeviceType menu) {

        actualType = menu;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Only menu, ciselnik and ch_vol swap the container. Any other type commits an empty
        // transaction, but actualType is still updated.
        switch (menu) {

            case menu:
                ft.replace(R.id.deviceList, FragIRMenu.newFragIRMenu());
                break;

            case ciselnik:
                ft.replace(R.id.deviceList, FragIRCiselnik.newFragIRCiselnik());
                break;

            case ch_vol:
                ft.replace(R.id.deviceList, FragIRch_vol.newFragIRch_vol());
                break;

            default:
                break;
        }

        ft.commit();
    }

    /**
     * Position-based menu changes are ignored.
     */
    @Override
    public void onMenuChanged(int position) {

    }

    @Override
    public void voiceCommandsReceived(List<String> values) { }
}
