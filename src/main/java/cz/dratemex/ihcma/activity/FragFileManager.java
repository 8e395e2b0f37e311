/*
 * Browses media folders on a remote server for one multimedia type and zone, and sends playback or
 * playlist commands for chosen files. setMultimediaType must run after onCreateView, since it sets
 * the list's adapter, and before onServiceConnected, which requests a listing of
 * actualFolder.path; setZone must come before file clicks of non-TV types. Navigation sends
 * "getFilesAndDirs" and updates actualFolder, and onGet rebuilds the shared mContent from the
 * reply, filtered by the type's extensions. For TV, picking a file also schedules reloadPlaying to
 * refresh the detail fragment's now-playing info.
 */
package cz.dratemex.ihcma.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.FileList;
import cz.dratemex.ihcma.common.ImmFile;
import cz.dratemex.ihcma.listeners.SendGetListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.provider.ZoneMeta;
import cz.dratemex.ihcma.view.FileAdapter;

import java.util.ArrayList;

public class FragFileManager extends FragRoot implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SendGetListener {

    /**
     * Extension lists matched against the lower-cased file name in onGet; a file is listed if its
     * name ends with any entry.
     */
    private final String[] SUPPORTED_MUSIC = {".aac", ".aaiff", ".flac", ".m4a", ".mp3"
            , ".ogg", ".wav", ".wmv", ".wma", ".m3u"};

    private final String[] SUPPORTED_VIDEO = {".m3u", ".tv", ".hd", ".avi", ".mpg", ".mp4",
            ".mkv", ".ts", ".vob", ".dvd", ".wmv", ".wm", ".mov", ".3gp"};

    private final String[] SUPPORTED_FOTO = {".jpg", ".png", ".bmp", ".gif"};

    /**
     * Listing roots; onGet compares actualFolder.path with the chosen root by exact string
     * equality to decide whether to add the up and all entries.
     */
    private final String ROOT_PATH_MUSIC = "/home/imm/Music/";
    private final String ROOT_PATH_TV = "/home/imm/Television/";
    private final String ROOT_PATH_FOTO = "/home/imm/Pictures/";
    private final String ROOT_PATH_VIDEO = "/home/imm/Video/";
    /**
     * Backing list shared with the adapter; it also carries currentPlaying and the
     * hasFolders/hasFiles flags that onGet uses for placing entries.
     */
    private final FileList mContent = new FileList();

    private FileAdapter mAdapter;

    private ListView lv;
    private ViewSwitcher mSwitcher;
    private OnFileManagerClickListener fileListener;
    private ConnectionService connectionManager;
    private String rootPath;
    /**
     * Folder whose listing was last requested; onGet builds every entry's path from it, so it must
     * be updated when a new listing is requested.
     */
    private ImmFile actualFolder;
    private String[] filter;
    private FragItemMultimedia.MultimediaType mType;
    private ZoneMeta.Zone mZone;
    /**
     * Used to delay reloadPlaying and to cancel a pending run.
     */
    private Handler mHandler = new Handler();

