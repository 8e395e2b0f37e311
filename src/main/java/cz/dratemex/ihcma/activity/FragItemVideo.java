/*
 * Shows the video playlist of one zone and lets the user jump to an entry with a tap or remove it
 * with a long press, each by sending a command with the zone IP, the type ordinal and the row
 * position as text. After the service connects, the fragment registers for playlist events and
 * binds a VideoAdapter over mContent. Each received playlist is parsed into the shared temp array.
 * The list is refreshed on the UI thread only when the playing index changed or the items differ.
 * onPause unregisters the events and shuts the VideoManager down.
 */
package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.PlaylistVideoItem;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.listeners.PlaylistListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.network.VideoManager;
import cz.dratemex.ihcma.provider.ZoneDeviceMeta;
import cz.dratemex.ihcma.threads.GetPlaylist;
import cz.dratemex.ihcma.view.VideoAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class FragItemVideo extends FragItemMultimedia implements
        PlaylistListener, AdapterView.OnItemLongClickListener {

    /**
     * Plain holder for one entry's display values, filled directly through its public fields.
     */
    public class DetailItem {
        public String path;
        public String name;
        public String detail;
        public String actualTime;
        public String maxTime;
        public int duration;
        public boolean isRunning;
    }

    /**
     * Backing list the adapter reads; it is changed only inside RefreshRunnable on the UI thread,
     * followed by notifyDataSetChanged.
     */
    private ArrayList<PlaylistVideoItem> mContent = new ArrayList<PlaylistVideoItem>();

    private VideoManager mManager;
    private VideoAdapter mAdapter;
    /**
     * Latest parsed playlist, rebuilt on every onPlaylistReceived and handed by reference to the
     * runnable that copies it into mContent.
     */
    private PlaylistVideoItem[] temp;
    /**
     * Index of the playing entry at the last refresh; a change forces a refresh that also scrolls
     * to the new index.
     */
    private int lastPlayedIndex;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Clears notUpdate so the playlist that follows the command is applied to the list.
        notUpdate = false;
        connectionManager.justSend("goto", actualZone.zone.ip, mType.ordinal(), ""
                + position);
    }

    @Override
    protected void notifyFileManager(FragFileManager fragment) {
        fragment.setMultimediaType(mType);
        fragment.setZone(actualZone.zone);
    }


    @Override
    protected void customize() {
        mType = MultimediaType.video;
    }

    @Override
    void onServiceConnected(ConnectionService mService) {
        super.onServiceConnected(mService);
        // Registration is tied to this zone and type, and onPause removes it, so events arrive
        // only between connect and pause.
        mService.registerPlaylistEvents(this, actualZone.zone, mType);
        mManager = new VideoManager();
        mAdapter = new VideoAdapter(getActivity(), mContent, mManager);
        mLv.setAdapter(mAdapter);
        mLv.setOnItemClickListener(FragItemVideo.this);
        mLv.setOnItemLongClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (connectionManager != null)
            connectionManager.unregisterPlaylistEvents();
        if (mManager != null)
            mManager.shutDownManager();
    }

    @Override
    public void onPlaylistReceived(GetPlaylist.ExtendedPlaylist playlist) {
        // The activity check guards the later getActivity calls, since the playlist callback can
        // arrive after detach.
        if (getActivity() != null && playlist != null && playlist.playlist != null) {
            temp = new PlaylistVideoItem[playlist.playlist.length];
            int indexPlaying = -1;
            // The activity's current playing value for this zone: element 0 names the kind and
            // element 1 holds the duration text used below.
            Object[] currpl = ((ActivityMultimedia) getActivity())
                    .getCurrrentPlaylistValue(actualZone.zone.name, ReducedDeviceType.film);
            int i = 0;
            for (Object o : playlist.playlist) {
                PlaylistVideoItem item = new PlaylistVideoItem();
                // A leading '#' marks the entry that is playing. The replace below strips every
                // '#' in the string, not only the first.
                item.isPlaying = ((String) o).charAt(0) == '#';

                item.name = ((String) o).replace("#", "");
                item.path = item.name;
                // Example: "#/media/clip.mp4" gives path "/media/clip.mp4", name "clip" and format
                // R.string.formatFoto plus " mp4". A name with no dot keeps its full file name and
                // no format.
                item.name = item.name.substring(item.name.lastIndexOf("/") + 1);
                int firstLetter = item.name.lastIndexOf(".");

                if (firstLetter != -1) {
                    item.format = getString(R.string.formatFoto)
                            + " "
                            + item.name.substring(item.name.lastIndexOf(".") + 1);
                    item.name = item.name.substring(0, item.name.lastIndexOf("."));
                }
                // Duration is applied only when the current value's kind is empty or "Video";
                // indexPlaying then keeps -1 if no entry is playing.
                if (item.isPlaying && currpl != null
                        && (currpl[0].equals("") || currpl[0].equals("Video"))) {
                    item.setDuration((String) currpl[1]);
                    indexPlaying = i;
                }
                temp[i++] = item;
            }
            if (!notUpdate)
                refreshList(indexPlaying);
        }
    }

    private void refreshList(int indexPlaying) {
        // A changed playing index always refreshes and scrolls to it. Otherwise the list is
        // rebuilt only when the contents differ, and -1 is passed as the selection.
        if (lastPlayedIndex != indexPlaying) {
            lastPlayedIndex = indexPlaying;
            getActivity().runOnUiThread(
                    new RefreshRunnable(lastPlayedIndex, temp));
        } else {
            if (!isEqual(temp)) {
                getActivity().runOnUiThread(new RefreshRunnable(-1, temp));
            }
        }
    }

    /**
     * Holds its own reference to the array, so a later reassignment of temp does not change what
     * this run applies.
     */
    private final class RefreshRunnable implements Runnable {

        private int mIndex;
        private PlaylistVideoItem[] mTemp;

        public RefreshRunnable(int i, PlaylistVideoItem[] temp) {
            mIndex = i;
            mTemp = temp;
        }

        @Override
        public void run() {
            mContent.clear();
            mContent.addAll(Arrays.asList(mTemp));

            mAdapter.notifyDataSetChanged();
            mLv.setSelection(mIndex);
        }

    }

    @Override
    public void onConnectionError(String text) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // Clears notUpdate so the next playlist shows the removal. Returning true consumes the
        // long press, so no item click follows.
        notUpdate = false;
        connectionManager.justSend("deleteFromPlaylist", actualZone.zone.ip, mType.ordinal(), ""
                + position);
        return true;
    }

    /**
     * Element-wise comparison through PlaylistVideoItem.equals; a length mismatch returns false
     * before any element is read.
     */
    private boolean isEqual(PlaylistVideoItem[] mTemp) {
        if (mTemp.length != this.mContent.size())
            return false;
        for (int i = 0; i < mTemp.length; i++) {
            if (!(mTemp[i].equals(this.mContent.get(i))))
                return false;
        }
        return true;
    }

    public static FragItemVideo newFragItemVideo(ZoneDeviceMeta.ZoneDevice zone) {
        FragItemVideo f = new FragItemVideo();

        // Zone id as an argument.
        Bundle args = new Bundle();
        // Only the zone id goes into the arguments, under the key "zone".
        args.putInt("zone", zone.id);
        f.setArguments(args);

        return f;
    }

    @Override
    protected ReducedDeviceType getType() {
        // Matches the film type used when looking up the current playing value above.
        return ReducedDeviceType.film;
    }

}
