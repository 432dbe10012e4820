/*
 * Shows a modal picker for linking an incident to a known problem. The constructor runs a prepared
 * query, groups the returned problems under ITIL type nodes in a tree, and then blocks in
 * setVisible(true) until the dialog is closed. Selecting a node calls valueChanged, which fills
 * the read-only detail fields and text view on the right and stores the chosen problem in pn.
 * Closing through a button sets ok from the action command, while escape closes with ok left
 * false, so callers read okOption and selectionValue after the constructor returns.
 */
package com.inet.helpdesk.components;

import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.components.tree.TreeNodeRenderer;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.ComponentAdjustment;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ItilLinkIncidentToProblem extends JDialog implements ActionListener, TreeSelectionListener, EscapeSupport {
  private static final long serialVersionUID = 1L;
  
  /**
   * Content sits in columns 1, 3, 5 and 7, each after a 10-pixel gap. Label columns take their
   * preferred width, and the two field columns share the remaining width.
   */
  static final double[] COLUMNS = new double[] {
    10,TableLayout.PREFERRED,
    10,TableLayout.FILL,
    10,TableLayout.PREFERRED,
    10,TableLayout.FILL
  }; 
  
  /**
   * Rows 0, 2 and 4 hold the detail fields, row 6 stretches for the text view and row 8 holds the
   * buttons. The odd rows are 10-pixel gaps.
   */
  static final double[] ROWS = new double[] {
    TableLayout.PREFERRED,
    10,
    TableLayout.PREFERRED,
    10,
    TableLayout.PREFERRED,
    10,
    TableLayout.FILL,
    10,
    TableLayout.PREFERRED
  };
  
  
  /**
   * Set only in actionPerformed, so it stays false when the dialog is closed through escape.
   */
  private boolean ok = false;
  
  private JSplitPane horizontalSplit;
  private JPanel rightPanel;
  private ControllerButtonPanel cbp;
  private JTree tree;
  
  private SimpleEditor aufText;
  private JTextField resField;
  private JTextField prioField;
  private JTextField statusField;
  private JTextField kategorieField;
  private JTextField subjectField;
  
  /**
   * The problem of the currently selected tree node, or null while a group node or the root is
   * selected.
   */
  private ProblemNode pn = null;
  
  private JPanel pane;
  
  public ItilLinkIncidentToProblem(HelpDeskClient instance, HelpDeskDialog auftragsDlg, int masterID) {
    super(SizesAndPositionFunctions.getFrame(auftragsDlg), instance.getInstanceProperty("xSetx29") + " - Linking" , true);
    
    
    rightPanel = new JPanel(new TableLayout(COLUMNS,ROWS));
        
    rightPanel.add(new JLabel(instance.getDisplayNameForColumn(HelpDeskDialog.TBLAUF_RES[1])),"1,0");
    rightPanel.add(resField = new JTextField(),"3,0");
    resField.setEditable(false);
    
    rightPanel.add(new JLabel(instance.getInstanceProperty("xSetx14")),"5,0");
    rightPanel.add(prioField = new JTextField(),"7,0");
    prioField.setEditable(false);
    
    rightPanel.add(new JLabel(instance.getDisplayNameForColumn(HelpDeskDialog.TBLBUN_STATUS[1])),"1,2");
    rightPanel.add(statusField = new JTextField(),"3,2");
    statusField.setEditable(false);
    
    rightPanel.add(new JLabel(instance.getInstanceProperty("xSetx15")),"5,2");
    rightPanel.add(kategorieField = new JTextField(),"7,2");
    kategorieField.setEditable(false);
    
    rightPanel.add(new JLabel(instance.getDisplayNameForColumn(HelpDeskDialog.TBLAUF_SUBJ[1])),"1,4");
    // Spans columns 3 through 7, so the subject uses the full width of the panel.
    rightPanel.add(subjectField = new JTextField(),"3,4,7,4");
    subjectField.setEditable(false);
    
    aufText = new SimpleEditor(instance,this.getName(),null);
    UtilSpellAndEditor.setEditorDefaults(instance,aufText);
    aufText.setTextShowMode();
    
    
    rightPanel.add(aufText,"1,6,7,6");
    
    rightPanel.add(cbp = new ControllerButtonPanel(36,this),"1,8,7,8");
    // Starts with flag 32 only; valueChanged adds 4 whenever a problem node is selected.
    cbp.setEnabled(32);
    
    
    JScrollPane treePane = new JScrollPane();
    treePane.setMinimumSize(new Dimension(20,20));
    
    
    horizontalSplit = new JSplitPane();
    horizontalSplit.add(treePane,"left");
    horizontalSplit.add(rightPanel,"right");
    horizontalSplit.setResizeWeight(0.25);
    horizontalSplit.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);

    pane = (JPanel)getContentPane();
    
    pane.add(horizontalSplit);
    
    CachedDataDisposer cache = instance.getDataCache();
    
    boolean onlyOwnValues = "t".equals(instance.getUserOption("Eown"));
    Vector<DataObject> itilValues= cache.getData(CachedDataDisposer.ITIL, false).getDataVector();    
    // Group nodes keep the cache order, and a problem whose type gets no node here is dropped
    // further down.
    ArrayList<DefaultMutableTreeNode> problemTypNodes = new ArrayList<DefaultMutableTreeNode>();
    // only ITIL types with a non-zero second value become group nodes
    for (int i=0;i<itilValues.size();i++) {
      if (UtilFunctions.getSimpleInt(itilValues.elementAt(i).getObjects()[1])!=0)
        problemTypNodes.add(new DefaultMutableTreeNode(itilValues.elementAt(i)));
    }
    
    
    DataHandler resourceValues = cache.getData(CachedDataDisposer.RESOURCE, false);
    DataHandler prioValues = cache.getData(CachedDataDisposer.PRIORITAET, false);    
    DataHandler statusValues = cache.getData(CachedDataDisposer.STATUS, false);   
    
    
    String ids = instance.getInstanceProperty("UsrResIDs");
    // The restriction is empty only for users with privilege 1572864 who either do not limit
    // themselves to own values or have no resource IDs. Otherwise it becomes a SQL fragment, for
    // example ids "3,7" gives "And tblAuftraege.ResID IN(3,7)", which is passed as the ResID
    // parameter.
    String resIDString = instance.hasPrivilege(1572864) 
                          && (!onlyOwnValues || ids == null || ids.length()<=0)
                          ? "" :"And tblAuftraege.ResID IN("+ ids + ")" ;
                          
                          
    
    CommandHandler.PreparedStatementWrapper pst = null;
    ResultSet rs = null;
    boolean accessToProtected = instance.hasPrivilege(4096);
    DefaultMutableTreeNode selectionNode = null;
    try  {
      pst = instance.getCommandHandler().getPreparedStatement("HDS","ItilAllKnownProblems",1,false);
      pst.setObject("ResID",resIDString);
      rs = pst.executeQuery();      
      while (rs.next()) {
        int resID = rs.getInt("ResID");
        int itiID = rs.getInt("ItiID");
        // skip problems of protected ITIL types without the matching privilege
        if (!accessToProtected && (UtilFunctions.getSimpleInt(cache.getData(CachedDataDisposer.ITIL, false).getDao(itiID).getObjects()[2]) & 1) != 0)
          continue;
        
        // Text columns go through getNonEmptyValue, so the length check on betreff below never
        // sees null.
        ProblemNode prop = new ProblemNode(rs.getInt("AufID"));
        prop.betreff = getNonEmptyValue(rs,"DerBetreff");
        prop.kataegorie = getNonEmptyValue(rs,"Betreff");
        prop.auftragsText = getNonEmptyValue(rs,"Auftrag");
        prop.ishtml = (rs.getInt("ishtml")!=0);
        prop.prioritaet = prioValues.getDao(rs.getInt("PriID")).toString();
        prop.resource = resourceValues.getDao(resID).toString();
        prop.status = statusValues.getDao(rs.getInt("Status")).toString();
        // For example, problem 12 with a 60-character subject shows as "12  " followed by the
        // first 45 characters and "...". A subject of 50 characters or fewer is shown whole.
        prop.displayString = String.valueOf(prop.aufnr)+"  " +(prop.betreff.length()>50? prop.betreff.substring(0,45)+"...":prop.betreff);
        
        
        DefaultMutableTreeNode tn = null;
        // Linear search by the ITIL key. When nothing matches, tn stays null and the problem is
        // not added to the tree.
        for (int i=0;i<problemTypNodes.size();i++) {
          if (((DataObject)problemTypNodes.get(i).getUserObject()).key==itiID) {
            tn = problemTypNodes.get(i);
            break;
          }
        }
        
        
        if (tn!=null) {
          // The problem whose number equals masterID is remembered so it can be preselected once
          // the tree is built.
          if (prop.aufnr==masterID)
            tn.add(selectionNode = new DefaultMutableTreeNode(prop));
          else 
            tn.add(new DefaultMutableTreeNode(prop));
          
        }
      }
    }
    catch (Exception e) {
      // The error is logged, and the dialog still opens with the rows that were read before the
      // failure.
      HelpDeskClient.stacktraceOut(e,"ITIL",instance);
    }
    finally {
      // Close errors are swallowed, which also covers rs or pst still being null when preparing or
      // executing failed.
      try {
        rs.close();
      }catch (Throwable e) {
      }
      try {
        pst.close();
      }catch (Throwable e) {
      }
    }
    
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("No Problems");
    
    
    // Only types that received at least one problem appear in the tree.
    for (int i=0;i<problemTypNodes.size();i++) {
      if (problemTypNodes.get(i).getChildCount()>0)
        root.add(problemTypNodes.get(i));
    }
    tree = new JTree(root);
    tree.setName("itilTree");
    tree.setCellRenderer(new TreeNodeRenderer());
    tree.setBorder(UtilFunctions.EMPTY_TREE_BORDER);
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.setShowsRootHandles(false);
    // The root label "No Problems" is shown only when no group node was added.
    tree.setRootVisible(root.getChildCount()==0);
    tree.addTreeSelectionListener(this);
    
    
    ComponentAdjustment.expandAllTreeNodes(tree);
    
    treePane.setViewportView(tree);
    
    // The selection listener is already registered at this point, so preselecting the master
    // problem fills the detail fields straight away.
    if (selectionNode!=null) {
      tree.setSelectionPath(new TreePath(selectionNode.getPath()));
    }
    
    RegisterKeyFunctions.registerEscape(this);
    
    
    setSize(800,500);
    horizontalSplit.setDividerLocation(0.3);
    
    SizesAndPositionFunctions.setRelativeLocation(auftragsDlg,this);
    
    
    ComponentFocusator.assureFocusation(this, cbp.getButton(32));
    // The dialog is modal, so this call returns only after actionPerformed or escape has hidden
    // it.
    setVisible(true);
  }
  
  
  
  public JComponent getRegistrationComponent(){
    return pane;
  }

  
  /**
   * Closes without touching ok, so okOption reports false.
   */
  public void escape() {
    setVisible(false);
    dispose();
  }
  
  private String getNonEmptyValue(ResultSet rs, String clomnName) throws SQLException {
    String value = rs.getString(clomnName); 
    // SQL NULL becomes an empty string.
    return value!=null ? value : "";
  }
  
  
  
  
  public void valueChanged(TreeSelectionEvent evt) {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getPath().getLastPathComponent();
    // Group nodes carry a DataObject and the root carries a String, so selecting either clears pn
    // and empties the detail view.
    pn = node==null ||  !(node.getUserObject() instanceof ProblemNode ) ? null : (ProblemNode)node.getUserObject();
    
    resField.setText(pn!=null ? pn.resource : "");
    prioField.setText(pn!=null ? pn.prioritaet : "");
    statusField.setText(pn!=null ? pn.status : "");
    kategorieField.setText(pn!=null ? pn.kataegorie : "");
    subjectField.setText(pn!=null ? pn.betreff : "");
    if (pn!=null) 
      aufText.setText(pn.auftragsText, pn.ishtml);
    else
      aufText.setText("", false);
    
    // The extra flag depends only on whether a problem is selected.
    cbp.setEnabled(32 + (pn!=null ? 4 : 0));
  }
  
  public void actionPerformed(ActionEvent evt) {
    // Any action command other than "BUTTON_OK" closes the dialog with ok false.
    ok = "BUTTON_OK".equals(evt.getActionCommand());
    setVisible(false);
    dispose();
  }
  
  public int selectionValue() {
    // Returns the number of the last selected problem. It needs a problem node to have been
    // selected, because pn is read without a check.
    return pn.aufnr;
  }
  
  public boolean okOption () {
    return ok;
  }
  
  /**
   * Holds the query values of one problem as the user object of its tree node; the constructor
   * fills the fields directly after creating it.
   */
  private class ProblemNode {
    
    private int aufnr ;
    private String displayString;
    private String resource;
    private String prioritaet;
    private String status;
    private String kataegorie;
    private String betreff;
    private String auftragsText;
    private boolean ishtml;
    
    
    ProblemNode(int aufid) {
      aufnr = aufid;
    }
    
    
    /**
     * Returns displayString, which stays null until the constructor sets it.
     */
    public String toString() {
      return displayString;
    }
  }
}
