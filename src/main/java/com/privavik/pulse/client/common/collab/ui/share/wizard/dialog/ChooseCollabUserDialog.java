/*
 * Shows user search results in a two-column table of name and email, sorted case-insensitively by
 * name, and lets the user pick one row. The table viewer takes the users array as its input. Its
 * selection listener copies the first selected element into selectedUser and then turns the Select
 * button on or off from that field. Select is created disabled, so the dialog cannot be confirmed
 * until a row is chosen, and callers read the choice with getSelectedUser after it closes.
 */
package com.privavik.pulse.client.common.collab.ui.share.wizard.dialog;

import com.privavik.pulse.client.common.collab.ui.dialogs.SearchResultUser;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ChooseCollabUserDialog extends AbstractCollabWizardDialog {

    /**
     * Search results passed in by the caller; read only once, as the viewer input in
     * createDialogArea.
     */
    private SearchResultUser[]        users;
    private TableViewer               viewer;
    /**
     * Last row picked in the table, or null when nothing is selected; cancelling does not clear
     * it, so it only means a confirmed choice when the dialog closed with OK.
     */
    private SearchResultUser          selectedUser;

    public ChooseCollabUserDialog(Shell parentShell, SearchResultUser[] users) {
        super(parentShell);
        this.users = users;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(1, true));
        area.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

        Label messageLabel = new Label(area, SWT.NONE);
        messageLabel
                .setText("More than one user was found for your search.  Choose one to collaborate with.");
        messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

        Label resultsLabel = new Label(area, SWT.NONE);
        resultsLabel.setText("Search results:");
        GridData resultsLabelData = new GridData(SWT.FILL, SWT.NONE, true, false);
        resultsLabelData.verticalIndent = 5;
        resultsLabel.setLayoutData(resultsLabelData);

        // SWT.SINGLE keeps the selection to at most one row, which the listener relies on when it
        // takes only the first selected element.
        final Table table = new Table(area, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER
                | SWT.FULL_SELECTION);
        GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The 400-pixel width hint matches the two 200-pixel columns together.
        tableData.heightHint = 160;
        tableData.widthHint = 400;
        table.setLayoutData(tableData);

        TableColumn nameColumn = new TableColumn(table, SWT.LEFT);
        nameColumn.setWidth(200);
        nameColumn.setText("name");
        TableColumn emailColumn = new TableColumn(table, SWT.LEFT);
        emailColumn.setWidth(200);
        emailColumn.setText("email");

        viewer = new TableViewer(table);

        viewer.setContentProvider(new ArrayContentProvider());
        SearchResultsLabelProvider labelProvider = new SearchResultsLabelProvider();
        viewer.setLabelProvider(labelProvider);
        // The sorter compares the label provider's getText, which is the name column, so rows are
        // ordered by display name.
        viewer.setSorter(new SearchResultsViewerSorter(labelProvider));
        viewer.addSelectionChangedListener(new SearchResultsSelectionChangedListener());
        // Input is set only after the providers and sorter are installed, because setInput needs
        // the content provider in place and the first render should already be sorted and
        // labelled.
        viewer.setInput(users);

        return area;
    }

    /**
     * Called from the selection listener after every change; it depends on the OK button already
     * existing, which holds once the button bar has been built.
     */
    protected void updateEnablement() {
        getButton(IDialogConstants.OK_ID).setEnabled(selectedUser != null);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Select starts disabled and Cancel is the default button, so pressing Enter before a row
        // is chosen cancels rather than confirms.
        createButton(parent, IDialogConstants.OK_ID, "Select", false)
                .setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
    }

    public SearchResultUser getSelectedUser() {
        return selectedUser;
    }

    @Override
    protected String getShellTitle() {
        return "Select User For Collaboration";
    }

    private static class SearchResultsLabelProvider implements ITableLabelProvider, ILabelProvider {
        public SearchResultsLabelProvider() {
        }

        /**
         * Column 0 gives the display name and column 1 the email; any other index, or an element
         * that is not a SearchResultUser, yields an empty string rather than null.
         */
        public String getColumnText(Object element, int columnIndex) {
            if (element instanceof SearchResultUser) {
                if (columnIndex == 0) {
                    return ((SearchResultUser) element).getDisplayName();
                } else if (columnIndex == 1) {
                    return ((SearchResultUser) element).getEmail();
                }
            }
            return "";
        }

        public String getText(Object element) {
            return getColumnText(element, 0);
        }

        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        public Image getImage(Object element) {
            return getColumnImage(element, 0);
        }

        public void addListener(ILabelProviderListener listener) {
        }

        public void dispose() {
        }

        /**
         * Labels never depend on element properties, so no relabelling is requested and listener
         * registration can be ignored.
         */
        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

        public void removeListener(ILabelProviderListener listener) {
        }
    }

    private class SearchResultsSelectionChangedListener implements ISelectionChangedListener {
        public SearchResultsSelectionChangedListener() {
        }

        public void selectionChanged(SelectionChangedEvent event) {
            IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
            // An empty selection gives null here, which switches the Select button back off.
            selectedUser = (SearchResultUser) selection.getFirstElement();
            updateEnablement();
        }
    }

    private static class SearchResultsViewerSorter extends ViewerSorter {

        private final ILabelProvider labelProvider;

        private SearchResultsViewerSorter(ILabelProvider labelProvider) {
            this.labelProvider = labelProvider;
        }

        @Override
        public int compare(Viewer viewer, Object element1, Object element2) {
            // Case-insensitive: names alice and Bob sort alice first, whereas plain compareTo
            // would put Bob first because uppercase letters order before lowercase.
            return labelProvider.getText(element1).compareToIgnoreCase(
                    labelProvider.getText(element2));
        }
    }
}
