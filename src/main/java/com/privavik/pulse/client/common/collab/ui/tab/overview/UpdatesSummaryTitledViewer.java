/*
 * Shows a table of selectable items under a title checkbox and keeps three sets in step with it:
 * toCheck holds the items shown checked, toMandatory holds the REQUIRED items, which stay checked
 * and grayed, and initialChecks holds a selection to restore when the title is ticked again. Title
 * toggles, per-item checks in the child viewer and the Select All / Select None links change
 * toCheck, then updateSelectableItemState writes it back into the items and notifies their group.
 * Group callbacks go the other way and rebuild the sets from the items' states. setContentProvider
 * must run before setInput, because updateText reads groupProvider, and setupDetails must run
 * before setCheckboxEnabled, which uses the links it creates.
 */
package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.contrib.ui.blueprint.PendingChangesPresentationDefinition;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.CheckboxTitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledCheckableSummaryViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewer;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.client.common.provisioning.changes.ISelectableGroupListener;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class UpdatesSummaryTitledViewer extends TitledCheckableSummaryViewer
        implements ICheckStateListener, ISelectableGroupListener
{

    /**
     * Set by setContentProvider; the cast there means only a SelectableGroupContentProvider is
     * accepted.
     */
    private SelectableGroupContentProvider groupProvider;
    /**
     * Every code path that changes this set keeps toMandatory inside it, so toCheck equal to
     * toMandatory means no optional item is chosen.
     */
    private Set<ClientBlueprintSelectableItem> toCheck;
    /**
     * Selection brought back when the title is ticked after being unticked; when empty, ticking
     * the title checks every element instead.
     */
    private Set<ClientBlueprintSelectableItem> initialChecks;
    private Set<ClientBlueprintSelectableItem> toMandatory;
    /**
     * Set by per-item edits and by the Select All and Select None links, and cleared when
     * summaryDetailsChanged gets true. When it receives false, this flag decides whether the title
     * is recomputed from toCheck.
     */
    private boolean hadChange = false;
    /**
     * Group of the last element seen; this viewer listens on it and notifies it after changing
     * item states.
     */
    private ClientBlueprintSelectableGroup group;
	/**
	 * Both links are created in setupDetails and stay null until then.
	 */
	private Hyperlink selectNone;
	private Hyperlink selectAll;

    public UpdatesSummaryTitledViewer( Composite composite,
            FormToolkit toolkit ) {
        super( composite, toolkit );
        // Title toggles arrive in checkStateChanged below.
        this.checkbox.addCheckStateListener( this );
    }

    public void setInput( Object input ) {
        this.toCheck = new HashSet<ClientBlueprintSelectableItem>();
        this.toMandatory = new HashSet<ClientBlueprintSelectableItem>();
        // Detach from the previous group so it no longer calls back into sets that are about to be
        // rebuilt.
        if ( this.group != null ) {
            this.group.removeGroupListener( this );
        }
        this.group = null;
        // REQUIRED items go into both sets, SELECTED items only into toCheck, and any other state
        // leaves an item unchecked. Empty input leaves group null.
        for ( Object o : ((IStructuredContentProvider) getContentProvider())
                .getElements( input ) ) {
            ClientBlueprintSelectableItem csi = (ClientBlueprintSelectableItem) o;
            if ( csi.getState() == ClientBlueprintSelectableItem.ItemState.REQUIRED
                    || csi.getState() == ClientBlueprintSelectableItem.ItemState.SELECTED ) {
                this.toCheck.add( csi );
            }
            if ( csi.getState() == ClientBlueprintSelectableItem.ItemState.REQUIRED ) {
                this.toMandatory.add( csi );
            }
            this.group = csi.getGroup();
        }

        // Example: A REQUIRED, B SELECTED and C NOTSELECTED give toCheck {A,B}, toMandatory {A},
        // initialChecks {A,B}, and a checked title.
        initialChecks = new HashSet<ClientBlueprintSelectableItem>( toCheck );
        final CheckboxTableViewer viewer = (CheckboxTableViewer) getViewer();
        // Clears checks left over from the previous input before the new ones are applied.
        viewer.setCheckedElements( new Object[ 0 ] ); // clear all checks first
        viewer.setCheckedElements( toCheck.toArray() );
        viewer.setGrayedElements( toMandatory.toArray() );
        // Here the title is checked even when only mandatory items are checked, unlike the other
        // places, which compare toCheck with toMandatory.
        checkbox.setChecked( !toCheck.isEmpty() );

        // Set the checks again later, once pending UI events have run
        Display.getCurrent().asyncExec( new Runnable() {
            // The runnable reads the fields when it runs, so it applies whatever the sets hold at
            // that moment, and the disposed check skips a table destroyed in the meantime.
            public void run() {
                if ( viewer.getTable().isDisposed() )
                    return;
                viewer.setCheckedElements( toCheck.toArray() );
                viewer.setGrayedElements( toMandatory.toArray() );
            }
        } );

        super.setInput( input );

        // Runs after the sets are built, so the title and counts reflect the new input.
        updateText();
        updateCheckboxTitle();

        // Registered last, so callbacks into itemsUpdated find initialChecks and the sets already
        // built.
        if ( this.group != null ) {
            this.group.addGroupListener( this );
        }
    }

    public void refresh() {
        // Also reapplies the presentation texts and the title count after the superclass refresh.
        super.refresh();
        updateText();
        updateCheckboxTitle();
    }

    public void setContentProvider( IStructuredContentProvider contentProvider ) {
        super.setContentProvider( contentProvider );
        groupProvider = (SelectableGroupContentProvider) contentProvider;
    }

    private void updateText() {
        // Reread on every call, so a changed presentation definition shows up on the next refresh.
        PendingChangesPresentationDefinition pcpd = groupProvider
                .getPresentationDefinition();
        setSummaryTextPattern( pcpd.singleItemPattern, pcpd.multiItemPattern );
        setSummaryDescription( pcpd.summaryDescription );
        setDetailsText( pcpd.detailsText );
    }

    public void setChildTitledViewer( TitledViewer viewer ) {
        // The child must be a CheckboxTitledTableViewer, or the cast fails; its listener handles
        // per-item checks.
        super.setChildTitledViewer( viewer );
        ((CheckboxTitledTableViewer) viewer)
                .addCheckStateListener( new ICheckStateListener() {

                    public void checkStateChanged( CheckStateChangedEvent event ) {
                        updateCheckboxTitle();
                        // A mandatory item is forced back to checked and grayed, and the sets and
                        // item states are left untouched.
                        if ( toMandatory
                                .contains( (ClientBlueprintSelectableItem) event
                                        .getElement() ) ) {
                            CheckboxTableViewer viewer = (CheckboxTableViewer) getViewer();
                            // we cannot uncheck mandatories
                            viewer.setChecked( event.getElement(), true );
                            viewer.setGrayed( event.getElement(), true );
                        } else {
                            if ( !hadChange && !checkbox.isChecked() ) {
                                // if we are not in all checked state, and user
                                // has selected individual item, presume the rest
                                // will be removed until user ticks the title
                                toCheck.clear();
                                toCheck.addAll( toMandatory );
                            }
                            // Because hadChange is now set, the reset above happens only on the
                            // first edit until summaryDetailsChanged clears the flag.
                            hadChange = true;
                            if ( event.getChecked() ) {
                                toCheck.add( (ClientBlueprintSelectableItem) event
                                        .getElement() );
                            } else {
                                toCheck.remove( (ClientBlueprintSelectableItem) event
                                        .getElement() );
                            }
                            // Pushes the edited toCheck into the items and notifies the group.
                            updateSelectableItemState();
                        }
                    }

                } );
    }

    /**
     * While only mandatory items are checked, this counts what ticking the title would select.
     * Example: 5 rows, toCheck = toMandatory = {A}; initialChecks {A,B} gives 2, an empty
     * initialChecks gives 5, and a disposed table gives 0.
     */
    protected int countApplicableItems() {
        if ( toCheck.equals( toMandatory ) ) {
            if ( initialChecks.isEmpty() ) {
                Table table = ((TableViewer) getViewer()).getTable();
                if ( table.isDisposed() ) {
                    return 0;
                }
                return table.getItemCount();
            } else {
                // we have a pending selection that we should restore
                return initialChecks.size();
            }
        }
        // Otherwise mandatory items count as applicable too.
        return toCheck.size();
    }

    /**
     * Example: 5 rows and toCheck {A,B,C} give 2 excluded.
     */
    protected int countExcludedItems() {
        Table table = ((TableViewer) getViewer()).getTable();
        if ( table.isDisposed() ) {
            return 0;
        }
        return table.getItemCount() - countApplicableItems();
    }

    /**
     * Ticking the title restores initialChecks, or all elements when it is empty, but only if just
     * the mandatory items are checked; otherwise the current toCheck is kept. Unticking saves the
     * current selection and drops back to the mandatory items.
     */
    public void checkStateChanged( CheckStateChangedEvent event ) {
        CheckboxTableViewer viewer = (CheckboxTableViewer) getViewer();
        if ( checkbox.isChecked() ) {
            if ( toCheck.equals( toMandatory ) ) { // we started in different
                                                   // state before
                if ( initialChecks.isEmpty() ) {
                    for ( Object o : ((IStructuredContentProvider) getContentProvider())
                            .getElements( getInput() ) ) {
                        ClientBlueprintSelectableItem csi = (ClientBlueprintSelectableItem) o;
                        toCheck.add( csi );
                    }
                } else {
                    toCheck.addAll( initialChecks );
                }
            }
            viewer.setCheckedElements( toCheck.toArray() );
            viewer.setGrayedElements( toMandatory.toArray() );
        } else {
            if ( !toCheck.equals( toMandatory ) ) {
                // we started in different state before
                initialChecks.clear();
                initialChecks.addAll( toCheck );
            }
            toCheck.clear();
            toCheck.addAll( toMandatory );
            viewer.setCheckedElements( toMandatory.toArray() );
            viewer.setGrayedElements( toMandatory.toArray() );
        }
        // Item states and the group follow every title toggle.
        updateSelectableItemState();
    }

    /**
     * A true value only clears hadChange. On false, the table is re-synced, and the title is
     * recomputed only if edits were made.
     */
    protected void summaryDetailsChanged( boolean details ) {
        super.summaryDetailsChanged( details );
        CheckboxTableViewer viewer = (CheckboxTableViewer) getViewer();
        if ( details ) {
            hadChange = false;
        } else {
            if ( hadChange ) {
                // After edits, the title is ticked exactly when some optional item is checked.
                checkbox.setChecked( !toCheck.equals( toMandatory ) );
                viewer.setCheckedElements( toCheck.toArray() );
                viewer.setGrayedElements( toMandatory.toArray() );
                updateCheckboxTitle();
            } else if ( checkbox.isChecked() ) {
                viewer.setCheckedElements( toCheck.toArray() );
                viewer.setGrayedElements( toMandatory.toArray() );
            } else {
                viewer.setCheckedElements( toMandatory.toArray() );
                viewer.setGrayedElements( toMandatory.toArray() );
            }
        }
        updateCheckboxTitle();
        updateSelectableItemState();
    }

    /**
     * Builds a three-column row holding Select All, a separator and Select None inside the details
     * pane.
     */
    protected void setupDetails( FormToolkit toolkit, Composite detailsPane ) {
        Composite linksPanel = toolkit.createComposite( detailsPane );
        GridLayout layout = new GridLayout( 3, false );
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.marginBottom = 1;
        layout.horizontalSpacing = 4;
        linksPanel.setLayout( layout );
        linksPanel.setLayoutData( new GridData( SWT.FILL, SWT.CENTER,
                true, false ) );

        selectAll = toolkit.createHyperlink( linksPanel, "Select All",
                SWT.NONE );
        selectAll.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false ) );
        selectAll.addHyperlinkListener( new HyperlinkAdapter() {
            public void linkActivated( HyperlinkEvent e ) {
                CheckboxTableViewer viewer = (CheckboxTableViewer) getViewer();
                hadChange = true;
                // Checks every row and adds every element to toCheck. The grayed marks on
                // mandatory items are left as they were.
                viewer.setAllChecked( true );
                for ( Object o : ((IStructuredContentProvider) getContentProvider())
                        .getElements( viewer.getInput() ) ) {
                    ClientBlueprintSelectableItem csi = (ClientBlueprintSelectableItem) o;
                    toCheck.add( csi );
                }
                updateCheckboxTitle();
                updateSelectableItemState();
            }
        } );

        Label l = toolkit.createSeparator( linksPanel, SWT.VERTICAL );
        GridData layoutData = new GridData( SWT.LEFT, SWT.FILL, false, false );
        // Keeps the vertical separator short, at 8 pixels.
        layoutData.heightHint = 8;
        l.setLayoutData( layoutData );

        selectNone = toolkit.createHyperlink( linksPanel, "Select None", SWT.NONE );
        // Grabbing horizontal space lets this last column take the rest of the row, which keeps
        // both links on the left.
        selectNone.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, true, false ) );
        selectNone.addHyperlinkListener( new HyperlinkAdapter() {
            public void linkActivated( HyperlinkEvent e ) {
                CheckboxTableViewer viewer = (CheckboxTableViewer) getViewer();
                hadChange = true;
                // Only the mandatory items stay checked. The title checkbox itself is not changed
                // here.
                toCheck.clear();
                toCheck.addAll( toMandatory );
                viewer.setCheckedElements( toMandatory.toArray() );
                updateCheckboxTitle();
                updateSelectableItemState();
            }
        } );

    }

    /**
     * Writes toCheck into each non-REQUIRED item as SELECTED or NOTSELECTED, then notifies the
     * group, taking it from an element if none is known yet.
     */
    private void updateSelectableItemState() {
        CheckboxTableViewer viewer = (CheckboxTableViewer) getViewer();
        for ( Object o : ((IStructuredContentProvider) getContentProvider())
                .getElements( viewer.getInput() ) ) {
            ClientBlueprintSelectableItem csi = (ClientBlueprintSelectableItem) o;
            if ( group == null ) {
                group = csi.getGroup();
            }
            // REQUIRED states are never overwritten.
            if ( csi.getState() != ClientBlueprintSelectableItem.ItemState.REQUIRED ) {
                if ( toCheck.contains( csi ) ) {
                    csi
                            .setState( ClientBlueprintSelectableItem.ItemState.SELECTED );
                } else {
                    csi
                            .setState( ClientBlueprintSelectableItem.ItemState.NOTSELECTED );
                }
            }
        }
        if ( group != null ) {
            group.notifyItemsChanged( this );
        }
    }

    /**
     * Rebuilds the sets from the group's items rather than from the content provider, and makes
     * the current checks the new selection to restore.
     */
    public void itemsUpdated( ClientBlueprintSelectableGroup group, Object callbackData ) {
        // let's re-read the state as it might have been changed by the other
        // parties
        this.toCheck.clear();
        this.toMandatory.clear();
        this.group = group;
        // The cast assumes every item in the group is a ClientBlueprintSelectableItem.
        for ( ClientBlueprintSelectableItem csi : (Collection<ClientBlueprintSelectableItem>) (Collection) group.getItems() ) {
            if ( csi.getState() == ClientBlueprintSelectableItem.ItemState.REQUIRED
                    || csi.getState() == ClientBlueprintSelectableItem.ItemState.SELECTED ) {
                this.toCheck.add( csi );
            }
            if ( csi.getState() == ClientBlueprintSelectableItem.ItemState.REQUIRED ) {
                this.toMandatory.add( csi );
            }
        }
        initialChecks.clear();
        initialChecks.addAll( toCheck );
        CheckboxTableViewer viewer = (CheckboxTableViewer) getViewer();
        // The title is ticked only when some optional item is checked.
        checkbox.setChecked( !toCheck.equals( toMandatory ) );
        if ( !viewer.getTable().isDisposed() ) { // in case the UI isn't active now
            viewer.setCheckedElements( toCheck.toArray() );
            viewer.setGrayedElements( toMandatory.toArray() );
        }
        updateCheckboxTitle();
    }

    public void setCheckboxEnabled(boolean v) {
		// setupDetails must have run, or the link fields are null.
		checkbox.getControl().setEnabled(v);
		selectAll.setEnabled(v);
		selectNone.setEnabled(v);
	}

	public void groupUpdated(ClientBlueprintSelectableGroup group, Object callbackData) {
		// Both kinds of group callback are handled as a full re-read.
		itemsUpdated(group, callbackData);
	}

}
