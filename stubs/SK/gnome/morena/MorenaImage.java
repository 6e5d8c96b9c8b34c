/*
 * Stand-in for the image a TWAIN source scans (a device, not rebuilt): with no scanner there is
 * nothing to acquire, so it produces one blank white pixel.
 */
package SK.gnome.morena;

import SK.gnome.twain.TwainSource;

import java.awt.image.MemoryImageSource;

public class MorenaImage extends MemoryImageSource {

	public MorenaImage(TwainSource source) {
		super(1, 1, new int[] { 0xFFFFFFFF }, 0, 1);
	}
}
