/*
 * Stand-in for a TWAIN scanner source (a device, not rebuilt): it keeps the settings it is given.
 */
package SK.gnome.twain;

public class TwainSource {

	private String name;
	private boolean indicators;
	private boolean feederEnabled;
	private boolean autoFeed;

	public TwainSource(String name) {
		this.name = name;
	}

	public void setIndicators(boolean indicators) {
		this.indicators = indicators;
	}

	public void setFeederEnabled(boolean feederEnabled) {
		this.feederEnabled = feederEnabled;
	}

	public void setAutoFeed(boolean autoFeed) {
		this.autoFeed = autoFeed;
	}

	@Override
	public String toString() {
		return name;
	}
}
