/*
 * Polls the playlist of a zone: each pass calls getPlaylist with the zone's ip and the media
 * type's ordinal, then sends the reply to onPlaylistReceived, wrapped in a fresh ExtendedPlaylist.
 * valueChanged swaps the zone between passes; the pause is 300 ms, or 15 s after a failed call.
 */
package cz.dratemex.ihcma.threads;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.activity.FragItemMultimedia;
import cz.dratemex.ihcma.listeners.PlaylistListener;
import cz.dratemex.ihcma.provider.IPAddressMeta;
import cz.dratemex.ihcma.provider.ZoneMeta;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

public class GetPlaylist extends BasicThread {

    private ZoneMeta.Zone mZone;
    private FragItemMultimedia.MultimediaType type;
    private PlaylistListener listener;

    public GetPlaylist(PlaylistListener listener, ZoneMeta.Zone zone, FragItemMultimedia.MultimediaType type) {
        mZone = zone;
        this.type = type;
        this.listener = listener;

        setName("Playlist");
        startThread();
    }

    public synchronized void valueChanged(Object object) {
        mZone = (ZoneMeta.Zone) object;
    }

    public void run() {
        XMLRPCClient xmlrpcClient = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));

        while (Thread.currentThread() == this.runner) {
            // With a new wrapper on each pass, a failed call sends one whose playlist is null,
            // never the previous list.
            ExtendedPlaylist mResult = new ExtendedPlaylist();
            try {
                mResult.playlist = (Object[]) xmlrpcClient.call("getPlaylist", mZone.ip, type.ordinal());

                fault = false;
            }
            catch (XMLRPCException e) {
                listener.onConnectionError("camGetRecStreamsInfo");
                fault = true;
            }

            try {
                listener.onPlaylistReceived(mResult);
            } catch (NullPointerException ignored) {}

            sleepByFault(fault, 300); // playlist
        }
    }

    /**
     * Wraps the playlist array; playlist is null when the call failed.
     */
    public class ExtendedPlaylist {
        public Object[] playlist;
    }
}
