/*
 * Displays report directories and files as a tree under a hidden root and forwards user actions to
 * the controller. setReports converts a report tree data object into nodes, with subdirectories
 * before files, then expands and selects the new node. A selection change passes the node's user
 * object to the controller. A double-click first asks the controller to handle the node and
 * otherwise toggles a folder's expansion. A popup trigger shows the node's own actions. Report
 * file nodes offer two actions, showing the report through the controller or opening it in a new
 * report window.
 */
package com.inet.helpdesk.dialogs.reports;

import com.inet.helpdesk.components.tree.TreeNodeRenderer;
import com.inet.helpdesk.core.components.TreeNodeWithAction;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.dialogs.reports.i18n.Msg;
import com.inet.helpdesk.shared.model.reporttree.ReportDir;
import com.inet.helpdesk.shared.model.reporttree.ReportFile;
import com.inet.helpdesk.shared.model.reporttree.ReportTreeData;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ReportsTree extends JTree {

  private JScrollPane scroller;
  private HelpDeskClient hdClient;
  private ReportTreeMainDialog controller;
  private Msg msg;

  public ReportsTree(final ReportTreeMainDialog controller, HelpDeskClient hdClient, Msg msg) {
    this.controller=controller;
    this.hdClient=hdClient;
    this.msg=msg;
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("unused");
    // A toggle count of 0 turns off the built-in double-click expansion, so the mouse listener can
    // offer the click to the controller first.
    setToggleClickCount( 0 ); 
    
    setRootVisible( false );
    // With asksAllowsChildren false, a node counts as a leaf by its child count, so an empty
    // directory shows as a leaf.
    setModel( new DefaultTreeModel( root, false ) );
    setCellRenderer( new CellRenderer() );
    getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    // A fixed preferred size is used until setReports clears it.
    setPreferredSize( new Dimension(500, 100) );
    
    setBorder( UtilFunctions.EMPTY_TREE_BORDER );   

    addTreeSelectionListener( new TreeSelectionListener()
    {
      public void valueChanged( TreeSelectionEvent e )
      {
        // A null lead path, as when the selection is cleared, is not forwarded.
        if ( e.getNewLeadSelectionPath() != null)
        {
          // The user object is the report tree data, a directory or a file, depending on the
          // selected node.
          Object userData = ((DefaultMutableTreeNode)e.getNewLeadSelectionPath().getLastPathComponent()).getUserObject();
          controller.onTreeSelectionChanged( userData );
        }
      }
    });

    addMouseListener( new MouseAdapter()
    {
      public void mouseClicked( MouseEvent e )
      {
        if ( e.getClickCount() == 2 )
        {
          // The closest path is used, so a double-click beside a row still hits the nearest row.
          TreePath path = getClosestPathForLocation(e.getX(), e.getY() );
          // Expansion toggles only when the controller did not handle the node, the node is not a
          // leaf and it has a parent, so the invisible root is never toggled.
          if ( path != null
              && !controller.triggerActionFromNode(e.getID(), (DefaultMutableTreeNode)path.getLastPathComponent(), true, null )
              && path.getLastPathComponent() instanceof TreeNode )
          {
            TreeNode node = (TreeNode)path.getLastPathComponent();
            if (!node.isLeaf() && node.getParent() != null) {
              if (isExpanded(path))
                collapsePath( path );
              else
                expandPath( path ); 
            }
          }
          
        }
      }
      // Both press and release are checked because the popup trigger arrives on different events
      // per platform.
      public void mousePressed( MouseEvent e ){handleMouseEvent(e );}
      public void mouseReleased( MouseEvent e ){handleMouseEvent(e );}
     
      private void handleMouseEvent(MouseEvent e) {
        if (e.isPopupTrigger()) {
          // An exact hit is required here, so right-clicking empty space shows no menu.
          TreePath path=ReportsTree.this.getPathForLocation(e.getX(), e.getY());
          if (path!=null) {
            JPopupMenu treePopup = null;
            Object userData=path.getLastPathComponent();
            TreeNodeWithAction actionData=null;
            
            // Report file nodes implement the interface themselves; for other nodes, the user
            // object is checked instead.
            if (userData instanceof TreeNodeWithAction) {
              actionData=(TreeNodeWithAction)userData;
            } else {
              if ( ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject() instanceof TreeNodeWithAction ) {
                actionData=(TreeNodeWithAction)((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
              }
            }
            if (actionData != null) {
              List<Action> actions=actionData.getPopupActions();
              
              if (actions!=null && actions.size() > 0) {
                treePopup = new JPopupMenu();
                for (Action action : actions) {
                  JMenuItem item;
                  treePopup.add(item=new JMenuItem(action));
                  // Each menu item carries the clicked node as a client property under the action
                  // command key.
                  item.putClientProperty(Action.ACTION_COMMAND_KEY, path.getLastPathComponent());
                }
                treePopup.show(e.getComponent(), e.getX(), e.getY());
              }  
            }
          }
        }
      }
    });


  }
  
  /**
   * Must be called before isVisible, which reads the scroller that is created here.
   */
  public void install (JSplitPane centerSplitPane) {
    scroller=new JScrollPane(this);
    centerSplitPane.setLeftComponent( scroller );
  }

  /**
   * Each call appends one more top-level node under the root and leaves earlier ones in place.
   */
  public void setReports( ReportTreeData rootData )
  {
    DefaultMutableTreeNode reports = new DefaultMutableTreeNode( rootData );
    addItems( reports, rootData );
    DefaultTreeModel model = (DefaultTreeModel)getModel();
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
    model.insertNodeInto( reports, root, root.getChildCount() );
    TreePath reportsPath = new TreePath(reports.getPath());
    expandPath( reportsPath );
    getSelectionModel().addSelectionPath( reportsPath );
    // Clearing the preferred size lets the tree compute its size from the loaded nodes.
    setPreferredSize( null );
  }
  
  /**
   * Recurses depth-first, adding each subdirectory with its full contents before the files; files
   * become ReportFileTreeNode leaves.
   */
  private void addItems ( DefaultMutableTreeNode parent, ReportDir dir ) {
    for ( ReportDir item : dir.getDirs() )
    {
        DefaultMutableTreeNode newChild = new DefaultMutableTreeNode( item );
        parent.add( newChild );
        addItems( newChild, item );
    }
    for ( ReportFile item : dir.getFiles() )
    {
      DefaultMutableTreeNode newChild = new  ReportFileTreeNode( item );
      parent.add( newChild );

    }
    
  }
 
  /**
   * Reports the visibility of the enclosing scroller, not of the tree itself.
   */
  public boolean isVisible() {
    return scroller.isVisible();
  }
  private class CellRenderer extends TreeNodeRenderer 
  {

    @Override
    public Component getTreeCellRendererComponent( JTree tree, Object value, boolean isSelected, boolean isExpanded , boolean isLeaf , int row , boolean hasFocus )
    {
      JLabel lab = (JLabel)super.getTreeCellRendererComponent( tree, value, isSelected, isExpanded, isLeaf, row, hasFocus );
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
      // Files and directories get their own icons, with a folder icon that follows the expanded
      // state; other nodes keep the icon from the base renderer.
      if ( node.getUserObject() instanceof ReportFile )
      {
        lab.setIcon( ResourceCache.getResourceImage( "rpt.png" ) ); 
      }
      else if ( node.getUserObject() instanceof ReportDir )
      {
        lab.setIcon( isExpanded? ResourceCache.getResourceImage( "folder_open_16.gif" ) : ResourceCache.getResourceImage( "folder_closed_16.gif" ) );
      }
      return lab;
    }
  }
  
  private class ReportFileTreeNode extends DefaultMutableTreeNode implements TreeNodeWithAction {

    private ReportFile reportfile;

    public ReportFileTreeNode( ReportFile userObject )
    {
      super( userObject );
      this.reportfile = userObject ;
    }
    public Action getActivatedAction()
    {
      // A new action is created on each call, and it hands this node's file to the controller's
      // show handler.
      return new AbstractAction(msg.getMsg("Popup_ShowReport")) {
        public void actionPerformed( ActionEvent e )
        {
          controller.onShowAction(reportfile);
        }
      };
    }
    public List<Action> getPopupActions()
    {
     // The list holds two actions: showing the report in the dialog, then opening it in a new
     // window.
     List<Action> actions = new ArrayList<Action>(1);
      Action activatedAction = getActivatedAction();
      actions.add(activatedAction);
      actions.add(new AbstractAction(msg.getMsg("Popup_ShowReportNewWindow")) {
        public void actionPerformed( ActionEvent e )
        {
          // Builds the report URL from the file and passes this tree as the caller, so the new
          // window takes the tree's window as its ancestor.
          new com.inet.helpdesk.dialogs.reports.ReportWindow( ReportsViewer
              .buildReportUrl( reportfile.getReportFile(), hdClient ), ReportsTree.this, hdClient );
        }
      });
      return actions;
    }
  };
  
  /**
   * Returns null when nothing is selected.
   */
  public DefaultMutableTreeNode getSelectedItem()
  {
    TreePath m_selectedPath = getSelectionModel().getSelectionPath();
    if (m_selectedPath != null)
      return (DefaultMutableTreeNode)m_selectedPath.getLastPathComponent();
    else 
      return null;
  }
}
