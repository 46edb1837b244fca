/*
 * Requests a GUID for a lineup from a remote action service. It first stores the machine
 * fingerprint in the shared session under "pulse.machine.id", then sends a "generateGUID" request
 * whose data holds one "guid" element asking to allocate a lineup GUID. A failed execution is
 * retried after a 250 ms pause. The value comes from the first "guid" element in the response and
 * is returned only if that element is marked authorized.
 */
package com.privavik.pulse.client.common.collab.ui.actions;

import com.privavik.pulse.client.common.shortcut.PlatformServices;

import java.io.IOException;

import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GUIDAllocationService {
	public static String allocateGUIDForLineup() throws Exception {
		String machineFingerprint = PlatformServices.getInstance().getMachineFingerprint();
		MaynstallActionServices.getInstance().getSession().put("pulse.machine.id", machineFingerprint);
		int retries = 4;
		while (true) {
		// The request is rebuilt on every pass, so each retry sends a new request object.
		MaynstallActionRequest req = new MaynstallActionRequest();
		req.setAction("generateGUID");
		Element guid_alloc = req.getRequestData().getOwnerDocument().createElement("guid");
		req.getRequestData().appendChild(guid_alloc);
		guid_alloc.setAttribute("generate_action", "allocate");
		guid_alloc.setAttribute("oneinstall_lineup", "true");
		req.getRequestData().appendChild(guid_alloc);
		
		MaynstallActionResponse response;
		try {
			response = req.execute();
		} catch (Exception e) {
			// retries starts at 4, so at most four executions are tried: the first three failures
			// sleep and loop, and the fourth rethrows its exception to the caller.
			if (--retries == 0)
				throw e;
			Thread.sleep(250);
			continue;
		}
		Element resp_guid_alloc = null;
		// Only direct children of the response data are searched, and the first Element tagged
		// "guid" is taken.
		NodeList children = response.getResponseData().getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (!(child instanceof Element))
				continue;
			if (!((Element)child).getTagName().equals("guid"))
				continue;
			resp_guid_alloc = (Element)child;
			break;
		}
		String result = resp_guid_alloc.getAttribute("value");
		// The authorized attribute must be exactly "true"; a missing attribute reads as an empty
		// string and also fails this check.
		if (!"true".equals(resp_guid_alloc.getAttribute("authorized"))) {
			throw new IOException("Unable to allocate GUID for logged in user");
		}
		return result;
		}
	}	
}
