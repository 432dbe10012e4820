package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.core.control.AdditionalTicketTableColumn;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.dialogs.orderdata.DialogStateExecuter;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.GeneralFormattingInformation;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineDataLoader;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.preview.AuftragsPreView;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelListener;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ListDialog;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableColumnModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderOverviewDialogCoordinator;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeBuilder;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeNode;

import inet.HelpDeskClient;
import java.util.ArrayList;
import java.util.Properties;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 *  Klasse um alle Ticket in der grafischen Oberflaeche anzeigen zu koennen.
 */

public class AuftragsListe extends HelpDeskDialog implements TreeSelectionListener, ListSelectionListener, DialogStateExecuter, ListDialog, CancelListener, TicketViewModelProvider {

    private ArrayList<TicketProcessingModelImpl> listSelection =  new ArrayList<TicketProcessingModelImpl>();
    private final OrderOverviewDialogCoordinator settings;

    private JSplitPane verticalSplit;
    private JSplitPane horizontalSplit;

    private int currentVertical;
    /**
     * -1 marks that no horizontal split percentage is known yet.
     */
    private int currentHorizontal = -1;


    private JPopupMenu treePopup;

    private OrderTreeNode nodeToSelect;

    private ImageIcon checked;
    private JTableImplementierung tabelle;
    private OrderDataTableModel ticketDataModel;
    private JToggleButton[] viewButtons;
    private AuftragsPreView previewPane;

    private AbstractButton buendelnBtn;
    private JRadioButtonMenuItem currentRBMI;

    private ButtonGroup group;
    private String displayableFreiName;

    private Object[] requestData = new Object[]{"DIALOG103", null };

    private CachedDataDisposer cache;

    private ContextToolbarPanel toolPanel;

    private ArrayList<AdditionalTicketTableColumn> pluginColumns;



    /**
     * dbColumn[0] is the table name and dbColumn[1] the column name. Unknown tables or columns
     * give false.
     */
    private boolean hasValidValue(TicketProcessingModelImpl auf, String[] dbColumn){
        if("tblAuftraege".equals(dbColumn[0])){
            if(TBLAUF_RES[1].equals(dbColumn[1])){
                return auf.getResource().getResourceId() != 0;

            } else if(TBLAUF_KATEG[1].equals(dbColumn[1])){
                return auf.getCategory() != null ;

            } else if(TBLAUF_ITI[1].equals(dbColumn[1])){
                // ITIL type and priority count as set only when they differ from the system
                // default, which is 0 if the property is missing.
                return auf.getItilData().getItilType().getItilId() != getStartClass().getSystemPropertyInt("opt_ItiID",0);

            } else if(TBLAUF_KLA[1].equals(dbColumn[1])){
                return auf.getClassification().getClassificationId() != 0;

            }else if (TBLAUF_SPEZ[1].equals(dbColumn[1])){
                return checkNotEmpty(auf.getData().getIdentifier());

            }else if (TBLAUF_PRIO[1].equals(dbColumn[1])){
                return auf.getPriority().getPriorityId() != getStartClass().getSystemPropertyInt("opt_PriID",0);
            }

        } else if ("tblBuendel".equals(dbColumn[0])){
            if(TBLBUN_BUN1[1].equals(dbColumn[1])){
                return checkNotEmpty(auf.getData().getCustomizationField1());

            } else if(TBLBUN_BUN2[1].equals(dbColumn[1])){
                return checkNotEmpty(auf.getData().getCustomizationField2());

            } else if(TBLBUN_BUN3[1].equals(dbColumn[1])){
                return checkNotEmpty(auf.getData().getCustomizationField3());

            } else if(TBLBUN_BUN4[1].equals(dbColumn[1])){
                return checkNotEmpty(auf.getData().getCustomizationField4());

            } else if(TBLBUN_ZEIT[1].equals(dbColumn[1])){
                Number num = auf.getData().getTargetTime();
                // A missing target time and a target time of 0 both count as not set.
                return num != null && num.intValue() != 0;
            }
        }
        return false;

    }


