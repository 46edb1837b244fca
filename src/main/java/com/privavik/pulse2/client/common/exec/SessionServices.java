package com.privavik.pulse2.client.common.exec;

import com.privavik.pulse2.client.common.launcher.LoginResponse;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.RemoteCoreException;
import org.w3c.dom.Element;

/**
 * The session of this process with the server: who is signed in, and signing in without a
 * wizard (as the start does with remembered credentials).
 */
public class SessionServices {

	/** The session key of the signed-in user name, which the server's login answer sets. */
	public static final String USERNAME = "_username"; //$NON-NLS-1$

	/** The session key of the credentials, which the server's login answer sets. */
	public static final String CREDENTIALS = "_credentials"; //$NON-NLS-1$

	private SessionServices() {
	}

	/**
	 * The user name (the e-mail address) the session signed in with, or null when no registered
	 * user is signed in.
	 */
	public static String getUsername() {
		Object username = MaynstallActionServices.getInstance().getSession().get(USERNAME);
		return username instanceof String ? (String) username : null;
	}

	/**
	 * Returns true when the session holds credentials, that is once a login succeeded.
	 */
	public static boolean hasCredentials() {
		return MaynstallActionServices.getInstance().getSession().get(CREDENTIALS) != null;
	}

	/**
	 * Logs in with a user name and password: the password goes out RSA-encrypted with the
	 * server's public key, as the login wizard sends it.
	 *
	 * @throws CoreException when the server cannot be reached, or refuses the login (then the
	 *             status message is the server's reason)
	 */
	public static LoginResponse login(String username, String password) throws CoreException {
		try {
			MaynstallActionRequest request = new MaynstallActionRequest();
			request.setAction("login"); //$NON-NLS-1$
			Element data = request.getRequestData();
			data.setAttribute("_authenticate", Boolean.TRUE.toString()); //$NON-NLS-1$
			data.setAttribute("username", username); //$NON-NLS-1$
			data.setAttribute("password", encrypt(password, getPublicKey())); //$NON-NLS-1$
			data.setAttribute("client_time", Long.toString(System.currentTimeMillis())); //$NON-NLS-1$
			return LoginResponse.fromLoginActionResponse(request.execute(), true);
		} catch (HttpErrorResponse e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		} catch (IOException e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		} catch (RemoteCoreException e) {
			throw new CoreException(e.getStatus());
		}
	}

	/** The server's public key, sent as "modulus:exponent" in hexadecimal. */
	private static PublicKey getPublicKey() throws HttpErrorResponse, IOException, CoreException {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("getPublicKey"); //$NON-NLS-1$
		MaynstallActionResponse response = request.execute();
		String key = response.getResponseData() != null ? response.getResponseData().getAttribute("public_key") : ""; //$NON-NLS-1$ //$NON-NLS-2$
		int colon = key.indexOf(':');
		if (colon < 0)
			throw new CoreException(new Status(IStatus.ERROR, CommonExecActivator.PLUGIN_ID, "The server sent no public key")); //$NON-NLS-1$
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec( //$NON-NLS-1$
					new BigInteger(key.substring(0, colon), 16), new BigInteger(key.substring(colon + 1), 16)));
		} catch (GeneralSecurityException | NumberFormatException e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		}
	}

	/** RSA/ECB/PKCS1 ciphertext of the UTF-8 bytes, in MIME Base64. */
	private static String encrypt(String value, PublicKey key) throws CoreException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); //$NON-NLS-1$
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.getMimeEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		}
	}
}
