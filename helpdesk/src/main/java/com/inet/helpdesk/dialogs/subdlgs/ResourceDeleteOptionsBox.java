package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.model.Resource;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

/**
 * This class is a dialog which shows the options that the delete
 * of a resource needs.
 * If the resource has memberships, open tickets or subresources,
 * options for handling them (leaving them or moving the tickets to
 * another resource) are shown.
 */
public class ResourceDeleteOptionsBox extends JDialog implements ActionListener, EscapeSupport {

    /**
     * Definition of two columns of elements
     */
    final static double[] COLUMNS = { TableLayoutConstants.FILL, TableLayoutConstants.PREFERRED };
    /**
     * Definition of seven rows: for the description, the options label,
     * for the option A (leaving the settings), for the option B (moving the settings to
     * an other resource) and for the buttons.
     */
    final static double[] ROWS = {
     TableLayoutConstants.PREFERRED, 5, TableLayoutConstants.PREFERRED,
     TableLayoutConstants.PREFERRED, TableLayoutConstants.PREFERRED,
     5, TableLayoutConstants.PREFERRED };

    /**
     * A radio button which represents the option that all settings
     * (members, openticket moves) are left to the old resources and
     * noting is changed but deleting the resource.
     */
    private JRadioButton leaveMembershipsAndTickets;

    /**
     * A radio button for selecting the option that the memberships
     * and openticket moves are deleted and the new resource for moving
     * the tickets is selected by the combo box under this option.
     */
    private JRadioButton moveTicketsToNewRessourceAndDeleteMemberships;

    /**
     * A combo box for selecting the appropriate move target resource
     * for moving the tickets.
     */
    private JComboBox<Resource> otherResources;

    /**
     * In this boolean the result of the dialog is saved. If the
     * user accepts, it is set to true.
     */
    private boolean executteDelete = false;

    /**
     * Variable which contains the target resource for moving the tickets
     * from the deleted resource to an other one.
     */
    private Resource moveTo;


    /**
     * The constructor of this object which expects a parent dialog,
     * the current application instance [HelpDeskClient] and
     * the model for the resource which should be deleted.
     * In addition some statistics about the resource are needed.
     * If there are no subresources and no tickets, only a simple
     * confirmation is shown.
     *  @param resourceDialog the dialog in which should be shown in the middle of it
     *  @param instance the current application instance
     *  @param res the resource which is intended to be deleted
     *  @param subRes count of the sub-resources of the resource
     *  @param memberships count of all members of the resource
     *  @param openTickets count of the open tickets of the resource
     *  @param all count of all tickets of the resource
     */
    public ResourceDeleteOptionsBox(
             JDialog resourceDialog,
             HelpDeskClient instance,
             ResourceModel res,
             int subRes,
             int memberships,
             int openTickets,
             int all) {
        // Modal dialog: the setVisible(true) at the end blocks, so the constructor returns only
        // after the user has decided and delete() and getTargetResource() can be read right after
        // it.
        super(resourceDialog,
             HelpDeskClient.getCombinedTranslation(
                      "msgLoeschenResourceTit",
                      res.getName()),
             true);

        // With neither sub-resources nor tickets, a plain yes/no question replaces the options
        // view, even when memberships exist; this dialog is then never shown.
        if (subRes == 0 && all == 0) {
            // Closing the question window or answering no leaves executteDelete false.
            if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(
                      resourceDialog,
                      HelpDeskClient.getCombinedTranslation(
                               "msgLoeschenDie",
                               HelpDeskClient.getTranslation("ResID"),
                               res.getName()),
                      HelpDeskClient.getCombinedTranslation(
                               "msgLoeschenTit",
                               HelpDeskClient.getTranslation("ResID")),
                      JOptionPane.YES_NO_OPTION)) {
                    executteDelete = true;
            }
            // On this path no resource is ever a move target.
            moveTo = null;
            dispose();
            return;
        }