    /**
     * Without forced, the column layout is written only when none is stored yet. With forced, it
     * is overwritten and the column model and preview are rebuilt at once.
     */
    private void setDefaults(boolean forced) {
        if(getStartClass().getUserOption("etool") == null){
            getStartClass().setUserOption("etool", "btdtetgfitktlf");
        }

        if(forced || getStartClass().getUserOption("EListS") == null){
            getStartClass().setUserOption("EListS","0;t;22;1;t;22;3;t;22;2;f;22;13;t;48;5;t;265;4;t;118;6;t;93;12;t;91;8;t;89;7;t;100;36;t;22;37;t;65;38;t;30;9;f;50;10;f;50;11;f;89;14;f;50;15;f;50;16;f;50;17;f;50;18;f;50;19;f;50;20;f;50;21;f;50;22;f;50;23;f;50;24;f;50;25;f;50;26;f;50;27;f;50;28;f;50;29;f;50;30;f;50;31;f;50;32;f;50;33;f;22;34;f;22;35;f;50;39;f;50;40;f;40;41;f;40;42;f;50;43;f;22;44;f;50");
            if(forced){
                tabelle.setColumnModel(OrderDataTableColumnModel.getOrderTableColumnModel(getStartClass(), this, settings.getTableFormattingInfos(), pluginColumns));
                configPreviewPanel(true);
            }
        }

    }


    // DEADLINE/ESKALATION anzeige-Loader
    //	##########################################################################

    private void prepareEskalationAndDeadlineDisplay(){
        // The timeline data is loaded only while the table is showing.
        if(settings.isTableShowing()){
            new TimelineDataLoader(settings.getTableFormattingInfos(), tabelle, getStartClass()).startIfNeeded(true);
        }
    }




    private void addViewMenu(JPopupMenu pm){
        addMenue(HelpDeskClient.getTranslation("207"),1,pm);
        addMenue(getStartClass().getInstanceProperty("xSetx14"),2,pm);
        addMenue(getStartClass().getInstanceProperty("xSetx1"),5,pm);
        addMenue(getStartClass().getInstanceProperty("xSetx15"),4,pm);
        addMenue(getStartClass().getInstanceProperty("xSetx25"),3,pm);
        addMenue(getStartClass().getInstanceProperty("xSetx16"),6,pm);
        addMenue(getStartClass().getInstanceProperty("xSetx29"),7,pm);
        addMenue(displayableFreiName,8,treePopup);
    }

    private void addMenue(String caption, int selectionComperator,JPopupMenu pm){
        int val = settings.getPrimaryLevelTyp();
        JMenu men = new JMenu(caption);

        if(val ==selectionComperator) {
            men.setIcon(checked);
        }
        addSubMenus(selectionComperator,men);
        pm.add(men);


    }

    private void addMenItem(int primtTyp, int viewTyp, String text, JMenu subMen){

        // Encodes both levels in one number, e.g. primary 3 and view 5 give 35 and the command
        // "TreeSelectionValue_35". This holds only while both types stay single digits, since
        // changeView parses the number back from the command.
        int value = primtTyp *10+viewTyp;
        JRadioButtonMenuItem rbmi = HelpDeskClient.getRadioMenuItem(
                group , text,
                "TreeSelectionValue_" +
                        String.valueOf(value),
                value == settings.getDisplayType(), this);
        if(rbmi.isSelected()){
            currentRBMI =rbmi;
        }
        subMen.add(rbmi);

    }

    /**
     * The submenu's own type is left out, so primary and secondary level can never be the same.
     */
    private void addSubMenus(int selectionComperator, JMenu subMen){
        if(selectionComperator !=1){
            addMenItem(selectionComperator,1,HelpDeskClient.getTranslation("207"),subMen);
        }
        if(selectionComperator !=2){
            addMenItem(selectionComperator,2,getStartClass().getInstanceProperty("xSetx14"),subMen);
        }
        if(selectionComperator !=5){
            addMenItem(selectionComperator,5,getStartClass().getInstanceProperty("xSetx1"),subMen);
        }
        if(selectionComperator !=4){
            addMenItem(selectionComperator,4,getStartClass().getInstanceProperty("xSetx15"),subMen);
        }
        if(selectionComperator !=3){
            addMenItem(selectionComperator,3,getStartClass().getInstanceProperty("xSetx25"),subMen);
        }
        if(selectionComperator !=6){
            addMenItem(selectionComperator,6,getStartClass().getInstanceProperty("xSetx16"),subMen);
        }
        if(selectionComperator !=7){
            addMenItem(selectionComperator,7,getStartClass().getInstanceProperty("xSetx29"),subMen);
        }
        if(selectionComperator !=8){
            addMenItem(selectionComperator,8,displayableFreiName,subMen);

        }

    }

