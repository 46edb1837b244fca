package com.privavik.pulse.client.contrib.ui.provisional.software;

import java.util.Optional;

import org.eclipse.equinox.p2.metadata.Version;

/**
 * Formats p2 versions for display.
 */
public class VersionFormat {

	/** How much of a version is shown. */
	public static enum VersionFormatStyle {
		/** Major, minor and micro only, e.g. "1.2.3". */
		NO_QUALIFIER,
		/** The whole version, e.g. "1.2.3.v20240101". */
		WITH_QUALIFIER
	}

	/** Shown while a version is still looked for. */
	static final String CALCULATING = "Calculating..."; //$NON-NLS-1$

	/** Shown when no version was found. */
	static final String NOT_AVAILABLE = "Not Available"; //$NON-NLS-1$

	/** Shown for the installed version of a profile, or software, not installed. */
	static final String NOT_INSTALLED = "Not Installed"; //$NON-NLS-1$

	private VersionFormat() {
	}

	/**
	 * The version as text in the style. Without its qualifier, the suffix is appended when the
	 * version had one (e.g. "1.2.3..." for 1.2.3.v20240101 and the suffix "..."); a version that
	 * is not OSGi-like (or the empty version) is shown whole.
	 */
	public static String format(Version version, VersionFormatStyle style, String suffix) {
		if (style == VersionFormatStyle.WITH_QUALIFIER || !version.isOSGiCompatible() || version.getSegmentCount() < 3)
			return version.toString();
		String text = version.getSegment(0) + "." + version.getSegment(1) + "." + version.getSegment(2); //$NON-NLS-1$ //$NON-NLS-2$
		Object qualifier = version.getSegmentCount() > 3 ? version.getSegment(3) : null;
		if (qualifier != null && qualifier.toString().length() > 0 && suffix != null)
			text += suffix;
		return text;
	}

	/**
	 * A version a lazy loader looks for: {@link #CALCULATING} while it is unknown (null),
	 * {@link #NOT_AVAILABLE} when none was found.
	 */
	static String format(Optional<Version> version, VersionFormatStyle style) {
		if (version == null)
			return CALCULATING;
		return version.isPresent() ? format(version.get(), style, "") : NOT_AVAILABLE; //$NON-NLS-1$
	}
}
