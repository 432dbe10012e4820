/*
 * Hosts a report browser: a report tree beside a report viewer in a horizontal split, a
 * description panel in a vertical split below them, and a toolbar on top. initDialog builds this
 * layout, then loads the tree data over RPC on a background thread and hands it to the tree on the
 * Swing event thread. Tree selection sets the description text and whether the view button is
 * enabled. The view button either shows a ReportFile directly or runs the node's popup action
 * whose command is COMMAND_RENDER. Plugin tree extensions are applied through TreeExtender, and
 * focus-triggered updates wait until the initial load has finished.
 */
package com.inet.helpdesk.dialogs.reports;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.components.CustomizableTab;
import com.inet.helpdesk.core.components.LazyNodeData;
import com.inet.helpdesk.core.components.TreeNodeWithAction;
import com.inet.helpdesk.core.control.PluginDataUpdatable;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.reports.i18n.Msg;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.TreeExtender;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.extensionpoint.ReportTreeNodeExtension;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.shared.model.reporttree.ReportFile;
import com.inet.helpdesk.shared.model.reporttree.ReportTreeData;
import com.inet.helpdesk.shared.model.reporttree.ReportTreeItem;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;
import com.inet.plugin.extensionpoint.abstracts.TreeNodeExtension;
import com.inet.viewer.SwingToolBar;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The reports main dialog.
 */
public class ReportTreeMainDialog extends HelpDeskDialog implements CustomizableTab, PluginDataUpdatable {

  /**
   * Action command looked up among a node's popup actions, both to enable the view button and to
   * run the render action.
   */
  private static final String COMMAND_RENDER = "commandRender";

  private Msg msg;

  private JsonRpcClient rpcClient;

  private ClientLogger logger;

  private ReportsTree tree;

  private ReportsViewer reportsViewer;

  private JSplitPane reportTreeSplitPane;

  /**
   * Divider position saved when the description panel is hidden, so that showing the panel again
   * restores it; it stays 0 until the first hide.
   */
  private int lastLocation;

  private JSplitPane centerSplitPane;

  private ReportsToolbar reportsToolbar;

  private ReportsDescriptionPanel descriptionPanel;

  /**
   * Set on the event thread once the loaded tree data has been given to the tree; before that,
   * focus events only record a pending update.
   */
  private boolean initialized;

  /**
   * Records a focus event that arrived before initialization, so the plugin tree update runs right
   * after the loaded data is set.
   */
  private boolean wantUpdateTreeAfterInit;

  /**
   * Creates the reports dialog.
   */
  @Inject
  public ReportTreeMainDialog(HelpDeskClient parent, Msg msg, JsonRpcClient rpcClient, ClientLogger logger) {
    this.msg = msg;
    this.rpcClient = rpcClient;
    this.logger = logger;
    setDefaultButtons(112);
    setPossibleActions(getDefaultButtons());
    init(parent, "110", true);
  }

  @Override
  public void initDialog() {
    // The tree, viewer and toolbar are created first because displayDefaultComponent and
    // updateToolbarViewButton below read them.
    tree = new ReportsTree(this, getStartClass(), msg);

    centerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    centerSplitPane.setResizeWeight(0.25);
    centerSplitPane.setDividerLocation(250);

    reportsViewer = new ReportsViewer(getStartClass(), msg);
    SwingToolBar originalViewerToolbar = reportsViewer.getToolbar();
    // The custom toolbar wraps the viewer's own toolbar, so the viewer must exist before it.
    reportsToolbar = new ReportsToolbar(originalViewerToolbar, this, getStartClass(), msg);

    descriptionPanel = new ReportsDescriptionPanel(this, msg);

    // Add RightPanel and Tree in a Panel inside of Split Pane
    JPanel upperPanel = new JPanel(new BorderLayout());
    upperPanel.add(centerSplitPane, BorderLayout.CENTER);
    upperPanel.setBorder(UtilFunctions.DIALOG_SIDE_BORDER);

    // Description of field below the tree and report viewer
    reportTreeSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, upperPanel, descriptionPanel);
    reportTreeSplitPane.setResizeWeight(0.75);

    // Install the tree in any case
    tree.install(centerSplitPane);
    // displayDefaultComponent adds the toolbar and the vertical split to the still empty dialog
    // and installs the viewer on the right side.
    setTree(tree);
    displayDefaultComponent();

    updateToolbarViewButton();