    /**
     * Expects a lower-cased field name, as timeProcessGet passes it. Unknown fields fall back to
     * the generic "Auswahl" caption.
     */
    private String getMenueDisplayName(String dbfeld){

        if (dbfeld.endsWith("bunfeld1")){
            return getStartClass().getInstanceProperty("xSetx17");
        }
        if (dbfeld.endsWith("bunfeld2")){
            return getStartClass().getInstanceProperty("xSetx18");
        }
        if (dbfeld.endsWith("bunfeld3")){
            return getStartClass().getInstanceProperty("xSetx19");
        }
        if (dbfeld.endsWith("bunfeld4")){
            return getStartClass().getInstanceProperty("xSetx20");
        }
        if (dbfeld.endsWith(".frei1")){
            return getStartClass().getInstanceProperty("xSetx2");
        }
        if (dbfeld.endsWith(".frei2")){
            return getStartClass().getInstanceProperty("xSetx3");
        }
        if (dbfeld.endsWith(".frei3")){
            return getStartClass().getInstanceProperty("xSetx4");
        }
        if (dbfeld.endsWith(".frei4")){
            return getStartClass().getInstanceProperty("xSetx5");
        }
        if (dbfeld.endsWith(".frei5")){
            return getStartClass().getInstanceProperty("xSetx6");
        }
        if (dbfeld.endsWith(".spezfeld")){
            return getStartClass().getInstanceProperty("xSetx13");
        }
        if (dbfeld.endsWith(".kostenstelle")){
            return getStartClass().getInstanceProperty("xSetx46");
        }
        if (dbfeld.endsWith(".abteilung")){
            return getStartClass().getInstanceProperty("xSetx45");
        }
        if (dbfeld.endsWith(".bearbeiter")){
            return HelpDeskClient.getTranslation("Men7");
        }
        return HelpDeskClient.getTranslation("Auswahl");

    }
    
    /**
     * Turns a stored view option into a two-digit display type of the form primary*10+secondary,
     * as built in addMenItem. Null gives 15, and single digits 0 to 4 map to 15, 51, 14, 12 and
     * 21. Other values below 10, negatives included, pass through unchanged. Non-numeric text
     * throws NumberFormatException.
     */
    public static int getViewOption(String prop){
        int sv = 15;
        if (prop != null) {
            sv = Integer.parseInt(prop);
            if (sv < 10) {
                switch (sv) {
                case 0:
                    sv = 15;
                    break;
                case 1:
                    sv = 51;
                    break;
                case 2:
                    sv = 14;
                    break;
                case 3:
                    sv = 12;
                    break;
                case 4:
                    sv = 21;
                    break;
                }
            }
        }
        return sv;
          
    }

    public void changeView(JRadioButtonMenuItem newSelection){

        JMenu newMen = (JMenu) ((JPopupMenu) newSelection.getParent()).getInvoker();
        JMenu oldMen  = (JMenu) ((JPopupMenu) currentRBMI.getParent()).getInvoker();
        if (newMen != oldMen){
            newMen.setIcon(checked);
            oldMen.setIcon(null);
        }

        // Depends on the command prefix set in addMenItem. The icon move above runs before this
        // early return, so picking the current option again still leaves the icons consistent.
        int newOption = Integer.parseInt(newSelection.getActionCommand().substring("TreeSelectionValue_".length()));
        if(newOption == settings.getDisplayType()){
            return;
        }
        settings.setDisplayType(newOption);

        getStartClass().setUserOption ("ETreeSel", String.valueOf(newOption));
        showView(false);

        // Updated last, because the lookup of the old menu above needs the previous item.
        currentRBMI=newSelection;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.getPath().getLastPathComponent();
        nodeToSelect = (OrderTreeNode) node.getUserObject();
        // A null new lead path means the selection was cleared, so nothing is loaded. The
        // coordinator may also consume the event for this node.
        if(e.getNewLeadSelectionPath()!=null && !settings.consumeEvent(nodeToSelect)){

            if(nodeToSelect.isWorkflowNode()){
                loadWorkflowDaten(nodeToSelect.getKeyValue());
                // Bundling is turned off while workflow data is shown.
                buendelnBtn.setEnabled(false);
            } else {
                prepareLoadList();
                new TimelineDataLoader(settings.getTableFormattingInfos(), tabelle, getStartClass()).startIfNeeded(true);
            }
            return;
        }
    }






