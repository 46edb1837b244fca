package com.privavik.pulse.client.contrib.ui;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

/**
 * What a support bundle contributor may add to the bundle being built: files, directories and
 * streams, each under an entry name of the zip. The builder's zip is open only while it generates.
 */
public interface ISupportBundleBuilder {

	void addDirectoryListing(File directory, String fileName) throws IOException;

	void addDirectory(File directory, String entryName, FilenameFilter filenameFilter) throws IOException;

	void addDirectory(File directory, String entryName) throws IOException;

	void addDirectory(File directory, String entryName, boolean recursive) throws IOException;

	void addDirectory(File directory, String entryName, boolean recursive, FilenameFilter filenameFilter)
			throws IOException;

	/** A missing or non-regular file is skipped. */
	void addFile(File file, String entryName) throws IOException;

	void addStream(InputStream in, String entryName) throws IOException;
}