    // start loading reportTree for tree initialize
    getStartClass().startThread(new Runnable() {
      @Override
      public void run() {
        try {
          final ReportTreeData data =
              (ReportTreeData)rpcClient.invoke("loadrepotree", null, ReportTreeData.class);
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              // Set before updateTree, so a focus event handled after this point updates the tree
              // directly instead of setting the pending flag again.
              initialized = true;
              tree.setReports(data);
              // A focus event that came during loading could not extend the tree yet, so the
              // update runs now that the base reports are in place.
              if (wantUpdateTreeAfterInit) {
                updateTree();
              }
              tree.setSelectionRow(0);
              ReportTreeMainDialog.this.revalidate();
            }

          });
        } catch (final IOException e) {
          // After a failed load, initialized stays false, so later focus events only set
          // wantUpdateTreeAfterInit and no plugin update runs.
          logger.error(e, "Report Tree");
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              JOptionPane.showMessageDialog(ReportTreeMainDialog.this, UtilFunctions.getMessageFromError(e),
                  HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
            }
          });
        }
      }
    });
  }

  @Override
  public void neu() {
    // do nothing
  }

  @Override
  public void save() {
    // do nothing
  }

  @Override
  public void delete() {
    // do nothing
  }

  @Override
  public void print() {
    // do nothing
  }

  @Override
  public void help() {
    getStartClass().showHelp("reports", this);
  }

  @Override
  public void handleReConnect() {
    // do nothing
  }

  @Override
  public Icon getIcon() {
    return ResourceCache.getResourceImage("reports_32.gif");
  }

  /**
   * toggle the tree visibility. The split pane is revalidated later.
   */
  public void toggleTreeVisible() {
    // The current visibility of the left component decides the direction of the toggle. Every
    // child of the split except the right component is flipped, the divider included.
    final boolean visible = centerSplitPane.getLeftComponent().isVisible();
    for (Component c : centerSplitPane.getComponents()) {
      if (c != centerSplitPane.getRightComponent()) {
        c.setVisible(!visible);
      }
    }
    // The view button state depends on tree.isVisible(), so it is recomputed after the toggle.
    updateToolbarViewButton();
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        centerSplitPane.revalidate();
      }
    });
  }

  public void onTreeSelectionChanged(Object newSelection) {
    // For a report item the text is its description. Lazy node data gives its value string, or
    // toString when it holds no data. Anything else gives toString, and null gives an empty
    // string.
    if (newSelection instanceof ReportTreeItem) {
      descriptionPanel.setText(((ReportTreeItem)newSelection).getDescription());
    } else if (newSelection instanceof LazyNodeData) {
      DataObjectDescription data = ((LazyNodeData)newSelection).getData();
      if (data != null) {
        descriptionPanel.setText(data.getValueString());
      } else {
        descriptionPanel.setText(newSelection.toString());
      }
    } else {
      descriptionPanel.setText(newSelection != null ? newSelection.toString() : "");
    }
    updateToolbarViewButton();
  }

  private void updateToolbarViewButton() {
    boolean activated = false;
    final DefaultMutableTreeNode lastPathComponent = tree.getSelectedItem();
    // The button is enabled only while the tree is visible and a node is selected, and only if
    // that node holds a ReportFile or offers a popup action with COMMAND_RENDER.
    if (tree.isVisible() && lastPathComponent != null) {
      if (lastPathComponent.getUserObject() instanceof ReportFile) {
        activated = true;
      } else {
        activated = findTreeNodeAction(lastPathComponent, false, COMMAND_RENDER) != null;
      }
    }
    reportsToolbar.setViewButtonActivated(activated);
  }

  public void onDesriptionPanelVisibilityChanged(boolean visible, int checkBoxMinheight) {
    if (visible) {
      reportTreeSplitPane.setDividerLocation(lastLocation);
    } else {
      // Hiding leaves a strip of checkBoxMinheight plus 12 pixels for the panel. For example, with
      // a height of 600 and a minimum of 20, the divider moves to 568.
      lastLocation = reportTreeSplitPane.getDividerLocation();
      reportTreeSplitPane.setDividerLocation(reportTreeSplitPane.getSize().height - (checkBoxMinheight + 12));
    }
  }

  public void onViewButtonClicked(ActionEvent e) {
    DefaultMutableTreeNode node = tree.getSelectedItem();
    if (node != null && node.getUserObject() instanceof ReportFile) {
      reportsViewer.showReport(((ReportFile)node.getUserObject()).getReportFile());
    } else if (node != null) {
      // A node without a ReportFile runs its render popup action asynchronously; if it has none,
      // nothing happens.
      triggerActionFromNode(e.getID(), (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent(), false,
          COMMAND_RENDER);
    }
  }

  public boolean triggerActionFromNode(final int eventId, final DefaultMutableTreeNode node, boolean activatedAction,
      String actionWithCommand) {
    // Returns true as soon as a matching action is found and queued, so the action's own outcome
    // is only seen in onFailure.
    final Action action = findTreeNodeAction(node, activatedAction, actionWithCommand);
    if (action != null) {
      // A null command becomes an empty string in the ActionEvent, whose source is the node and
      // whose id is the caller's event id.
      final String finalCmd = actionWithCommand == null ? "" : actionWithCommand;
      // The action runs on a pool thread through LockPane, not on the event thread.
      LockPane.callInPool(ReportTreeMainDialog.this, new AsyncWorker<Object, Object>() {

        @Override
        public Object call() throws Exception {
          action.actionPerformed(new ActionEvent(node, eventId, finalCmd));
          return null;
        }

        @Override
        public void onSuccess(Object result) {
          // do nothing
        }

        @Override
        public void onFailure(Throwable ex) {
          HelpDeskClient.stacktraceOut(ex, "Action", ReportTreeMainDialog.this.getStartClass());
        }
      });
      return true;
    }
    return false;
  }

  private Action findTreeNodeAction(DefaultMutableTreeNode node, boolean activatedAction, String actionWithCommand) {
    Object data = node.getUserObject();
    TreeNodeWithAction tnwa = null;
    // The node's user object is checked before the node itself; if neither implements
    // TreeNodeWithAction, the result is null.
    if (data instanceof TreeNodeWithAction) {
      tnwa = (TreeNodeWithAction)data;
    } else if (node instanceof TreeNodeWithAction) {
      tnwa = (TreeNodeWithAction)node;
    } else {
      return null;
    }
    Action action = null;
    // When activatedAction is set, the node's activated action is returned and the command is
    // ignored. Otherwise the popup actions are searched, and the command must be non-null whenever
    // any exist.
    if (activatedAction) {
      action = tnwa.getActivatedAction();
    } else {
      List<Action> actions = tnwa.getPopupActions();
      if (actions != null) {
        // The loop does not stop at a match, so when several actions carry the same command, the
        // last one is returned.
        for (Action a : actions) {
          if (actionWithCommand.equals(a.getValue(Action.ACTION_COMMAND_KEY))) {
            action = a;
          }
        }
      }
    }
    return action;
  }

  public void onShowAction(ReportFile reportfile) {
    reportsViewer.showReport(reportfile.getReportFile());
  }

  @Override
  protected void handleFocusation() {
    if (initialized) {
      updateTree();
    } else {
      wantUpdateTreeAfterInit = true;
    }
  }

  @Override
  public void updatePluginData(Class<? extends AbstractExtension> extension, String extensionID) {
    // Only tree node extensions change this dialog. The given extension ID is passed on, while
    // updateTree passes null.
    if (TreeNodeExtension.class.isAssignableFrom(extension)) {
      new TreeExtender(getStartClass(), tree, (Class)extension, extensionID)
          .addDependency(new InjectableInstance(this)).setBranchIcon(ResourceCache.getResourceImage("folder_closed_16.gif"))
          .setBranchIconExpanded(ResourceCache.getResourceImage("folder_open_16.gif"))
          .setLeafIcon(ResourceCache.getResourceImage("rpt.png")).execute(true);
    }
  }

  private void updateTree() {
    new TreeExtender(getStartClass(), tree, ReportTreeNodeExtension.class, null)
        .addDependency(new InjectableInstance(this)).setBranchIcon(ResourceCache.getResourceImage("folder_closed_16.gif"))
        .setBranchIconExpanded(ResourceCache.getResourceImage("folder_open_16.gif"))
        .setLeafIcon(ResourceCache.getResourceImage("rpt.png")).execute(true);
  }

  @Override
  public void displayCustomComponent(Component component, boolean fillComplete) {
    if (fillComplete) {
      // Returns early when the component is already shown in the requested place, so repeated
      // calls do not rebuild the layout.
      if (getComponentCount() > 0 && getComponent(0) == component) {
        return;
      }
    } else {
      if (centerSplitPane.getRightComponent() == component) {
        return;
      }
    }

    if (fillComplete) {
      removeAll();
      add(component, BorderLayout.CENTER);
    } else {
      // For a partial fill, the default layout is restored first, which also reinstalls the
      // viewer; the custom component then replaces the right side.
      displayDefaultComponent();
      centerSplitPane.setRightComponent(component);
    }
  }

  @Override
  public void displayDefaultComponent() {
    // A toolbar as first child marks the default layout. Any other first child is a full-fill
    // component and is removed.
    if (getComponentCount() > 0 && getComponent(0) != reportsToolbar.component()) {
      removeAll();
    }
    if (getComponentCount() == 0) {
      add(reportsToolbar.component(), BorderLayout.NORTH);
      add(reportTreeSplitPane, BorderLayout.CENTER);
    }
    // Reinstalls the viewer on every call, replacing any custom component on the right side of the
    // split.
    reportsViewer.install(centerSplitPane);
  }

  @Override
  public Component getCurrentComponent() {
    if (getComponentCount() > 0 && getComponent(0) != reportsToolbar.component()) {
      return getComponent(0);
    } else {
      return centerSplitPane.getRightComponent();
    }
  }
}
