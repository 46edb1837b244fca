package com.privavik.pulse.client.common.collab.ui.tab.software;

/**
 * Text put into FormText markup that is parsed with tags on.
 */
final class FormMarkup {

	private FormMarkup() {
	}

	/**
	 * Escapes the characters that have meaning in form markup, so the text shows as written;
	 * null gives "null", as StringBuffer.append does.
	 */
	static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
