/*
 * Stand-in for a TWAIN scanner source (a device, not rebuilt): no source is ever listed, so the
 * settings it is given go nowhere.
 */
package SK.gnome.twain;

public class TwainSource {

	public void setIndicators(boolean indicators) {
	}

	public void setFeederEnabled(boolean feederEnabled) {
	}

	public void setAutoFeed(boolean autoFeed) {
	}
}