        // Rows: 0 description, 1 gap of 5, 2 options label, 3 option A, 4 option B with the combo
        // box, 5 gap of 5, 6 buttons; "0,0,1,0" spans both columns.
        final TableLayout tl = new TableLayout(COLUMNS, ROWS);
        tl.setHGap(10);
        tl.setVGap(5);
        final JPanel mainpane = new JPanel(tl);
        mainpane.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
        getContentPane().add(mainpane);

        // Fills the placeholders of msgDelResAuftraege in this order: name, member count, count of
        // all tickets.
        Object params[] = {
                 res.getName(),
                 memberships,
                 all          // count of all orders
        };
        // The label is wrapped in <html> below, so extra lines are joined with <br> rather than a
        // newline.
        String description = HelpDeskClient.getTranslation("msgDelResAuftraege", params, null);
        if (subRes > 0) {
                description += "<br>" + HelpDeskClient.getTranslation(
                              "msgDelResSubRes", new Object[] { new Integer(subRes) }, null);
        }
        if (openTickets > 0) {
                description += "<br>" + HelpDeskClient.getTranslation(
                              "msgDelResAuftraegeOpen", new Object[] { new Integer(openTickets) }, null);
        }

        mainpane.add(new JLabel("<html>" + description + "</html>"), "0,0,1,0");
        mainpane.add(new JLabel(HelpDeskClient.getTranslation("msgLoeschenResourceOpt")), "0,2,1,2");

        ButtonGroup group = new ButtonGroup();
        leaveMembershipsAndTickets = new JRadioButton(HelpDeskClient.getTranslation(
                 "msgLoeschenResourceOptA"));
        leaveMembershipsAndTickets.setName("leaveMembershipsOption");
        // Option A starts selected, which is why the combo box starts disabled further down.
        leaveMembershipsAndTickets.setSelected(true);
        group.add(leaveMembershipsAndTickets);
        mainpane.add(leaveMembershipsAndTickets, "0,3");

        moveTicketsToNewRessourceAndDeleteMemberships = new JRadioButton(
                 HelpDeskClient.getTranslation("msgLoeschenResourceOptB"));
        moveTicketsToNewRessourceAndDeleteMemberships.setName("moveTicketsOption");
        group.add(moveTicketsToNewRessourceAndDeleteMemberships);
        mainpane.add(moveTicketsToNewRessourceAndDeleteMemberships, "0,4");

        ResourceModel parent = res.getParentResource();
        final DefaultComboBoxModel<Resource> model = getSubstituteResource(instance, res);
        // With no other resource to move to, option B cannot be chosen, so moveTo stays null.
        moveTicketsToNewRessourceAndDeleteMemberships.setEnabled(model.getSize() > 0);
        otherResources = new JComboBox<Resource>(model);
        otherResources.setName("resourceSelection");
        // Without a parent, DefaultComboBoxModel keeps its first added element selected, if there
        // is one.
        if (parent != null) {
            otherResources.setSelectedItem(parent);
        }
        otherResources.setEnabled(false);
        otherResources.setRenderer(new DefaultListCellRenderer() {

            @Override
             public Component getListCellRendererComponent(JList list, Object value,
                      int index, boolean isSelected, boolean cellHasFocus) {
                 // Every element must be a ResourceModel; any other type makes this cast throw.
                 final ResourceModel toRender = (ResourceModel) value;
                 String toDisplay = "";
                 if (toRender != null) {
                     // Shows a single parent level as "Parent\Child"; '\\' is one backslash
                     // character.
                     toDisplay = toRender.getParentResource() != null ? (toRender.getParentResource().getName() + '\\' + toRender.getName())
                          : toRender.getName();
                 }
                 return super.getListCellRendererComponent(list, toDisplay, index,
                          isSelected, cellHasFocus);
             }

        });
        mainpane.add(otherResources, "1,4");
        // 65572: flags for the buttons of the panel
        final ControllerButtonPanel buttonPanel = new ControllerButtonPanel(65572, this);
        mainpane.add(buttonPanel, "0,6,1,6");

