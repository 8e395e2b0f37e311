package cz.dratemex.ihcma.common;

import cz.dratemex.ihcma.Constants;
import cz.dratemex.ihcma.ITPMApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Enum singleton over the licence file in the app's private files. The file holds the machine id
 * and the code the licence server accepted; only setRegistred writes it.
 */
public enum LicenceManager {
	INSTANCE;

	public enum RegState {
		notRegistred, registred, registredNeedReinit
	}

	/**
	 * A stored licence counts only for the machine id it was accepted for; with another id it
	 * must be sent to the server again.
	 */
	public RegState isRegistred() {
		String[] stored = getCodeFromFile();
		if (stored == null) {
			return RegState.notRegistred;
		}
		// With a different stored id, the code must be sent again for this installation's id.
		return stored[0].equals(Installation.getDeviceId()) ? RegState.registred : RegState.registredNeedReinit;
	}

	/**
	 * @return {machineId, code}, or null when no licence is stored
	 */
	public String[] getCodeFromFile() {
		File file = getFile();
		if (!file.exists()) {
			return null;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			// Line one is the machine id and line two the code, as setRegistred writes them.
			String[] stored = { reader.readLine(), reader.readLine() };
			reader.close();
			// A missing line or an empty code counts as no licence, and so does a read error.
			return stored[0] == null || stored[1] == null || stored[1].length() == 0 ? null : stored;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Stores a code the licence server accepted for the machine id.
	 */
	public void setRegistred(String code, String machineId) {
		try {
			// Replaces any stored licence. A failed write is only logged; the caller is not told.
			FileOutputStream out = new FileOutputStream(getFile());
			out.write((machineId + "\n" + code + "\n").getBytes(StandardCharsets.UTF_8));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private File getFile() {
		return new File(ITPMApplication.getApplication().getFilesDir(), Constants.Licence);
	}
}
