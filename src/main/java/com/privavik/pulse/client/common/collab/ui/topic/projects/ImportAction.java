/*
 * Imports a team project set file into the shared set when the blueprint allows shared edits, and
 * into the personal set otherwise. run picks the target set, asks for a file and checks that it
 * exists. importProjectSet then parses it through readProjectSet into an IMemento, merges it into
 * the target or replaces the target, saves to the blueprint and marks the blueprint edited. Unlike
 * the other selection actions, it is enabled for any selection.
 */
package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ImportAction extends AbstractProjectsSelectionAction {
    
    protected ProjectSetSectionPart section;
    
    public ImportAction(ProjectSetSectionPart section) {
        super("Import...");
        this.section = section;
        setImageDescriptor(CommonCollabUIActivator.getImageDescriptor("/icons/actions16/import12.png"));
    }

    public void run() {
        section.getSharedTeamProjectSet();
        
        TeamProjectSetDefinition resolvedSet;
        // Needs setBlueprint to have been called before run.
        if ( getBlueprint().isScopeModifiable(ClientBlueprintRequirementScope.SHARED) ) {
            resolvedSet = section.getSharedTeamProjectSet();
        } else {
            resolvedSet = section.getPersonalTeamProjectSet();
        }
        
        FileDialog dlg = new FileDialog(section.getContentsParent().getShell() );
        dlg.setText("Choose Project Set for Merge or Replace");
        // An empty target has nothing to merge with, so the title drops the merge-or-replace
        // wording.
        if (resolvedSet.getAllProjects().isEmpty())//empty projects set, merge or replace are the same
            dlg.setText("Choose Project Set to Import");
        String ret = dlg.open();
        // FileDialog.open returns null when the user cancels.
        if (ret == null || ret.length() == 0 )
            return;
        File fileToRestoreFrom = new File( ret );
        if (!fileToRestoreFrom.exists()) {
            MessageDialog.openWarning(section.getContentsParent().getShell(), "File Does Not Exist", "The selected file does not exist; unable to proceed.");
            return;
        }
        
        importProjectSet(resolvedSet, fileToRestoreFrom);
    }
    
    protected void importProjectSet(TeamProjectSetDefinition resolvedSet, File fileToRestoreFrom) {
        
        IMemento newData = null;
        // Any failure while reading or parsing, such as malformed XML, shows one warning and
        // leaves the target set unchanged.
        try {
            newData = readProjectSet( fileToRestoreFrom );
        } catch (Exception e) {
            MessageDialog.openWarning(section.getContentsParent().getShell(), "Invalid Project Set File", 
                "The file " + fileToRestoreFrom.getName() + " does not appear to be a valid team project set file (normally *.psf).  Confirm you are importing a valid file and try again.");
            return;
        }
        
        // This is the same emptiness test as in run: with no existing projects the user is not
        // asked, and the data is merged.
        if (resolvedSet.getAllProjects().isEmpty())//empty projects set, merge or replace are the same
            resolvedSet.mergeWith(newData);
        else {
            //ask user if we're merging with existing or replacing existing setup
            int result = new MessageDialog(section.getContentsParent().getShell(), 
                "Merge or Replace Project Set", 
                null, 
                "You already have projects shared, would you like to Replace or Merge the new project set into the existing configuration?  " +
                "Merging will give precedence to projects defined in the new project set if a conflict occurs.  " +
                "Replacing will remove any existing configuration from the shared setup and only use the values defined in the new project set.",
                MessageDialog.QUESTION, 
                new String[] { "Merge", "Replace", "Cancel" }, 
                0 /*Merge is default*/).open();
            // a dialog closed without a button press counts as Cancel
            if (result == 2 || result < 0)
                return;
            // Button indexes follow the labels array: 0 is Merge, 1 is Replace and 2 is Cancel.
            if (result == 1)//Replace
                resolvedSet.replaceWith(newData);
            else
                resolvedSet.mergeWith(newData);
        }
        //persist
        resolvedSet.saveToBlueprint(getBlueprint());
        // Called after the save so the blueprint registers the change.
        getBlueprint().edited();
    }
    
    /**
     * Parses the file as XML and wraps its document element in an XMLMemento; parser and I/O
     * exceptions go to the caller.
     */
    protected IMemento readProjectSet(File psf) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // keep external entities and DTDs from being loaded
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = f.newDocumentBuilder();

        // try-with-resources closes the reader whether parsing succeeds or throws.
        try (BufferedReader reader = new BufferedReader(new FileReader(psf))) {
            InputSource is = new InputSource(reader);
            Document doc = builder.parse(is);

            Element topElement = doc.getDocumentElement();

            return new XMLMemento(doc, topElement);
        }
    }

    /**
     * Overrides the base check so the action is enabled for any selection, including an empty one;
     * this enablement path never calls canHandle.
     */
    @SuppressWarnings("rawtypes")
    protected boolean updateSelection(IStructuredSelection selection) {
        return true;
    }
    
    public boolean canHandle(Object enabler) {
        return false;
    }

}
