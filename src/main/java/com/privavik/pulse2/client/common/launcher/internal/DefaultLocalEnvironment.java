package com.privavik.pulse2.client.common.launcher.internal;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.launcher.state.LastLoginApproach;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What this client remembers on this machine about signing in to one server: whether it signed
 * in anonymously, the e-mail address and password (kept only when the user asks to remember
 * them), how it signed in last, a digest of that login and the user id it got. The next launch
 * signs in with them.
 * <p>
 * The values live in {@code <common base>/servers/<server>.properties} (see
 * {@link PulseClientPaths#getCommonBaseDirectory()}), readable by the user only where the file
 * system allows it. The password is stored as typed: whoever can read the file can read it.
 * Every setter writes the file at once.
 */
public class DefaultLocalEnvironment {

	private static final String ANONYMOUS = "anonymous"; //$NON-NLS-1$
	private static final String EMAIL = "email"; //$NON-NLS-1$
	private static final String PASSWORD = "password"; //$NON-NLS-1$
	private static final String APPROACH = "last.login.approach"; //$NON-NLS-1$
	private static final String DIGEST = "last.login.digest"; //$NON-NLS-1$
	private static final String USER_ID = "last.login.user.id"; //$NON-NLS-1$

	private final URI server;
	private final File file;

	public DefaultLocalEnvironment(URI server) {
		this.server = server;
		this.file = new File(new File(PulseClientPaths.getInstance().getCommonBaseDirectory(), "servers"), //$NON-NLS-1$
				fileName(server));
	}

	/** The server these values are for. */
	public URI getServer() {
		return server;
	}

	public void setAnonymous(boolean anonymous) {
		set(ANONYMOUS, Boolean.toString(anonymous));
	}

	public boolean isAnonymous() {
		return Boolean.parseBoolean(get(ANONYMOUS));
	}

	public void setEmailAddress(String email) {
		set(EMAIL, email);
	}

	/** The remembered e-mail address, or null. */
	public String getEmailAddress() {
		return get(EMAIL);
	}

	public void setPassword(String password) {
		set(PASSWORD, password);
	}

	/** The remembered password, or null. */
	public String getPassword() {
		return get(PASSWORD);
	}

	public void setLastLoginApproach(LastLoginApproach approach) {
		set(APPROACH, approach != null ? approach.name() : null);
	}

	/** How the client signed in last, or null when it never did (or an unknown value is stored). */
	public LastLoginApproach getLastLoginApproach() {
		String value = get(APPROACH);
		if (value == null)
			return null;
		try {
			return LastLoginApproach.valueOf(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Remembers a digest (SHA-256, hexadecimal) of the login, so that a later login can be
	 * recognized as the same one without the server; see {@link #isLastLogin(String, String)}.
	 */
	public void setLastLoginDigest(String email, String password) {
		set(DIGEST, digest(email, password));
	}

	public String getLastLoginDigest() {
		return get(DIGEST);
	}

	/** Returns true when email and password are those of the remembered last login. */
	public boolean isLastLogin(String email, String password) {
		String digest = get(DIGEST);
		return digest != null && digest.equals(digest(email, password));
	}

	public void setLastLoginUserId(int userId) {
		set(USER_ID, Integer.toString(userId));
	}

	/** The user id of the last login, or -1. */
	public int getLastLoginUserId() {
		String value = get(USER_ID);
		try {
			return value != null ? Integer.parseInt(value) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Returns true when an e-mail address and a password are remembered for a registered login.
	 */
	public boolean hasStoredCredentials() {
		Properties values = load();
		return !Boolean.parseBoolean(values.getProperty(ANONYMOUS)) && values.getProperty(EMAIL) != null
				&& values.getProperty(PASSWORD) != null;
	}

	/**
	 * Forgets the remembered login: the address, password, digest, approach and user id.
	 */
	public void forgetCredentials() {
		synchronized (DefaultLocalEnvironment.class) {
			Properties values = load();
			for (String key : new String[] { ANONYMOUS, EMAIL, PASSWORD, APPROACH, DIGEST, USER_ID })
				values.remove(key);
			store(values);
		}
	}

	private String get(String key) {
		return load().getProperty(key);
	}

	private void set(String key, String value) {
		synchronized (DefaultLocalEnvironment.class) {
			Properties values = load();
			if (value == null)
				values.remove(key);
			else
				values.setProperty(key, value);
			store(values);
		}
	}

	private Properties load() {
		Properties values = new Properties();
		synchronized (DefaultLocalEnvironment.class) {
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					values.load(in);
				} catch (IOException e) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not read " + file, e); //$NON-NLS-1$
				}
			}
		}
		return values;
	}

	/** Writes a new file beside the old one and moves it into place. */
	private void store(Properties values) {
		File dir = file.getParentFile();
		try {
			Files.createDirectories(dir.toPath());
			File temp = File.createTempFile("servers", ".tmp", dir); //$NON-NLS-1$ //$NON-NLS-2$
			if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) //$NON-NLS-1$
				Files.setPosixFilePermissions(temp.toPath(), PosixFilePermissions.fromString("rw-------")); //$NON-NLS-1$
			try (OutputStream out = new FileOutputStream(temp)) {
				values.store(out, "Sign-in of this client to " + server); //$NON-NLS-1$
			}
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new IllegalStateException("Could not write " + file, e); //$NON-NLS-1$
		}
	}

	/** A file name for the server, for example "http_127.0.0.1_18080.properties". */
	private static String fileName(URI server) {
		StringBuilder name = new StringBuilder(String.valueOf(server.getScheme())).append('_')
				.append(server.getHost()).append('_').append(server.getPort());
		String path = server.getPath();
		if (path != null && path.length() > 1)
			name.append(path);
		return name.toString().replaceAll("[^A-Za-z0-9._-]", "_") + ".properties"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static String digest(String email, String password) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
			byte[] hash = sha.digest((String.valueOf(email).trim().toLowerCase() + '\n' + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash)
				hex.append(String.format("%02x", b & 0xff)); //$NON-NLS-1$
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
