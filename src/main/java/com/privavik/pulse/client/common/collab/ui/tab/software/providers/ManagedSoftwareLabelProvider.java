/*
 * Produces icons, text, fonts and colours for a three-column table of blueprint software
 * requirements. Column 0 shows an icon and title chosen by element type, column 1 shows a version
 * without qualifier, and column 2 shows an install status read from the model blueprint. getImage
 * and getText delegate to column 0, so the provider also serves single-column viewers. The bold
 * font is created from the control's font in the constructor and released in dispose, while the
 * gray foreground comes from the shared toolkit and is not disposed here.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.common.collab.ui.IBlueprintModelProvider;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.LazyBlueprintRequirementsService;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredCapability;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintSoftwareCategory;
import com.privavik.pulse.client.contrib.ui.provisional.software.VersionFormat;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.common.ui.ImageServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.text.MessageFormat;
import java.util.SortedSet;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ManagedSoftwareLabelProvider implements ILabelProvider,
		ITableLabelProvider, ITableFontProvider, ITableColorProvider {
	
	/**
	 * Source of the model blueprint, read when counting related software in column 0 and when
	 * deciding the install status in column 2.
	 */
	private IBlueprintModelProvider provider;
	private Font boldFont;
	private Color grayForeground;
	
	public ManagedSoftwareLabelProvider( Control control, FormToolkit toolkit, IBlueprintModelProvider provider ) {
		this.provider = provider;

		// Only the first FontData entry is used; its name, height and existing style are kept,
		// with SWT.BOLD OR-ed into the style.
		FontData fontData = control.getFont().getFontData()[0];
		this.boldFont = new Font(control.getDisplay(), fontData.getName(), fontData.getHeight(),
				fontData.getStyle() | SWT.BOLD);
		
		// Taken from the shared PulseToolkit rather than created here, which is why dispose
		// releases only the bold font.
		this.grayForeground = PulseToolkit.getDefault().getLabelForeground();
	}

	@Override
	public Color getBackground(Object element, int columnIndex) {
		return null;
	}

	@Override
	public Color getForeground(Object element, int columnIndex) {
		// Columns 1 and 2 are drawn in gray; column 0 returns null so the viewer's default
		// foreground applies.
		if( columnIndex != 0 ) {
			return this.grayForeground;
		}
		return null;
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	@Override
	public Image getImage(Object element) {
		return getColumnImage(element, 0);
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		if( columnIndex == 0 ) {
			if( element instanceof LazyBlueprintSoftwareCategory ) {
				LazyBlueprintSoftwareCategory category = (LazyBlueprintSoftwareCategory) element;
				Image image = null;
				// Each of the three known scopes maps to its level icon; any other scope falls
				// through and the category gets no image.
				switch( category.getScope() ) {
				case BASE:
					image = CommonCollabUIActivator.getImage( "/icons/model16/base-level.png" );
					break;
				case SHARED:
					image = CommonCollabUIActivator.getImage( "/icons/model16/shared-level.png" );
					break;
				case PERSONAL:
					image = CommonCollabUIActivator.getImage( "/icons/model16/personal-level.png" );
					break;
				default:
					break;
				}
				return image;
			} else if( element instanceof LazyBlueprintRequiredSoftware ) {
				LazyBlueprintRequiredSoftware software = (LazyBlueprintRequiredSoftware) element;
				// Image bytes are scaled to a 16x16 image; null or empty bytes fall back to the
				// shared installable-unit image.
				if( software.getImage() != null && software.getImage().length > 0) {
					return ImageServices.createScaled( software.getImage(), 16, 16 );
				} else {
					return CommonCollabUIActivator.getImage( 
							new SystemOverrideScope(),
							"com.privavik.pulse.explorer.image.installable.unit" );
				}
			} else if( element instanceof ClientBlueprintRequiredCapability ) {
				return CommonCollabUIActivator.getImage( 
						new SystemOverrideScope(),
						"com.privavik.pulse.explorer.image.installable.unit" );
			} else if( element instanceof ClientBlueprintUpdateSite ) {
				return CommonCollabUIActivator.getImage( 
						new SystemOverrideScope(),
						"com.privavik.pulse.explorer.image.update.site" );				
			}
		}
		return null;
	}

	@Override
	public String getText(Object element) {
		return getColumnText(element, 0);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public String getColumnText(Object element, int columnIndex) {
		if( columnIndex == 0 ) {
			if( element instanceof LazyBlueprintRequiredSoftware ) {
				LazyBlueprintRequiredSoftware software = (LazyBlueprintRequiredSoftware) element;
				String text = ensureNotNull( software.getTitle() );
				// Counts the blueprint's related-software requirements whose catalog software ID
				// matches this software; for example, if two related entries match, the title
				// "Foo" becomes "Foo (2 related)", and with none it becomes "Foo (0 related)".
				if( software.hasOptionalSoftware() ) {
					int relatedCount = 0;
					// The service result is cast through the raw SortedSet type, which is why
					// unchecked and rawtypes warnings are suppressed; entries that are not
					// ClientBlueprintRelatedSoftware are skipped in the loop.
					SortedSet<ClientBlueprintRequirement> related = (SortedSet) LazyBlueprintRequirementsService.getRelatedSoftwareRequirements(provider.getModelBlueprint());
					for( ClientBlueprintRequirement entry : related ) {
						if( entry instanceof ClientBlueprintRelatedSoftware ) {
							if( ((ClientBlueprintRelatedSoftware) entry).getCatalogSoftwareID() == software.getCatalogSoftwareID() ) {
								relatedCount++;
							}
						}
					}
					return MessageFormat.format( "{0} ({1} related)", text, relatedCount );
				} else {
					return text;
				}
			} else if( element instanceof ClientBlueprintUpdateSite ) {
				return ensureNotNull( ((ClientBlueprintUpdateSite) element).getAlias() );
			} else if( element instanceof LazyBlueprintRequiredCapability ) {
				return ((LazyBlueprintRequiredCapability) element).getTitle();
			}
		} else if( columnIndex == 1 ) {
			if( element instanceof LazyBlueprintRequiredSoftware ) {
				return ((LazyBlueprintRequiredSoftware) element).getVersion( VersionFormat.VersionFormatStyle.NO_QUALIFIER );
			} else if( element instanceof LazyBlueprintRequiredCapability ) {
				return ((LazyBlueprintRequiredCapability) element).getVersion( VersionFormat.VersionFormatStyle.NO_QUALIFIER );				
			}
		} else if( columnIndex == 2 ) {
			// The installed flag is read before the type check, so the model blueprint is
			// consulted for every element in this column; any requirement shows "To Install" until
			// the blueprint is installed, and then an empty string.
			boolean isInstalled = provider.getModelBlueprint().isInstalled();
			if( element instanceof ClientBlueprintRequirement ) {
				return isInstalled ? "" : "To Install";
			}
		}
		return "";
	}

	@Override
	public void dispose() {
		// The null check and reset make a second dispose call do nothing.
		if( boldFont != null ) {
			boldFont.dispose();
			boldFont = null;
		}
	}

	@Override
	public Font getFont(Object element, int columnIndex) {
		// Bold is used only for category rows in column 0 and for every row in column 2, the
		// install status column.
		if( columnIndex == 0 ) {
			if( element instanceof LazyBlueprintSoftwareCategory ) {
				return boldFont;
			}
		} else if( columnIndex == 2 ) {
			return boldFont;
		}
		return null;
	}

	/**
	 * Maps a null title or alias to an empty string so that the viewer and MessageFormat never
	 * receive null.
	 */
	private String ensureNotNull( String value ) {
		return value == null ? "" : value;
	}
	
}
