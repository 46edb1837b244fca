package com.privavik.pulse2.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class StreamServices {

	/**
	 * Copies in to out until the end of in. Neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
	}
}
