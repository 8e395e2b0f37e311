package cz.dratemex.ihcma.common;

import java.util.ArrayList;

/**
 * The file browser's listing: folders first, then files.
 */
public class FileList extends ArrayList<ImmFile> {
	private static final long serialVersionUID = 1L;
	/**
	 * Base name (without extension) of the file playing now.
	 */
	public String currentPlaying;
	public boolean hasFolders;
	public boolean hasFiles;

	/**
	 * The index just after the last folder entry, or 0 when there is none.
	 */
	public int getLastFolderPosition(boolean hasFolders) {
		// The argument, not the field, decides the search. Example: folder, folder, file gives 2.
		int position = 0;
		if (hasFolders) {
			for (int i = 0; i < size(); i++) {
				if (get(i).type == ImmFile.FileType.folder) position = i + 1;
			}
		}
		return position;
	}

	@Override
	public void clear() {
		// The flags describe the contents, so they are reset with them.
		super.clear();
		hasFolders = false;
		hasFiles = false;
	}
}
