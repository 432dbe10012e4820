/*
 * Builds a Swing dialog in which the session user writes a new request. The dialog holds a row of
 * database-backed input fields, a text editor, optional plugin components and a toolbar with send
 * and help actions. initDialog lays these out, may pre-fill the editor from text blocks, and
 * passes the fields to the inner RequestInputVerifier. That class places the fields two per row
 * and, when the instance property requestConditionFile is set, reads that file in a background
 * thread so that the value of one chosen field can show extra fields and make them mandatory.
 * Sending checks the text and the mandatory fields, picks a processing resource from the category
 * or the user group, and creates the ticket in a pooled worker, where an optional database trigger
 * may first rewrite the values. preLoadingOperations must run before initDialog, and setInTab
 * decides whether a successful send resets the dialog or closes it.
 */
package com.inet.helpdesk.dialogs;

import com.inet.editor.HtmlConverter;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.ConfigFileLoader;
import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.components.popup.PopupComp;
import com.inet.helpdesk.core.control.AdditionalComponentHandler;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.loader.TextBausteinHandler;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.extensionpoint.InquiryComponentsExtension;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;
import com.inet.html.handler.PasteFileHandler;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;

/**
 * 			Dialog zum Erstellen einer Anfrage<br><br>
 */

public class Anfrage extends HelpDeskDialog
{
    private static final long serialVersionUID = 1L;

    public static final int SPECIAL_CUSTOMER_VALUES_COLUMN=5;

    /**
     * The fields array, the visibility and mandatory arrays, readDlgSettings and speichern all use
     * this order as their index: TBLAUF_PRIO at 0, TBLAUF_KATEG at 1, TBLAUF_KLA at 2, TBLBUN_BUN1
     * to TBLBUN_BUN5 at 3 to 7, TBLAUF_SPEZ at 8 and TBLAUF_SUBJ last at 9. Code that refers to
     * fields[fields.length-1] means the TBLAUF_SUBJ field, so it must stay in last place.
     */
    static final String[][] DB_COLUMN_NAMES = new String[][]{TBLAUF_PRIO, TBLAUF_KATEG, TBLAUF_KLA, 
    	TBLBUN_BUN1, TBLBUN_BUN2, TBLBUN_BUN3, TBLBUN_BUN4, TBLBUN_BUN5, TBLAUF_SPEZ, TBLAUF_SUBJ};
    
    /**
     * Serves as the action command of the toolbar send button and as the value actionPerformed
     * compares against, so both uses stay in step through this one constant.
     */
    private static final String SEND_COMMAND = "Senden";
    
    /**
     * Five columns for the field panel: a label and a filling value column, a fixed 10-pixel gap,
     * then a second label and value pair. produceLayout relies on exactly these column indices 0
     * to 4.
     */
    static final double[] COLUMNS_V = {TableLayout.PREFERRED,TableLayout.FILL,10,TableLayout.PREFERRED,TableLayout.FILL};
    

    /**
     * Only set when more than one text block is available. modifyTextbaustein checks it to tell
     * whether the user is choosing from the popup.
     */
    private MenuButtonPopup textbPopup;
    private SimpleEditor bearbeitungsText;

    /**
     * Decides what a successful send does: in a tab the dialog is cleared and the request lists
     * are refreshed, otherwise the window closes. It also keeps the help button out of the
     * toolbar.
     */
    private boolean isInTab = false;
    
    /**
     * Filled by initDialog in the order of DB_COLUMN_NAMES. The same array is shared with the
     * RequestInputVerifier, so both see the same field objects.
     */
    private DbFieldValues fields[];
    private RequestInputVerifier controler;
    /**
     * Static cache of the condition file's bytes, shared by every dialog instance, isAvailable and
     * RequestInputVerifier.run. Once loaded it is reused by every later caller, even if
     * requestConditionFile later names another file.
     */
    private static byte[] configData = null;
    
    /**
     * Text that the editor is reset to after a tab-mode send. handleDialogClose compares against
     * it to tell whether the user changed anything.
     */
    private String autoText="";
    private boolean htmlFormatedAutoText;

    /**
     * Built by preLoadingOperations. initDialog reads its size to size the layout, so it must be
     * filled first.
     */
    private List<AdditionalComponentHandler> additionalPluginComponents;

    /**
	 *	Konstruktor der Anfrage<br><br>
	 *	@param instanz	Aktuelle Applikationsinstanz
	 *	@param dlgName	Name unter dem das Element nach Auen bekannt ist
     */
    public Anfrage(HelpDeskClient instanz, String dlgName)
    {
        //Standard setzten
        setDefaultButtons(64);
        // The possible actions are taken from the default buttons just set, so these two calls
        // must keep this order before init runs.
        setPossibleActions(getDefaultButtons());
        init(instanz,dlgName,false);
    }

    /**
     * Creates the additional plugin components of this dialog.
     */
    public void preLoadingOperations() {
        // The dialog injects itself under the DialogBase key so the extension instances can reach
        // it. Every handler created here gets a layout row in initDialog and is called around
        // ticket creation in speichern.
        additionalPluginComponents = getStartClass().createLazyComponentFactory(new InjectableInstance[]{new InjectableInstance("com.inet.helpdesk.core.components.DialogBase", this)}).createInstances(InquiryComponentsExtension.class, AdditionalComponentHandler.class);
    }

    /**
	 *	Wird der Dialog in einem Tab eingesetzt, wird die Anfrage nicht sichtbar abgesetzt, sondern sie gelangt in die Liste mit offenen Auftrgen<br><br>
	 *	@param b	true, falls Anfrage in Tab eingelagert ist, false bei einem Einsatz als Vollbilddialog
     */
    public void setInTab(boolean b)
    {
        // Must be called before initDialog for the help button to be left out, since the toolbar
        // is built only once.
        isInTab = b;
    }

    /**
     * Get the associated icon to this element, if present.
     * @return Icon or null
     */
    public Icon getIcon()
    {
        return ResourceCache.getResourceImage("autorisation_32.gif"); //$NON-NLS-1$
    }


    /*------------------------------------------------------------
	 *
	 *	Fabrik
	 *
	 *------------------------------------------------------------*/
    
