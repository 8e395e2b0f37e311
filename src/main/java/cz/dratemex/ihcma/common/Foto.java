/*
 * Works as a value key: two requests match only when the path and both sizes match, so the same
 * photo at another size is a separate cache entry.
 */
package cz.dratemex.ihcma.common;

/**
 * A photo thumbnail request; the key of FotoManager's cache.
 */
public class Foto {
	public String mPath;
	public int mWidth;
	public int mHeight;

	public Foto(String path, int width, int height) {
		mPath = path;
		mWidth = width;
		mHeight = height;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Foto)) {
			return false;
		}
		Foto f = (Foto) o;
		return f.mWidth == mWidth && f.mHeight == mHeight && (mPath == null ? f.mPath == null : mPath.equals(f.mPath));
	}

	@Override
	public int hashCode() {
		// Agrees with equals; a null path adds 0.
		return (mPath == null ? 0 : mPath.hashCode()) * 31 + mWidth * 7 + mHeight;
	}
}
