/*
 * Builds a small two-column panel adapted to a form toolkit, with a fixed-width blank label in the
 * first column and a wrapping explanatory label in the second. createContents runs from the
 * constructor, so a subclass override runs before the subclass's own fields are initialised.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SimplePrefsViewComposite extends Composite {

	public SimplePrefsViewComposite(Composite parent, FormToolkit toolkit) {
		super(parent, SWT.NONE);
		toolkit.adapt(this);
		
        // With no margins and no horizontal spacing, the spacer's width alone sets how far the
        // text is indented.
        GridLayout gridLayout_1 = new GridLayout(2, false);
        gridLayout_1.marginWidth = 0;
        gridLayout_1.marginHeight = 0;
        gridLayout_1.verticalSpacing = 2;
        gridLayout_1.horizontalSpacing = 0;
		setLayout(gridLayout_1);
        // This GridData takes effect only when the parent uses a GridLayout.
        setLayoutData(new GridData(GridData.FILL_BOTH));

        createContents(toolkit);
	}
	
	protected void createContents(FormToolkit toolkit) {
        addSpacer(toolkit);
        final Label label = toolkit.createLabel(
        		this, "Select to show a detailed view of your " +
        				"workspace preferences.  This detailed view " +
        				"allows preferences groups to be " +
        				"shared in a Personal or Team Collaboration Scope.", SWT.WRAP);
        // Grabbing horizontal space gives SWT.WRAP a width to wrap within.
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}
	
	protected void addSpacer(FormToolkit toolkit) {
		Label spacer = toolkit.createLabel(this, null);
		GridData spacerData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		// The 20-pixel width hint sets the indent; the spacer itself grabs no extra space.
		spacerData.widthHint = 20;
		spacer.setLayoutData(spacerData);
	}
}
