/*
 * Callback delivering a GetPlaylist.ExtendedPlaylist result, plus connection errors.
 */
package cz.dratemex.ihcma.listeners;

import cz.dratemex.ihcma.threads.GetPlaylist;

public interface PlaylistListener extends BasicListener {

	public void onPlaylistReceived(GetPlaylist.ExtendedPlaylist result);
}