    private void configPreviewPanel(boolean visible) {

        // The stored percentage defaults to 60 and is applied as a proportional divider location.
        if (visible) {
            verticalSplit.setDividerSize(5);
            currentVertical = getStartClass().getUserProfilInt("ERechtsSplit", 60);
            double doubl = currentVertical/100.0;
            verticalSplit.setDividerLocation(doubl);
        } else {
            int vp;
            if(verticalSplit.getDividerLocation()>0){
                int height = verticalSplit.getHeight();
                // The percentage is saved only for a pane taller than 100 pixels, which also keeps
                // the division from dividing by zero.
                if(height>100){
                    // Example: location 295, height 500 gives (300*100)/500 = 60.
                    int zwischen = ((verticalSplit.getDividerLocation() + 5)*100);
                    vp = zwischen/height;
                    getStartClass().setUserOption("ERechtsSplit", String.valueOf(vp));
                    getStartClass().setUserOption("EPView","f");
                }
            }
            verticalSplit.setDividerSize(0);
        }
        previewPane.setVisible(visible);
        // The preview shows a ticket only when exactly one is selected, otherwise it is cleared.
        previewPane.setCall(listSelection.size()==1?listSelection.get(0):null, false);

    }






    private void checkNameChanges(){
        DefaultTreeModel model = (DefaultTreeModel)getTree().getModel();
        OrderTreeBuilder.renameNodes(model, (DefaultMutableTreeNode)model.getRoot());
    }







    //  Implementation DialogStateExecuter
    //  #################################################################################
    // Ausführen beim Senden







    @Override
    public void timeProcessPut(Properties list) {
        try {
            Object changesValue = list.get("ALG_EINSTELLUNGEN");
            if (changesValue!= null){
                int val = Integer.parseInt(changesValue.toString());
                // Each bit in ALG_EINSTELLUNGEN stands for one grouping type: 64 for 1, 32 for 2,
                // 16 for 3, 2 for 5 and 4096 for 6. Node names are refreshed only when a changed
                // type is used as the primary or secondary level.
                boolean significantChanges = (val & 64) != 0 && (settings.getPrimaryLevelTyp()==1 || settings.getSecondaryLevelTyp()==1);
                significantChanges = significantChanges || (val & 32) != 0 && (settings.getPrimaryLevelTyp()==2 || settings.getSecondaryLevelTyp()==2);
                significantChanges = significantChanges ||(val & 16) != 0 && (settings.getPrimaryLevelTyp()==3 || settings.getSecondaryLevelTyp()==3);
                significantChanges = significantChanges ||(val & 2) != 0 && (settings.getPrimaryLevelTyp()==5 || settings.getSecondaryLevelTyp()==5);
                significantChanges = significantChanges ||(val & 4096) != 0 && (settings.getPrimaryLevelTyp()==6 || settings.getSecondaryLevelTyp()==6);

                if(significantChanges){
                    checkNameChanges();
                }
            }

        } catch (Exception ex){
            ex.printStackTrace();
        }

        settings.getTableFormattingInfos().setCurrentFormattingTime();
        if(viewButtons[0].isSelected()) {
            String resMemberString = settings.getResourceMemberString(false);
            // The request entry is replaced only when it is missing or differs from the current
            // resource members.
            Object listData = list.get("DIALOG103");
            if(listData==null || ! listData.equals(resMemberString)){
                list.put("DIALOG103", resMemberString);
            }
        }


        int[] sortOrder = ticketDataModel.getSortingDirective(true);
        if ( sortOrder[0] != settings.getPrimaryTableSortColumn() || sortOrder[1] != settings.getPrimaryTableSortDirection()){

            getStartClass().setUserOption("Esort", String.valueOf(sortOrder[0]));
            // Direction 1 is stored as "t" and any other value as "f".
            getStartClass().setUserOption("ESO", sortOrder[1]==1?"t":"f");

            settings.setPrimaryTableSortDirective(sortOrder[0], sortOrder[1]);

        }

        if (horizontalSplit.getWidth()>0){

            // Divider position saved as a percentage of the width, counting the divider itself,
            // e.g. location 295, size 5, width 1000 gives 30. The width check above keeps this
            // from dividing by zero.
            int compare =  ((horizontalSplit.getDividerLocation()+ horizontalSplit.getDividerSize())*100)/horizontalSplit.getWidth();
            // While currentHorizontal is still -1 nothing is written; the option is written only
            // when a known value changes.
            if (currentHorizontal == -1 || compare == currentHorizontal){
            } else {
                currentHorizontal = compare;
                getStartClass().setUserOption("EMainSplit", String.valueOf(currentHorizontal));

            }


            // Skipped when the divider sits at the very bottom or the pane is 100 pixels or less,
            // so no percentage is worked out from a collapsed or tiny pane.
            if(verticalSplit.getDividerLocation() != verticalSplit.getHeight() && verticalSplit.getHeight() > 100){

                // Same formula as in configPreviewPanel, with a fixed divider size of 5: location
                // 295, height 500 gives 60.
                compare =  ((5 + verticalSplit.getDividerLocation())*100)/verticalSplit.getHeight();
                if(compare == currentVertical ){

                } else {
                    currentVertical =compare;

                    getStartClass().setUserOption("ERechtsSplit", String.valueOf(compare));
                }
            }
            // The column layout is written back only when the model reports changes.
            if(ticketDataModel.getCurrentChanges()){
                getStartClass().setUserOption("EListS", ExtendedTableColumn.saveUserTableDefinition(tabelle.getColumnModel(), true));
            }

        }
    }


