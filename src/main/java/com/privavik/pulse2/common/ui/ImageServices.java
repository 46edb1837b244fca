package com.privavik.pulse2.common.ui;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * Scaled images. Each scaled image is made once per source and size and kept for the life of
 * the display, so callers get the same image on every call and must not dispose it.
 */
public class ImageServices {

	/** Scaled copies by source image (identity), then by "widthxheight". */
	private static final Map<Image, Map<String, Image>> SCALED = new IdentityHashMap<Image, Map<String, Image>>();

	/** Decoded and scaled images by image bytes (content), width and height. */
	private static final Map<List<Object>, Image> DECODED = new HashMap<List<Object>, Image>();

	/**
	 * Returns image scaled to width x height.
	 */
	public static synchronized Image createScaled(Image image, int width, int height) {
		Map<String, Image> bySize = SCALED.computeIfAbsent(image, k -> new HashMap<String, Image>());
		String size = width + "x" + height; //$NON-NLS-1$
		Image ret = bySize.get(size);
		if (ret == null || ret.isDisposed()) {
			ret = new Image(image.getDevice(), image.getImageData().scaledTo(width, height));
			bySize.put(size, ret);
		}
		return ret;
	}

	/**
	 * Returns the image encoded in imageData (any format SWT reads, such as PNG or GIF) scaled
	 * to width x height. Bytes that are no image throw an SWTException.
	 */
	public static synchronized Image createScaled(byte[] imageData, int width, int height) {
		List<Object> key = Arrays.asList(ByteBuffer.wrap(imageData.clone()), width, height);
		Image ret = DECODED.get(key);
		if (ret == null || ret.isDisposed()) {
			ImageData data = new ImageData(new ByteArrayInputStream(imageData));
			ret = new Image(Display.getDefault(), data.scaledTo(width, height));
			DECODED.put(key, ret);
		}
		return ret;
	}
}
