/*
 * Gives the wizards shared helpers: progress checks that turn a cancel into InterruptedException,
 * a lookup of the active workbench site, and RSA encryption with a public key fetched from the
 * server. LoginUserWizard.login calls getPublicKey and then encode, so the password is encrypted
 * with the key the server has just sent.
 */
package com.privavik.pulse.client.common.collab.ui.wizards;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.IWorkbenchWindow;

public abstract class PulseWizard extends Wizard {	
	protected void checkAndIncrementMonitor(IProgressMonitor monitor)
		throws InterruptedException
	{
		// Cancel is checked before the work is counted, so a cancelled task does not advance the
		// bar.
		checkMonitor(monitor);
		incrementMonitor(monitor);
	}

	protected void checkMonitor(IProgressMonitor monitor)
		throws InterruptedException
	{
		if (monitor.isCanceled()) {
			throw new InterruptedException();
		}
	}
	
	protected void incrementMonitor(IProgressMonitor monitor)
	{
		monitor.worked(1);
	}	
	
	@SuppressWarnings("restriction")
	protected IWorkbenchSite getSite() {
		IWorkbenchWindow window = CommonCollabUIActivator.getDefault().getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			return null;
		}
		IWorkbenchPage page = window.getActivePage();
		if (page == null) {
			return null;
		}
		IWorkbenchPart part = page.getActivePart();
		if (part == null) {
			return null;
		}
		return part.getSite();
	}
	
	/**
	 * Encrypts the UTF-8 bytes with PKCS#1 v1.5 padding and returns MIME Base64, which breaks
	 * lines every 76 characters. The padding limits input to the key length in bytes minus 11,
	 * e.g. 117 bytes for a 1024-bit key. A longer value or any other failure throws
	 * RuntimeException.
	 */
	protected String encode(String value, RSAPublicKey key) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return java.util.Base64.getMimeEncoder().encodeToString(cipher.doFinal(value.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Returns null when the response has no public_key attribute. HTTP and I/O errors become
	 * CoreException, and a key that cannot be built throws an unchecked exception.
	 */
	protected RSAPublicKey getPublicKey(IProgressMonitor monitor) throws CoreException {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("getPublicKey");
		MaynstallActionResponse response;
		try {
			response = request.execute();
		} catch (HttpErrorResponse e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		} catch (IOException e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		}
		String keyText = response.getResponseData().getAttribute("public_key");
		if (keyText == null) {
			return null;
		}
		// key is sent as "<modulus>:<exponent>", both in hex
		String modulusHex = null, exponentHex = null;
		{
			// Splits at the first colon, so "c5:10001" gives modulus 0xC5 = 197 and exponent
			// 0x10001 = 65537.
			int colon = keyText.indexOf(':');
			modulusHex = keyText.substring(0, colon);
			exponentHex = keyText.substring(colon + 1);
		}
		BigInteger modulus = new BigInteger(modulusHex, 16);
		BigInteger exponent = new BigInteger(exponentHex, 16);
		KeyFactory fact;
		try {
			fact = KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		try {
			return (RSAPublicKey)fact.generatePublic(new RSAPublicKeySpec(modulus, exponent));
		} catch (InvalidKeySpecException e) {
			throw new RuntimeException(e);
		}		
	}
}
