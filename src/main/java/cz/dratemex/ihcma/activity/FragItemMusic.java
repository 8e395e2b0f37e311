/*
 * Music fragment built on FragItemMultimedia: created with a zone id argument, it chooses audio or
 * squeeze from the zone in customize and, once the service connects, registers for playlist events
 * and binds a MusicAdapter over mContent. Each received playlist is parsed off the UI thread into
 * PlaylistItem entries, marking the playing track and giving it a duration from the activity's
 * current playlist value. A RefreshRunnable then replaces mContent on the UI thread and moves the
 * list selection when the playing track changed. Tapping an entry jumps to it and long-pressing
 * deletes it.
 */
package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cz.dratemex.ihcma.common.PlaylistItem;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.listeners.PlaylistListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.provider.ZoneDeviceMeta;
import cz.dratemex.ihcma.threads.GetPlaylist;
import cz.dratemex.ihcma.view.MusicAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class FragItemMusic extends FragItemMultimedia implements PlaylistListener, AdapterView.OnItemLongClickListener {
    private MusicAdapter mAdapter;
    private ArrayList<PlaylistItem> mContent;
    /**
     * Index of the playing track at the last refresh; starts at 0, and -1 means no track was found
     * playing.
     */
    private int lastPlayedIndex;
    private PlaylistItem[] temp;

    public FragItemMusic() {
        mContent = new ArrayList<PlaylistItem>();
    }

    /**
     * Only the zone id is stored in the arguments, so the fragment can be recreated from its
     * Bundle.
     */
    public static FragItemMusic newFragItemMusic(ZoneDeviceMeta.ZoneDevice device) {
        FragItemMusic f = new FragItemMusic();

        // Supply the zone id as an argument.
        Bundle args = new Bundle();
        args.putInt("zone", device.id);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void notifyFileManager(FragFileManager frag) {
        frag.setMultimediaType(mType);
        frag.setZone(actualZone.zone);
    }

    @Override
    public void onPlaylistReceived(GetPlaylist.ExtendedPlaylist el) {
        if (getActivity() == null)
            return;
        if (el == null || el.playlist == null)
            return;
        // A fresh array is built for each playlist and handed to RefreshRunnable.
        temp = new PlaylistItem[el.playlist.length];
        Object[] currentPlaylist = ((ActivityMultimedia) getActivity()).getCurrrentPlaylistValue(actualZone.zone.name, ReducedDeviceType.music);
        int index = 0;
        int chosenIndex = -1;
        for (Object name : el.playlist) {
            PlaylistItem item = new PlaylistItem();
            String s = (String) name;

            // a leading '#' marks the track currently playing
            item.isPlaying = s.charAt(0) == '#';

            // Example: "#/music/a.b/song.mp3" loses the '#', is cut after the last '/' to
            // "song.mp3", then the extension is dropped, leaving "song".
            item.name = s.replace("#", "");
            item.name = item.name.substring(item.name.lastIndexOf("/") + 1);
            if (item.name.lastIndexOf(".") != -1)
                item.name = item.name.substring(0, item.name.lastIndexOf("."));

            // Duration is attached only when the activity's current playlist value exists and its
            // first element is "" or "Music"; its second element is the duration text.
            if (item.isPlaying && currentPlaylist != null && (currentPlaylist[0].equals("") || currentPlaylist[0].equals("Music"))) {
                item.setDuration((String) currentPlaylist[1]);
                chosenIndex = index;
            }
            temp[index] = item;
            index++;
        }
        // Parsing still runs, but the list is left untouched while the user is touching it.
        if (notUpdate)
            return;
        // The selection is moved only when the playing index changed; otherwise -1 is passed so
        // the list keeps its position.
        if (lastPlayedIndex != chosenIndex) {
            lastPlayedIndex = chosenIndex;
            getActivity().runOnUiThread(new RefreshRunnable(lastPlayedIndex, temp));
            return;
        }
        getActivity().runOnUiThread(new RefreshRunnable(-1, temp));

    }

    @Override
    public void onPause() {
        super.onPause();
        if (connectionManager != null)
            connectionManager.unregisterPlaylistEvents();
    }

    @Override
    void onServiceConnected(ConnectionService service) {
        super.onServiceConnected(service);
        service.registerPlaylistEvents(this, actualZone.zone, mType);
        // The adapter wraps mContent itself, so RefreshRunnable's clear and addAll change what it
        // shows.
        mAdapter = new MusicAdapter(getActivity(),
                mContent);
        mLv.setAdapter(mAdapter);
        mLv.setOnItemClickListener(this);
        mLv.setOnItemLongClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        notUpdate = false;
        // mType is only audio or squeeze here, whose ordinals 0 and 1 equal the codes from
        // multimediaTypeToReduces.
        connectionManager.justSend("goto", actualZone.zone.ip,
                mType.ordinal(), "" + position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        notUpdate = false;
        connectionManager.justSend("deleteFromPlaylist", actualZone.zone.ip,
                mType.ordinal(), "" + position);
        // Returning true consumes the long press, so it is not also handled as a tap.
        return true;
    }

    @Override
    protected void customize() {
        mType = actualZone.zone.squeeze ? MultimediaType.squeeze : MultimediaType.audio;
    }

    @Override
    protected ReducedDeviceType getType() {
        return ReducedDeviceType.music;
    }

    /**
     * Runs on the UI thread because it changes mContent, which the adapter reads while drawing.
     */
    private final class RefreshRunnable implements Runnable {
        private int mIndex;
        private PlaylistItem[] mTemp;

        public RefreshRunnable(int index, PlaylistItem[] temp) {
            mIndex = index;
            mTemp = temp;
        }

        public void run() {
            mContent.clear();
            mContent.addAll(Arrays.asList(mTemp));
            mAdapter.notifyDataSetChanged();
            mLv.setSelection(mIndex);
        }
    }

}
