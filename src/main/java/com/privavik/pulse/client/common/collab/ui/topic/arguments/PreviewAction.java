/*
 * Builds a launch-line preview from the rows cached by three table content providers and writes it
 * into a text field. run pairs each viewer with an argument kind by position, sorts that
 * provider's rows by their order field, and takes from each action the value between its last
 * colon and last closing parenthesis. Program arguments and the -vm value are written straight
 * into the line, while VM arguments collect in a second buffer that is added at the end. The
 * running flag keeps selection events raised during a rebuild from starting another one.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments;

import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Text;

/**
 * Rebuilds the launch-line preview from the three providers' cached arguments whenever the table
 * selection changes.
 */
class PreviewAction implements ISelectionChangedListener {

  /**
   * Position matters: index 0 must be the program-argument table, 1 the VM-argument table and 2
   * the virtual-machine table, matching the args array in run.
   */
  private TitledTableViewer[] viewers;
  private Text previewText;
  private List<Argument> currentS = new ArrayList<Argument>();
  private boolean running = false;

  public PreviewAction(TitledTableViewer[] viewers, Text previewText) {
    this.viewers = viewers;
    this.previewText = previewText;
  }

  public void run() {

    // Set before any text changes so selectionChanged ignores events raised while the preview is
    // rewritten.
    running = true;
    // The preview layout is: program arguments first, then -vm, and the -vmargs block last.
    String[] args = { "Program Argument", "VM Argument", "Virtual Machine" };
    StringBuffer text = new StringBuffer();
    StringBuffer vmArgsText = new StringBuffer();

    // Process the bucket based on order from the provider
    boolean startofiniVM = true;
    // Together with startofiniVM, makes the "-vm " and "-vmargs " prefixes appear once, before the
    // first matching row, and not at all when there is none.
    boolean setVM = true;
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      Set<Argument> sortedList;
      // Assumes every viewer uses a LauncherSettingsContentProvider.
      LauncherSettingsContentProvider provider = (LauncherSettingsContentProvider) viewers[i].getContentProvider();
      sortedList = sortArgumentsByOrder(provider.getCachedBuckets());
      for (Argument a : sortedList) {
        // The row's own type is checked too, so a row of another kind in this cache is skipped.
        if (arg.equalsIgnoreCase("program argument") && a.getArgumentType().equalsIgnoreCase(arg)) {
          // Extracts the value, e.g. addProgramArg(programArg:-clean) yields "-clean" followed by
          // a space.
          text.append((a.getAction().substring(a.getAction().lastIndexOf(':') + 1, a.getAction().lastIndexOf(')')))).append(" ");
        }
        if (arg.equalsIgnoreCase("vm argument") && a.getArgumentType().equalsIgnoreCase(arg)) {
          if (startofiniVM) {
            vmArgsText.append("-vmargs ");
            startofiniVM = false;
          }

          // e.g. addJvmArg(jvmArg:-Xmx512m) adds "-Xmx512m ", giving "-vmargs -Xmx512m " for the
          // first VM argument.
          vmArgsText.append((a.getAction().substring(a.getAction().lastIndexOf(':') + 1, a.getAction().lastIndexOf(')')))).append(" ");
        }
        if (arg.equalsIgnoreCase("virtual machine") && a.getArgumentType().equalsIgnoreCase(arg)) {
          if (setVM) {
            text.append("-vm ");
            setVM = false;
          }
          // e.g. setVM(jvmHome:/opt/jdk) adds "/opt/jdk " after "-vm ".
          text.append((a.getAction().substring(a.getAction().lastIndexOf(':') + 1, a.getAction().lastIndexOf(')')))).append(" ");
        }

      }
    }

    text.append(vmArgsText);
    previewText.setText("");
    // trim drops the trailing space left after the last value; the result then goes through the
    // section part's unescape.
    previewText.setText(ArgumentsCollaborationSectionPart.unescape(text.toString().trim()));
    running = false;
  }

  // Sorting utility method based on order
  private Set<Argument> sortArgumentsByOrder(Set<Argument> list) {
    // Rows comparing equal under ArgumentComparator (same order and same action) are kept once.
    Set<Argument> sortedSetOfArguments = new TreeSet<Argument>(new ArgumentComparator());
    sortedSetOfArguments.addAll(list);
    return sortedSetOfArguments;
  }

  /*
   * Update the current selection list from the selected arguments.
   */
  protected boolean updateSelection(IStructuredSelection sel) {
    // A null or empty selection keeps the previous list; a non-empty one starts a fresh list.
    if (sel != null && !sel.isEmpty())
      currentS = new ArrayList<Argument>();
    for (Object o : sel.toList()) {
      if (o instanceof Argument) {
        currentS.add((Argument) o);

      }
    }
    // True for any non-null selection, so an empty selection still triggers a rebuild.
    if (sel != null) {
      return true;
    } else {
      return false;
    }
  }

  public void selectionChanged(SelectionChangedEvent event) {
    if (running)
      return; // don't interrupt when we have a preview running

    ISelection selection = event.getSelection();

    // Selections that are not structured are ignored.
    if (selection instanceof IStructuredSelection)
      if (updateSelection((IStructuredSelection) selection))
        run();

  }

  public class ArgumentComparator implements Comparator<Argument> {
    public int compare(Argument arg0, Argument arg1) {
      // Ascending by order; on a tie the action text decides, e.g. two rows of order 0 sort
      // alphabetically by action.
      int result = arg0.getOrder() - arg1.getOrder();
      if (result == 0) {
        result = arg0.getAction().compareTo(arg1.getAction());
      }
      return result; // can be negative/zero/positive
    }
  }

}
