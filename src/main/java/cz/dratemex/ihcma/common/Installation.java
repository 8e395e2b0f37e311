package cz.dratemex.ihcma.common;

import cz.dratemex.ihcma.ITPMApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * An id of this installation: made once and kept in the app's private files, so it stays the same
 * across runs.
 */
public final class Installation {
	private static final String INSTALLATION = "INSTALLATION";

	private Installation() {
	}

	/**
	 * synchronized, so two callers cannot both create the file, each with a different id.
	 */
	public static synchronized String getDeviceId() {
		File file = new File(ITPMApplication.getApplication().getFilesDir(), INSTALLATION);
		try {
			if (!file.exists()) {
				FileOutputStream out = new FileOutputStream(file);
				out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			byte[] bytes = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			int n = in.read(bytes);
			in.close();
			// Math.max turns read's -1 on an empty file into an empty id instead of an exception.
			return new String(bytes, 0, Math.max(n, 0), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
