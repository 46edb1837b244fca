/*
 * Shows a "What Next?" form-text section whose links name tabs, and selects the tab with exactly
 * that text when a link is clicked, building its content first if that has not happened yet. The
 * message comes from the managed form's blueprint. An orphaned blueprint is checked first and
 * worded by whether it is lineup based; a shared one reports how many members and groups its
 * SHARED-scope requirements cover; anything else, including a missing form or blueprint, gets the
 * default text. Every href is a tab title, "Software" or "Collaboration", so those must match the
 * folder's tab texts.
 */
package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;
import com.privavik.pulse.client.contrib.ui.blueprint.FormTextSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;

import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Section part suggesting next steps, with links that activate tabs
 *
 */
public class WhatNextSectionPart extends FormTextSectionPart
{

    /**
     * Searched by item text whenever a link is clicked.
     */
    private CTabFolder tabFolder;

    public WhatNextSectionPart( Composite parent, FormToolkit toolkit,
            CTabFolder tabFolder ) {
        super( parent, toolkit );
        this.tabFolder = tabFolder;
    }

    @Override
    protected void initializeSection( SizzleSection section ) {
        section.setText( "What Next?" );
        section.setImage( CommonCollabUIActivator.getImage( "/icons/sections48/gettingstarted.png" ) );
    }

    public void createContents( FormToolkit toolkit ) {
        // The superclass call creates formText, which the listener needs.
        super.createContents( toolkit );
        // select appropriate tabs when they are clicked
        formText.addHyperlinkListener( new HyperlinkAdapter() {

            @Override
            public void linkActivated( HyperlinkEvent e ) {
                // getMessage emits only string hrefs, each a tab title.
                String tabTitle = (String) e.getHref();

                // asyncExec runs the lookup only after the current link event has returned.
                Display.getCurrent().asyncExec( new Runnable() {
                    public void run() {
                        for ( CTabItem item : tabFolder.getItems() ) {
                            if ( item.getText().equals( tabTitle ) ) {
                                // A tab whose composite has no children has not been built; its
                                // item data must be the ClientBlueprintTabFormPart that builds it.
                                Composite composite = (Composite) item.getControl();

                                // See if content has not been initialized yet
                                if ( composite.getChildren().length == 0 ) {
                                    // Create content on demand
                                    ClientBlueprintTabFormPart tab = (ClientBlueprintTabFormPart) item.getData();
                                    tab.createContents( composite );
                                    // Layout and a managed form refresh size and fill the newly
                                    // created controls.
                                    composite.layout( true );
                                    getManagedForm().refresh();
                                }
                                // The first tab with matching text wins, and returning skips the
                                // warning below.
                                tabFolder.setSelection( item );
                                return;
                            }
                        }

                        // Reached only when no tab text equals the href.
                        Logger.getLogger( WhatNextSectionPart.class.getName() )
                                .log( Level.WARNING,
                                        "Unable to find tab {0} to activate",
                                        tabTitle );

                    }
                } );
            }

        } );
    }

    @Override
    protected String getMessage() {
        // Stays null when there is no managed form, which falls through to the default message.
        LazyBlueprint blueprint = null;
        if ( getManagedForm() != null ) {
            blueprint = (LazyBlueprint) getManagedForm().getInput();
        }

        StringBuffer sb = new StringBuffer();
        sb.append( "<form>" );
        // The orphaned check comes before the shared check, so an orphaned shared blueprint gets
        // the orphaned text.
        if ( blueprint != null && blueprint.isOrphanedFromServer() ) {
            if ( blueprint.isLineupBased() ) {
                sb.append( "<p>With Pulse you can tailor your configuration by adding additional " );
                sb.append( "<a href=\"" );
                sb.append( "Software" );
                sb.append( "\">software</a> to your setup.  So, what next?</p>" );
                sb.append( "<li><a href=\"" );
                sb.append( "Software" );
                sb.append( "\">Add or change shared software</a></li>" );
            } else {
                sb.append( "<p>" );
                sb.append( "This profile is no longer managed by Pulse.  This can happen for a few " );
                sb.append( "reasons including: losing access to a shared profile and chosing your local " );
                sb.append( "version of a profile rather than replacing with one from the server." );
                sb.append( "</p><p>" );
                sb.append( "You can tailor your configuration by adding additional " );
                sb.append( "<a href=\"" );
                sb.append( "Software" );
                sb.append( "\">software</a> to your setup.  So, what next?" );
                sb.append( "</p>" );
                sb.append( "<li><a href=\"" );
                sb.append( "Software" );
                sb.append( "\">Add or change personal software</a></li>" );
            }
        } else if ( blueprint != null && blueprint.isShared() ) {
            // Counts how many SHARED-scope requirements are members and how many are groups.
            int shareUsers = countRequirements( blueprint,
                    ClientBlueprintSharedWithMember.class );
            int shareGroups = countRequirements( blueprint,
                    ClientBlueprintSharedWithGroup.class );

            sb.append( "<p>With Pulse you can now share additional software and further configure " );
            sb.append( "and explore the collaboration settings.  This configuration is being shared with " );
            // Example: 0 gives "no users", 1 gives "one" in bold, and 3 gives a bold "3" followed
            // by "users"; groups follow the same pattern.
            switch ( shareUsers ) {
                case 0 :
                    sb.append( "no users" );
                    break;
                case 1 :
                    sb.append( "<b>one</b> user" );
                    break;
                default :
                    sb.append( "<b>" );
                    sb.append( shareUsers );
                    sb.append( "</b> users" );
                    break;
            }
            sb.append( " and " );
            switch ( shareGroups ) {
                case 0 :
                    sb.append( "no groups" );
                    break;
                case 1 :
                    sb.append( "<b>one</b> group" );
                    break;
                default :
                    sb.append( "<b>" );
                    sb.append( shareGroups );
                    sb.append( "</b> groups" );
                    break;
            }
            sb.append( ".  Next you can:</p>" );
            sb.append( "<li><a href=\"" );
            sb.append( "Software" );
            sb.append( "\">Add or change shared software</a></li>" );
            sb.append( "<li><a href=\"" );
            sb.append( "Collaboration" );
            sb.append( "\">Manage settings and collaboration</a></li>" );
        } else {
            sb.append( "<p>With Pulse you can tailor your configuration by adding additional " );
            sb.append( "<a href=\"" );
            sb.append( "Software" );
            sb.append( "\">software</a> to your setup, or manage <a href=\"" );
            sb.append( "Collaboration" );
            sb.append( "\">settings</a> such " );
            sb.append( "as launch arguments or inviting others to share this configuration.  So, what next?</p>" );
            sb.append( "<li><a href=\"" );
            sb.append( "Software" );
            sb.append( "\">Add or change shared software</a></li>" );
            sb.append( "<li><a href=\"" );
            sb.append( "Collaboration" );
            sb.append( "\">Manage settings and collaboration</a></li>" );
        }
        sb.append( "</form>" );
        return sb.toString();
    }

    /**
     * Counts the SHARED-scope requirements that are instances of type, so subclasses count too;
     * the cast assumes every element is a ClientBlueprintRequirement.
     */
    private int countRequirements( LazyBlueprint blueprint, Class<?> type ) {
        int ct = 0;
        for ( ClientBlueprintRequirement req : (SortedSet<ClientBlueprintRequirement>) (SortedSet) blueprint
                .getRequirementsByScope( ClientBlueprintRequirementScope.SHARED ) ) {
            if ( type.isInstance( req ) ) {
                ct++;
            }
        }
        return ct;
    }
}
