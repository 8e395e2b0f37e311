/*
 * Playlist video entry that equals another video entry with the same non-null path, otherwise
 * deferring to the parent's equality.
 */
package cz.dratemex.ihcma.common;

public class PlaylistVideoItem extends PlaylistItem{
	public String path;
	public String format;
	@Override
	public boolean equals(Object o){
		if(o instanceof PlaylistVideoItem && ((PlaylistVideoItem) o).path != null){
			if(((PlaylistVideoItem) o).path.equals(path)){
				return true;
			}
			return false;
		}else{
			return super.equals(o);
		}
	}
}
