/*
 * Supplies the icon and text for rows of the launch argument table. A touchpoint data row gets an
 * icon and a heading chosen by its scope. An Argument row shows its unescaped name in column 0 and
 * its scope in column 1. getImage and getText both delegate to column 0. Listeners are not kept,
 * and no property change triggers a relabel.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ArgumentsLabelProvider extends LabelProvider implements
		ITableLabelProvider {

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
	 */
	@Override
	public Image getImage(Object element) {
		// default implementation:
		return getColumnImage(element, 0);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.
	 * lang.Object, int)
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		// Only touchpoint rows get an icon, and only in the first column; Argument rows have none.
		if (element instanceof ClientBlueprintTouchpointData
				&& columnIndex == 0) {
			return CommonCollabUIActivator
					.getImage("/icons/model16/launch-args.png");
		}

		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
	 */
	@Override
	public String getText(Object element) {
		// default implementation:
		return getColumnText(element, 0);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.
	 * lang .Object, int)
	 */
	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof ClientBlueprintTouchpointData
				&& columnIndex == 0) {
			ClientBlueprintTouchpointData tdData = (ClientBlueprintTouchpointData) element;
			ClientBlueprintRequirementScope scopeIfKnown = tdData
					.getScopeIfKnown();
			// Scopes are compared by identity. An unknown scope, or any other value, falls through
			// to the generic heading.
			if (scopeIfKnown == ClientBlueprintRequirementScope.PERSONAL) {
				return "Personal launch arguments";
			} else if (scopeIfKnown == ClientBlueprintRequirementScope.SHARED) {
				return "Shared launch arguments";
			} else {
				return "Launch arguments";
			}
		}

		if (element instanceof Argument) {

			if (columnIndex == 0) {

				String key = ((Argument) element).getAction();

				// The name is the text between the last ':' and the last ')', so "p(q:r)" shows
				// "r". The action must contain a ')' after its last ':', or substring throws.
				String name = key.substring(key.lastIndexOf(':') + 1,
						key.lastIndexOf(')'));

				String displayString = ArgumentsCollaborationSectionPart
						.unescape(name);

				return displayString;

			}

			if (columnIndex == 1) {
				Argument argument = (Argument) element;
				// A first-loaded row shows its scope with only the first letter kept as is, so
				// "SHARED" becomes "Shared". A changed row gets a "To " prefix, as in "To
				// Personal". The scope must not be null or empty, or charAt throws.
				if (argument.isFirstLoad()) {
					StringBuffer toDisplay = new StringBuffer();
					toDisplay.append(argument.getScope().charAt(0)).append(
							argument.getScope().toLowerCase().substring(1));
					return toDisplay.toString();
				}

				StringBuffer toDisplay = new StringBuffer();
				toDisplay.append("To ")
						.append(argument.getScope().charAt(0))
						.append(argument.getScope().toLowerCase().substring(1));

				return toDisplay.toString();

			}

		}

		// Any other element type, or an Argument column other than 0 or 1, gives no text.
		return null;

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface
	 * .viewers.ILabelProviderListener)
	 */
	public void addListener(ILabelProviderListener listener) {
		// do nothing
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
	 */
	@Override
	public void dispose() {
		// do nothing

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang
	 * .Object, java.lang.String)
	 */
	public boolean isLabelProperty(Object element, String property) {
		// Returning false means no property change on an element forces its label to be
		// recomputed.
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse
	 * .jface.viewers.ILabelProviderListener)
	 */
	public void removeListener(ILabelProviderListener listener) {
		// do nothing
	}
}
