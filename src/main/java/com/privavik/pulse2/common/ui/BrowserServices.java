package com.privavik.pulse2.common.ui;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;

/**
 * Opens web links in the external browser of the workbench. As a hyperlink listener it opens
 * the href of the activated link.
 */
public class BrowserServices extends HyperlinkAdapter {

	/**
	 * Opens the link's href. A link that is no URL, or a browser that cannot be opened, is
	 * logged.
	 */
	@Override
	public void linkActivated(HyperlinkEvent e) {
		try {
			openURL(new URL(String.valueOf(e.getHref())));
		} catch (IOException ex) {
			Logger.getLogger(BrowserServices.class.getName()).log(Level.WARNING,
					"Could not open " + e.getHref(), ex); //$NON-NLS-1$
		}
	}

	/**
	 * Opens url in the external browser. Throws an IOException when the browser cannot be
	 * opened.
	 */
	public static void openURL(URL url) throws IOException {
		try {
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(url);
		} catch (PartInitException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
