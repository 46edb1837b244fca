/*
 * Shows the signed-in user's Freelance Team Edition license status in a section. The section has a
 * refresh toolbar action and a fixed promotional text with portal links. The constructor builds
 * the widgets once and registers for user-refreshed events. refresh then reads the current user
 * from CommonCollabUIServices and rewrites the status FormText with markup chosen by account type
 * and freelance state. The listener callbacks never touch widgets themselves; they queue refresh
 * on the display thread. The user field is shared between refresh and the append helpers, so the
 * helpers depend on refresh having set it first.
 */
package com.privavik.pulse.client.common.collab.ui.section.account;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.IUserChangedListener;
import com.privavik.pulse.client.common.collab.ui.IUserRefreshedListener;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.section.account.actions.RefreshAboutMeAction;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.BrowserServices;
import com.privavik.pulse2.model.FreelanceState;
import com.privavik.pulse2.model.UserEnablementExpiresReason;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Both listener callbacks do the same thing: queue refresh on the display thread.
 */
public class FreelanceInformationSectionPart extends SizzleSectionPart
		implements IUserRefreshedListener, IUserChangedListener {

	/**
	 * User read by the latest refresh. The expiry helpers read it for date and reasons, so it is
	 * null until refresh has run.
	 */
	private ClientUser user;

	private FormText freelanceLabel;
	/**
	 * Long date plus long time in the JVM default locale, built once per part and used by
	 * getDateString for expiry dates.
	 */
	private DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG,
			DateFormat.LONG);
	private Action refreshAboutMeAction;

	public FreelanceInformationSectionPart(Composite parent,
			FormToolkit toolkit) {
		super(parent, toolkit);

		// Registered before any widgets exist; dispose undoes this registration.
		CommonCollabUIServices.getInstance().addUserRefreshedListener(this);

		createContents(toolkit);
	}

	private void createContents(FormToolkit toolkit) {
		SizzleSection freelanceSection = getSection();
		freelanceSection.setText("My Freelance Team Edition Status");
		freelanceSection.setImage(CommonCollabUIActivator
				.getImage("/icons/sections48/freelance.png"));
		freelanceSection.setInfoMessage(getSectionInfoMessage());
		// The key refreshImg must match value="refreshImg" in the image li of
		// getSectionInfoMessage; that is how the Refresh entry in the info text gets this icon.
		freelanceSection.setInfoMessageImage("refreshImg", //$NON-NLS-1$
				CommonCollabUIActivator.getImage("/icons/actions16/refresh12.png")); //$NON-NLS-1$

		// Must exist before initializeToolBar runs, because that method adds this field to the
		// toolbar; swapping the two calls would add null.
		refreshAboutMeAction = new RefreshAboutMeAction();

		initializeToolBar();

		Composite freelanceComposite = toolkit.createComposite(
				getContentsParent(), SWT.NONE);
		freelanceComposite.setLayout(new GridLayout());
		freelanceComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		freelanceSection.setClient(freelanceComposite);

		// Status text area. No text is set here, so it stays blank until refresh fills it.
		freelanceLabel = toolkit.createFormText(freelanceComposite, false);
		GridData websiteData = new GridData(SWT.FILL, SWT.FILL, true, true);
		websiteData.heightHint = 80;
		websiteData.widthHint = 200;
		freelanceLabel.setLayoutData(websiteData);
		PulseToolkit.getDefault().adaptFormText(toolkit, freelanceLabel);

		// The product label can be overridden through a system-scope property and falls back to
		// Freelance Team Edition.
		String freeLanceLabel = PropertyServices.getStringProperty(
				"com.privavik.pulse.client.freelance.label", //$NON-NLS-1$
				new SystemOverrideScope(), "Freelance Team Edition"); //$NON-NLS-1$

		FormText formText = toolkit.createFormText(freelanceComposite, true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		gd.widthHint = 200;
		formText.setLayoutData(gd);
		// Link clicks in the promotional text go to a BrowserServices listener, along with the
		// hrefs assembled below from portal properties.
		formText.addHyperlinkListener(new BrowserServices());
		StringBuffer buf = new StringBuffer();

		buf.append("<form><p><b>"); //$NON-NLS-1$
		buf.append("Pulse "); //$NON-NLS-1$
		buf.append(freeLanceLabel);
		buf.append(" allows you to:</b></p>"); //$NON-NLS-1$
		buf.append("<li bindent=\"10\">Share profiles and customizations</li>"); //$NON-NLS-1$
		buf.append("<li bindent=\"10\">Share workspace settings and preferences</li>"); //$NON-NLS-1$
		buf.append("<li bindent=\"10\">Enable workspace project consistency across teams. <a href=\""); //$NON-NLS-1$
		// With the empty-string default, an unset property leaves this href empty.
		buf.append(PropertyServices.getStringProperty(
				"com.privavik.pulse.common.portal.freelance.smb.url", //$NON-NLS-1$
				new SystemOverrideScope(), "")); //$NON-NLS-1$
		buf.append("\">Learn more...</a></li>"); //$NON-NLS-1$
		buf.append("<li bindent=\"10\">Save hours of troubleshooting for only $6/month or save more at $60/year</li>"); //$NON-NLS-1$
		buf.append("<p>Visit the <a href=\""); //$NON-NLS-1$
		buf.append(PropertyServices.getStringProperty(
				"com.privavik.pulse.common.portal.freelance.url", //$NON-NLS-1$
				new SystemOverrideScope()));
		buf.append("\">"); //$NON-NLS-1$
		buf.append(PropertyServices.getStringProperty(
				"com.privavik.pulse.common.portal.freelance.label", //$NON-NLS-1$
				new SystemOverrideScope()));
		buf.append("</a> to learn more or to <a href=\""); //$NON-NLS-1$
		buf.append(PropertyServices.getStringProperty(
				"com.privavik.pulse.common.portal.freelance.purchase.url", //$NON-NLS-1$
				new SystemOverrideScope(), ""));
		buf.append("\">purchase</a> or renew your license now.  You can also purchase licenses for others.</p>"); //$NON-NLS-1$
		buf.append("</form>"); //$NON-NLS-1$
		// The second argument parses the string as form markup; the third stops plain URLs in it
		// from being turned into links.
		formText.setText(buf.toString(), true, false);
		PulseToolkit.getDefault().adaptFormText(toolkit, formText);
		freelanceSection.childrenUpdated();
	}

	private void initializeToolBar() {
		// update(true) forces the toolbar to rebuild its items so the newly added action appears.
		ToolBarManager manager = getSection().getToolBarManager();

		manager.add(refreshAboutMeAction);
		manager.update(true);
	}

	@Override
	public void refresh() {
		// This check also covers runnables queued by the listeners, which can run after the
		// section has been disposed.
		if (getSection().isDisposed())
			return;

		user = CommonCollabUIServices.getInstance().getUser();

		// Read again on every refresh, so a changed property shows up in the status text without
		// rebuilding the part.
		String freeLanceLabel = PropertyServices.getStringProperty(
				"com.privavik.pulse.client.freelance.label", //$NON-NLS-1$
				new SystemOverrideScope(), "Freelance Team Edition"); //$NON-NLS-1$

		StringBuffer buf = new StringBuffer();
		// Anonymous is tested first, so it wins when both flags hold. Only a registered,
		// non-placeholder user reaches the freelance-state switch.
		if (user.isAnonymous()) {
			buf.append("<form><p>"); //$NON-NLS-1$
			buf.append("To use Pulse "); //$NON-NLS-1$
			buf.append(freeLanceLabel);
			buf.append(", you must use a registered account"); //$NON-NLS-1$
			buf.append("</p></form>"); //$NON-NLS-1$
		} else if (user.isPlaceholder()) {
			buf.append("<form><p>"); //$NON-NLS-1$
			buf.append("To use Pulse "); //$NON-NLS-1$
			buf.append(freeLanceLabel);
			buf.append(", you need to establish internet connectivity."); //$NON-NLS-1$
			buf.append("</p></form>"); //$NON-NLS-1$
		} else {
			// Each listed state appends one complete form, for example EXPIRED goes to
			// appendExpiredFreelanceMessage. A state without a case leaves buf empty, which clears
			// the label.
			switch (user.isFreelance()) {
			case EXPIRED:
				appendExpiredFreelanceMessage(buf, freeLanceLabel);
				break;
			case ACTIVE:
				appendActiveFreelanceMessage(buf, freeLanceLabel);
				break;
			case NEVER:
				appendNeverFreelanceMessage(buf, freeLanceLabel);
				break;
			case PRIVATELABEL:
				appendPrivateLabelFreelanceMessage(buf, freeLanceLabel);
				break;
			}
		}
		freelanceLabel.setText(buf.toString(), true, false);
		getSection().childrenUpdated();
	}

	@Override
	public void userChanged(final int changeType) {
		if (getSection().isDisposed())
			return;
		// asyncExec runs refresh later on the display's UI thread, where SWT widgets may be
		// touched; refresh rechecks disposal for the time between queuing and running.
		getSection().getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				refresh();
			}
		});
	}

	@Override
	public void userRefreshed() {
		if (getSection().isDisposed())
			return;
		// Same deferral as userChanged.
		getSection().getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				refresh();
			}
		});
	}

	@Override
	public void dispose() {
		// Unregisters before super.dispose, mirroring the registration in the constructor.
		CommonCollabUIServices.getInstance().removeUserRefreshedListener(this);
		super.dispose();
	}

	/**
	 * Text for the section's info popup. Its refreshImg list entry uses the image registered in
	 * createContents.
	 */
	private String getSectionInfoMessage() {
		StringBuffer buf = new StringBuffer();
		buf.append("<form><p><b>About My Freelance Team Edition Status</b></p><p>"); //$NON-NLS-1$
		buf.append("Check on the status of your Freelance Team Edition license"); //$NON-NLS-1$
		buf.append("</p>"); //$NON-NLS-1$
		buf.append("<p><b>Actions</b></p>"); //$NON-NLS-1$
		buf.append("<li style=\"image\" value=\"refreshImg\">"); //$NON-NLS-1$
		buf.append("Refresh - Refresh your account information from the Pulse server</li>"); //$NON-NLS-1$
		buf.append("</form>"); //$NON-NLS-1$
		return buf.toString();
	}

	private void appendActiveFreelanceMessage(StringBuffer buf,
			String freelanceLabel) {
		buf.append("<form><p>"); //$NON-NLS-1$
		buf.append("Your Pulse "); //$NON-NLS-1$
		buf.append(freelanceLabel);
		buf.append(" access is current."); //$NON-NLS-1$
		buf.append("</p>"); //$NON-NLS-1$
		// With no expiry date only the current-access line is shown.
		final Date expires = user.getExpiresOn();
		if (expires != null) {
			buf.append("<li bindent=\"10\">"); //$NON-NLS-1$
			buf.append("Expires on: "); //$NON-NLS-1$
			buf.append(getDateString(expires));
			buf.append("</li>"); //$NON-NLS-1$
		}
		buf.append("</form>"); //$NON-NLS-1$
	}

	private void appendExpiredFreelanceMessage(StringBuffer buf,
			String freelabelLabel) {
		buf.append("<form><p>"); //$NON-NLS-1$
		buf.append("Your Pulse "); //$NON-NLS-1$
		buf.append(freelabelLabel);
		buf.append(" access has expired!!"); //$NON-NLS-1$
		buf.append("</p>"); //$NON-NLS-1$
		buf.append("<p>You will not be allowed to run profiles that require Pulse "); //$NON-NLS-1$
		buf.append(freelabelLabel);
		buf.append(" access.</p>"); //$NON-NLS-1$
		// The expired date line is optional, while the Reason line below is always written.
		final Date expires = user.getExpiresOn();
		if (expires != null) {
			buf.append("<li bindent=\"10\">"); //$NON-NLS-1$
			buf.append("Expired on: "); //$NON-NLS-1$
			buf.append(getDateString(expires));
			buf.append("</li>"); //$NON-NLS-1$
		}
		buf.append("<li bindent=\"10\">"); //$NON-NLS-1$
		buf.append("Reason: "); //$NON-NLS-1$
		// A reason without a mapping gives an empty string, leaving Reason: with nothing after it.
		buf.append(getExpiredReason(user));
		buf.append("</li>"); //$NON-NLS-1$
		String expiresDetails = user.getExpiresReasonDetails();
		// Skipped when the details are null or empty.
		if (expiresDetails != null && expiresDetails.length() > 0) {
			buf.append("<li bindent=\"10\">"); //$NON-NLS-1$
			buf.append("Reason details: "); //$NON-NLS-1$
			buf.append(expiresDetails);
			buf.append("</li>"); //$NON-NLS-1$
		}
		buf.append("</form>"); //$NON-NLS-1$
	}

	private void appendNeverFreelanceMessage(StringBuffer buf,
			String freelabelLabel) {
		// A closing "." is never appended after the second label.
		buf.append("<form><p>"); //$NON-NLS-1$
		buf.append("You are currently not on a Pulse "); //$NON-NLS-1$
		buf.append(freelabelLabel);
		buf.append(
				" trial.  You may begin one at any time or will automatically start "); //$NON-NLS-1$
		buf.append(
				"one when running a profile that requires Pulse "); //$NON-NLS-1$
		buf.append(freelabelLabel);
		buf.append("</p></form>"); //$NON-NLS-1$
	}

	private void appendPrivateLabelFreelanceMessage(StringBuffer buf,
			String freelabelLabel) {
		buf.append("<form><p>"); //$NON-NLS-1$
		buf.append(
				"As a Pulse Private Label customer you have full usage of Pulse "); //$NON-NLS-1$
		buf.append(freelabelLabel);
		buf.append(" features and services"); //$NON-NLS-1$
		buf.append("</p></form>"); //$NON-NLS-1$
	}

	/**
	 * Takes the user as a parameter, unlike the append helpers, which read the field.
	 */
	private String getExpiredReason(ClientUser user) {
		String result = "";
		switch (user.getExpiresReason()) {
		case AUTORENEWALFAILED:
			result = "Automatic Renewal Failed";
			break;
		case RENEWALNEEDED:
			result = "Payment Renewal Required";
			break;
		case TRIALENDED:
			result = "Your Trial Has Expired";
			break;
		// Other reasons keep result as the empty string.
		default:
			// do nothing
		}
		return result;
	}

	private String getDateString(Date date) {
		// Uses the shared per-part format from the field, so every expiry date in the status text
		// has the same long style.
		return format.format(date);
	}
}
