/*
 * Sends a support bundle through SupportBundleUploadRequest and reads the response element. When
 * its success attribute is exactly "true", it returns the data attribute; otherwise it throws
 * BundleUploadException carrying that same attribute.
 */
package com.privavik.pulse.client.common.collab.ui.internal;

import java.io.File;

import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.w3c.dom.Element;

public class SupportBundleUploader {

	public static String uploadBundle(File supportpack, String who, String replyToEmail, String userEmailID, String message, int rmbID) 
			throws Exception {

		SupportBundleUploadRequest request = new SupportBundleUploadRequest(supportpack, who,  replyToEmail, userEmailID, message, rmbID);

			MaynstallActionResponse response = request.execute();
			Element elt = response.getResponseData();
			if ("true".equals(elt.getAttribute("success"))) {
				return elt.getAttribute("data");
			}
			throw new BundleUploadException(elt.getAttribute("data"));
	}

}