        // The group holds only two buttons, so the combo box is enabled exactly while option B is
        // selected.
        leaveMembershipsAndTickets.addItemListener(new ItemListener() {

            @Override
             public void itemStateChanged(java.awt.event.ItemEvent e) {
                 otherResources.setEnabled(e.getStateChange() != ItemEvent.SELECTED);
             }
        });

        // Enter anywhere in the dialog acts like OK, including the currently selected option.
        getRootPane().getActionMap().put(
                 "enter_key",
                 new AbstractAction() {

                      private static final long serialVersionUID = 1L;

                      @Override
                      public void actionPerformed(ActionEvent e) {
                          cleanUp(true);
                      }
                 });
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                 KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                 "enter_key");
        // Escape ends up in escape(), which counts as cancel.
        RegisterKeyFunctions.registerEscape(this);
        pack();
        // Positioning after pack() uses the final size to place the dialog relative to the parent
        // dialog.
        SizesAndPositionFunctions.setRelativeLocation(resourceDialog, this);
        setVisible(true);
    }

    /**
     * Collects all main resources and their sub-resources except the resource
     * which should be deleted.
     */
    private DefaultComboBoxModel<Resource> getSubstituteResource(HelpDeskClient instance, Resource toDelete) {
        // Walks only two tree levels: main resources and their direct children. When the resource
        // to delete is a main resource, its children are skipped along with it. The order is tree
        // order, each main resource followed by its children.
        DefaultComboBoxModel<Resource> substitude = new DefaultComboBoxModel<Resource>();
        CachedDataDisposer cache = instance.getDataCache();

        SorterTreeNode rootNode = instance.getResourceRootNode();
        for (int i = 0; i < rootNode.getChildCount(); i++) {
             SorterTreeNode mainResourceNode = (SorterTreeNode) rootNode.getChildAt(i);
             if (toDelete.getResourceId() != mainResourceNode.getDataObject().getKeyValue()) {
                 Resource res = cache.getResource(mainResourceNode.getDataObject().getKeyValue());
                 substitude.addElement(res);
                 for (int n = 0; n < mainResourceNode.getChildCount(); n++) {
                      SorterTreeNode subResourceNode = (SorterTreeNode) mainResourceNode.getChildAt(n);
                      if (toDelete.getResourceId() != subResourceNode.getDataObject().getKeyValue()) {
                          Resource subRes = cache.getResource(subResourceNode.getDataObject().getKeyValue());
                          substitude.addElement(subRes);
                      }
                 }
             }
        }
        return substitude;
    }


    @Override
    public void actionPerformed(ActionEvent evt) {
        final String actionCommand = evt.getActionCommand();

        // Any other action command is ignored and the dialog stays open.
        if ("BUTTON_OK".equals(actionCommand)) {
             cleanUp(true);
        } else if ("BUTTON_CANCEL".equals(actionCommand)) {
             cleanUp(false);
        }
    }


    private void cleanUp(boolean success) {
        // moveTo is taken whenever option B is selected, even on cancel, so callers must check
        // delete() before using getTargetResource().
        executteDelete = success;
        if (moveTicketsToNewRessourceAndDeleteMemberships.isSelected()) {
             moveTo = (Resource) otherResources.getSelectedItem();
        }
        setVisible(false);
        dispose();
    }

    /**
     * Method which should be called after the execution of this dialog
     * for getting the command if we needs to delete the selected resource.
     *
     * @return boolean True the user has pressed ok, so the resource should
     *         be deleted, false it's aborted
     */
    public boolean delete() {
        return executteDelete;
    }


    /**
     * A method for asking the target resource if the
     * option for replacing the resource by an other one
     * is selected.
     * @return Reference to the selected other resource for copying the
     *         old resources settings to.
     */
    public Resource getTargetResource() {
        // null for option A, for the plain confirmation path, and for option B when nothing is
        // selected.
        return moveTo;
    }


    public JComponent getRegistrationComponent() {
        return getRootPane();
    }


    /**
     * Escape is handled like the cancel button.
     */
    public void escape() {
        cleanUp(false);
    }

}
