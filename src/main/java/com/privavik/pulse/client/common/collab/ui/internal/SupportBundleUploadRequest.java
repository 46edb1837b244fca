/*
 * Describes one HTTP upload of a support bundle file. The body holds the trimmed UTF-8 message
 * bytes followed by the file's bytes, and headers give each part's length so the two can be split
 * apart. execute passes the request to the shared client, which uses toWire to write it and parses
 * a MaynstallActionResponse. The response timeout is long because bundle files can be large.
 */
package com.privavik.pulse.client.common.collab.ui.internal;

import com.privavik.pulse2.client.services.IResponseTimeoutProvider;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.IHttpConnectionRequest;
import org.eclipse.maynstall.client.core.IMaynstallRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.MaynstallActionServices;

public class SupportBundleUploadRequest implements IMaynstallRequest, IResponseTimeoutProvider {

	private File toUpload;
	private byte[] message;
	private int rmbID;
	private String who;
	private String replyToEmail;
	private String userEmailID;

	public SupportBundleUploadRequest(File toUpload, String who, String replyToEmail, String userEmailID, String message, int rmbID) {
		this.toUpload = toUpload;
		this.rmbID = rmbID;
		this.who = who;
		this.replyToEmail = replyToEmail;
		this.userEmailID = userEmailID;
		try {
			// Encoding once here makes Message-Length count bytes, not characters; a one-character
			// message of "é" counts as 2. A null message throws NullPointerException.
			this.message = message.trim().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public String getRelativeURL() {
		return "/pulse/support/bundle";
	}

	public Class<?> getResponseClass() {
		return MaynstallActionResponse.class;
	}

	public void setAttemptRetry(boolean attemptRetry) {
		// ignored
	}

	public void toWire(IHttpConnectionRequest connection) throws IOException {
		// The credentials come from the client session's "_credentials" entry.
		connection.setRequestProperty("Pulse-Credentials", (String) MaynstallActionServices.getInstance().getSession()
				.get("_credentials"));
		connection.setRequestProperty("Message-Length", String.valueOf(message.length));
		// Must equal the bytes written below. A 1000-byte file and a 5-byte message give 1005,
		// with Bundle-Length 1000.
		connection.setRequestProperty("Content-Length", String.valueOf(toUpload.length() + message.length));
		connection.setRequestProperty("Bundle-Length", String.valueOf(toUpload.length()));
		if (who != null)
			connection.setRequestProperty("Uploader-Name", who);
		if (replyToEmail != null)
			connection.setRequestProperty("Uploader-ReplyTo", replyToEmail);
		if (userEmailID != null)
			connection.setRequestProperty("Uploader-UserEmail-ID", userEmailID);
		// Zero or a negative ID leaves the header out.
		if (rmbID > 0)
			connection.setRequestProperty("RealmMemberBlueprint-ID", String.valueOf(rmbID));
		OutputStream os = connection.getOutputStream();
		// The message must be written before the file so that the first Message-Length bytes are
		// the message.
		os.write(message);
		InputStream subPostStream = new FileInputStream(toUpload);
		try {
			StreamServices.copy(subPostStream, os);
		} finally {
			subPostStream.close();
		}
		os.flush();
	}

	public MaynstallActionResponse execute() throws HttpErrorResponse, IOException {
		return (MaynstallActionResponse) MaynstallActionServices.getInstance().getMaynstallClient().execute(this);
	}

	public int getResponseTimeout() {
		// 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
		return 30 * 60 * 1000;
	}

}
