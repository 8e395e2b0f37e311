/*
 * Callbacks for shuffle and repeat on/off states and a volume percentage passed as a string.
 */
package cz.dratemex.ihcma.listeners;

public interface MultimediaControlListener extends BasicListener {
	
	public void onShuffleReceived(boolean isOn);
	public void onRepeatReceived(boolean isOn);
	public void onVolumeReceived(String percentage);

}
