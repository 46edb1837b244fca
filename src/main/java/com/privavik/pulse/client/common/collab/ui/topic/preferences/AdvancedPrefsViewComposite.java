/*
 * Builds the scrolled advanced view of a preferences section. It holds two titled tree viewers
 * showing the part's shared and personal exported preferences, shows a placeholder label when both
 * are empty, and has a context menu rebuilt from the part's actions each time it opens. Selection
 * changes are passed to whatever actions were registered through setActionsToUpdate. The blueprint
 * and both preference roots are read from the part once, at construction, so a later replacement
 * of those objects in the part does not reach this view.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTreeViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.service.prefs.BackingStoreException;

public class AdvancedPrefsViewComposite extends TitledViewersScrolledComposite
		implements IMenuListener {

	private LazyBlueprint blueprint;
	/**
	 * Null until setActionsToUpdate is called, and until then selection changes update nothing.
	 */
	private AbstractPreferencesAction[] actions;

	/**
	 * Read from the part at construction; either one may be null, which isNoneShared treats as
	 * empty.
	 */
	private IExportedPreferences sharedPrefs;
	private IExportedPreferences personalPrefs;

	private PreferencesCollaborationSectionPart sectionPart;

	protected Logger logger;
	private TitledTreeViewer shared;
	/**
	 * The promote and demote actions compare section titles with these constants to choose a
	 * scope, so a title change applies to both sides only through the constants.
	 */
	public static final String TITLE_SHARED = "Managed: Shared";
	public static final String TITLE_PERSONAL = "Managed: Personal";
	public static final String TITLE_AVAILABLE_UPDATES = "Available Updates in Workspace";
	public static final String TITLE_NOT_SHARED = "Not Shared";


	public AdvancedPrefsViewComposite(PreferencesCollaborationSectionPart part) {
		super(part.getMainComposite(), part.getToolkit());
		this.setData("novarrows", Boolean.TRUE);
		this.sectionPart = part;

		// These fields have to be set before createContents, because it reads sharedPrefs and
		// personalPrefs as viewer inputs.
		this.blueprint = this.sectionPart.getBlueprint();
		this.sharedPrefs = this.sectionPart.getSharedPrefs();
		this.personalPrefs = this.sectionPart.getPersonalPrefs();

		this.createContents(this.sectionPart.getToolkit());
	}

	protected void createContents(FormToolkit toolkit) {
		Composite c = (Composite) getContent();
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		shared = new TitledTreeViewer(c, toolkit, true);
		shared.setTitle(TITLE_SHARED);
		this.sectionPart
				.addTitledViewerMessage(
						shared,
						"<p><b>About " + TITLE_SHARED + "</b></p>"
								+ "<p>Shared preferences are those that all users you are collaborating with will be offered.</p>",
						true, false, true, true);
		shared.setContentProvider(new PreferencesContentProvider());
		shared.setComparator(new PreferencesComparator());
		shared.setLabelProvider(new PreferencesTreeLabelProvider());
		// The actions decide ownership by comparing a node's parents with this exact input object
		// by identity.
		shared.setInput(this.sharedPrefs);
		addTitledSection(shared);

		TitledTreeViewer personal = new TitledTreeViewer(c, toolkit, true);
		personal.setTitle(TITLE_PERSONAL);
		this.sectionPart
				.addTitledViewerMessage(
						personal,
						"<p><b>About "
								+ TITLE_PERSONAL
								+ "</b></p>"
								+ 
								"<p>Personal preferences are those that only you will see on different machines you use this configuration.</p>",
						true, true, false, true);
		personal.setContentProvider(new PreferencesContentProvider());
		personal.setComparator(new PreferencesComparator());
		personal.setLabelProvider(new PreferencesTreeLabelProvider());
		personal.setInput(this.personalPrefs);
		addTitledSection(personal);

		// When both roots are empty, the scrolled content is replaced by a placeholder composite,
		// even though both viewers were already created on the original content.
		if (isNoneShared()) {
			Composite noSharedComposite = toolkit.createComposite(this);
			noSharedComposite.setLayout(new GridLayout(1, false));
			noSharedComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
			setContent(noSharedComposite);
			Label l = toolkit.createLabel(noSharedComposite, "There are no items to display");
			FontData[] fontData = l.getFont().getFontData();
			// The derived italic font is built from the label's first FontData and is not freed
			// automatically, so the dispose listener ties its lifetime to the label.
			final Font italicFont = new Font(Display.getCurrent(), fontData[0].getName(), fontData[0].getHeight(), fontData[0].getStyle() | SWT.ITALIC);
			l.setFont(italicFont);
			l.addDisposeListener(new DisposeListener() {

				@Override
				public void widgetDisposed(DisposeEvent e) {
					italicFont.dispose();
				}
			});
			l.setLayoutData(new GridData(SWT.CENTER));
		}
		
		MenuManager menuMgr = new MenuManager();
		menuMgr.add(new Separator("additions"));
		// Because the menu is cleared before each show, it holds only what menuAboutToShow adds,
		// and the "additions" group does not survive the first show.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(this);
		
		Menu menu = menuMgr.createContextMenu(this);
		this.setMenu(menu);
		
		// Each selection change is passed to the registered actions so that each one can
		// re-evaluate its enablement.
		this.addSelectionListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateActions(event, sharedPrefs);
			}
		});
	}
	
	/**
	 * Fetches the part's action instances on every show and groups them as import, then edit and
	 * remove, then promote and demote.
	 */
	public void menuAboutToShow(IMenuManager manager) {
		manager.add(sectionPart.getImportAction());
		manager.add(new Separator());
		manager.add(sectionPart.getEditAction());
		manager.add(sectionPart.getRemoveAction());
		manager.add(new Separator());
		manager.add(sectionPart.getPromoteAction());
		manager.add(sectionPart.getDemoteAction());
	}

	/**
	 * Synchronized on this composite. Each action is a BaseSelectionListenerAction, so
	 * selectionChanged makes it re-run updateSelection and enable or disable itself.
	 */
	protected synchronized void updateActions(SelectionChangedEvent event,
			IExportedPreferences sharedPrefs) {
		if (this.actions == null)
			return;
		for (AbstractPreferencesAction a : this.actions) {
			a.selectionChanged(event);
		}
	}

	/**
	 * A null root counts as empty. Example: shared has no keys but one child node, so the result
	 * is false. If reading the backing store fails, the error is logged and the view is treated as
	 * empty.
	 */
	protected boolean isNoneShared() {
		if (this.sharedPrefs == null && this.personalPrefs == null)
			return true;
		try {
			if (this.sharedPrefs != null 
					&& (this.sharedPrefs.childrenNames().length > 0 || this.sharedPrefs.keys().length > 0)
					|| this.personalPrefs != null 
					&& (this.personalPrefs.keys().length > 0 || this.personalPrefs.childrenNames().length > 0))
				return false;
		} catch (BackingStoreException e) {
			getLogger().log(Level.SEVERE, e.getMessage(), e);
		}
		return true;
	}

	public void setActionsToUpdate(AbstractPreferencesAction[] actions) {
		this.actions = actions;
	}

	public AbstractPreferencesAction[] getActionsToUpdate() {
		return this.actions;
	}

	public LazyBlueprint getBlueprint() {
		return this.blueprint;
	}

	public PreferencesCollaborationSectionPart getSectionPart() {
		return this.sectionPart;
	}
	
	/**
	 * The logger is created on first use.
	 */
	protected Logger getLogger() {
		if(logger == null) {
			logger = Logger.getLogger(AdvancedPrefsViewComposite.class.getName());
		}
		return logger;
	}
}
