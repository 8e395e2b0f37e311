/*
 * Callback receiving a camera recording result as a string-to-integer map, plus connection errors.
 */
package cz.dratemex.ihcma.listeners;

import java.util.HashMap;

public interface CameraListener extends BasicListener {

	public void onCameraRecordEvent(HashMap<String, Integer> result);
}
