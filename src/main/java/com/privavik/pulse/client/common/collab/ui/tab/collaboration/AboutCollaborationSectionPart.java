/*
 * Builds the form-text markup for the About Collaboration section and sets the section's title and
 * icon. The text is a property override if one is set, otherwise a pitch chosen by
 * requiresFreelance: either a Freelance Team Edition pitch tailored to the current user's
 * Freelance state, or a plain Pulse pitch. getMessage reads the blueprint from the managed form's
 * input, so it yields an empty form until the part has a form with an input set. Links in the
 * markup are handled by the browser listener registered in the constructor.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.FormTextSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.BrowserServices;
import com.privavik.pulse2.model.FreelanceState;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class AboutCollaborationSectionPart extends FormTextSectionPart {

	public AboutCollaborationSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit);
		formText.addHyperlinkListener(new BrowserServices());
	}

	@Override
	protected String getMessage() {
		// Before the part is attached to a managed form there is nothing to read, so an empty form
		// element is returned instead of null.
		IManagedForm mform = getManagedForm();
		if (mform == null) {
			return "<form></form>"; //$NON-NLS-1$
		}

		// The form input is cast to LazyBlueprint, so any other input type throws
		// ClassCastException here.
		LazyBlueprint lb = (LazyBlueprint) mform.getInput();
		if (lb == null) {
			return "<form></form>"; //$NON-NLS-1$
		}

		// The override is looked up in the blueprint's own property scope and replaces the whole
		// message; a null or whitespace-only value such as "  " is ignored and the built-in text
		// is used.
		String override = PropertyServices.getProperty(
				"com.privavik.pulse.client.about.collaboration.override", lb //$NON-NLS-1$
						.getPropertyScope(), null);
		if (override != null && override.trim().length() > 0) {
			return override;
		}

		String message = "<form><p><b>Got lots of people on a team?</b></p><p>" //$NON-NLS-1$
				+ "You can share your software configuration and workspace settings with others using"; //$NON-NLS-1$

		if (requiresFreelance(lb)) {
			message = message
					+ " <a href=\"http://www.products.example/products.php\">Pulse Freelance Team Edition</a>! "; //$NON-NLS-1$
			message = message
					+ "You will decide whether others just see the base configuration or can contribute back.</p><p>"; //$NON-NLS-1$
			// The switch has no default, so any other state adds nothing here; PRIVATELABEL never
			// reaches it because requiresFreelance returns false for that state.
			switch (CommonCollabUIServices.getInstance().getUser().isFreelance()) {
			case ACTIVE:
				message = message
						+ "As you already have Freelance Team Edition access, you are good to go!"; //$NON-NLS-1$
				break;
			case EXPIRED:
				message = message
						+ "Your Freelance Team Edition access has expired.  To continue using collaborative services, purchase "; //$NON-NLS-1$
				message = message
						+ "a <a href=\"https://www.products.example/purchasefreelance.php\">new license</a> online."; //$NON-NLS-1$
				break;
			case NEVER:
				message = message
						+ "As you have not yet started your free 30-day trial of Freelance Team Edition, go ahead and try out collaboration -- your trial will be started automatically!"; //$NON-NLS-1$
				break;
			}
		} else {
			message = message
					+ " Pulse! You will decide whether others just see the base configuration or can contribute back.</p><p>";
		}

		// Both branches leave a paragraph open, and this closing tag completes it before the
		// feature list starts.
		message = message + "</p><p><b>Collaborative features:</b></p>"; //$NON-NLS-1$
		message = message + "<li>Share your software stack</li>"; //$NON-NLS-1$
		message = message + "<li>Share your projects and preferences</li>"; //$NON-NLS-1$
		message = message
				+ "<li>Control access (socialist or dictator models, you choose!)</li>"; //$NON-NLS-1$
		message = message + "</form>"; //$NON-NLS-1$
		return message;
	}

	/**
	 * Returns false when the merged blueprint requirements set the bypass property to exactly
	 * "true" (so "TRUE" does not count) or when the user's Freelance state is PRIVATELABEL.
	 * Otherwise it returns true, which includes the case where no requirement properties are
	 * merged.
	 */
	private boolean requiresFreelance(LazyBlueprint lb) {
		ClientBlueprintProperties props = lb
				.getMergedRequirement(ClientBlueprintProperties.class);
		// are we constrained?
		if (props != null) {
			if ("true".equals(props //$NON-NLS-1$
					.getProperty("com.privavik.pulse.common.bypass.freelance.enforcement"))) { //$NON-NLS-1$
				return false;
			}
		}
		ClientUser user = CommonCollabUIServices.getInstance().getUser();
		if (FreelanceState.PRIVATELABEL == user.isFreelance()) {
			return false;
		}

		return true;
	}

	@Override
	protected void initializeSection(SizzleSection section) {
		section.setText("About Collaboration"); //$NON-NLS-1$
		section.setImage(CommonCollabUIActivator
				.getImage("/icons/sections48/gettingstarted.png")); //$NON-NLS-1$
	}

}
