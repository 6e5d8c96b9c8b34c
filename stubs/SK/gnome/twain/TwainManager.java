/*
 * Stand-in for the TWAIN scanner driver (a device, not rebuilt): no scanner is attached here, so
 * the list of sources is empty.
 */
package SK.gnome.twain;

public class TwainManager {

	public static TwainSource[] listSources() {
		return new TwainSource[0];
	}
}