    /**
     * Refreshes the TV detail fragment's now-playing info. It assumes R.id.zoneDetail holds a
     * FragItemTv; this fragment sits inside it, so it is looked up in the activity's manager.
     */
    private Runnable reloadPlaying = new Runnable() {

        @Override
        public void run() {
            FragItemTv item = (FragItemTv) getActivity().getSupportFragmentManager().findFragmentById(R.id.zoneDetail);
            item.reloadPlaying();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {

        FrameLayout frame = (FrameLayout) inflater.inflate(R.layout.file_manager, parent, false);
        lv = (ListView) frame.findViewById(R.id.fileManagerList);
        mSwitcher = (ViewSwitcher) frame.findViewById(R.id.fileManagerSwitcher);
        lv.setOnItemClickListener(this);
        // The switcher is shown while the list is empty; onConnectionError flips it to its next
        // child.
        lv.setEmptyView(mSwitcher);
        return frame;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        ImmFile item = (ImmFile) parent.getAdapter().getItem(position);
        switch (item.type) {
            case all:
            case file:
                switch (mType) {
                    case tv:
                        fileListener.onFileManagerItemClick((ImmFile) item);
                        // Cancelling before posting keeps only one pending refresh, run 10 seconds
                        // after the last TV pick.
                        mHandler.removeCallbacks(reloadPlaying);
                        mHandler.postDelayed(reloadPlaying, 10000);
                        // Marks the picked channel by name so the adapter can highlight it after
                        // the redraw below.
                        mContent.currentPlaying = item.name;
                        connectionManager.epgChanged(item.serverName);
                        mAdapter.notifyDataSetChanged();
                        break;
                    default:
                        // Other types queue the file on the zone's player; the type is sent as its
                        // enum ordinal, so the enum's order is part of the protocol.
                        connectionManager.justSend("addToPlaylist", mZone.ip, mType.ordinal(), item.serverName);
                        break;
                }
                break;
            case folder:
                // A folder's serverName is used as the path to list and as the new actualFolder's
                // path.
                connectionManager.sendGet("getFilesAndDirs", item.serverName);
                actualFolder = new ImmFile(item.name, ImmFile.FileType.folder, item.serverName, null);
                break;
            case up:
                connectionManager.sendGet("getFilesAndDirs", item.serverName);
                // The display name is cut from the up entry's serverName; for
                // "/home/imm/Music/Rock/" cutName gives "Rock".
                actualFolder = new ImmFile(cutName(item.serverName), ImmFile.FileType.folder, item.path, null);
                break;
        }
    }

    @Override
    void onServiceConnected(ConnectionService connectionService) {
        this.connectionManager = connectionService;
        connectionManager.registerSendGetEvents(this);
        // Needs actualFolder, which setMultimediaType creates.
        connectionManager.sendGet("getFilesAndDirs", actualFolder.path);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (connectionManager != null) connectionManager.unregisterSendGetEvents(this);
        // Removes the pending refresh so it does not run after the fragment is paused.
        mHandler.removeCallbacks(reloadPlaying);
    }

    @Override
    public void onConnectionError(String message) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mSwitcher.showNext();
            }
        });
    }

    @Override
    public void onGet(Object result, int cmdId) {
        if (result == null || getActivity() == null) return;
        switch (cmdId) {
            // response to "getFilesAndDirs"
            case 6:
                // The reply holds two arrays: folder names at index 0 and file names at index 1.
                Object[] data = (Object[]) result;
                Object[] folders = (Object[]) data[0];
                Object[] files = (Object[]) data[1];
                mContent.clear();
                String name;
                for (Object folder : folders) {
                    name = (String) folder;
                    // Names starting with a dot are skipped as hidden folders.
                    if (!name.startsWith(".")) {
                        mContent.add(new ImmFile((String) folder, ImmFile.FileType.folder, actualFolder.path, null));
                        mContent.hasFolders = true;
                    }
                }
                // The labelled continue moves to the next file after the first matching extension,
                // so each file is added at most once.
                L:
                for (Object fileName : files) {
                    for (String filter : filter) {
                        String file = (String) fileName;
                        if (file.toLowerCase().endsWith(filter)) {
                            mContent.add(new ImmFile((String) fileName, ImmFile.FileType.file, actualFolder.path, filter));
                            mContent.hasFiles = true;
                            continue L;
                        }
                    }
                }
                // Below the root an "all" entry is inserted after the last folder when files exist
                // and the type is not TV, then a "..." up entry goes to the top with the parent
                // path.
                if (!actualFolder.path.equals(rootPath)) {
                    if (mContent.hasFiles && mType != FragItemMultimedia.MultimediaType.tv)
                        mContent.add(mContent.getLastFolderPosition(mContent.hasFolders), new ImmFile(actualFolder.name,
                                ImmFile.FileType.all, actualFolder.path, null));
                    mContent.add(0, new ImmFile("...", ImmFile.FileType.up, actualFolder.getUpPath(), null));
                }
                mAdapter.notifyDataSetChanged();
                // Below the root, the list scrolls to the playing item, or to the top when none
                // matches.
                if (!actualFolder.path.equals(rootPath)) lv.setSelection(getCurrentPlayingPosition());
                break;
            default:
                return;
        }
    }

    /**
     * Returns the index of the last entry whose name equals currentPlaying, or 0 when none does.
     */
    private int getCurrentPlayingPosition() {
        int index = 0;
        for (int i = 0; i < mContent.size(); i++) {
            ImmFile item = mContent.get(i);
            if (item.name.equals(mContent.currentPlaying)) index = i;
        }
        return index;
    }

    public void setMultimediaType(FragItemMultimedia.MultimediaType type) {
        mType = type;
        // The adapter wraps the shared mContent, so later changes only need notifyDataSetChanged.
        mAdapter = new FileAdapter(getActivity(), mContent, mType);
        lv.setAdapter(mAdapter);
        switch (mType) {
            // Squeeze and audio share the music root and extensions; long-click is wired only for
            // TV, photo and video.
            case squeeze:
            case audio:
                rootPath = ROOT_PATH_MUSIC;
                filter = SUPPORTED_MUSIC;
                break;
            case tv:
                rootPath = ROOT_PATH_TV;
                filter = SUPPORTED_VIDEO;
                lv.setOnItemLongClickListener(this);
                break;
            case photo:
                rootPath = ROOT_PATH_FOTO;
                filter = SUPPORTED_FOTO;
                lv.setOnItemLongClickListener(this);
                break;
            case video:
                rootPath = ROOT_PATH_VIDEO;
                filter = SUPPORTED_VIDEO;
                lv.setOnItemLongClickListener(this);
                break;
        }
        // The listing starts at the type's root folder.
        actualFolder = new ImmFile("ROOT", ImmFile.FileType.folder, rootPath, null);
    }

    public void setFileListener(OnFileManagerClickListener listener) {
        fileListener = listener;
    }

    /**
     * Drops the trailing character, expected to be "/", and keeps the last path segment:
     * "/a/b/Rock/" gives "Rock".
     */
    private String cutName(String name) {
        name = name.substring(0, name.length() - 1);
        return name.substring(name.lastIndexOf("/") + 1);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        ImmFile item = (ImmFile) parent.getAdapter().getItem(position);
        // Returning false leaves folder, up and all entries unconsumed, so nothing is played for
        // them.
        switch (item.type) {
            case up:
            case folder:
            case all: //nelze poslat play video
                return false;
            default:
                break;
        }
        switch (mType) {
            case photo:
                Intent imageViewer = new Intent(getActivity(), ActivityImage.class);
                imageViewer.putExtra("image", item);
                // The viewer receives the pressed image and a copy of every current entry, so it
                // can page through the folder.
                imageViewer.putParcelableArrayListExtra("images", new ArrayList<ImmFile>(mContent));
                getActivity().startActivity(imageViewer);
                break;
            case tv:
                fileListener.onFileManagerItemClick((ImmFile) item);
                mHandler.removeCallbacks(reloadPlaying);
                mContent.currentPlaying = item.name;
                mAdapter.notifyDataSetChanged();
                connectionManager.epgChanged(item.serverName);
            default:
                connectionManager.justSend("playVideo", mZone.ip, item.serverName);
                break;
        }
        if (fileListener != null) fileListener.onFileManagerItemClick((ImmFile) item);
        return true;
    }

    /**
     * Jumps to the folder holding the given file and lists it; for "/home/imm/Music/Rock/song.mp3"
     * the folder is named "Rock" with path "/home/imm/Music/Rock/".
     */
    public void changeFolder(String path) {
        String temp = path.substring(0, path.lastIndexOf("/") + 1);
        temp = temp.substring(0, temp.lastIndexOf("/"));
        temp = temp.substring(temp.lastIndexOf("/") + 1);
        actualFolder = new ImmFile(temp, ImmFile.FileType.folder, path.substring(0, path.lastIndexOf("/") + 1), null);
        connectionManager.sendGet("getFilesAndDirs", actualFolder.path);
    }

    /**
     * Takes the last path segment minus its final extension as currentPlaying ("/a/b/song.mp3"
     * gives "song") and redraws on the UI thread, so it can be called from another thread.
     */
    public void updateCurrentPlaying(String path) {
        String result = path.substring(path.lastIndexOf("/") + 1, path.length());
        if (result.lastIndexOf(".") != -1) mContent.currentPlaying = result.substring(0, result.lastIndexOf("."));
        else mContent.currentPlaying = result;
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                lv.setSelection(getCurrentPlayingPosition());
            }
        });
    }

    public interface OnFileManagerClickListener {
        public void onFileManagerItemClick(ImmFile result);
    }

    /**
     * The zone's ip is the target of the addToPlaylist and playVideo commands.
     */
    public void setZone(ZoneMeta.Zone mZone) {
        this.mZone = mZone;
    }
}
