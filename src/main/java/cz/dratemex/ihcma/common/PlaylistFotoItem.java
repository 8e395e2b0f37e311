/*
 * Photo playlist entries match by path when the other entry has one; otherwise they fall back to
 * the name and playing flag.
 */
package cz.dratemex.ihcma.common;

public class PlaylistFotoItem extends PlaylistItem{
	public String path;
	public String format;
	@Override
	public boolean equals(Object o){
		if(o instanceof PlaylistFotoItem && ((PlaylistFotoItem) o).path != null){
			if(((PlaylistFotoItem) o).path.equals(path)){
				return true;
			}
			return false;
		}else{
			return super.equals(o);
		}
	}
}