    /**
     * Initialisiert alle sichtbaren Elemente inkl. Menleiste, Symbolleiste etc. des Dialogs
     */    
    public void initDialog()
    {
        // Felder
        boolean [] eintragSichtbar = {true,true,false,false,false,false,false,false,false,true};
        boolean [] eintragPflicht = {false,false,false,false,false,false,false,false,false,false};

        // Starts from fixed defaults, where only the first two fields and the last one are visible
        // and none is mandatory, and lets readDlgSettings change them from instance properties
        // before the verifier copies them.
        readDlgSettings(eintragSichtbar, eintragPflicht);
        
        // Toolbar
        JToolBar toolbar = new JToolBar("AnfrageToolBar"); //$NON-NLS-1$
        ContextToolbarPanel  toolPanel = new ContextToolbarPanel(toolbar);

        configAddonsForDialog(null, toolPanel, null);
        
        // Index 0 puts the send button ahead of any add-on components already in the panel. Its
        // action command comes back to actionPerformed.
        toolPanel.addComponent(HelpDeskClient.getToolBarImageButton("email_24.gif", SEND_COMMAND, 10, this), 0); //$NON-NLS-1$

        //hier gehts los
        double[] rows = new double[4 + additionalPluginComponents.size()];
        // One row each for the toolbar, the field panel, the editor and one trailing row, plus one
        // row per plugin component. With two plugins the length is 6: row 0 toolbar, 1 fields, 2
        // and 3 plugins, 4 editor, 5 left empty by this method.
        Arrays.fill(rows, TableLayout.PREFERRED);
        // Only the editor row grows with the dialog, so extra height goes to the text area.
        rows[rows.length - 2] = TableLayout.FILL;
        TableLayout tl = new TableLayout(new double[]{10,TableLayout.FILL,10},rows);
        tl.setVGap(10);
        setLayout(tl);
        
        // Textbausteine
        int tbCount = 0;
        TextBausteinHandler tbh;
        int maxLoops = 0;
        // The text block handler may not be ready yet. This waits up to five times 200 ms, about
        // one second, and if it is still null the dialog is built without text blocks.
        while (((tbh = getStartClass().getTextBaustein()) == null) && (maxLoops < 5)) {
            try {
                Thread.sleep(200);
            } catch (Exception ignored) {}
            maxLoops++;
        }
        if (tbh != null) {
            tbCount = tbh.textbausteineAvailable(getName());
        }
        
        // The toolbar spans all three layout columns, including the 10-pixel margins.
        add(toolPanel,"0,0,2,0");   //$NON-NLS-1$

        //Eingabe Auftrag
        fields = new DbFieldValues[DB_COLUMN_NAMES.length];
        for (int i=0;i<DB_COLUMN_NAMES.length;i++) {
            // This is a reference comparison. It works because DB_COLUMN_NAMES holds the
            // TBLAUF_KATEG constant itself, so only the category field gets the popup-style data
            // field.
            if (DB_COLUMN_NAMES[i]==TBLAUF_KATEG) {
                fields[i] = getStartClass().getMainTabPanel().getDataField(DB_COLUMN_NAMES[i], 64, 0, null);
                // When instance option 131072... no, option 262144 is set, the category popup
                // opens with all entries expanded.
                if (getStartClass().isOptionSet(262144)) {
                    ((PopupComp)fields[i].getRightComponent()).setExpandAll(true);
                }
            } else {
                fields[i] = getStartClass().getMainTabPanel().getDataField(DB_COLUMN_NAMES[i], 1, 8, null); 
            }
        }
        // Only the priority field gets an explicit default here. The other fields keep whatever
        // getDataField gives them.
        fields[0].setDefault(getStartClass().getDefaultPrio(), true);

        // The verifier receives the arrays filled by readDlgSettings and builds the field panel
        // right away. If a condition file is configured, its listener is only attached later, from
        // a background thread.
        controler = new RequestInputVerifier(this,fields,eintragSichtbar,eintragPflicht);
        add(controler.getFieldPanel(),"1,1");   //$NON-NLS-1$
        
        //Bearbeitungstext
        bearbeitungsText = new SimpleEditor(getStartClass(),"1", this); //$NON-NLS-1$
        bearbeitungsText.setName("AnfrageText"); //$NON-NLS-1$
        UtilSpellAndEditor.setEditorDefaults(getStartClass(), bearbeitungsText);
        // Uses the FILL row picked when the layout was sized, which sits after all plugin rows.
        add(bearbeitungsText,"1," + (rows.length - 2)); //$NON-NLS-1$
        setDefaultFocusableComponent(bearbeitungsText);
        
        // Plugin components fill rows 2 onward in list order. A handler that also handles pasted
        // files becomes the editor's paste handler; if several do, the last one wins.
        for (int i = 0; i < additionalPluginComponents.size(); i++) {
            AdditionalComponentHandler handler = additionalPluginComponents.get(i);
            add(handler.getComponent(), "1," + (2 + i)); //$NON-NLS-1$
            if (handler instanceof PasteFileHandler) {
                bearbeitungsText.setCustomPasteHandler((PasteFileHandler)handler);
            }
        }
        
        // Records the editor's mode so clearContent can restore autoText in the same format when
        // no single text block changes it.
        htmlFormatedAutoText = bearbeitungsText.isHtml();
        if (tbCount > 0) {
            // With exactly one text block it is applied at once. At this point textbPopup is still
            // null, so modifyTextbaustein skips its subject-setting branch and the subject is set
            // below instead.
            if (tbCount == 1) {
                TextBausteinHandler.Textbaustein tb = getStartClass().getTextBaustein().getUserOneAndOnly();
               	autoText = modifyTextbaustein(tb.getContentText());
                if (bearbeitungsText.isHtml()) {
                	bearbeitungsText.setText(autoText, (htmlFormatedAutoText = true));
                } else {
                	bearbeitungsText.setText(HtmlConverter.html2text(autoText).trim(), (htmlFormatedAutoText = false));
                }
                // With option 131072 the subject field, the last one, takes the text block's
                // display text.
                if (getStartClass().isOptionSet(131072)) {
					fields[fields.length-1].setValue(tb.getDisplayText());
				}
                //Textbausteintext setzen
            } else {
                // With several text blocks a menu button lets the user choose. This dialog listens
                // to its popup so the entries are built only when it opens.
                MenuButton mb = HelpDeskClient.getRollOverMenuButton("autotext_24.gif","150",2);  //$NON-NLS-1$ //$NON-NLS-2$
                mb.setEnabled(true);
                textbPopup = mb.getPopup();
                textbPopup.addPopupMenuListener(this);
                toolPanel.addComponent(mb);
            }
        }
        
        
        if (!isInTab) {
            toolPanel.addComponent(HelpDeskClient.getToolBarImageButton("help_24.gif","Hilfe",2,this)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        addonLoad(true);
        
    }

    /**
     * Gibt einen Feldwert zurck.<br><br>
     * @param name	Name des Feldes
     * @return Feldwert
     */
    public Object getFieldValue(String[] name) {
    	// Only the second element of the column key is used, as an instance property name with ""
    	// as the fallback, so the table part of the key plays no role.
    	return getStartClass().getInstanceProperty(name[1],""); //$NON-NLS-1$
    }
    
    
    /*------------------------------------------------------------
	 *
	 *	Speichern
	 *
	 *------------------------------------------------------------*/
    /**
     * Speichert den Dialog<br><br>
     */   
    private void speichern()
    {
        // Refuses to send when the editor holds no text and the trimmed subject is shorter than 4
        // characters. For example, subject "abc" with an empty editor is rejected, while "abcd"
        // passes this check.
        if (!UtilSpellAndEditor.containsText(bearbeitungsText) && fields[fields.length-1].getStringValue().trim().length()<4) {
            JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("msgLeereAnfSenden"),HelpDeskClient.getTranslation("msgLeereAnfSendenTit"),JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
            handleFocusation();
            return;
        }

        StringBuffer buf = null;
        boolean[] eintragPflicht=controler.getCurrentMandatoryValues();
        // Starts at index 1, so the first field is never checked as mandatory here. The labels of
        // all empty mandatory fields are joined with commas into a single message.
        for (int i=1;i<eintragPflicht.length;i++) {
            if (eintragPflicht[i]) {
                if (fields[i].hasInvalidValue()) {
                    if (buf==null) {
                        buf = new StringBuffer(fields[i].getLabelText());
                    } else {
                        buf.append(", ").append(fields[i].getLabelText()); //$NON-NLS-1$
                    }
                }
            }
        }
        
        if (buf!=null) {
            JOptionPane.showMessageDialog(this,HelpDeskClient.getCombinedTranslation("msgLeerePflicht",buf.toString()),HelpDeskClient.getTranslation("msgLeereAnfSendenTit"),JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }

        int ressource=0;
        //Resource aus der Kategorie?
        final DataObject kategorie = getStartClass().getKategorie(fields[1].getValue() instanceof DataObject ? ((DataObject)fields[1].getValue()).getValueString() : null);
        if (kategorie!=null) {
            Number resVal = ((Number)kategorie.getObjects()[2]);
            if (resVal!=null) {
                ressource = resVal.intValue();
            }
        }

        final CachedDataDisposer cache = getStartClass().getDataCache();
        // A resource taken from the category is dropped when the cache has no valid entry for it,
        // so the user-group fallback below is tried.
        if (ressource>0) {
            DataObject resDao = cache.getData(CachedDataDisposer.RESOURCE, false).getDao(ressource);
            if (resDao==null || !resDao.isValid()) {
                ressource=0;
            }
        }
        // Falls back to the resource stored as the second object of the user group named by the
        // system property BgrID (default -1). It is only used when it is positive and valid in the
        // cache, otherwise 0 remains, which means no processing resource.
        if (ressource==0) {
            //Bearbeitung durch den Helpdesk?
            DataObject bgData = cache.getData(CachedDataDisposer.BENUTZERGRUPPE, false).getDao(getStartClass().getSystemPropertyInt("BgrID",-1)); //$NON-NLS-1$
            Number resVal = bgData!=null ? ((Number)bgData.getObjects()[1]) : null;
            if (resVal!=null) {
                int resID = resVal.intValue();
                if (resID>0) {
                    DataObject resDao = cache.getData(CachedDataDisposer.RESOURCE, false).getDao(resID);
                    if (resDao!=null && resDao.isValid()) {
                        ressource=resID;
                    }
                }
            }
        }
        
        final String kennungName = getStartClass().getKennung();
        // muss in der Closure stehen s.u.
        String lkennung = ""; //$NON-NLS-1$
        // The identifier value is read here, before the worker starts. A null identifier name
        // gives an empty value.
        if ( kennungName != null )
        {
            lkennung = getStartClass().getInstanceProperty(kennungName,""); //$NON-NLS-1$
        }
        // Final copies are needed because the anonymous worker below captures these values.
        final String kennung = lkennung;
        final int tempResource=ressource;
        
        // call runs in a pool thread. Its int array goes to onSuccess, and any exception thrown by
        // call goes to onFailure.
        LockPane.callInPool(this, new AsyncWorker<int[], int[]>() {
            @Override
            public int[] call() throws Exception
            {
                int processingResource = tempResource;

                CachedDataDisposer cache = getStartClass().getDataCache();
                
                // The default ITIL id comes from system property opt_ItiID (0 when absent).
                // Together with the classification and priority keys below, it is a value the
                // trigger may replace.
                int itilDefault = getStartClass().getSystemPropertyInt("opt_ItiID",0);   //$NON-NLS-1$
                //sofern Objekt vorliegen, nehmen wir diese, ansonsten die default-Einstellungen
                Object klas = fields[2].getValue();
                // A field without a DataObject value sends key 0 to the trigger and to the ticket.
                int klaid=(klas instanceof DataObject)?((DataObject)klas).key:0;
                Object pri = fields[0].getValue();
                int priid=(pri instanceof DataObject)?((DataObject)pri).key:0;
                String kategorieString = kategorie != null ? kategorie.getValueString() : ""; //$NON-NLS-1$
                
                // The trigger only runs when instance property NEW_TICKET_TRIGGER is exactly
                // "true". Any error inside it is logged, and the ticket is still created with the
                // values gathered so far.
                if ("true".equals(getStartClass().getInstanceProperty("NEW_TICKET_TRIGGER"))) {
                    CommandHandler.PreparedStatementWrapper pst = null;
                    ResultSet rs = null;
                    try {
                        pst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "ExecuteNewTrigger", 30, false);
                        pst.setObject("KlaID", Integer.valueOf(klaid)); //$NON-NLS-1$
                        pst.setObject("ItiID", Integer.valueOf(itilDefault)); //$NON-NLS-1$
                        pst.setObject("ResID", Integer.valueOf(processingResource)); //$NON-NLS-1$
                        pst.setObject("PriID", Integer.valueOf(priid)); //$NON-NLS-1$
                        pst.setObject("Betreff", kategorieString); //$NON-NLS-1$
                        // Fields 3 onward are bound as parameters named after their own column
                        // names, so the trigger sees and returns them under the same names.
                        for (int i=3;i<fields.length;i++) {
                            pst.setObject(fields[i].getColumnName(), fields[i].getStringValue());
                        }
                        pst.setObject("Auftrag", bearbeitungsText.getText()); //$NON-NLS-1$
                        
                        getStartClass().writeSetUserValues(pst);
                        
                        //Ttigkeiten ausfhren
                        rs = pst.executeQuery();
                        // Only the first result row is read. Its columns overwrite classification,
                        // ITIL id, resource, subject, editor text and fields 3 onward.
                        rs.next();
                        
                        klaid = rs.getInt("KlaID"); //$NON-NLS-1$
                        itilDefault=rs.getInt("ItiID"); //$NON-NLS-1$
                        processingResource=rs.getInt("ResID"); //$NON-NLS-1$
                        int testWert = rs.getInt("PriID"); //$NON-NLS-1$
                        // A changed priority is only taken when the cache knows it as valid.
                        // Otherwise the priority object and key the user picked stay in use.
                        if (testWert!=priid) {
                            DataObject priDao = cache.getData(CachedDataDisposer.PRIORITAET, false).getDao(testWert);
                            if (priDao!=null && priDao.isValid()) {
                                //  neues Objekt nur verwenden, wenn gltig und auch im System hinterlegt
                                pri = priDao;
                                priid = testWert;
                            }
                        }
                        kategorieString = rs.getString("Betreff"); //$NON-NLS-1$
                        bearbeitungsText.setText(rs.getString("Auftrag"), bearbeitungsText.isHtml()); //$NON-NLS-1$
                        for (int i=3;i<fields.length;i++) {
                            //Ausgelesenen Wert in das Feld eintragen
                            fields[i].setValue(rs.getString(fields[i].getColumnName()));
                        }
                    } catch (Exception ex) {
                        //Fehler im Trigger verhindert das Anlegen nicht
                        HelpDeskClient.stacktraceOut(ex,"Trigger",getStartClass()); //$NON-NLS-1$
                    } finally {
                        // Each close sits in its own try, and any throwable is ignored. This
                        // covers a statement or result set that was never obtained.
                        try {rs.close();} catch (Throwable ignored) {}
                        try {pst.close();} catch (Throwable ignored) {}
                    }
                }
                
                
                // A deadline is only computed when a processing resource exists. Otherwise null
                // goes to the new ticket.
                Date deadl = null;
                if (processingResource>0) {
                    //ggf. Fristberechnung neu vornehmen
                    deadl=(Date)getStartClass().calculatDeadline(processingResource,priid,null);
                }

                // Plugins that take part in step editing may change the editor content before it
                // is read for the new ticket.
                for (AdditionalComponentHandler handler : additionalPluginComponents) {
                    if (handler instanceof PluginStepEditing) {
                        ((PluginStepEditing)handler).stepCreation(bearbeitungsText, true);
                    }
                }
                
                //Auftrag einstellen
                int[] keys = getStartClass().getMainTabPanel().neuerAuftrag( //
                        getStartClass().getSessionOwner().getUsrId(), // UsrID
                        processingResource, // RessID
                        (processingResource==0)?0:100, // BgrID
                        4, // Typ
                        fields[fields.length-1].getStringValue(), // Rubrik/Displayname
                        bearbeitungsText.getText(),
                        bearbeitungsText.isHtml(),
                        kategorieString,  // Betreff
                        pri, // Prioritt (DO)
                        kennung, // Kennung
                        klaid, // KlaID
                        itilDefault, // ItiID
                        fields[3].getStringValueIfVisible(), // Inhalt1
                        fields[4].getStringValueIfVisible(), // Inhalt2
                        fields[5].getStringValueIfVisible(), // Inhalt3
                        fields[6].getStringValueIfVisible(), // Inhalt4
                        fields[7].getStringValueIfVisible(), // Inhalt5
                        "User_Ticket", // Subject //$NON-NLS-1$
                        deadl, // Deadline
                        -1, // Reminder
                        null, // Reminder-Expression 
                        false, // Merge-Mail ignorieren
                        0  // PDF-Anlegen
                );

                // The result holds the new ticket key, a status (100 when a resource processes it,
                // else 0) and the resource id (0 when none). onSuccess passes it on to
                // realiseOrderChange.
                int[] result= new int[3];
                result[0]=keys[0];
                // With a resource, a realisation step is added to the new ticket right away, using
                // the cached action with key 5.
                if (processingResource>0) {
                    // Auftrag angelegt...
                    ReaStep reaData = new ReaStep(getStartClass(),null,-1,null,null,false,false,false,cache.getAction(5), null, null,null,"HelpDesk",null,null,null,null,0);  //$NON-NLS-1$
                    getStartClass().getMainTabPanel().addRealisierung(
                            Anfrage.this,
                            keys[0],
                            false,
                            false,
                            null,
                            reaData
                            );
                }

                // The plugins get the keys the ticket creation returned, after the ticket and any
                // realisation step exist.
                for (AdditionalComponentHandler handler : additionalPluginComponents) {
                    if (handler instanceof PluginStepEditing) {
                        ((PluginStepEditing)handler).stepFinished(keys[0],keys[1],this);
                    }
                }

                // The resource case hides the ticket as a finished step. Without a resource, the
                // open-ticket lists are told about the new entry instead.
                if (processingResource>0) {
                    //  Verbergen als abgeschlossenen Schritt
                    getStartClass().setBuendelStatus(keys[0],100,-2,15);
                    result[1]=100;
                    result[2]=processingResource;
                } else {
                    // offene Auftrge melden!
                    getStartClass().meldeChangeInOffenen(result[0], 0, 24);
                    result[1]=0;
                    result[2]=0;
                }
                //Dialog schlieen / Reset der Elemente...
                return result;
            }
            
            @Override
            public void onFailure(Throwable ex) {
                JOptionPane.showMessageDialog(
                        Anfrage.this,
                        UtilFunctions.getMessageFromError(ex),
                        HelpDeskClient.getTranslation("Fehler"), //$NON-NLS-1$
                        JOptionPane.ERROR_MESSAGE);
                HelpDeskClient.stacktraceOut(ex,"Anfrage", getStartClass()); //$NON-NLS-1$
            }
            
            @Override
            public void onSuccess(int[] result) {
                // Runs with the worker's result. In tab mode the lists "2" and, if present, "10"
                // are refreshed, "2" is shown, and the form is reset because this dialog stays
                // open.
                if (isInTab) {
                    HelpDeskDialog anfragenListe = getStartClass().getMainTabPanel().getHDDialog("2"); //$NON-NLS-1$
                    anfragenListe.neu();
                    getStartClass().getMainTabPanel().showHDDialog("2"); //$NON-NLS-1$
                    anfragenListe = getStartClass().getMainTabPanel().getHDDialog("10"); //$NON-NLS-1$
                    if (anfragenListe!=null) {
                        anfragenListe.neu();
                    }
                    //Daten lschen, da das Feld im TAB-Modus bestehen bleibt
                    clearContent();
                } else {
                    // In full-screen mode the main panel is told about the new ticket before the
                    // window closes.
                    getStartClass().getMainTabPanel().realiseOrderChange(result);
                    getJDialogReferenz().closeWindow();
                }
            }
        });

    }

    /**
     * Resets every field to its default and puts back the text block text in the format it was
     * first shown in.
     */
    private void clearContent() {
        for (int i=0;i<fields.length;i++) {
            fields[i].setDefault();
        }
        bearbeitungsText.setText(autoText, htmlFormatedAutoText);
    }
    
	/*------------------------------------------------------------
	 *
	 *	Implementation des ActionListener-Interface
	 *
	 *------------------------------------------------------------*/

    /**
     * Verarbeitet das Druecken des Speichernbuttons bzw. des Speichermenueeintrags.<br><br>
     * @param evt   Eingehendes ActionEvent
     */
    public void actionPerformed(ActionEvent evt)
    {
        String command = evt.getActionCommand();

        // Both the toolbar send button and the dialog OK button save. Help is handled the same
        // way, and any other command is only logged.
        if (SEND_COMMAND.equals(command) || "BUTTON_OK".equals(command)) //$NON-NLS-1$
        {
            speichern();
        }
        else
        {
        	if ("Hilfe".equals(command) || "BUTTON_HELP".equals(command)) //$NON-NLS-1$ //$NON-NLS-2$
            {
                help();
            }
            else
            {
                HelpDeskClient.debugOut(this,"Unknown Command: "+command,true); //$NON-NLS-1$
            }
        }
    }

    /**
     * Returns true to allow closing. Unchanged text block text, or text that is blank once
     * converted from HTML, closes without asking; otherwise the user must confirm with Yes.
     */
    public boolean handleDialogClose(boolean cancel_ok_fenster, boolean internAction) {
        String text=bearbeitungsText.getText();
        if (text.equals(autoText)) {
            return true;
        }
        boolean html = bearbeitungsText.isHtml();
        // HTML markup is converted before the blank check, so an editor holding only empty markup
        // counts as empty.
        String test = html? HtmlConverter.html2text(text) : text;
        if ((test.trim().length()>0)) {
            return (JOptionPane.showConfirmDialog(getJDialogReferenz(), HelpDeskClient.getTranslation("msgCloseReally"), //$NON-NLS-1$
                    HelpDeskClient.getTranslation("Schlie\u00dfen"),JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION); //$NON-NLS-1$
        }
        return true;
    }
    
    
	/*------------------------------------------------------------
	 *
	 *	Implementation des DialogEventListener Interface
	 *
	 *------------------------------------------------------------*/
    
    public void dialogActionImpl(int typ) {
        // Only event type 0 updates the main panel's button state, using the same default buttons
        // set in the constructor.
        if (typ==0) {
            getStartClass().getMainTabPanel().setButtonState(getDefaultButtons());
        }
    }

	/*------------------------------------------------------------
	 *
	 *	DialogEventListener Interface (unbenutzte Elemente)
	 *
	 *------------------------------------------------------------*/
    public void firstVisibleCall() {
        // Focus goes to the last field, the subject, when the dialog first becomes visible.
        fields[fields.length-1].requestFocus();
    }
    public void handleReConnect() {
    }
	/*------------------------------------------------------------
	 *
	 *	Implementation des KeyAction und ChangePermission Interface (distinkte Element)
	 *
	 *------------------------------------------------------------*/
    public void help() {
    	getStartClass().showHelp("createnewrequest",this); //$NON-NLS-1$
    }
    public void neu(){
    }
    public void save(){
    }
    public void delete(){
    }
    public void print(){
    }
    
    /**
     * Property values: ySety14 = "1" hides field 0. ySety15 = "2" hides field 1 and "1" makes it
     * mandatory. ySety25 and ySety17 to ySety20 (fields 2 to 6) show the field unless the value is
     * "0", and "2" also makes it mandatory.
     */
    private void readDlgSettings(boolean[] eintragSichtbar, boolean[] eintragPflicht) {
        String str = getStartClass().getInstanceProperty("ySety14",""); //$NON-NLS-1$ //$NON-NLS-2$
        if (str.equals("1")) {eintragSichtbar[0]=false;} //$NON-NLS-1$
        
        str = getStartClass().getInstanceProperty("ySety15",""); //$NON-NLS-1$ //$NON-NLS-2$
        if (!str.equals("0")) { //$NON-NLS-1$
            if (str.equals("2")) { //$NON-NLS-1$
                eintragSichtbar[1]=false;
            } else {
                if (str.equals("1")) eintragPflicht[1]=true; //$NON-NLS-1$
            }
        }

        // An absent property reads as "", which is not "0", so field 2 then becomes visible but
        // not mandatory.
        str = getStartClass().getInstanceProperty("ySety25",""); //$NON-NLS-1$ //$NON-NLS-2$
        if (!str.equals("0")) { //$NON-NLS-1$
            eintragSichtbar[2]=true;
            if (str.equals("2")) eintragPflicht[2]=true; //$NON-NLS-1$
        }
        
        // The loop maps i to property "ySety" + (i + 14), so fields 3 to 6 read ySety17 to
        // ySety20. Fields 7 and 8 keep their hidden default.
        for (int i=3;i<7;i++) {
            str = getStartClass().getInstanceProperty("ySety"+(i+14),""); //$NON-NLS-1$ //$NON-NLS-2$
            if (!str.equals("0")) { //$NON-NLS-1$
                eintragSichtbar[i]=true;
                if (str.equals("2")) eintragPflicht[i]=true; //$NON-NLS-1$
            }
        }

        int fieldCount=0;
        for (int i=0;i<eintragSichtbar.length;i++) {
            if (eintragSichtbar[i]) ++fieldCount;
        }
        
    }
    
    /**
     * Returns the very array stored in DB_COLUMN_NAMES, not a copy, so callers can compare the
     * result by reference. Returns null when no entry has both the table and the column name.
     */
    public static String[] getFieldKey(String dbTable, String dbField) {
        for (int i=0;i<DB_COLUMN_NAMES.length;i++) {
            if (DB_COLUMN_NAMES[i][0].equals(dbTable)) {
                if (DB_COLUMN_NAMES[i][1].equals(dbField)) {
                    return DB_COLUMN_NAMES[i];
                }
            }
        }
        return null;
    }

    /**
     * Only when the popup exists and option 131072 is set, the subject takes the display name that
     * matches the chosen content, if one is found. The text itself is then changed by the base
     * class.
     */
    public String modifyTextbaustein(String in)
    {
    	if (textbPopup!=null && getStartClass().isOptionSet(131072)) {
    		String str = getStartClass().getTextBaustein().getTextbausteinDisplaynameForContent(in);
    		if (str!=null) {
    			fields[fields.length-1].setValue(str);
    		}
    	}
    	return super.modifyTextbaustein(in);
    }

    /**
     * Event beim ffnen des ContextMenus
     * @param e	MenuEvent
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // The popup is rebuilt each time it opens, for this dialog's name and the current editor.
        Object source = e.getSource();
        if (source==textbPopup) {
            configTextBausteinPopup(textbPopup,bearbeitungsText,getName());
        }
    }

    /**
     * Prfen, ob das Feld in der requestConditionFile eine spezielle Plazierung hat.
     * @param instanz	Aktuelle HelpDeskInstanz
     * @param searchedField	Zu suchender Feldname
     * @return true, falls das Feld in der definition enthalten
     */
    public static boolean isAvailable(HelpDeskClient instanz, String searchedField) {
        // Returns false when the property is absent, when no entry names the field, or when
        // reading fails. The first load fills the shared static cache that the verifier's run also
        // uses.
        String configFileName = instanz.getInstanceProperty("requestConditionFile"); //$NON-NLS-1$
        if (configFileName != null) {
            try {
                byte[] data=null; 
                if (configData==null) {
                    configData = ConfigFileLoader.getFileData(instanz,configFileName);
                }
                data=configData;

                int lineCounter=0;
                String line;
                BufferedReader reader = new BufferedReader(new StringReader(new String(data)));
                while ((line=reader.readLine())!=null) {
                    // Only lines that contain ":=" and do not start with "//" count. Their
                    // right-hand side is split on ";" and each trimmed part is resolved through
                    // getRealName before the exact comparison.
                    if (line.indexOf(":=")>-1 && !line.startsWith("//")) { //$NON-NLS-1$
                        int index = line.indexOf(":="); //$NON-NLS-1$
                        String fields = line.substring(index+2);
                        StringTokenizer tok;
                        for (tok =new StringTokenizer(fields,";");tok.hasMoreTokens();) { //$NON-NLS-1$
                            String value=tok.nextToken().trim();
                            value = getRealName(value);
                            if (searchedField.equals(value)) {
                                return true;
                            }
                        }
                    }
                    ++lineCounter;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Legt alle Feldnamen zum entsprechenden Wert auf Basis des Daten-DAO ab (sofern vorhanden).<br><br>
     * @return Properties mit entsprechenden Key-Mapping auf den Wert
     */
    public Properties getAllFieldValues() {
        // Keys have the form table.column taken from each TBLUSER constant. Missing user values
        // become "", since Properties rejects null values.
        Properties props = new Properties();
        //Userdaten auslesen
        UserModel user = getStartClass().getSessionOwner();
        props.setProperty(TBLUSER_NAME[0]+"."+TBLUSER_NAME[1],user.getUsername()); //$NON-NLS-1$
        props.setProperty(TBLUSER_VOR[0]+"."+TBLUSER_VOR[1],(user.getFirstname()!=null)?user.getFirstname():""); //$NON-NLS-1$
        
        props.setProperty(TBLUSER_GEB[0]+"."+TBLUSER_GEB[1],(user.getCustomer()!=null)?user.getCustomer().getName():""); //$NON-NLS-1$
        props.setProperty(TBLUSER_BGR[0]+"."+TBLUSER_BGR[1],(user.getUsergroup()!=null)?user.getUsergroup().getName():""); //$NON-NLS-1$
        props.setProperty(TBLUSER_TELE[0]+"."+TBLUSER_TELE[1],(user.getTelefon()!=null)?user.getTelefon():""); //$NON-NLS-1$
        props.setProperty(TBLUSER_ZIMMER[0]+"."+TBLUSER_ZIMMER[1],(user.getRoom()!=null)?user.getRoom():""); //$NON-NLS-1$
        props.setProperty(TBLUSER_ABT[0]+"."+TBLUSER_ABT[1],(user.getDepartment()!=null)?user.getDepartment():""); //$NON-NLS-1$
        props.setProperty(TBLUSER_EMAIL[0]+"."+TBLUSER_EMAIL[1],(user.getEmail()!=null)?user.getEmail():""); //$NON-NLS-1$
        props.setProperty(TBLUSER_SPR[0]+"."+TBLUSER_SPR[1],(user.getLanguageKey()!=null)?user.getLanguageKey():""); //$NON-NLS-1$
        props.setProperty(TBLUSER_KST[0]+"."+TBLUSER_KST[1],(user.getCostcenter()!=null)?user.getCostcenter():""); //$NON-NLS-1$
        props.setProperty(TBLUSER_FREI1[0]+"."+TBLUSER_FREI1[1],(user.getCustomizationField1()!=null)?user.getCustomizationField1():""); //$NON-NLS-1$
        props.setProperty(TBLUSER_FREI2[0]+"."+TBLUSER_FREI2[1],(user.getCustomizationField2()!=null)?user.getCustomizationField2():""); //$NON-NLS-1$
        props.setProperty(TBLUSER_FREI3[0]+"."+TBLUSER_FREI3[1],(user.getCustomizationField3()!=null)?user.getCustomizationField3():""); //$NON-NLS-1$
        props.setProperty(TBLUSER_FREI4[0]+"."+TBLUSER_FREI4[1],(user.getCustomizationField4()!=null)?user.getCustomizationField4():""); //$NON-NLS-1$
        props.setProperty(TBLUSER_FREI5[0]+"."+TBLUSER_FREI5[1],(user.getCustomizationField5()!=null)?user.getCustomizationField5():""); //$NON-NLS-1$
        props.setProperty(TBLUSER_FREI6[0]+"."+TBLUSER_FREI6[1],(user.getCustomizationField6()!=null)?user.getCustomizationField6():""); //$NON-NLS-1$
        props.setProperty(TBLUSER_NACH[0]+"."+TBLUSER_NACH[1],(user.getSurname()!=null)?user.getSurname():""); //$NON-NLS-1$
        props.setProperty(TBLUSER_COMPI[0]+"."+TBLUSER_COMPI[1],(user.getComputername()!=null)?user.getComputername():""); //$NON-NLS-1$
        return props;
    }
    
    /*------------------------------------------------------------------------------------------------
     * Klasse fr den Umgang mit den Einzelfeldern (inkl. Reihenfolge der Anordnung auf dem Bildschirm) 
     *------------------------------------------------------------------------------------------------*/
    class RequestInputVerifier implements ChangePermission, Runnable
    {
        private Anfrage anzeigeDialog;
        //die Felder fr das Eingabefeld
        private JPanel inputFieldPanel;
        private DbFieldValues[] fields;
        //Sichtbarkeitsdefinition der Elemente
        private boolean[] sichtbarkeitDefinition;
        /**
         * The current visibility and mandatory states start as copies of the definitions and are
         * replaced as the condition field changes. The definitions themselves are never written
         * after construction.
         */
        private boolean[] sichtbarkeitCurrentState;
        //Definition der Pflichteintrage
        private boolean[] pflichtEintragDefinition;
        private boolean[] pflichtEintragCurrentState;
        //Interner Hilfsverweis auf die HelpDeskClient
        private HelpDeskClient instanz;
        
        private String fileName;
        /**
         * The key of the field whose value picks a condition. It starts as TBLAUF_KATEG, and the
         * condition file's first line may replace it.
         */
        private String[] conditonField;
        private String[] conditions;
        /**
         * Holds the field list for each entry in conditions, in the same order. Both are null
         * until run has parsed the file.
         */
        private ArrayList<DbFieldValues[]> fieldsForCondition;
        
        /**
         * Builds the default layout at once so the panel is usable before any condition file is
         * read. The file is then loaded on a separate thread, and the change listener is attached
         * only after parsing, so fieldValueChanged never sees null conditions.
         */
        public RequestInputVerifier(Anfrage anzeigeDialog,
                                    DbFieldValues[] fields,
                                    boolean[] sichtbarkeit,
                                    boolean[] pflichtEintrag) {
            conditonField = TBLAUF_KATEG;
            inputFieldPanel = new JPanel();
            this.fields=fields;
            this.anzeigeDialog=anzeigeDialog;
            sichtbarkeitDefinition=sichtbarkeit;
            pflichtEintragDefinition=pflichtEintrag;
            // The copies keep later changes to the current state from touching the definitions,
            // which are needed to reset.
            sichtbarkeitCurrentState = duplicate(sichtbarkeitDefinition);
            pflichtEintragCurrentState = duplicate(pflichtEintragDefinition);
            
            //Version ohne korrektur:
            produceLayout(false);
            
            instanz = anzeigeDialog.getStartClass();
            
            fileName=instanz.getInstanceProperty("requestConditionFile"); //$NON-NLS-1$
            if (fileName!=null) {
                //Versuch eine spezielle Anordnung per config-Datei zu erstellen
                instanz.startThread(this);
            }
        }
        
        /**
         * Feld-Anordnung auf der Basis der Sichtbarkeit und deren
         * Defaultreihenfolge...
         * @param triggerLayoutChange    true, falls automatischer revalidate ausgelst werden soll
         */
        private void produceLayout(boolean triggerLayoutChange) {
            // Places visible fields two per row and always puts the last field alone in the final
            // row, spanning columns 1 to 4. Example: with three fields visible, rowCount is 3/2+1
            // = 2; fields 0 and 1 share row 0 and the subject takes row 1.
            int visibleComponents=0;
            for (int i=0;i<sichtbarkeitCurrentState.length;i++) {
                if (sichtbarkeitCurrentState[i]) visibleComponents++;
            }
            // The last field counts among the visible ones but gets its own row. For example 5
            // visible fields give 4 paired fields in 2 rows plus the last row, so 5/2+1 = 3.
            int rowCount=(visibleComponents/2)+1;
            double[] rows = new double[rowCount];
            for (int i=0;i<rowCount;i++) {
                rows[i] = TableLayout.PREFERRED;
            }
            
            TableLayout tbl = new TableLayout(COLUMNS_V,rows);
            tbl.setHGap(10);
            tbl.setVGap(10);

            inputFieldPanel.removeAll();
            inputFieldPanel.setLayout(tbl);
            
            int row=0;
            int col=0;
            for (int i=0;i<sichtbarkeitCurrentState.length;i++) {
                // The last field is placed whatever its visibility state says, so the subject is
                // always shown.
                if (i==sichtbarkeitCurrentState.length-1) {
                    row = rowCount-1;
                    inputFieldPanel.add(fields[i].getLeftComponent(),"0,"+row); //$NON-NLS-1$
                    inputFieldPanel.add(fields[i].getRightComponent(),"1," + row + ",4,"+row);  //$NON-NLS-1$//$NON-NLS-2$
                    continue;
                }
                if (sichtbarkeitCurrentState[i]) {
                    // After a pair col is 6. The label goes at col and the value at col+1, then
                    // col moves on by two more: 0 becomes 3, then 3 becomes 6, which starts a new
                    // row.
                    if (col>4) {
                        col=0;
                        row++;
                    }
                    inputFieldPanel.add(fields[i].getLeftComponent(),(col++)+","+row); //$NON-NLS-1$
                    inputFieldPanel.add(fields[i].getRightComponent(),col+","+ row);  //$NON-NLS-1$
                    col+=2;
                }
            }
            if (triggerLayoutChange) {
                anzeigeDialog.revalidate();
            }
        }
        
        /**
         * Condition lines have the form pattern:=field;field. Lines starting with "//" are
         * skipped. A first line without ":=" names the condition field as table.column, and it is
         * only taken when getFieldKey knows that pair.
         */
        public void run() {
            //Feldanordnung von der Konfigurationsdatei abnehmen
            try {
                //Cachen der Daten
                String line;
                int lineCounter=0;
                ArrayList<String> validEntrys = new ArrayList<String>();
                String dbName;
                // Reuses the static cache when isAvailable or another instance has already loaded
                // the file.
                if (configData==null) {
                    configData = ConfigFileLoader.getFileData(instanz,fileName);
                }
                BufferedReader reader = new BufferedReader(new StringReader(new String(configData)));
                while ((line=reader.readLine())!=null) {
                    if (line.indexOf(":=")>-1 && !line.startsWith("//")) { //$NON-NLS-1$
                        validEntrys.add(line);
                    } else if (lineCounter==0 && !line.startsWith("//")) { //$NON-NLS-1$
                        //Wlt ein neues Feld als Berchnungsbasis fr die Diagnose
                        dbName = getRealName(line);
                        int index = dbName.indexOf('.');
                        if (index>-1) {
                            String[] dummy=getFieldKey(dbName.substring(0,index),dbName.substring(index+1));
                            if (dummy!=null){
                                HelpDeskClient.debugOut(this,"Condition change: "+dummy[1],true);    //$NON-NLS-1$
                                conditonField=dummy;
                            }
                        }
                    }
                    ++lineCounter;
                }
                
                //Einlesen der gltigen Eintrge in ein Array(besserer Zugriff beim Prfen)
                conditions = new String[validEntrys.size()];
                // Patterns are stored in upper case so getMatchingFields can compare them with the
                // upper-cased input.
                fieldsForCondition = new ArrayList<DbFieldValues[]>();
                for (int i=0;i<validEntrys.size();i++) {
                    String entry = validEntrys.get(i);
                    int index = entry.indexOf(":="); //$NON-NLS-1$
                    // Splits at the first ":=" only, so the field list may not use that sequence
                    // itself.
                    conditions[i] = entry.substring(0,index).toUpperCase();
                    String fields = entry.substring(index+2);
                    fieldsForCondition.add(getFieldsFromString(fields));
                }
                
                // Listener setzen
                for (int i=0;i<fields.length;i++) {
                    // The listener goes on every field whose key matches the condition field, and
                    // only after conditions and their field lists exist.
                    if (fields[i].isDbField(conditonField)) {
                        System.out.println("Found and set the Listener "+conditonField[1]);    //$NON-NLS-1$
                        fields[i].setChangeListener(this);
                    }
                }
            } catch (Exception ex) {
                HelpDeskClient.stacktraceOut(ex,"RequestInputVerifier",instanz); //$NON-NLS-1$
            }
        }
        
        /**
         * The array size is the number of ';' plus one, but StringTokenizer skips empty tokens.
         * "a;;b" therefore gives a size of 3 with only two slots filled; the remaining slot stays
         * null and matches no field. Names that are not found also give null entries.
         */
        private DbFieldValues[] getFieldsFromString(String fields) {
            int pos;
            int itemCount=1;
            for (int i=0;i<fields.length();i++) {
                if (fields.charAt(i)==';') {
                    ++itemCount;
                }
            }
            DbFieldValues theFields[] = new DbFieldValues[itemCount];
            if (itemCount==1) {
                //Spezialfall des einen Eintrags
                theFields[0] = getField(fields);
            } else {
                pos=0;
                StringTokenizer tok;
                for (tok =new StringTokenizer(fields,";");tok.hasMoreTokens();) { //$NON-NLS-1$
                    String value=tok.nextToken();
                    theFields[pos++]=getField(value);
                }
            }
            return theFields;
        }

        /**
         * Vergleichen der Eingabe mit den Definitionen in der config-Datei
         * @param eingabe   Zu prfender Wert
         * @return DbField-Array falls ein Match gefunden, null sonst
         */
        private DbFieldValues[] getMatchingFields(String eingabe) {
            // The first entry in file order that matches wins. A pattern without '*' must equal
            // the input exactly, apart from case.
            eingabe = eingabe.toUpperCase();
            for (int i=0;i<conditions.length;i++) {
                String compare = conditions[i];
                int wildcardPos = compare.indexOf('*');
                // Only the first two asterisks act as wildcards. Any further '*' stays a literal
                // character inside the suffix.
                if (wildcardPos!=-1) {
                    int secondWildcard = compare.indexOf('*',wildcardPos+1);
                    if (secondWildcard>-1) {
                        //Kombination mit zwei Wildcards
                        String beforeWC = compare.substring(0,wildcardPos);
                        String betweenWC = compare.substring(wildcardPos+1,secondWildcard);
                        String afterWC = compare.substring(secondWildcard+1);
                        // The middle part is searched from the index of the first '*' on. Example:
                        // "NET*PRINT*" against "NETWORK PRINTER" finds PRINT at 8, the input
                        // starts with "NET" and ends with "", and 8+5 = 13 <= 15, so it matches.
                        int beetweenIndex = eingabe.indexOf(betweenWC,wildcardPos);
                        if (beetweenIndex>-1) {
                            //den String als Bestandteil gefunden
                            if (eingabe.startsWith(beforeWC)) {
                                //Pre-Werte passen
                                if (eingabe.endsWith(afterWC)) {
                                    // Requires the middle part to end before the suffix begins, so
                                    // the middle and the suffix cannot overlap.
                                    if (beetweenIndex+betweenWC.length()<=eingabe.length()-afterWC.length()) {
                                        //Ende und !beide Bedingungen passen
                                        return fieldsForCondition.get(i);
                                    }
                                }
                            }
                        }
                    } else {
                        //Eine Wildcard
                        String beforeWC = compare.substring(0,wildcardPos);
                        // One wildcard is a prefix and suffix test. "NET*" matches "NETWORK", and
                        // "*ER" matches any value that ends in ER.
                        String afterWC = compare.substring(wildcardPos+1);
                        if (eingabe.startsWith(beforeWC)) {
                            //Pre-Werte passen
                            if (eingabe.endsWith(afterWC)) {
                                //Ende passt
                                return fieldsForCondition.get(i);
                            }
                        }
                    }
                } else {
                    //Keine Wildcards enthalten
                    if (compare.equals(eingabe)) {
                        return fieldsForCondition.get(i);
                    }
                }
            }
            return null;
        }
        
        /**
         * Liefert berprfung, ob das Feld auf dem Dialog vorhanden zurck
         * @param field Feldname, nach dem gesucht wird
         * @return Feldelement
         */
        private DbFieldValues getField(String field) {
            // A name that getRealName changes is cut to the part after its first '.', so
            // table.column entries are matched by column alone, ignoring case. Unknown names give
            // null after a console message.
            field = field.trim();
            String dbName = getRealName(field);
            if (!field.equals(dbName)) field = dbName.substring(dbName.indexOf('.')+1);
            for (int i=0;i<fields.length;i++) {
                if (field.equalsIgnoreCase(fields[i].getColumnName())) {
                    return fields[i];
                }
            }
            System.out.println("Feld nicht gefunden: "+field);
            return null;
        }
        
        /**
         * Das angezeigte Feld-Layout zurckgeben<br><br>
         * @return Gibt das Feld-Panel zurck
         */
        public JPanel getFieldPanel() {
            return inputFieldPanel;
        }
        
        
        /*-----------------------------------------------------------------------
         * Implementation der Klasse
         *-----------------------------------------------------------------------*/
        /** Kopie des in bergebenen Arrays
         * @param in    Zu kopierender Wert
         * @return Erzeugte Kopie */
        private boolean[] duplicate(boolean[] in){
            // A fresh array is needed because the current state arrays are replaced and changed
            // without affecting the definitions.
            boolean[] out = new boolean[in.length];
            System.arraycopy(in,0,out,0,in.length);
            return out;
        }
        /** Vergleich der 2 Boolean-Arrays
         * @param a Erstes Array
         * @param b Zweites Array
         * @return  true, falls identisch und gleiche Grsse
         */
        private boolean compareEqual(boolean a[], boolean b[]) {
            // Only the first a.length entries are compared, so b must be at least as long as a.
            // Here all arrays come from the same ten-entry definitions.
            for (int i=0;i<a.length;i++) {
                if (a[i] != b[i]) {
                    return false;
                }
            }
            return true;
        }
        
        
        /*-----------------------------------------------------------------------
         * Implementation des ChangePermission-Interface
         *-----------------------------------------------------------------------*/
        public boolean isAllowed(int typ) {return true;}
        public void notice(int changeTyp, Object source) {} //Nichts zu tun...
        /**
         * Returns the live array, which fieldValueChanged replaces with each change. speichern
         * reads it at send time, so the mandatory check follows the latest condition match.
         */
        public boolean[] getCurrentMandatoryValues() {
            return pflichtEintragCurrentState;
        }
        /**
         * Mandatory flags always go back to the definition first. Empty input or no match restores
         * the default visibility; a match adds the listed fields as visible and mandatory. The
         * layout is only rebuilt when visibility actually changes.
         */
        public void fieldValueChanged(Changeable changed) {
            DbFieldValues field = changed.getField();
            String currentValue=field.getStringValue();
            //Pflichteintrge zunchst auf die Defaultwerte setzen
            pflichtEintragCurrentState= duplicate(pflichtEintragDefinition);
            // An empty condition value restores the defaults without searching the patterns, so a
            // bare "*" pattern never applies to an empty value.
            if (currentValue.length()==0) {
                //Defaultwerte setzen
                if (!compareEqual(sichtbarkeitDefinition,sichtbarkeitCurrentState)) {
                    sichtbarkeitCurrentState=duplicate(sichtbarkeitDefinition);
                    produceLayout(true);
                }
            } else {
                //Gefllte Kategorie ausgewlt
                DbFieldValues[] requestedFields = getMatchingFields(currentValue);
                if (requestedFields==null) {
                    //Keine bereinstimmung, auf die Standardeintrge setzen
                    if (!compareEqual(sichtbarkeitDefinition,sichtbarkeitCurrentState)) {
                        sichtbarkeitCurrentState = duplicate(sichtbarkeitDefinition);
                        produceLayout(true);
                    }
                } else {
                    //Effektive bereinstimmung, nun die angeforderten Felder eintragen
                    boolean[] arrayTest = duplicate(sichtbarkeitDefinition);
                    // Listed fields are found by reference in this.fields. Null entries from
                    // getFieldsFromString match nothing and are skipped.
                    for (int i=0;i<requestedFields.length;i++) {
                        for (int n=0;n<this.fields.length;n++) {
                            if (requestedFields[i]==this.fields[n]) {
                                arrayTest[n]=true;
                                pflichtEintragCurrentState[n]=true;
                                break;
                            }
                        }
                    }
                    // Mandatory flags may change even when visibility stays the same. In that case
                    // no layout is rebuilt, but the new flags still apply at send time.
                    if (!compareEqual(arrayTest,sichtbarkeitCurrentState)){
                        //Pflichteintragswerte bereits gesetzt
                        sichtbarkeitCurrentState=arrayTest;
                        produceLayout(true);
                    }
                }
            }
        }
        
        
        
    }
}
