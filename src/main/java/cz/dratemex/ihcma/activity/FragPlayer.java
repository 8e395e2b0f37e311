/*
 * Shows one text line per configured player in a flipper that rotates through them, filled with
 * live playback info from the connection service. When the service connects, the player list is
 * loaded. The info listener is then registered, or the running info feed is given the new list.
 * One flipper child is built per player, in array order. onInfoReceived relies on that order to
 * pair child i with players[i]. onPause unregisters the info feed and stops the rotation.
 */
package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.listeners.InfoListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.provider.PlayerMeta;
import cz.dratemex.ihcma.view.FixFlipper;

import java.util.HashMap;

public class FragPlayer extends FragRoot {

    private ConnectionService connectionManager; // managuje komunikaci
    private FixFlipper flipper; // flipper ve kterem se zobrazuje text s informacemi o probihajici prehravce
    /**
     * Same order as the flipper's children; the info listener indexes both with the same i.
     */
    private PlayerMeta.Player[] players;


    //region init
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.player, container, false);
        flipper = (FixFlipper) v.findViewById(R.id.playerFlipper);
        return v;
    }

    @Override
    void onServiceConnected(ConnectionService connectionManager) {
        this.connectionManager = connectionManager;
        // Reloaded on every service connection, so players added meanwhile appear.
        this.players = PlayerMeta.getAllPlayers(getActivity().getContentResolver());
        beginPlay();
    }

    private void beginPlay() {
        // With no players, nothing is registered and the flipper keeps whatever it showed before.
        if (players.length == 0) { // nejsou definovany prehravace
            return;
        }

        // Registers only once. If info is already running, it just receives the new player list.
        if (!connectionManager.isInfoRunning()) {
            connectionManager.registerInfoEvents(infoList, players);
        } else {
            connectionManager.infoValueChanged(players);
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Cleared first so that a repeated connection does not duplicate the lines.
        flipper.removeAllViews(); // remove old items
        for (PlayerMeta.Player player : players) {
            View child = inflater.inflate(R.layout.player_item, (ViewGroup) getView(), false);
            ((TextView) child.findViewById(R.id.flipperText)).setText(player.name);
            flipper.addView(child);
        }

        // Rotation makes sense only with two or more lines.
        if (flipper.getChildCount() > 1) {
            flipper.startFlipping();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Null when the service never connected before the pause.
        if (connectionManager != null) {
            this.connectionManager.unregisterInfoEvents();
        }
        flipper.stopFlipping();
    }
    //endregion

    private InfoListener infoList = new InfoListener() {
        @Override
        public void onConnectionError(String errorMsg) {
        }

        @Override
        public void onInfoReceived(HashMap<String, ?> result) {

            if (getActivity() == null) { return; }
            // Fewer players than children would make players[i] go out of range. An empty result
            // changes nothing.
            if (players.length < flipper.getChildCount() || result.size() == 0) {
                return;
            }

            View view;
            String data = null;
            for (int i = 0; i < flipper.getChildCount(); i++) {
                view = flipper.getChildAt(i);

                // Values are keyed by player name. A String is shown as is. For an Object[],
                // element 1 is a state string split by parseState, so "Artist - Song" becomes
                // "Name - Artist Song". Any other type leaves the line unchanged.
                if (result.get(players[i].name) instanceof String) {
                    data = players[i].name + " - " + result.get(players[i].name);
                } else  if (result.get(players[i].name) instanceof Object[]) {
                    Object[] meta = (Object[]) result.get(players[i].name);
                    if (meta == null || meta[1] == null) { continue; } // something went wrong

                    String[] meta2 = parseState((String) meta[1]);
                    data = players[i].name + " - " + meta2[0] + " " + meta2[1];
                } else {
                    continue;
                }

                // Final copies for the runnable, which updates the line on the UI thread.
                final String dataClosure = data;
                final View viewClosure = view;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) viewClosure.findViewById(R.id.flipperText)).setText(dataClosure);
                    }
                });
            }
        }
    };

    /**
     * Splits around the last " - ", e.g. "Artist - Song" gives
     * {"Artist", "Song"}; without that separator it gives {state, ""}.
     */
    public static String[] parseState(String state) {
        Log.e("state", state);

        // The last separator wins, so "A - B - C" gives {"A - B", "C"}. The +3 skips the three
        // characters of " - ".
        int sep = state.lastIndexOf(" - ");
        String[] meta = sep >= 0 ?
                new String[] {
                        state.substring(0, sep),
                        state.substring(sep + 3) }
                :
                new String[] { state, "" };
        return meta;
    }
}
