/*
 * Group variant of the already-collaborating notice: only the message wording changes. The self
 * flag is never set here, so the title is always Already Collaborating.
 */
package com.privavik.pulse.client.common.collab.ui.share.wizard.dialog;

import java.text.MessageFormat;

import org.eclipse.swt.widgets.Shell;

public class AlreadyCollaboratingGroupDialog extends
		AlreadyCollaboratingDialog {

	public AlreadyCollaboratingGroupDialog(Shell parent, String email) {
		super(parent, email);
	}

	@Override
	protected String getAlreadySharedText() {
		return MessageFormat
				.format("Group {0} already has already been sent an invite. To resend an invite, use the Re-send Invite action available under Collaborative Users.",
						email);
	}
}
