package cz.dratemex.ihcma.common;

public class PlaylistItem {
	public String name;
	public boolean isPlaying;
	/**
	 * Progress of the playing item in percent, shown by the item's seek bar.
	 */
	public int duration;

	/**
	 * Takes the progress from a zone status "title - progress": a percentage ("42" or "42%") or
	 * "elapsed/total" times ("1:05/3:20"); anything else gives 0.
	 */
	public void setDuration(String status) {
		duration = 0;
		if (status == null) {
			return;
		}
		// Only the text after the last "-" counts, so dashes in the title do no harm.
		String p = status.substring(status.lastIndexOf("-") + 1).replace("%", "").trim();
		try {
			if (p.contains("/")) {
				int total = seconds(p.substring(p.indexOf("/") + 1));
				// Example: "1:05/3:20" is 65 of 200 seconds, which gives 32. A zero total gives 0.
				duration = total > 0 ? seconds(p.substring(0, p.indexOf("/"))) * 100 / total : 0;
			} else {
				duration = Integer.parseInt(p);
			}
		} catch (NumberFormatException e) {
			duration = 0;
		}
	}

	private static int seconds(String time) {
		int s = 0;
		for (String part : time.trim().split(":")) {
			s = s * 60 + Integer.parseInt(part.trim());
		}
		return s;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PlaylistItem)) {
			return false;
		}
		PlaylistItem p = (PlaylistItem) o;
		return p.isPlaying == isPlaying && (name == null ? p.name == null : name.equals(p.name));
	}

	@Override
	public int hashCode() {
		return (name == null ? 0 : name.hashCode()) + (isPlaying ? 1 : 0);
	}
}
