package cz.dratemex.ihcma.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An entry of the multimedia file browser. path is the folder it lies in, ending with "/";
 * serverName is the full path the server takes for it.
 */
public class ImmFile implements Parcelable {
	public enum FileType {
		folder, file, all, up
	}

	public String name;
	public FileType type;
	public String path;
	public String serverName;

	/**
	 * @param filter the extension the file name matched (files only), cut from the shown name
	 */
	public ImmFile(String name, FileType type, String path, String filter) {
		this.type = type;
		this.path = path;
		switch (type) {
			case folder:
				this.name = name;
				// Example: path "/music/" and name "rock" give "/music/rock/".
				serverName = path + name + "/";
				break;
			case file:
				// The name must end with filter. Example: "song.mp3" with ".mp3" shows "song",
				// while serverName keeps the extension.
				this.name = name.substring(0, name.length() - filter.length());
				serverName = path + name;
				break;
			default:
				this.name = name;
				// For all and up entries, serverName is the folder itself.
				serverName = path;
				break;
		}
	}

	private ImmFile(Parcel in) {
		name = in.readString();
		// The type travels as its ordinal, so FileType's order must not change between writing and
		// reading.
		type = FileType.values()[in.readInt()];
		path = in.readString();
		serverName = in.readString();
	}

	/**
	 * The parent folder of path, ending with "/".
	 */
	public String getUpPath() {
		// path must end with "/". Example: "/music/rock/" gives "/music/".
		String p = path.substring(0, path.length() - 1);
		return p.substring(0, p.lastIndexOf("/") + 1);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ImmFile && ((ImmFile) o).type == type && ((ImmFile) o).serverName.equals(serverName);
	}

	@Override
	public int hashCode() {
		return serverName.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(type.ordinal());
		dest.writeString(path);
		dest.writeString(serverName);
	}

	public static final Parcelable.Creator<ImmFile> CREATOR = new Parcelable.Creator<ImmFile>() {
		@Override
		public ImmFile createFromParcel(Parcel in) {
			return new ImmFile(in);
		}

		@Override
		public ImmFile[] newArray(int size) {
			return new ImmFile[size];
		}
	};
}
