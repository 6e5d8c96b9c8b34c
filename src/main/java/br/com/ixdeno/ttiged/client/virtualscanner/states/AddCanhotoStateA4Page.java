package br.com.ixdeno.ttiged.client.virtualscanner.states;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.ttiged.persistence.User;
import br.com.ixdeno.ttiocr.engine.OCRProcessA4Page;
import br.com.ixdeno.ttiocr.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

/**
 * State for a full A4 page holding several canhotos: each cut-out image goes through
 * AddCanhotoState, then this state is restored for the next page.
 */
public class AddCanhotoStateA4Page extends ScannerState {

	private ImageUtil util = new ImageUtil();
	public AddCanhotoStateA4Page(ProcessDocumentContext context) {
		super(context);
	}

	@Override
	public Hashtable<String, Object> process(User user, byte[] imagebytes,
			String jobid, Hashtable<String, Object> props) throws Exception {
		try {

			if(imagebytes != null){
				OCRProcessA4Page proc = new OCRProcessA4Page(imagebytes);
				proc.process();
				Vector<BufferedImage> canhotos = proc.getImages();
				// Each image is processed through whatever state is current, so a fresh
				// AddCanhotoState is set first. If any step throws, the error is logged and passed
				// on, and this state is still restored for the next page.
				context.setState(new AddCanhotoState(context));
				try {
					for (BufferedImage image : canhotos) {
						context.getState().process(user, util.writeImage(image), jobid, props);
					}
				} finally {
					context.setState(new AddCanhotoStateA4Page(context));
				}
			}
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			// the caller learns that the page was not stored whole
			throw e;
		}

		return null;
	}

}
