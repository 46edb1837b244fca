/*
 * Static helpers that build a support bundle file for a blueprint and upload it with the
 * reporter's contact details.
 */
package com.privavik.pulse.client.common.collab.ui;

import com.privavik.pulse.client.common.collab.ui.internal.SupportBundleBuilder;
import com.privavik.pulse.client.common.collab.ui.internal.SupportBundleUploader;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientUserEmail;

import java.io.File;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;

public class SupportBundleService {

	private SupportBundleService(){}
	
	public static File generateSupportBundle(
			ClientBlueprint blueprint,
			IProgressMonitor monitor
	) throws Exception {
		// The bundle's own builder (internal.SupportBundleBuilder) collects everything for the
		// active user's blueprint.
		SupportBundleBuilder builder = new SupportBundleBuilder(blueprint);
		builder.generate(monitor);
		return builder.getTargetFile();
	}
	
	public static String uploadSupportBundle(File bundleFile, String email, String description, ClientUserEmail clientEmail,
			String additionalEmails, ClientBlueprint blueprint, IProgressMonitor monitor) throws Exception {
		// -1 means no realm; a primary ID like "rmb-17" gives realm 17 after the four-character
		// prefix is dropped.
		int realmID = -1;
		if (blueprint != null && blueprint.getPrimaryID().startsWith("rmb-"))
			realmID = Integer.parseInt(blueprint.getPrimaryID().substring(4));
		// The task is unbounded (-1). The size is shown in MiB with at most one decimal, e.g.
		// 3,145,728 bytes shows as "3".
		monitor.beginTask(MessageFormat.format("Uploading {0} with size {1,number,#.#} MBs",bundleFile.getName(),((double)bundleFile.length())/(1024*1024)), -1);
		final String fromAddress;
		// Without a client email, the from address passed to the uploader is null.
		if (clientEmail != null)
			fromAddress = clientEmail.getEmail();
		else
			fromAddress = null;
		return SupportBundleUploader.uploadBundle(bundleFile, email, description, fromAddress, additionalEmails, realmID);
	}
}
