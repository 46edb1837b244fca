/*
 * Labels the argument viewers. RecentlyArgumentWrapper elements show their argument text, and the
 * bucket nodes of ArgumentsContentProvider are drawn in a bold font that this provider owns.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog;

import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

class ArgumentsLabelProvider implements ILabelProvider, IFontProvider {
	
	Font boldFont;
	
	public ArgumentsLabelProvider(Control control) {
		// Only the first FontData of the control's font is used, so the bold copy keeps that
		// entry's name, height and style.
		FontData fontData = control.getFont().getFontData()[0];
		// This is a bold variant of the control's first FontData, created on the control's
		// display. dispose() here releases it.
		this.boldFont = new Font(control.getDisplay(), fontData.getName(), fontData.getHeight(), fontData.getStyle() | SWT.BOLD);
	}

	public Image getImage(Object element) {
		return null;
	}

	/**
	 * Any other element, including buckets and plain strings, gets an empty label.
	 */
	public String getText(Object element) {
		if (element instanceof RecentlyAddedArgsContentProvider.RecentlyArgumentWrapper){
			return ((RecentlyAddedArgsContentProvider.RecentlyArgumentWrapper)element).getArgument();
		}else{
			return "";
		}
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public void dispose() {
		boldFont.dispose();
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	/**
	 * Returning null leaves every element other than a bucket in the viewer's default font.
	 */
	public Font getFont(Object element) {
		if(element instanceof ArgumentsContentProvider.Bucket || element instanceof ArgumentsContentProvider.ArgumentTypeBucket){
			return this.boldFont;
		}else{
			return null;
		}
	}

}
