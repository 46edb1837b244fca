/*
 * Shows a profile's install state, install folder, sync state and share count in a form section,
 * with a toolbar of Sync Now plus support-bundle and lineup actions that are each gated by a
 * capability property. The constructor builds the widgets and actions once. After that, refresh
 * rewrites the labels, info text and toolbar from the form's LazyBlueprint input, and refreshState
 * queues that same refresh when the blueprint monitor reports an online-state change. A shell
 * listener syncs or looks up the blueprint whenever the window regains focus. RefreshAction syncs
 * in a background job and may first ask the user whether to revert. dispose removes the shell
 * listener and frees the gray color.
 */
package com.privavik.pulse.client.common.collab.ui.section.general;

import com.privavik.pulse.client.common.collab.ui.actions.GenerateOneInstallLineupAction;
import com.privavik.pulse.client.common.collab.ui.actions.GenerateSupportBundleAction;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.ILazyBlueprintsListener;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsAdapter;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.OnlineStatusService;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class AboutThisProfileSectionPart extends BlueprintAwareSectionPart {

  /**
   * Value labels filled by refresh. Their caption labels are only kept as fields where refresh
   * must hide them.
   */
  private Label syncState;
  private Label installState;
  private Label sharedState;

  /**
   * Formats the next sync time as hour, minute and AM/PM marker. The result is lowercased where it
   * is used.
   */
  private SimpleDateFormat simpleDate = new SimpleDateFormat("hh:mm a");;
  private Label installedAt;
  /**
   * Created in createContents for the "n/a" install folder text and released in dispose, since SWT
   * colors are not freed automatically.
   */
  private Color gray;
  /**
   * Registered on the blueprint's monitor in refresh, so online-state changes call refreshState.
   */
  private ILazyBlueprintsListener blueprintMonitorListener;
  private ShellAdapter shellListener;
  /**
   * The shell the listener was added to, kept so dispose removes it from the same shell.
   */
  private Shell shellListenerShell;
  /**
   * Null unless the support-bundle capability property is true. Every use checks for null.
   */
  private GenerateSupportBundleAction supportAction;
  private Label syncStateLabel;
  private Label sharedStateLabel;
  private ToolBarManager toolbar;
  private SizzleSection section;
  /**
   * Null unless lineup creation is allowed and this profile is not lineup-based. Every use checks
   * for null.
   */
  private GenerateOneInstallLineupAction lineupAction;

  /**
   * createContents runs before the monitor listener is assigned. This is harmless only while no
   * refresh happens during construction, because refresh registers that listener.
   */
  public AboutThisProfileSectionPart(Composite parent, FormToolkit toolkit) {
    super(parent, toolkit, FidelityAware.FULLY_AWARE);
    createContents(toolkit);

    blueprintMonitorListener = new LazyBlueprintsAdapter() {
      @Override
      public void lazyBlueprintsOnlineStateChanged() {
        refreshState();
      }
    };
  }

  /**
   * Returns early when the contents are not built yet (installedAt null), when there is no managed
   * form, or when the form or display is disposed. Otherwise asyncExec runs the refresh later on
   * the display's UI thread, with the form's current input and no scope or requirement.
   */
  public void refreshState() {
    if (installedAt == null || getManagedForm() == null)
      return;
    if (getManagedForm().getForm().isDisposed())
      return;
    final Display display = getManagedForm().getForm().getDisplay();
    if (display == null || display.isDisposed())
      return;
    display.asyncExec(new Runnable() {
      public void run() {
        LazyBlueprint blueprint = (LazyBlueprint) getManagedForm().getInput();
        if (blueprint != null)
          refresh(blueprint, RefreshTrigger.STATE_CHANGED, (ClientBlueprintRequirementScope) null, null);
      }
    });
  }

  protected boolean isStateChangeInteresting() {
    return true;
  }

  public void createContents(FormToolkit toolkit) {
    this.section = getSection();
    section.setText("About This Profile");
    // The keys syncImg, supportImg and lineupImg match the value attributes of the list items in
    // the info-message markup.
    section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/aboutprofile.png"));
    section.setInfoMessageImage("syncImg", CommonCollabUIActivator.getImage("/icons/actions16/refresh12.png"));
    section.setInfoMessageImage("supportImg", CommonCollabUIActivator.getImage("/icons/actions16/support_bundle.png"));
    section.setInfoMessageImage("lineupImg", CommonCollabUIActivator.getImage("/icons/actions16/oneinstall_lineup.png"));
    
    //support bundle capability
    if ( PropertyServices.getProperty("com.privavik.pulse.client.capability.create.support.bundle", new SystemOverrideScope(), false) )
    {
      supportAction = new GenerateSupportBundleAction();
    }

    //only if we're NOT lineup-based do we allow creating a lineup
    boolean lineupBased = false;
    try
    {
      // Reads only the client-side copy. Any exception, or a missing blueprint or properties,
      // leaves lineupBased false.
      ClientBlueprint thisBlueprint = ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.CLIENTONLY, new NullProgressMonitor());
      if ( thisBlueprint != null )
      {
        ClientBlueprintProperties config = thisBlueprint.getMergedRequirement(ClientBlueprintProperties.class);
        // Only the exact string "true" marks the profile as lineup-based.
        if ( config != null && "true".equals(config.getProperty("lineup.based")) )
        {
          lineupBased = true;
        }
      }
    }
    catch(Exception e)
    {
      //default to false
    }
    
    //lineup creation capability
    if ( !lineupBased && PropertyServices.getProperty("com.privavik.pulse.client.capability.create.oneinstall.lineup", new SystemOverrideScope(), false) )
    {
      // Created only when the profile is not lineup-based and the capability property is true.
      lineupAction = new GenerateOneInstallLineupAction();
    }
    // Must run after both actions are decided, because the message lists only the actions that
    // exist. A null blueprint selects the full message with Sync Now.
    updateInfoMessage( null);

    toolbar = section.getToolBarManager();
    // With no blueprint yet, the toolbar always includes Sync Now.
    updateToolbar(null);

    ScrolledComposite scrollable = new ScrolledComposite(getContentsParent(), SWT.V_SCROLL);
    scrollable.setExpandHorizontal(true);
    scrollable.setExpandVertical(true);
    toolkit.adapt(scrollable);
    Composite composite = toolkit.createComposite(scrollable);
    scrollable.setContent(composite);
    section.setClient(scrollable);
    // The layout data is read back as GridData, so the contents parent must already give its
    // children GridData. heightHint sets a preferred height of 100 pixels, and content taller than
    // that scrolls.
    GridData sdata = (GridData) scrollable.getLayoutData();
    sdata.heightHint = 100;
    sdata.verticalAlignment = GridData.FILL;
    // Medium gray (160,160,160), used for the install folder when nothing is installed.
    gray = new Color(getContentsParent().getDisplay(), 160, 160, 160);
    // Two columns: a caption label and its value label on each row.
    GridLayout layout = new GridLayout(2, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.horizontalSpacing = 3;
    layout.verticalSpacing = 3;
    if ("macosx".equals(Platform.getOS())) {
      layout.verticalSpacing = 1;
    }
    composite.setLayout(layout);

    // Four caption/value rows. Each value reads "<n/a>" until the first refresh.
    Label label = toolkit.createLabel(composite, "Install state:");
    PulseToolkit.getDefault().adaptFieldLabel(toolkit, label);
    installState = toolkit.createLabel(composite, "<n/a>");
    installState.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

    label = toolkit.createLabel(composite, "Installed at:");
    PulseToolkit.getDefault().adaptFieldLabel(toolkit, label);
    installedAt = toolkit.createLabel(composite, "<n/a>");
    installedAt.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

    syncStateLabel = toolkit.createLabel(composite, "Sync state:");
    PulseToolkit.getDefault().adaptFieldLabel(toolkit, syncStateLabel);
    syncState = toolkit.createLabel(composite, "<n/a>");
    syncState.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

    sharedStateLabel = toolkit.createLabel(composite, "Shared state:");
    PulseToolkit.getDefault().adaptFieldLabel(toolkit, sharedStateLabel);
    sharedState = toolkit.createLabel(composite, "<n/a>");
    sharedState.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

    // The minimum size is computed after all rows exist, so the vertical scroll bar appears once
    // the height drops below the content.
    scrollable.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    shellListener = new ShellAdapter() {
      // Time of the last deactivation. Zero means the shell has never been deactivated, so the
      // first activation always syncs.
      long lostAt = 0;

      @Override
      public void shellActivated(ShellEvent event) {
        // Example: deactivated at t and reactivated at t+90 s gives 90,000 < 120,000 ms, so only
        // lookupBlueprint runs. Reactivated at t+3 min, a sync job is scheduled instead.
        final LazyBlueprint blueprint = (LazyBlueprint) getManagedForm().getInput();
        if (blueprint != null) {
          // if less than 2 minutes since the shell was last deactivated,
          // then don't force a sync
          if (lostAt > 0 && System.currentTimeMillis() < lostAt + 2 * 60 * 1000) {
            // just a lookup
            blueprint.lookupBlueprint();
          } else {
            Job job = new Job("syncOnFocus") {
              @Override
              protected IStatus run(IProgressMonitor monitor) {
                try {
                  blueprint.syncNow(false);
                } catch (CoreException e) {
                  Logger.getLogger(AboutThisProfileSectionPart.class.getName()).log(Level.INFO,
                      "Unable to sync blueprint on focus: " + e);
                }
                return Status.OK_STATUS;
              }
            };
            // A system job is hidden from the normal progress UI. A CoreException from syncNow is
            // only logged at INFO, and the job still returns OK.
            job.setSystem(true);
            job.schedule();
          }
        }
      }

      public void shellDeactivated(ShellEvent evt) {
        lostAt = System.currentTimeMillis();
      }
    };
    // The shell is taken from the composite, so the listener fires for whichever window hosts this
    // section.
    this.shellListenerShell = composite.getShell();
    shellListenerShell.addShellListener(shellListener);
  }

  /**
   * Rebuilds the toolbar from scratch on each call. Sync Now is left out for lineup-based
   * blueprints but shown when lb is null. update(true) forces the toolbar to redraw.
   */
  private void updateToolbar(LazyBlueprint lb) {
    toolbar.removeAll();
    if (lb == null || !lb.isLineupBased())
      toolbar.add(new RefreshAction());
    if (supportAction != null)
      toolbar.add(supportAction);
    if (lineupAction != null)
      toolbar.add(lineupAction);
    toolbar.update(true);
  }

  @Override
  public void dispose() {
    // Exceptions from removing the listener are swallowed, so the color and the superclass are
    // still disposed.
    if (this.shellListenerShell != null) {
      try {
        shellListenerShell.removeShellListener(shellListener);
      } catch (Exception exc) {
        // ignored
      }
    }
    if (gray != null) {
      gray.dispose();
    }
    super.dispose();
  }

  /**
   * Builds Forms FormText markup. Each list item's value attribute names an image registered with
   * setInfoMessageImage. Sync Now is always listed, and the other two actions only when they
   * exist.
   */
  private String getInfoMessage() {
    StringBuffer sb = new StringBuffer();

    sb.append("<form><p><b>About This Profile</b></p>");
    sb.append(
        "<p>This section displays information about this profile; if it's installed, the last time the metadata was transmitted back to the server, and an overview of the sharing state of the profile.</p>");
    sb.append("<p><b>Actions</b></p>");

    sb.append("<li style=\"image\" value=\"syncImg\">");
    sb.append(
        "Sync Now - Causes the profile metadata to be synchronized with the server immediately. This is useful when you are making changes that you want to be picked up by collaboration partners immediately.</li>");

    if (supportAction != null) {
      sb.append("<li style=\"image\" value=\"supportImg\">");
      sb.append(
          "Generate Support Bundle - Creates a support bundle that you can use to get help with problems you are having with this profile and optionally allows you to upload it.</li>");
    }
    
    if (lineupAction != null) {
      sb.append("<li style=\"image\" value=\"lineupImg\">");
      sb.append(
          "Generate OneInstall Lineup - Creates a .oneinstall lineup to allow reinstantiation of this configuration by others.</li>");
    }

    sb.append("</form>");

    return sb.toString();
  }

  /**
   * Variant for lineup-based profiles, with no sync wording and no Sync Now item. The Actions
   * heading is emitted only when the support action exists, even if the lineup item follows.
   */
  private String getNoSyncInfoMessage() {
    StringBuffer sb = new StringBuffer();

    sb.append("<form><p><b>About This Profile</b></p>");
    sb.append(
        "<p>This section displays information about this profile; if it's installed, and an overview of the state of the profile.</p>");

    if (supportAction != null) {
      sb.append("<p><b>Actions</b></p>");
      
      sb.append("<li style=\"image\" value=\"supportImg\">");
      sb.append(
          "Generate Support Bundle - Creates a support bundle that you can use to get help with problems you are having with this profile and optionally allows you to upload it.</li>");
    }
    
    if (lineupAction != null) {
      sb.append("<li style=\"image\" value=\"lineupImg\">");
      sb.append(
          "Generate OneInstall Lineup - Creates a .oneinstall lineup to allow reinstantiation of this configuration by others.</li>");
    }

    sb.append("</form>");

    return sb.toString();
  }

  /**
   * Every requirement counts as interesting, so a change to any of them can trigger refresh.
   */
  @Override
  protected boolean isInterestingRequirement(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope,
      ClientBlueprintRequirement req) {
    return true;
  }

  @Override
  protected void refresh(LazyBlueprint blueprint, RefreshTrigger trigger, ClientBlueprintRequirementScope scope,
      ClientBlueprintRequirement requirement) {
    // A disposed parent means the widgets are gone, so nothing is updated.
    if (getContentsParent().isDisposed()) {
      return;
    }
    updateInfoMessage(blueprint);
    updateToolbar(blueprint);
    // Called on every refresh. Whether repeated calls register the listener more than once depends
    // on the monitor.
    blueprint.getMonitor().addListener(getBlueprintMonitorListener());
    // A busy context shows "Updating..." for an installed profile and "Installing..." otherwise.
    if (blueprint.getTransientContext().isBusy()) {
      installState.setText(blueprint.isInstalled() ? "Updating..." : "Installing...");
    } else {
      installState.setText(blueprint.isInstalled() ? "Installed" : "Not currently installed");
    }
    if (blueprint.isInstalled()) {
      File root = blueprint.getInstallFolder();

      String rootShort = shorten(root);
      String rootFull = root.getAbsolutePath();
      // Example: "/Applications/Foo.app/Contents/Profile" becomes "/Applications/Foo", which is
      // shortened again for the label text.
      if (isMac()) {
        String macAppStr = ".app/Contents/Profile";
        if (rootFull.endsWith(macAppStr)) {
          rootFull = rootFull.substring(0, rootFull.length() - macAppStr.length());
          rootShort = shorten(new File(rootFull));
        }
      }

      // The tooltip with the full path is set only when the visible text was shortened. Otherwise
      // it is cleared to null.
      if (rootShort.equals(rootFull)) {
        rootFull = null;
      }

      installedAt.setText(rootShort);
      installedAt.setToolTipText(rootFull);
      // A null foreground returns the label to its default color after it was grayed out.
      installedAt.setForeground(null);
    } else {
      installedAt.setText("n/a");
      installedAt.setToolTipText(null);
      installedAt.setForeground(gray);
    }

    // Lineup-based profiles do not sync, so the sync and shared rows are hidden and the lineup
    // action is disabled.
    if (blueprint.isLineupBased()) {
      syncStateLabel.setVisible(false);
      syncState.setVisible(false);
      sharedState.setVisible(false);
      sharedStateLabel.setVisible(false);
      if (lineupAction != null)
        lineupAction.setEnabled(false);
    } else {
      // The checks run in priority order: orphaned, then offline, then out of sync, then syncing
      // now, then no pending changes ("Up to date"). Only when none of these applies is a
      // scheduled sync time shown.
      if (blueprint.isOrphanedFromServer()) {
        syncState.setText("Orphaned from server");
      } else if (!OnlineStatusService.wasRecentlyOnline()) {
        syncState.setText("Disconnected; sync now to attempt to go online");
      } else if (blueprint.getTransientContext().isOutOfSync()) {
        if (blueprint.isShared()) {
          syncState.setText("Another user has modified blueprint");
        } else {
          syncState.setText("Out of sync with the server");
        }
      } else if (blueprint.isSyncingNow()) {
        syncState.setText("Syncing with server");
      } else if (!blueprint.hasUnpersistedChanges() && !blueprint.hasQueuedChanges()) {
        syncState.setText("Up to date");
      } else {
        // Example: a next sync time of 14:05 formats as "02:05 PM" in an English locale and is
        // shown as "Will sync at 02:05 pm".
        syncState.setText(
            "Will sync at " + simpleDate.format(new Date(blueprint.getMonitor().getNextSyncTime())).toLowerCase());
      }

      // Orphaned profiles are reported as not shared even if their shared flag is set.
      if (blueprint.isOrphanedFromServer() || !blueprint.isShared()) {
        sharedState.setText("Not currently shared");
      } else {
        sharedState
            .setText("Shared with " + countShared(blueprint.getRequirementsByScope(ClientBlueprintRequirementScope.SHARED)) + " others");
      }

      syncStateLabel.setVisible(true);
      syncState.setVisible(true);
      sharedState.setVisible(true);
      sharedStateLabel.setVisible(true);
      if (lineupAction != null)
        lineupAction.setEnabled(true);
    }
    
    // Both actions are given a freshly looked-up blueprint on every refresh, so each acts on the
    // current input.
    if ( supportAction != null )
      supportAction.setBlueprint(blueprint.lookupBlueprint());

    if ( lineupAction != null )
      lineupAction.setBlueprint(blueprint.lookupBlueprint());
  }

  /**
   * Does nothing until createContents has set section. A lineup-based blueprint gets the no-sync
   * text, while null or any other blueprint gets the full text.
   */
  private void updateInfoMessage(LazyBlueprint lb) {
    if(this.section == null)
      return;
    
    if (lb != null && lb.isLineupBased()) {
      section.setInfoMessage(getNoSyncInfoMessage());
    } else {
      section.setInfoMessage(getInfoMessage());
    }
  }

  private boolean isMac() {
    return "macosx".equals(Platform.getOS());
  }

  private ILazyBlueprintsListener getBlueprintMonitorListener() {
    return blueprintMonitorListener;
  }

  /**
   * Fits the absolute path into max(80, label width − 5) pixels. For example, a 300 px label
   * allows 295 px. A path that is too wide has its first character replaced by "...", and then
   * characters right after the ellipsis are removed one at a time until the text fits. The GC is
   * disposed in finally because it holds a native resource.
   */
  private String shorten(File f) {
    GC gc = new GC(installedAt);
    try {
      int maxWidth = 80;
      maxWidth = Math.max(maxWidth, installedAt.getBounds().width - 5);
      String currentPath = f.getAbsolutePath();
      if (gc.textExtent(currentPath).x < maxWidth) {
        return currentPath;
      }
      StringBuffer sb = new StringBuffer(currentPath);
      sb.deleteCharAt(0);
      sb.insert(0, "...");
      while (gc.textExtent(sb.toString()).x > maxWidth) {
        sb.deleteCharAt(3);
      }
      return sb.toString();
    } finally {
      gc.dispose();
    }
  }

  /**
   * Counts only member and group entries among the shared requirements. Zero entries reports 1;
   * otherwise one less than the count is reported. For example, 3 entries give "Shared with 2
   * others".
   */
  private int countShared(SortedSet<ClientBlueprintRequirement> sharedReqs) {
    int cnt = 0;
    for (ClientBlueprintRequirement req : sharedReqs) {
      if (req instanceof ClientBlueprintSharedWithMember || req instanceof ClientBlueprintSharedWithGroup) {
        cnt++;
      }
    }
    if (cnt == 0) {
      return 1;
    } else {
      return cnt - 1;
    }
  }

  /**
   * The Sync Now toolbar action, created fresh on each toolbar rebuild.
   */
  class RefreshAction extends Action {

    public RefreshAction() {
      super("Sync Now", CommonCollabUIActivator.getImageDescriptor("/icons/actions16/refresh12.png"));
    }

    @Override
    public void run() {
      // Runs off the UI thread, reading the form input when the job runs rather than when the
      // button is clicked.
      Job job = new Job("Syncing with server") {
        @Override
        protected IStatus run(IProgressMonitor monitor) {
          LazyBlueprint blueprint = (LazyBlueprint) getManagedForm().getInput();
          // With no input yet, or when the online check fails, the job ends quietly with OK and
          // nothing is synced.
          if (blueprint == null || !blueprint.getMonitor().checkOnline(false, new NullProgressMonitor())) {
            return Status.OK_STATUS;
          }
          boolean shouldRevert = false;
          // The revert prompt appears only for a profile that is out of sync but still known to
          // the server.
          if (blueprint.getTransientContext().isOutOfSync() && !blueprint.isOrphanedFromServer()) {
            final boolean[] button = new boolean[1];
            // syncExec blocks this job thread until the user answers the dialog on the UI thread.
            // The one-element array carries the answer out of the Runnable.
            Display.getDefault().syncExec(new Runnable() {
              public void run() {
                MessageDialog dialog = new MessageDialog(getSection().getShell(), "Revert Configuration?", null,
                    "Your local configuration has changes that can not be persisted to the server either due to a mismatch between your configuration or changes made by another user.  If you would like to have your changes persisted to the server, or to stay in sync with a team configuration, you can choose to revert to the server-based configuration of this software.",
                    MessageDialog.WARNING, new String[] { "Stay out of sync", "Revert configuration" }, 0);
                dialog.setBlockOnOpen(true);
                // Button index 1 is "Revert configuration". Index 0, the default, or any other
                // result keeps the local configuration and syncs.
                button[0] = dialog.open() == 1;
              }
            });
            shouldRevert = button[0];
          }
          // Saved before clearing, so a failed revert or sync can restore the flag.
          boolean wasOutOfSync = blueprint.getTransientContext().isOutOfSync();
          try {
            // The out-of-sync flag is cleared before either path runs, and it is restored if
            // revert or sync throws.
            blueprint.getTransientContext().setOutOfSync(false);
            if (shouldRevert) {
              blueprint.revert();
            } else {
              blueprint.syncNow(false);
            }
          } catch (CoreException e) {
            blueprint.getTransientContext().setOutOfSync(wasOutOfSync);
            // Returning the exception's status lets the job framework report the failure.
            return e.getStatus();
          }
          return Status.OK_STATUS;
        }
      };
      job.schedule();
    }
  }
}