    @Override
    public void timeProcessGet(Properties answers) {
        // True only when the server sends a tree field name that differs from the current one.
        // Once handled, the flag is reused to mean "type 8 is in use", which forces a full reload
        // below.
        boolean viewConfigurationChanged =
            answers.getProperty("clienttreeconfig") !=null &&
            ! settings.getConfigurableFieldName().equals(answers.getProperty("clienttreeconfig"));

        if (viewConfigurationChanged){

            settings.setConfigurableFieldName(answers.getProperty("clienttreeconfig"));
            displayableFreiName =getMenueDisplayName(settings.getConfigurableFieldName().toLowerCase());
            reConfigTreePopup();

            viewConfigurationChanged=settings.getPrimaryLevelTyp()==8 || settings.getSecondaryLevelTyp()==8;
        }

        if(viewButtons[0].isSelected()) {

            GeneralFormattingInformation.readEscalateableStatusValues(answers);

            // requestData[0] is "DIALOG103"; the answer holds the server's current change index.
            String str =  (String) answers.getProperty(requestData[0].toString());
            if (str != null) {
                int maxCurrentVersion = (Integer.parseInt(str));


                // With an unchanged index, only node names are refreshed, for cached data of a
                // type in use. A new index, or a changed configurable field in use, reloads the
                // view and replaces tickets silently.
                if (maxCurrentVersion == settings.getChangeIndex() && !viewConfigurationChanged){

                    boolean significantChanges = cache.dataChanged(1) && (settings.getPrimaryLevelTyp()==1 || settings.getSecondaryLevelTyp()==1);
                    significantChanges =significantChanges||  ( cache.dataChanged(2) && (settings.getPrimaryLevelTyp()==2 || settings.getSecondaryLevelTyp()==2));
                    significantChanges =significantChanges||  ( cache.dataChanged(3) && (settings.getPrimaryLevelTyp()==3 || settings.getSecondaryLevelTyp()==3));
                    significantChanges =significantChanges||  ( cache.dataChanged(5) && (settings.getPrimaryLevelTyp()==5 || settings.getSecondaryLevelTyp()==5));
                    significantChanges =significantChanges||  ( cache.dataChanged(6) && (settings.getPrimaryLevelTyp()==6 || settings.getSecondaryLevelTyp()==6));
                    significantChanges =significantChanges||  ( cache.dataChanged(4) && (settings.getPrimaryLevelTyp()==4 || settings.getSecondaryLevelTyp()==4));
                    if(significantChanges){
                        checkNameChanges();
                    }

                }  else {

                    settings.setChangeIndex(maxCurrentVersion);
                    settings.setExecutionType(1);
                    settings.setSilentTicketReplace(true);
                    showView(true);

                }

            }
        }
        // The timeline load here passes false; tree selection and escalation display pass true.
        if(!viewButtons[1].isSelected() && settings.isTableShowing()) {
            new TimelineDataLoader(settings.getTableFormattingInfos(), tabelle, getStartClass()).startIfNeeded(false);
        }

        settings.getTableFormattingInfos().setTimelineMetaDataChanges(answers.getProperty("timeline"));

    }



    // ACTION-FUNKTIONEN
    //	##########################################################################

    @Override
    public void toggleToolbar() {
        toolPanel.toggleVisibility();
    }



}
