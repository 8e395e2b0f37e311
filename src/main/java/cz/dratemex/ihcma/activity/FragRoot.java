package cz.dratemex.ihcma.activity;

import android.support.v4.app.Fragment;

import cz.dratemex.ihcma.network.ConnectionService;

public abstract class FragRoot extends Fragment {

    /**
     * Vola se, jakmile je k dispozici ConnectionService.
     */
    abstract void onServiceConnected(ConnectionService connectionService);
}
