/*
 * Provides the abstract Swing panel that the help desk client's dialogs build on. It holds the
 * shared {table, column} identifier arrays, the command, dialog-id and bit constants, and static
 * helpers that resolve field names against those arrays and track mandatory-field flags; most
 * instance methods are no-op hooks for subclasses. A dialog is shown through dialogAction: on the
 * first show it runs preLoadingOperations through LockPane.callInPool, then initDialog through
 * callAndWait, then firstVisibleCall, dialogActionImpl, the caller's FinalOperation and focus
 * handling, while later shows skip the loading. Addons are gathered into dialogAddons by
 * configAddonsForDialog and notified through message on load, save and close. The HelpDeskClient
 * stored by init is used by most instance methods, the optional DataEditHandler backs navigation,
 * rename and duplicate checks, and the optional tree built by initTree gets its popup selection
 * from handlePopupEvent.
 */
package com.inet.helpdesk.dialogs;

import com.inet.editor.HtmlConverter;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.DialogImpl;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.Optionen;
import com.inet.helpdesk.components.SubWindow;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.components.tree.TreeNodeRenderer;
import com.inet.helpdesk.components.tree.UniqueListenersTree;
import com.inet.helpdesk.core.ReaStepGenerator;
import com.inet.helpdesk.core.components.DialogBase;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.core.components.ToolBarPanel;
import com.inet.helpdesk.core.constants.TicketColumnConstants;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.ModelObject;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.processing.ValueMapper;
import com.inet.helpdesk.dialogs.workflow.Anwenden;
import com.inet.helpdesk.dialogs.workflow.WorkflowStep;
import com.inet.helpdesk.plugin.InjectException;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.extensionpoint.ReaStepGeneratorExtension;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinition;
import com.inet.helpdesk.util.Addon;
import com.inet.helpdesk.util.AddonLoader;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.ComponentAdjustment;
import com.inet.helpdesk.util.DefaultAsyncWorker;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The ActionListener and PopupMenuListener methods have empty bodies here, so a subclass overrides
 * only the callbacks it uses; TicketColumnConstants is implemented only to inherit its constants.
 */
public abstract class HelpDeskDialog extends DialogBase implements ActionListener, PopupMenuListener, TicketColumnConstants
{
    private static final long serialVersionUID = 1L;

    public final static String DIALOG_INITIALIZED = "DIALOG_INITIALIZED";

    public final static String TREE_LOADED = "TREE_LOADED";

    public final static String WB_KATEGORIE = "wbSuche_EinBetreff";

    public final static String WB_ALLE = "wbSuche_AlleBetreffs";

    public static final String SIMPLE_TRUE = "t";

    public static final String SIMPLE_FALSE = "f";

    public static final String DB_TBLAUFTRAEGE = "tblAuftraege";

    /**
     * Each TBL* array is {table name, column name}; MAIN_KEY arrays carry a second column name as
     * a third element. getDBFieldIdentifier, getFreeOptionField and getRealName hand back these
     * same array instances, not copies.
     */
    public static final String[] TBLAUF_USER     = { DB_TBLAUFTRAEGE, "UsrID" };
    public static final String[] TBLAUF_RES      = { DB_TBLAUFTRAEGE, "ResID" };
    public static final String[] TBLAUF_AUFNR    = { DB_TBLAUFTRAEGE, "AufID" };
    public static final String[] TBLAUF_SUBJ     = { DB_TBLAUFTRAEGE, "DerBetreff" };
    public static final String[] TBLAUF_ITI      = { DB_TBLAUFTRAEGE, "ItiID" };
    public static final String[] TBLAUF_KLA      = { DB_TBLAUFTRAEGE, "KlaID" };
    public static final String[] TBLAUF_DEADL    = { DB_TBLAUFTRAEGE, "DeadlineZeit" };
    public static final String[] TBLAUF_SPEZ     = { DB_TBLAUFTRAEGE, "spezFeld" };
    public static final String[] TBLAUF_KATEG    = { DB_TBLAUFTRAEGE, "BetID" };
    public static final String[] TBLAUF_PRIO     = { DB_TBLAUFTRAEGE, "PriID" };
    public static final String[] TBLAUF_AUFTRAG  = { DB_TBLAUFTRAEGE, "Auftrag" };
    public static final String[] TBLAUF_WORKFLOW = { DB_TBLAUFTRAEGE, "WFID" };

    public static final String   DB_TBLBUENDEL  = "tblBuendel";

    public static final String[] TBLBUN_BUN1    = { DB_TBLBUENDEL, "BunFeld1" };
    public static final String[] TBLBUN_BUN2    = { DB_TBLBUENDEL, "BunFeld2" };
    public static final String[] TBLBUN_BUN3    = { DB_TBLBUENDEL, "BunFeld3" };
    public static final String[] TBLBUN_BUN4    = { DB_TBLBUENDEL, "BunFeld4" };
    public static final String[] TBLBUN_BUN5    = { DB_TBLBUENDEL, "BunFeld5" };
    public static final String[] TBLBUN_BUN6    = { DB_TBLBUENDEL, "BunFeld6" };
    public static final String[] TBLBUN_BUN7    = { DB_TBLBUENDEL, "BunFeld7" };
    public static final String[] TBLBUN_STATUS  = { DB_TBLBUENDEL, "Status" };
    public static final String[] TBLBUN_ZEIT    = { DB_TBLBUENDEL, "SollZeit" };

    public static final String   DB_TBLGERAETE    = "tblGeraeteBestand";

    public static final String[] TBLGER_MAIN_KEY  = { DB_TBLGERAETE, "GerID", "GerBezeichnung" };

    public static final String[] TBLGER_TYP       = { DB_TBLGERAETE, "GTyID" };
    public static final String[] TBLGER_BEZE      = { DB_TBLGERAETE, "GerBezeichnung" };
    public static final String[] TBLGER_KAUF      = { DB_TBLGERAETE, "KaufDatum" };
    public static final String[] TBLGER_COMPI     = { DB_TBLGERAETE, "Computername" };
    public static final String[] TBLGER_PREIS     = { DB_TBLGERAETE, "Preis" };
    public static final String[] TBLGER_SERIE     = { DB_TBLGERAETE, "Seriennummer" };
    public static final String[] TBLGER_ANLNR     = { DB_TBLGERAETE, "Anlagennummer" };
    public static final String[] TBLGER_GEB       = { DB_TBLGERAETE, "GebID" };
    public static final String[] TBLGER_ZIMMER    = { DB_TBLGERAETE, "Zimmer" };
    public static final String[] TBLGER_SLA       = { DB_TBLGERAETE, "SlaID" };
    public static final String[] TBLGER_GEWAEHR   = { DB_TBLGERAETE, "Gewaehrleistung" };
    public static final String[] TBLGER_VERK      = { DB_TBLGERAETE, "VerkID" };
    public static final String[] TBLGER_KST       = { DB_TBLGERAETE, "Kostenstelle" };
    public static final String[] TBLGER_RECH      = { DB_TBLGERAETE, "Rechnungsnummer" };
    public static final String[] TBLGER_LIZ       = { DB_TBLGERAETE, "LizID" };
    
    public static final String[] TBLGER_GER1      = { DB_TBLGERAETE, "GerFeld1" };
    public static final String[] TBLGER_GER2      = { DB_TBLGERAETE, "GerFeld2" };
    public static final String[] TBLGER_GER3      = { DB_TBLGERAETE, "GerFeld3" };
    public static final String[] TBLGER_GER4      = { DB_TBLGERAETE, "GerFeld4" };
    public static final String[] TBLGER_GER5      = { DB_TBLGERAETE, "GerFeld5" };
    public static final String[] TBLGER_GER6      = { DB_TBLGERAETE, "GerFeld6" };
    public static final String[] TBLGER_GER7      = { DB_TBLGERAETE, "GerFeld7" };
    public static final String[] TBLGER_GER8      = { DB_TBLGERAETE, "GerFeld8" };
    public static final String[] TBLGER_GER9      = { DB_TBLGERAETE, "GerFeld9" };
    
    public static final String[] TBLGER_DESC      = { DB_TBLGERAETE, "Beschreibung" };
    
    public static final String[] TBLGER_USER      = { DB_TBLGERAETE, "Username" };

    public static final String   DB_TBLUSER = "tblUser";

    public static final String[] TBLUSER_MAIN_KEY = { DB_TBLUSER, "UsrID", "Username" };

    public static final String[] TBLUSER_VOR       = { DB_TBLUSER, "Vorname" };
    public static final String[] TBLUSER_GEB       = { DB_TBLUSER, "GebID" };
    public static final String[] TBLUSER_BGR       = { DB_TBLUSER, "BgrID" };
    public static final String[] TBLUSER_TELE      = { DB_TBLUSER, "Telefon" };
    public static final String[] TBLUSER_ZIMMER    = { DB_TBLUSER, "Zimmer" };
    public static final String[] TBLUSER_ABT       = { DB_TBLUSER, "Abteilung" };
    public static final String[] TBLUSER_EMAIL     = { DB_TBLUSER, "Email" };
    public static final String[] TBLUSER_SPR       = { DB_TBLUSER, "SprID" };
    public static final String[] TBLUSER_KST       = { DB_TBLUSER, "Kostenstelle" };
    public static final String[] TBLUSER_FREI6     = { DB_TBLUSER, "Frei6" };
    public static final String[] TBLUSER_FREI5     = { DB_TBLUSER, "Frei5" };
    public static final String[] TBLUSER_FREI4     = { DB_TBLUSER, "Frei4" };
    public static final String[] TBLUSER_FREI3     = { DB_TBLUSER, "Frei3" };
    public static final String[] TBLUSER_FREI2     = { DB_TBLUSER, "Frei2" };
    public static final String[] TBLUSER_FREI1     = { DB_TBLUSER, "Frei1" };
    public static final String[] TBLUSER_NACH      = { DB_TBLUSER, "Nachname" };
    public static final String[] TBLUSER_COMPI     = { DB_TBLUSER, "Computername" };
    public static final String[] TBLUSER_NAME      = { DB_TBLUSER, "Username" };
    public static final String[] TBLUSER_DISPATCHER = { DB_TBLUSER, "Dispatcher" };
    public static final String[] TBLUSER_RECHTE   = { DB_TBLUSER, "Rechte" };

    public static final String[] TBLUSER_PAUSCH1   = { DB_TBLUSER, "Pauschale1" };
    public static final String[] TBLUSER_PAUSCH2   = { DB_TBLUSER, "Pauschale2" };
    public static final String[] TBLUSER_PAUSCH3   = { DB_TBLUSER, "Pauschale3" };

    static final String DB_TBLBGR                = "tblBenutzerGruppe";

    public static final String[] TBLBGR_MAIN_KEY = { DB_TBLBGR, "BgrID", "GroupName" };

    public static final String[] TBLBGR_NAME      = { DB_TBLBGR, "GroupName" };
    public static final String[] TBLBGR_PRIO      = { DB_TBLBGR, "SLA_PriID" };
    public static final String[] TBLBGR_RES       = { DB_TBLBGR, "ResID" };

    static final String DB_TBLGEB = "tblGebaeude";

    public static final String[] TBLGEB_MAIN_KEY = { DB_TBLGEB, "GebID", "GebBezeichnung" };

    public static final String[] TBLGEB_INFO    = { DB_TBLGEB, "Kommentar" };
    public static final String[] TBLGEB_ADRESSE = { DB_TBLGEB, "Adresse" };
    public static final String[] TBLGEB_WERTE   = { DB_TBLGEB, "Werte" };
    public static final String[] TBLGEB_PRIO    = { DB_TBLGEB, "SLA_PriID" };

    public static final String   DB_TBLPRIO       = "tblPrioritaeten";

    public static final String[] TBLPRIO_MAIN_KEY = { DB_TBLPRIO, "PriID", "PriBezeichnung" };

    public static final String[] TBLPRI_PRIO       = { DB_TBLPRIO, "PriID" };
    public static final String[] TBLPRI_ESKALATION = { DB_TBLPRIO, "EskaZeit" };
    public static final String[] TBLPRI_DEADL      = { DB_TBLPRIO, "DeadLine" };
    public static final String[] TBLPRI_IMAGE      = { DB_TBLPRIO, "PriImage" };

    public static final String DB_TBLOPT = "tblOptionen";

    public static final String[] TBLOPT_PRIO       = { DB_TBLOPT, "PriID" };
    public static final String[] TBLOPT_PRI_SEL    = { DB_TBLOPT, "PrioSelection" };
    public static final String[] TBLOPT_GEB = { DB_TBLOPT, "GebID" };
    public static final String[] TBLOPT_SUBJ_LEN = { DB_TBLOPT, "BetreffZeichen" };
    public static final String[] TBLOPT_TELE = { DB_TBLOPT, "Telefon" };
    public static final String[] TBLOPT_REAKT = { DB_TBLOPT, "reaktZeit" };
    public static final String[] TBLOPT_PLAINTEXT = { DB_TBLOPT, "UsePlaintext" };
    public static final String[] TBLOPT_FIRMA = { DB_TBLOPT, "Firma" };
    public static final String[] TBLOPT_ITIL = { DB_TBLOPT, "ItiID" };

    public static final String DB_TBLKATE = "tblBetreffs";

    public static final String[] TBLKATE_MAIN_KEY = { DB_TBLKATE, "BetID", "Betreff" };

    public static final String[] TBLKATE_RES      = { DB_TBLKATE, "ResID" };
    public static final String[] TBLKATE_VIS      = { DB_TBLKATE, "UserInVis" };

    public static final String DB_TBLKLAS = "tblKlasse";

    public static final String[] TBLKLAS_MAIN_KEY = { DB_TBLKLAS, "KlaID", "KlassenName" };

    public static final String[] TBLKLAS_IMAGE = { DB_TBLKLAS, "KlaImage" };
    public static final String[] TBLKLAS_INFO  = { DB_TBLKLAS, "KlasseInfo" };

    public static final String DB_TBLAKTI = "tblAktionen";

    public static final String[] TBLAKTI_MAIN_KEY = { DB_TBLAKTI, "AktID", "AktBezeichnung" };

    public static final String[] TBLAKTI_STATUS      = { DB_TBLAKTI, "Status" };
    public static final String[] TBLAKTI_UINVIS      = { DB_TBLAKTI, "UserInVis" };
    public static final String[] TBLAKTI_SPEZ_AKT    = { DB_TBLAKTI, "spezial" };
    public static final String[] TBLAKTI_PAUSCH      = { DB_TBLAKTI, "PauschAdd" };
    public static final String[] TBLAKTI_PAUSCH_TYP  = { DB_TBLAKTI, "PauschSelekt" };
    public static final String[] TBLAKTI_PAUSCH_VALUE= { DB_TBLAKTI, "AktPauschale" };

    public static final String DB_TBLSTAT = "tblStatus";

    public static final String[] TBLSTAT_MAIN_KEY = { DB_TBLSTAT, "Status", "StatusBezeichnung" };

    public static final String[] TBLSTAT_STATUS = { DB_TBLSTAT, "Status" };
    public static final String[] TBLSTAT_IMAGE  = { DB_TBLSTAT, "StaImage" };

    public static final String DB_TBLSETT = "tblSettings";

    public static final String[] TBLSETT_MAIN_KEY = { DB_TBLSETT, "SetID", "" };

    public static final String[] TBLSETT_BESCH     = { DB_TBLSETT, "Beschreibung" };
    public static final String[] TBLSETT_SELECT    = { DB_TBLSETT, "Selektion" };
    public static final String[] TBLSETT_MANDATORY = { DB_TBLSETT, "Pflichtfeld" };

    public static final String DB_TBLTEXT = "tblTextbausteine";

    public static final String[] TBLTEXT_MAIN_KEY = { DB_TBLTEXT, "UsrID", "KurzText" };

    public static final String[] TBLTEXT_FLAGS  = { DB_TBLTEXT, "Typ" };
    public static final String[] TBLTEXT_F3_TEXT = { DB_TBLTEXT, "F3Text" };
    public static final String[] TBLTEXT_USER  = { DB_TBLTEXT, "UsrID" };

    public static final String DB_TBLRESO = "tblRessourcen";

    public static final String[] TBLRES_EMAIL = { DB_TBLRESO, "Email" };

    public static final String DB_TBLSERIEN = "tblSerienaufgaben";

    public static final String[] TBLSERIEN_MAIN_KEY = { DB_TBLSERIEN, "SerID", "Aufgabenbez" };

    public static final String[] TBLSERIEN_RES         = { DB_TBLSERIEN, "ResID" };
    public static final String[] TBLSERIEN_ITIL        = { DB_TBLSERIEN, "ItiID" };
    public static final String[] TBLSERIEN_PRIO        = { DB_TBLSERIEN, "PriID" };
    public static final String[] TBLSERIEN_KLAS        = { DB_TBLSERIEN, "KlaID" };

    public static final String[] TBLSERIEN_USER        = { DB_TBLSERIEN, "UsrID" };
    public static final String[] TBLSERIEN_BUN1        = { DB_TBLSERIEN, "BunFeld1" };
    public static final String[] TBLSERIEN_BUN2        = { DB_TBLSERIEN, "BunFeld2" };
    public static final String[] TBLSERIEN_BUN3        = { DB_TBLSERIEN, "BunFeld3" };
    public static final String[] TBLSERIEN_BUN4        = { DB_TBLSERIEN, "BunFeld4" };
    public static final String[] TBLSERIEN_KENNUNG     = { DB_TBLSERIEN, "spezFeld" };

    public static final String[] TBLSERIEN_INTERVAL_TYP = { DB_TBLSERIEN, "Typ" };
    public static final String[] TBLSERIEN_INTERVAL     = { DB_TBLSERIEN, "TimeInterval" };
    public static final String[] TBLSERIEN_START        = { DB_TBLSERIEN, "AktionStart" };
    public static final String[] TBLSERIEN_NEXT         = { DB_TBLSERIEN, "AktionNext" };
    public static final String[] TBLSERIEN_END          = { DB_TBLSERIEN, "AktionEnd" };

    public static final String DB_TBLVERKAEUFER = "tblVerkaeufer";

    public static final String[] TBLVERKAEUFER_MAIN_KEY = { DB_TBLVERKAEUFER, "VerkID", "Name" };

    public static final String[] TBLVERKAEUFER_NAME      = { DB_TBLVERKAEUFER, "Name" };
    public static final String[] TBLVERKAEUFER_TELEFON   = { DB_TBLVERKAEUFER, "Telefon" };
    public static final String[] TBLVERKAEUFER_EMAIL     = { DB_TBLVERKAEUFER, "EMail" };
    public static final String[] TBLVERKAEUFER_FAX       = { DB_TBLVERKAEUFER, "Fax" };
    public static final String[] TBLVERKAEUFER_ADR       = { DB_TBLVERKAEUFER, "Adresse" };
    public static final String[] TBLVERKAEUFER_RMA       = { DB_TBLVERKAEUFER, "RMA" };

    public static final String DB_TBLSLA = "tblSLA";

    public static final String[] TBLSLA_MAIN_KEY = { DB_TBLSLA, "SlaID", "Bezeichnung" };

    public static final String[] TBLSLA_SLA = { DB_TBLSLA, "SLA" };
    public static final String[] TBLSLA_RES = { DB_TBLSLA, "ResID" };

    public static final String DB_TBLLIZENZEN = "tblLizenzen";

    public static final String[] TBLLIZENZEN_MAIN_KEY = { DB_TBLLIZENZEN, "LizID", "KurzBezeichnung" };

    public static final String[] TBLLIZENZEN_KURZBEZ  = { DB_TBLLIZENZEN, "KurzBezeichnung" };
    public static final String[] TBLLIZENZEN_BEZ      = { DB_TBLLIZENZEN, "Bezeichnung" };
    public static final String[] TBLLIZENZEN_ERWERBSDAT = { DB_TBLLIZENZEN, "ErwerbsDatum" };
    public static final String[] TBLLIZENZEN_PRODUKT    = { DB_TBLLIZENZEN, "Produkt" };
    public static final String[] TBLLIZENZEN_CLIENTANZ  = { DB_TBLLIZENZEN, "ClientAnzahl" };
    public static final String[] TBLLIZENZEN_SERVERANZ  = { DB_TBLLIZENZEN, "ServerAnzahl" };
    public static final String[] TBLLIZENZEN_BEMERKG    = { DB_TBLLIZENZEN, "Bemerkung" };

    public static final String DB_TBLGERAETETYPEN = "tblGeraeteTypen";

    public static final String[] TBLGERAETETYPEN_MAIN_KEY = { DB_TBLGERAETETYPEN, "GTyID", "Bezeichnung" };

    public static final String[] TBLGERAETETYPEN_SYMBOL = { DB_TBLGERAETETYPEN, "Symbol" };

    /**
     * Its table element is null, so code that reads element 0 of a field identifier gets no table
     * for this entry.
     */
    public static final String[] AUTOMAIL = { null, "Automails" };

    public static final String[] EMPTY_VALUE = { "Empty", "Empty" };

    
    /**
     * The closing sequence of a self-closing tag whose last attribute value is double-quoted.
     */
    public static final String REF_END_TAG = "\"/>";

    public static final String[] DUMMY_NAME = { "", "Bezeichnung" };

    /**
     * Minimum size given to the tree scroll pane by initTree, so a split pane can shrink the tree
     * to 40 by 20 pixels.
     */
    public final static Dimension TREEPANEMINSIZE = new Dimension(40, 20);

    /**
     * Searched only by getRealName, which returns "table.column" for the first entry whose column
     * equals the name ignoring case, so the order of the entries decides which table wins for a
     * column name.
     */
    @SuppressWarnings("hiding")
    private static String[][] FIELD_MAPPING = { 
        TBLAUF_AUFNR, 
        TBLBUN_BUN5, 
        TBLBUN_BUN4, 
        TBLBUN_BUN3, 
        TBLBUN_BUN2, 
        TBLBUN_BUN1, 
        TBLUSER_BGR,
        TBLAUF_SPEZ,
        TBLAUF_SPEZ,
        TBLUSER_FREI6, 
        TBLUSER_FREI5, 
        TBLUSER_FREI4, 
        TBLUSER_FREI3, 
        TBLUSER_FREI2, 
        TBLUSER_FREI1, 
        TBLUSER_GEB,  
        TBLUSER_KST,  
        TBLUSER_ABT, 
        TBLUSER_COMPI, 
        TBLUSER_ZIMMER,
        TBLUSER_NAME,
        TBLUSER_NACH, 
        TBLUSER_VOR, 
        TBLUSER_TELE, 
        TBLUSER_EMAIL,
        TBLAUF_KLA,  
        TBLAUF_DEADL,
        TBLAUF_SUBJ, 
        TBLAUF_KATEG,  
        TBLAUF_PRIO };





    /**
     * Powers of two, so several can be OR-ed into one int; setOptionChange ORs them into the
     * ALG_EINSTELLUNGEN property. Example: STATUS_BIT | KATEGORIE_BIT gives 9, and both bits can
     * be tested again with a mask.
     */
    public static final int STATUS_BIT              = 1;
    public static final int ORTE_BIT                = 2;
    public static final int AKTIONEN_BIT            = 4;
    public static final int KATEGORIE_BIT           = 8;
    public static final int KLASSIFIZIERUNG_BIT     = 16;
    public static final int PRIORITAET_BIT          = 32;
    public static final int RESOURCE_BIT            = 64;
    public static final int GERAETE_TYPEN_BIT       = 128;
    public static final int VERKAEUFER_BIT          = 256;
    public static final int LIZENZEN_BIT            = 512;
    public static final int SLA_BIT                 = 1024;
    public static final int ITIL_BIT                = 2048;
    public static final int BENUTZERGRUPPEN_BIT     = 4096;
    
    /**
     * Tested against the MANDATORY_FIELD_FLAGS entries by isMandatoryField; a flag of 3 holds both
     * bits, so the field counts as mandatory for both creation paths.
     */
    public static final int DISPATCHER_MANDATORY_BIT = 1;
    public static final int RESOURCE_MANDATORY_BIT   = 2;
    
    /**
     * Parallel to DB_MANDATORY_FIELD and MANDATORY_FIELD_FLAGS: index i of all three arrays refers
     * to the same field. setMandatoryFieldFlag turns a SetID into that index, so SetID 15, at
     * index 2, sets the flag that isMandatoryField(2, ...) reads for TBLAUF_KATEG.
     */
    public static final int[] MANDATORY_FIELD_SETID  = { 13, 14, 15, 17, 18, 19, 20, 25, 29, 51 };

    public static final String[][] DB_MANDATORY_FIELD = { TBLAUF_SPEZ, TBLAUF_PRIO, TBLAUF_KATEG, TBLBUN_BUN1,
        TBLBUN_BUN2, TBLBUN_BUN3, TBLBUN_BUN4, TBLAUF_KLA, TBLAUF_ITI, TBLBUN_ZEIT };
    
    /**
     * Static, so every dialog instance shares one set of flags; it starts all zero, so no field is
     * mandatory until setMandatoryFieldFlag writes an entry.
     */
    private static int[] MANDATORY_FIELD_FLAGS       = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };



    @SuppressWarnings("hiding")
    public static final String DIALOG                   = "DIALOG";
    /**
     * Dialog identifiers kept as strings; getDialog maps a key column to one of them.
     */
    public static final String ANFRAGE                 = "1";
    public static final String ANFRAGEN_LISTE           = "2";
    public static final String TELEFON                  = "5";
    public static final String BENUTZERGRUPPEN_ANFRAGEN = "10";
    public static final String AUFTRAGS_LISTE           = "103";
    public static final String BEARBEITUNG_CONTAINER    = "104";
    public static final String EMAIL_SENDEN             = "105";
    public static final String RESOURCEN                = "207";
    public static final String BERICHTE                 = "110";
    public static final String TEXTBAUSTEINE            = "150";
    public static final String BENUTZERGRUPPEN          = "151";
    public static final String BENUTZERDATENMANIPULATION = "152";
    public static final String WORKFLOW_DEFINIEREN       = "153";
    public static final String WORKFLOW_ANWENDEN         = "154";
    public static final String QUICKTICKET_ANWENDEN      = "156";
    public static final String SERIENAUFGABEN            = "157";
    public static final String PROTOKOLL                 = "158";
    public static final String ABOUT                    = "170";
    public static final String USER_TAB                = "171";
    public static final String USERMANAGER_LITE         = "201.5";
    public static final String USERMANAGER_UNDO_DELETE  = "202";
    public static final String DEFINITION_MODIFIKATIONEN = "257";
    public static final String DEFINITION_QUICKTICKED    = "155";
    public static final String DEFINITION_VERKAEUFER     = "258";
    public static final String DEFINITION_SLA            = "259";
    public static final String DEFINITION_LIZENZEN       = "260";
    public static final String DEFINITION_GERAETETYPEN   = "261";
    public static final String DEFINITION_ITIL_M         = "262";
    public static final String DEFINITION_ITIL_S         = "263";
    public static final String HISTORIE_ANFRAGEN         = "666";

    public static final String CREATION_TYPE_RESOURCE   = "Res_Ticket";
    public static final String CREATION_TYPE_DISPATCHER = "Disp_Ticket";

    /**
     * The list getDBFieldIdentifier scans. User columns come before ticket and device columns, so
     * a bare column name present in several tables, such as Zimmer, resolves to the earliest
     * entry.
     */
    static final String[][] SEARCHFIELDS = { TBLUSER_VOR, TBLUSER_GEB, TBLUSER_BGR, TBLUSER_TELE, TBLUSER_ZIMMER,
        TBLUSER_ABT, TBLUSER_EMAIL, TBLUSER_KST, TBLUSER_FREI5, TBLUSER_FREI4, TBLUSER_FREI3, TBLUSER_FREI2,
        TBLUSER_FREI1, TBLUSER_NACH, TBLUSER_COMPI, TBLUSER_NAME, TBLAUF_USER, TBLAUF_RES, TBLAUF_AUFNR, TBLAUF_SUBJ,
        TBLAUF_ITI, TBLAUF_KLA, TBLAUF_SPEZ, TBLAUF_KATEG, TBLAUF_PRIO, TBLBUN_BUN1,
        TBLBUN_BUN2, TBLBUN_BUN3, TBLBUN_BUN4, TBLBUN_BUN5, TBLBUN_BUN6, TBLBUN_BUN7, TBLBUN_STATUS, TBLGER_USER,
        TBLGER_TYP,TBLGER_BEZE, TBLGER_KAUF, TBLGER_COMPI, TBLGER_SERIE, TBLGER_ANLNR, TBLGER_GEB, TBLGER_ZIMMER, 
        TBLGER_SLA,TBLGER_VERK,TBLGER_KST,TBLGER_RECH,TBLGER_LIZ,TBLGER_GER1,TBLGER_GER2,TBLGER_GER3,TBLGER_GER4,
        TBLGER_GER5,TBLGER_GER6,TBLGER_GER7,TBLGER_GER8,TBLGER_GER9};

    public static final String SQL_COMMAND_REATEXT     = "Change_ReaText";

    /**
     * Command strings are also translation keys: EditAction uses them for its label and dispatch,
     * and getEditPopup sets them as the menu item names.
     */
    public static final String COMMAND_DELETE                = "L\u00f6schen";

    public static final String COMMAND_NEW                   = "Neu";

    public static final String COMMAND_RENAME                = "Umbenennen";

    public static final String COMMAND_SUCHEN                = "Suchen";

    public static final String COMMAND_CONVERT_TO_ARTICLE      = "ConvertTicketToArticle";
    public static final String COMMAND_HISTORIE_KENNUNG        = "etwas";
    public static final String COMMAND_HISTORIE_USER           = "HistorieBenutzer";
    public static final String HELP_COMMAND                   = "Hilfe";
    public static final String CANCEL_COMMAND                 = "CANCEL_COMMAND";
    public static final String CHANGE_USER_COMMAND            = "SELECTION_Username";
    public static final String CHANGE_USER_ID_COMMAND            = "SELECTION_UsrID";
    protected static final String  PREVIEW_COMMAND             = "Vorschau";

    public static final String                 MENU_PREVIEW_NO        = "VorschauAus";

    /**
     * Single-bit values that can be combined into one int.
     */
    public final static int IN_RESOURCE_LOESCHEN = 1;
    public final static int IN_RESOURCE_USER_AENDERN = 2;
    public final static int IN_RESOURCE_ATTACHMENTS = 4;
    public final static int IN_RESOURCE_AUTO_STOPUHR = 8;
    public final static int IN_RESOURCE_OPTIONAL_STOPUHR = 16;
    
    // stopwatch flags combined with the additional "relaxed" bit (32)
    public final static int IN_RESOURCE_AUTO_STOPUHR_RELAXED  = IN_RESOURCE_AUTO_STOPUHR +
                                                                (1<<5);
    public final static int IN_RESOURCE_OPTIONAL_STOPUHR_RELAXED  = IN_RESOURCE_OPTIONAL_STOPUHR +
                                                                (1<<5);
    
    public final static int KEY_UNDEFINED = -111;
    
    /**
     * dialogAction compares its typ with DIALOG_SHOW; any other value, DIALOG_HIDE included, takes
     * the close path.
     */
    public static final int DIALOG_SHOW = 0;
    
    public static final int DIALOG_HIDE = 1;
    
    public static final String NEW_TICKET_COMMAND = "NeuAuftrag";
    
    /**
     * Maps "table.column" keys to column ids; filled once in the static block and read by
     * getColumnForName.
     */
    private static HashMap<String, Integer> nameIdMapping;

    /**
     * Set only by init, and read by most instance methods through getStartClass, so init must run
     * before the dialog is shown or used.
     */
    private HelpDeskClient startClass;

    /**
     * May stay null. rename tests for null, but getFieldByCustomId, isUniqueEntry and the move
     * commands of handleMoveCommands need it to be set.
     */
    private DataEditHandler                         internDataHandler;

    /**
     * Created lazily by getPopupListener, so one listener instance serves every component of the
     * dialog.
     */
    private PopupListener                           poplist;

    /**
     * Whatever selectValue received; getDataObject exposes it only when it is a DataObject.
     */
    private Object                                  currentObject;

    private SubWindow subw = null;

    private DialogImpl jdlg = null;

    /**
     * Addon objects from the loaders, created on the first configAddonsForDialog call that finds
     * addons. While it is null, message and getAddonFieldValue have nothing to do.
     */
    private Vector<Object> dialogAddons;
    /**
     * Volatile because dialogAction and the asynchronous load callbacks read and write it, so a
     * change made on one thread is seen on another.
     */
    private volatile boolean initialisiert = false;
    /**
     * Limits the "No message class" debug output to the first message round that finds addons.
     */
    private boolean first = true;

    private int currentButtonConfig;

    /**
     * Pushed to the main tab panel's button state by dialogActionImpl every time the dialog is
     * shown.
     */
    private int default_buttons;

    /**
     * Created on the first addon of type 1 and reused for every later one, so all such addons
     * share one menu button.
     */
    private MenuButton addonMenuBtn;

    /**
     * Set by initTree or setTree; expand and collapse skip a null tree, and handlePopupEvent only
     * reacts to events from this component.
     */
    private JTree tree;

    /**
     * Receives focus from handleFocusation after the panel itself, but only while it is showing.
     */
    private JComponent focusableComponent;

    private Properties currentProps;

    boolean aktualisierungsChanges = false;
    
    /**
     * Lazily created by getNotDefinedValue and shared by all dialogs.
     */
    private static DataObject noValue;
    
    /**
     * Keys are built as table + '.' + column, the exact form getColumnForName expects. Example:
     * "tblBuendel.BunFeld1" maps to 14. BunFeld5 and BunFeld7 get no entry, so getColumnForName
     * returns -1 for them.
     */
    static 
    {
        nameIdMapping = new HashMap<>();
        nameIdMapping.put(TBLBUN_BUN1[0] + '.' + TBLBUN_BUN1[1], 14);
        nameIdMapping.put(TBLBUN_BUN2[0] + '.' + TBLBUN_BUN2[1], 15);
        nameIdMapping.put(TBLBUN_BUN3[0] + '.' + TBLBUN_BUN3[1], 16);
        nameIdMapping.put(TBLBUN_BUN4[0] + '.' + TBLBUN_BUN4[1], 17);
        nameIdMapping.put(TBLBUN_BUN6[0] + '.' + TBLBUN_BUN6[1], 18);
    }

    public void actionPerformed(ActionEvent e)
    {}

    /**
     * Stores any value without a check; getCurrentObject returns it as it is, and getDataObject
     * only if it is a DataObject.
     */
    public void selectValue(Object value)
    {
        currentObject = value;
    }

    public Object getCurrentObject()
    {
        return currentObject;
    }

    public DataObject getDataObject()
    {
        if( currentObject instanceof DataObject )
            return (DataObject) currentObject;
        return null;
    }

    /**
     * Splits "table.column" at the first dot and scans SEARCHFIELDS for an entry whose column
     * matches ignoring case and, when a table was given, whose table matches too. Example:
     * "tbluser.email" returns the TBLUSER_EMAIL array itself, while "Zimmer" without a table
     * returns TBLUSER_ZIMMER, since it comes before TBLGER_ZIMMER.
     */
    public static String[] getDBFieldIdentifier(String dbFeld)
    {
        String retFeld;
        String table = null;
        if( dbFeld.indexOf('.') > -1 )
        {
            retFeld = dbFeld.substring(dbFeld.indexOf('.') + 1);
            table = dbFeld.substring(0, dbFeld.indexOf('.'));
        }
        else
            retFeld = dbFeld;
        for( String[] element : SEARCHFIELDS )
        {
            // Without a table part, any table passes, so the first entry with that column wins.
            if( retFeld.equalsIgnoreCase(element[1]) && (table == null || table.equalsIgnoreCase(element[0])) )
                return element;
        }
        // No match gives a fresh array: "tblX.Foo" yields {"tblX", "Foo"} and "Foo" yields {null,
        // "Foo"}.
        return new String[] { table, retFeld };
    }

    /**
     * Only the lower-cased suffix is tested, in this order. The bunfeld checks need no dot, so
     * "BunFeld1" and "tblBuendel.BunFeld1" both match; the other checks need a dot, so a bare
     * "Frei1" gives null. "tblGeraeteBestand.Zimmer" also returns TBLUSER_ZIMMER, because the
     * table part is not compared.
     */
    public static String[] getFreeOptionField(String dbfeld)
    {
        if( dbfeld.toLowerCase().endsWith("bunfeld1") )
            return TBLBUN_BUN1;
        if( dbfeld.toLowerCase().endsWith("bunfeld2") )
            return TBLBUN_BUN2;
        if( dbfeld.toLowerCase().endsWith("bunfeld3") )
            return TBLBUN_BUN3;
        if( dbfeld.toLowerCase().endsWith("bunfeld4") )
            return TBLBUN_BUN4;
        if( dbfeld.toLowerCase().endsWith(".frei1") )
            return TBLUSER_FREI1;
        if( dbfeld.toLowerCase().endsWith(".frei2") )
            return TBLUSER_FREI2;
        if( dbfeld.toLowerCase().endsWith(".frei3") )
            return TBLUSER_FREI3;
        if( dbfeld.toLowerCase().endsWith(".frei4") )
            return TBLUSER_FREI4;
        if( dbfeld.toLowerCase().endsWith(".frei5") )
            return TBLUSER_FREI5;
        if( dbfeld.toLowerCase().endsWith(".spezfeld") )
            return TBLAUF_SPEZ;
        if( dbfeld.toLowerCase().endsWith(".kostenstelle") )
            return TBLUSER_KST;
        if( dbfeld.toLowerCase().endsWith(".abteilung") )
            return TBLUSER_ABT;
        if( dbfeld.toLowerCase().endsWith(".zimmer") )
            return TBLUSER_ZIMMER;
        return null;
    }

    /**
     * A negative position from the lookup, meaning the SetID is not listed, leaves the flags as
     * they are. A listed SetID replaces its whole flag rather than OR-ing into it, so setting 2
     * after 1 leaves 2, not 3.
     */
    public static void setMandatoryFieldFlag(int setID, int importance)
    {
        int pos = UtilFunctions.isOnPosition(setID, MANDATORY_FIELD_SETID);
        if( pos > -1 )
            MANDATORY_FIELD_FLAGS[pos] = importance;
    }

    /**
     * Strings count when they are non-blank after trimming, DataObjects by their value string and
     * ModelObjects by their name. Any other type, null included, gives false, so "  " and an
     * Integer are both treated as empty.
     */
    public static boolean checkNotEmpty(Object wert)
    {
        if( wert instanceof String )
            return (wert.toString().trim().length() > 0);
        if( wert instanceof DataObject )
        {
            String valueString = ((DataObject) wert).getValueString();
            return (valueString != null && valueString.trim().length() > 0);
        }
        if( wert instanceof ModelObject )
            return (((ModelObject) wert).getName() != null && ((ModelObject) wert).getName().trim().length() > 0);
        return false;
    }

    /**
     * Only a DataObject whose key differs from defaultKey counts; null and every other type give
     * false.
     */
    public static boolean checkNonDefaultDao(Object wert, int defaultKey)
    {
        if( wert instanceof DataObject )
        {
            return (((DataObject) wert).key != defaultKey);
        }
        return false;
    }

    /**
     * True as soon as any of the ten fields has testBit in its flag; with all flags at their
     * initial zero it returns false.
     */
    public static boolean hasMandatoryFields(int testBit)
    {
        for( int i = 0; i < DB_MANDATORY_FIELD.length; i++ )
            if( isMandatoryField(i, testBit) )
                return true;
        return false;
    }

    /**
     * pos indexes the parallel mandatory arrays, so it must lie from 0 to 9. Example: a flag of 3
     * tested with RESOURCE_MANDATORY_BIT gives 3 & 2 = 2, so true.
     */
    public static boolean isMandatoryField(int pos, int testBit)
    {
        return ((MANDATORY_FIELD_FLAGS[pos] & testBit) != 0);
    }

    /**
     * Stored as a user option under "SIZE" plus the dialog name, with the value "width;height", so
     * 800 by 600 becomes "800;600".
     */
    public void setLastDialogsSize(java.awt.Dimension dim)
    {
        startClass.setUserOption("SIZE" + getName(), String.valueOf(dim.width) + ';' + String.valueOf(dim.height));
    }

    public void setValue(int i)
    {}

    /**
     * The base gives null; handleMoveCommands passes the result to the controller's
     * setMoveButtonState.
     */
    public int[] getMoveButtonPositions()
    {
        return null;
    }

    public int getPossibleActions()
    {
        return currentButtonConfig;
    }

    public void setPossibleActions(int actions)
    {
        currentButtonConfig = actions;
    }

    public void configToolPopup(MenuButtonPopup mbp)
    {}

    public void correct()
    {}

    /**
     * The name given here is the translation key for getReadableName and part of the size option
     * key in setLastDialogsSize. The border layout is only set when requested, so a subclass can
     * install its own layout.
     */
    protected void init(HelpDeskClient parent, String dlgName, boolean mainBorderLayout)
    {
        startClass = parent;
        setName(dlgName);
        setOpaque(false);
        if( mainBorderLayout )
            setLayout(new BorderLayout());
    }

    public void setJDialogReferenz(DialogImpl jdlg)
    {
        this.jdlg = jdlg;
    }

    public DialogImpl getJDialogReferenz()
    {
        return jdlg;
    }

    public void setWindowReferenz(SubWindow subw)
    {
        this.subw = subw;
    }

    public SubWindow getWindowReferenz()
    {
        return subw;
    }

    public javax.swing.Icon getIcon()
    {
        return null;
    }

    /**
     * Turns true when the first show starts loading, not when the load finishes, and false again
     * if preloading fails.
     */
    public boolean isInitialized()
    {
        return (initialisiert);
    }

    public void setInitialized(boolean b)
    {
        initialisiert = b;
    }

    /**
     * The first DIALOG_SHOW loads the dialog asynchronously and runs finalAction only after both
     * loading stages succeed, so a failed load never calls it. Later shows run dialogActionImpl,
     * finalAction and focus handling directly. Any other typ first sends the close message to the
     * addons, then runs dialogActionImpl(typ) and finalAction, without focus handling. finalAction
     * may be null.
     */
    public void dialogAction(int typ, FinalOperation finalAction)
    {
        if( typ == DIALOG_SHOW )
        {
            if( !initialisiert )
            {
                setInitialized(true);
                // The flag is set before the asynchronous load starts, so a second DIALOG_SHOW
                // that arrives while loading is still running takes the else branch instead of
                // starting a second load. It is reset if preloading fails, so a later show retries.
                LockPane.callInPool(this, new AsyncWorker<Object, Object>() {

                    // Only preloading runs in this worker; initDialog waits for its success in the
                    // nested callAndWait, so initDialog can rely on what preLoadingOperations
                    // prepared.
                    public Object call() throws Exception
                    {
                        preLoadingOperations();
                        return null;
                    }
                    
                    // The dialog is left uninitialized and the exception message is shown; the
                    // application stays open, unlike a failure in initDialog.
                    public void onFailure(Throwable ex)
                    {
                        setInitialized(false);
                        HelpDeskClient.stacktraceOut(ex, "Dialog Initialisierung", startClass);
                        JOptionPane.showMessageDialog(HelpDeskDialog.this, ex.getMessage(), HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                    }

                    public void onSuccess(Object result) 
                    {
                        try 
                        {
                            // callAndWait runs initDialog as a second worker under the same lock
                            // pane, and this callback waits for it before returning.
                            LockPane.callAndWait(HelpDeskDialog.this, new AsyncWorker<Object, Object>() {

                                public Object call() throws Exception
                                {
                                    initDialog();
                                    return null;
                                }
                                
                                // The order matters: revalidate lays out the components that
                                // initDialog added, firstVisibleCall runs only on this first-show
                                // path, and focus is requested last so it can reach components
                                // that are now showing.
                                public void onSuccess(Object o) 
                                {
                                    revalidate();
                                    firstVisibleCall();
                                    dialogActionImpl(DIALOG_SHOW);
                                    if(finalAction != null)
                                    {
                                        finalAction.everythingDone();
                                    }
                                    handleFocusation();
                                }
                                
                                // A failure while initDialog runs is treated as unrecoverable: the
                                // root cause is shown and the application closes.
                                public void onFailure(Throwable caught)
                                {
                                    caught.printStackTrace();
                                    Throwable th = caught;
                                    // Follows getCause to the innermost exception, so a wrapper
                                    // around an SQLException shows the SQLException's own text
                                    // rather than the wrapper's.
                                    while( th.getCause() != null )
                                        th = th.getCause();
                                    String msgText = HelpDeskClient.getTranslation("msgNoDataError") + '\"' + th.toString() + '\"';
                                    JOptionPane.showMessageDialog(HelpDeskDialog.this, msgText, HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                                    getStartClass().applicationClose(false);
                                }
                            });
                        }
                        catch( Exception ex )
                        {
                            // Reached when callAndWait itself throws; handled like an initDialog
                            // failure, except that the message shows the root cause's getMessage
                            // instead of its toString.
                            ex.printStackTrace();
                            Throwable th = ex;
                            while( th.getCause() != null )
                                th = th.getCause();
                            String msgText = HelpDeskClient.getTranslation("msgNoDataError") + '\"' + th.getMessage() + '\"';
                            JOptionPane.showMessageDialog(HelpDeskDialog.this, msgText, HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                            getStartClass().applicationClose(false);
                        }
                    }
                });
            }
            else
            {
                dialogActionImpl(DIALOG_SHOW);
                if(finalAction != null)
                {
                    finalAction.everythingDone();
                }
                handleFocusation();
            }
        } 
        else
        {
            // Addons hear about the close before the subclass handles it in dialogActionImpl.
            addonClose();
            dialogActionImpl(typ);
            if(finalAction != null)
            {
                finalAction.everythingDone();
            }
        }
    }
    
    /**
     * The base reacts only to DIALOG_SHOW, by pushing the default buttons to the main tab panel;
     * subclasses override it for their own show and hide steps.
     */
    public void dialogActionImpl(int typ)
    {
        if( typ == DIALOG_SHOW )
            getStartClass().getMainTabPanel().setButtonState(getDefaultButtons());
    }

    /**
     * For command type 512, finish gets true only when the modifiers equal exactly the platform
     * menu shortcut mask plus BUTTON1_MASK; any other modifier combination gives false. Every
     * other command type goes to DialogBase.
     */
    public void buttonAction(int commandTyp, String actionCommand, int modifiers)
    {
        if(commandTyp == 512)
        {
            finish(modifiers == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()+InputEvent.BUTTON1_MASK);
        }
        else
        {
            super.buttonAction(commandTyp, actionCommand, modifiers);
        }
    }


    /**
     * text is HTML in both paths. In the plain path, with plaintext requested and a non-HTML
     * editor, the result is the existing text, a blank line, the translated heading and text
     * converted to plain text. Example: editor "abc" gives "abc\n\n" + heading + "\n" + converted
     * text. Otherwise existing content, turned into HTML if needed, is followed by "<br><br>", the
     * heading and text unchanged.
     */
    protected void addWbTextToPane(String text, boolean plaintext, SimpleEditor editor)
    {
        StringBuffer buf = new StringBuffer();
        if(plaintext && !editor.isHtml())
        {
            String editorText = editor.getText();
            // An empty editor gets no separator, so the heading is the first line.
            if (editorText.length()>0) 
            {
                buf.append(editorText).append("\n\n");
            }
            buf.append(HelpDeskClient.getTranslation("wbImportLoesung")).append("\n");
            buf.append(HtmlConverter.html2text(text));
        }
        else
        {
            if(UtilSpellAndEditor.containsText(editor))
            {
                if (editor.isHtml()) {
                    buf.append(editor.getText());
                } else {
                    buf.append(HtmlConverter.text2html(editor.getText(), editor.getFont()));
                }
                buf.append("<br><br>");
            }
            buf.append(HelpDeskClient.getTranslation("wbImportLoesung")).append("<br>");
            buf.append(text);
            // Clearing plaintext makes the setText call below pass true in this branch, while the
            // plain branch passes false.
            plaintext = false;
        }
        editor.setText(buf.toString(), !plaintext);

    }

    /**
     * The dialog name set by init is used as the translation key.
     */
    @Override
    public String getReadableName()
    {
        return HelpDeskClient.getTranslation(getName());
    }

    public String getCurrentUserDisplayName()
    {
        return null;
    }

    /**
     * The base has no fields, so this and the following field accessors return null, or -1 for the
     * selection, until a subclass overrides them.
     */
    public Object getFieldValue(String[] name)
    {
        return null;
    }

    public int getCurrentSelection()
    {
        return -1;
    }

    public DbFieldValues getField(String[] name)
    {
        return null;
    }

    /**
     * Delegates to the data edit handler, which must already be set.
     */
    public DbFieldValues getFieldByCustomId(String customId)
    {
        return getInternDataHandler().getFieldByCustomId(customId);
    }

    /**
     * Shows the ticket's process and current task, which its load fetched from the server (no column of the ticket's
     * row), in the Process and Task fields, where the dialog has them.
     * @param ticket the loaded ticket
     */
    protected void showProcessAndTask(TicketValues ticket)
    {
        DbFieldValues processField = getFieldByCustomId("process.processfield");
        // The task field is read without a null check, so a dialog with the process field is
        // expected to have the task field too.
        if (processField != null)
        {
            Object process = ticket.getPluginData("process.processfield");
            // The plugin value is turned into a string and looked up in the field's data provider;
            // a missing value clears the field.
            processField.setValue(process == null ? null : processField.getDataProvider().findDataObject(process.toString(), true));
            getFieldByCustomId("process.taskfield").setValue(ticket.getPluginData("process.taskfield"));
        }
    }

    public Properties getAllFieldValues()
    {
        return null;
    }

    /**
     * Only fields whose intern value differs from their initial value, per
     * UtilFunctions.objectsEqual, get a step. Both values become DataObjectDescriptions for the
     * generator, and fields for which no step is generated are dropped, so no changes or an empty
     * list give an empty result.
     */
    protected List<ReaStep> generatePluginReaSteps(int ticketID, List<DbFieldValues> pluginFields, boolean showChanges)
    {
        PluginManager pluginManager = getStartClass().getPluginManager();
        List<ReaStep> reaSteps = new ArrayList<>();
        for ( DbFieldValues pluginField : pluginFields )
        {
            Object origValue = pluginField.getInitialValue();
            Object setValue = pluginField.getInternValue();
            if ( !UtilFunctions.objectsEqual(setValue, origValue) )
            {
                DataObjectDescription oldValue = ValueMapper.createDataObjectDescriptionFrom( origValue );
                DataObjectDescription newValue = ValueMapper.createDataObjectDescriptionFrom( setValue );
                
                ReaStep step = generateReaStepForChange( ticketID, oldValue, newValue, showChanges, pluginField.getCustomId(), pluginManager, null);
                
                if (step != null) reaSteps.add( step );
            }
        }
        return reaSteps;
    }

    /**
     * A step is produced only when exactly one generator extension is registered for extId. None
     * gives null silently, more than one prints a warning and gives null, and an InjectException
     * while creating the generator is printed and gives null. The generator class is created
     * through the plugin manager's singleton injecting factory on each call.
     */
    protected ReaStep generateReaStepForChange( int ticketID, DataObjectDescription oldValue, DataObjectDescription newValue, boolean showChanges, String customId, PluginManager pluginManager, String extId)
    {
        List<ReaStepGeneratorExtension> reaStepGenerators = pluginManager.getExtensionsByPoint(ReaStepGeneratorExtension.class, extId);
        if ( reaStepGenerators.size() == 1 )
        {
            String generatorClass = reaStepGenerators.get( 0 ).getGeneratorClass();

            try
            {
                ReaStepGenerator generator = (ReaStepGenerator) pluginManager.getSingletonInjectingFactory().createAndInjectInstance( generatorClass );
                ReaStepDefinition reaStep = generator.reaStepFor( ticketID, customId, oldValue, newValue );
                // The generator may decline a change by returning null, and the change then gets
                // no step.
                if ( reaStep == null )
                {
                    return null;
                }
                return generateReaStepFromDefinition( reaStep );
            }
            catch (InjectException e)
            {
                e.printStackTrace();
            }
        }
        else if ( reaStepGenerators.size() > 1 )
        {
            System.err.println("Warning: more than one rea step generator");
        }
        
        return null;
    }

    /**
     * Only the description and the action id come from the definition; the position argument is -1
     * and every other argument is fixed.
     */
    protected ReaStep generateReaStepFromDefinition( ReaStepDefinition reaStep )
    {
        return new ReaStep( getStartClass(), this,
                -1,
                reaStep.getDescription(), 
                null,
                false,
                true,
                true,
                new ActionModel(reaStep.getActionID()),
                null, null, null, null, null, null, null, null, 0, null);
    }

    /**
     * Each addon is handled by type: 4 goes into the tabbed pane, 2 and 3 into the tool panel or,
     * without one, the toolbar, and 1 into a shared menu button. Any other type gets no component
     * but is still registered. Each loader has its own try, so one failing addon is logged and
     * skipped while the others still load.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void configAddonsForDialog(JToolBar toolbar, ToolBarPanel toolPanel, JTabbedPane tab)
    {
        Vector<AddonLoader> vec = AddonLoader.getAddonsForDlg(this, startClass);
        if( vec != null )
        {
            if( dialogAddons == null )
                dialogAddons = new Vector();

            for( int i = 0; i < vec.size(); i++ )
            {
                try
                {
                    AddonLoader loader = vec.elementAt(i);
                    if( loader.getAddonTyp() == 4 )
                        loader.addToTabbedPane(tab);
                    else
                    {
                        if( loader.getAddonTyp() == 2 || loader.getAddonTyp() == 3 )
                        {
                            if( toolPanel != null )
                                loader.addToToolBar(toolPanel);
                            else
                                loader.addToToolBar(toolbar);
                        }
                        else if( loader.getAddonTyp() == 1 )
                        {
                            // Created once on the first type-1 addon and placed in the tool panel
                            // when one is given, otherwise in the toolbar.
                            if( addonMenuBtn == null )
                            {
                                addonMenuBtn = HelpDeskClient.getRollOverMenuButton("default_add_on_24.png", "Addon", 0);
                                if( toolPanel != null )
                                    toolPanel.addComponent(addonMenuBtn);
                                else
                                    toolbar.add(addonMenuBtn);
                            }
                            // A position beyond the current entries appends, otherwise the entry
                            // is inserted at that index. Example: with 2 entries, position 5
                            // becomes the third entry, while position 1 goes before the second.
                            if( loader.getPosition() >= addonMenuBtn.getMenuSize() )
                                addonMenuBtn.addAbstractButton((AbstractButton) loader.getDisplayComponent());
                            else
                                addonMenuBtn.insertAbstractButton((AbstractButton) loader.getDisplayComponent(), loader.getPosition());
                        }
                    }
                    // Registered after its component is placed, so an addon whose setup threw
                    // never gets messages; every other addon, whatever its type, does.
                    dialogAddons.addElement(loader.getAddon());
                }
                catch( Exception ex )
                {
                    HelpDeskClient.stacktraceOut(ex, "Addon", startClass);
                }
            }
        }
    }


    /**
     * Closes the windows that were opened for the ticket of this dialog. Dialogs without sub windows do nothing.
     *
     * @param deleteAction whether the ticket was deleted
     * @param tr the references of the ticket's open windows
     */
    protected void closeSubWindow(boolean deleteAction, com.inet.helpdesk.loader.TicketReferences tr)
    {
    }

    /**
     * Addons get code 2 when a value was loaded, 3 when none was, 1 on save (addonSave) and 4 on
     * close (addonClose).
     */
    protected void addonLoad(boolean valueAvaible)
    {
        message(valueAvaible ? 2 : 3);
    }

    protected void addonSave()
    {
        message(1);
    }

    protected void addonClose()
    {
        message(4);
    }

    /**
     * Only Addon instances receive dataChanged; other objects are reported once, during the first
     * round that finds addons, after which first stays false.
     */
    private void message(int what)
    {
        if( dialogAddons == null )
            return;
        for( int i = 0; i < dialogAddons.size(); i++ )
        {
            if( dialogAddons.elementAt(i) instanceof Addon )
                ((Addon) dialogAddons.elementAt(i)).dataChanged(what);
            else
            {
                if( first )
                    HelpDeskClient.debugOut(this, "No message class: " + dialogAddons.elementAt(i), true);
            }
        }
        first = false;
    }

    /**
     * Asks the addons in registration order and returns the first non-null value; null when there
     * are no addons or none knows the field.
     */
    protected Object getAddonFieldValue(String[] fieldName)
    {
        if( dialogAddons == null )
            return null;
        for( int i = 0; i < dialogAddons.size(); i++ )
        {
            if( dialogAddons.elementAt(i) instanceof Addon )
            {
                Object obj = ((Addon) dialogAddons.elementAt(i)).getFieldValue(fieldName);
                if( obj != null )
                    return obj;
            }
        }
        return null;
    }

    @SuppressWarnings("unused")
    public void showMainTab()
    {}

    /**
     * The popup is cleared first so that entries from earlier calls do not pile up; choosing an
     * entry inserts its action command as HTML into the given editor.
     */
    protected void configTextBausteinPopup(MenuButtonPopup popup, final BaseEditor edi, String name)
    {
        popup.removeAll();
        startClass.getTextBaustein().configTextbausteinePopup(popup, new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                edi.insertHtml(e.getActionCommand());
            }
        }, name);
    }


    /**
     * The base has no ticket or step, so modifyTextbaustein sends null for both.
     */
    protected Integer getCurrentTicketId()
    {
        return null;
    }

    protected Integer getCurrentStepId()
    {
        return null;
    }

    /**
     * Placeholders are filled on the server through a Processing RPC proxy while the lock pane
     * blocks the dialog. An IOException in the call, or any exception from callAndWait, is logged
     * and the input comes back unchanged, so callers always get a text.
     */
    public String modifyTextbaustein(final String in)
    {
        try
        {
            return LockPane.callAndWait(this, new DefaultAsyncWorker<String, String>(HelpDeskClient.getTranslation("Textbstein") + " ...", false, this) {

                public String call() throws Exception
                {
                    Processing handler = startClass.getJsonRpcClient().createRPCProxy(Processing.class);
                    try
                    {
                        return handler.fillAutoTextPlaceholders(in, getCurrentTicketId(), getCurrentStepId());
                    }
                    catch( java.io.IOException e )
                    {
                        HelpDeskClient.stacktraceOut(e, "TextbausteinerPlaceholder", getStartClass());
                        return in;
                    }
                }
            });
        }
        catch( Exception e )
        {
            HelpDeskClient.stacktraceOut(e, "TextbausteinerPlaceholder", getStartClass());
            return in;
        }
    }

    /**
     * The name is lower-cased, every "frei" is removed unless the name starts with it, spaces are
     * dropped, and the client's case-sensitive field name is looked up. If that result equals a
     * FIELD_MAPPING column ignoring case, "table.column" is returned, as with "Frei 3" becoming
     * "frei3" and, when the lookup keeps it, "tblUser.Frei3". Otherwise the processed name is
     * returned, not the original.
     */
    public static String getRealName(String paramName)
    {
        paramName = paramName.toLowerCase();
        if( !paramName.startsWith("frei") )
            paramName = paramName.replace("frei", "");
        paramName = paramName.replace(" ", "");
        paramName = HelpDeskClient.getCaseSensitivFieldName(paramName);

        for( int i = 0; i < FIELD_MAPPING.length; i++ )
            if( FIELD_MAPPING[i][1].equalsIgnoreCase(paramName) )
                return FIELD_MAPPING[i][0] + '.' + FIELD_MAPPING[i][1];
        return paramName;
    }

    /**
     * EditAction's New entry goes through this hook, so a subclass can replace what New does
     * without replacing the action.
     */
    protected void neuMenuCommand()
    {
        neu();
    }

    /**
     * Only popup events on the dialog's own tree are handled, and a click outside every node does
     * nothing. With Ctrl held, a selection present and multiple selection allowed, the clicked
     * node is added to the selection. Otherwise a click on the first selected node keeps the
     * selection, so right-clicking A with A and B selected keeps both, and a click elsewhere
     * selects only the clicked node.
     */
    public void handlePopupEvent(MouseEvent e)
    {
        if( e.getComponent() == tree )
        {
            TreePath clickPath = tree.getPathForLocation(e.getX(), e.getY());
            if( clickPath != null )
            {
                TreePath[] selPaths = tree.getSelectionPaths();
                Object last = clickPath.getLastPathComponent();
                // with Ctrl held the clicked node is added to the existing selection
                if( selPaths != null && selPaths.length > 0 && (e.getModifiers() & InputEvent.CTRL_MASK) != 0 && tree.getSelectionModel().getSelectionMode() != TreeSelectionModel.SINGLE_TREE_SELECTION )
                {
                    for( TreePath selPath : selPaths )
                    {
                        // Nodes are compared by equals on the last path component; an already
                        // selected node leaves the selection unchanged.
                        if( last.equals(selPath.getLastPathComponent()) )
                            return;
                    }
                    // The clicked path is appended after the existing paths, so their order is
                    // kept.
                    TreePath[] newSelPaths = new TreePath[selPaths.length + 1];
                    System.arraycopy(selPaths, 0, newSelPaths, 0, selPaths.length);
                    newSelPaths[selPaths.length] = clickPath;
                    tree.setSelectionPaths(newSelPaths);
                    return;
                }
                else
                {
                    if( selPaths != null && selPaths.length > 0 && last.equals(selPaths[0].getLastPathComponent()) )
                        return;
                }
                tree.setSelectionPath(clickPath);
            }
        }
    }

    /**
     * The base only logs commands that no other handler took.
     */
    public void handleOtherCommand(String command)
    {
        HelpDeskClient.debugOut(this, "handleOtherCommand: " + command, true);
    }

    public void rename()
    {
        if( internDataHandler != null )
            internDataHandler.editText();
    }

    /**
     * Every key of the handler's data is checked: a valid entry whose display string equals name
     * ignoring case makes the name a duplicate. The handler then moves to that entry and false is
     * returned. Example: "printer" against an existing valid "Printer" gives false, while invalid
     * entries never block a name.
     */
    protected boolean isUniqueEntry(String name)
    {
        DataHandler dh = internDataHandler.getDataHandler();
        int[] keys;
        DataObject dao;
        keys = dh.getAllKeys();
        for( int key : keys )
        {
            dao = dh.getDao(key);
            if( name.equalsIgnoreCase(dao.getDisplayString()) && dao.isValid() )
            {
                getInternDataHandler().moveTo(dao);
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unused")
    public void timeProcessPut(Properties list)
    {}

    @SuppressWarnings("unused")
    public void timeProcessGet(Properties answers)
    {}

    @SuppressWarnings("unused")
    public void fieldValueChanged(Changeable field)
    {}

    /**
     * The base allows the close and the change in both hooks; subclasses return false to stop
     * them.
     */
    @SuppressWarnings("unused")
    public boolean handleDialogClose(boolean cancel, boolean internAction)
    {
        return true;
    }

    @SuppressWarnings("unused")
    public boolean handleDialogChange(boolean closeAction)
    {
        return true;
    }

    @SuppressWarnings("unused")
    public void realiseChanges(int[] werte)
    {}

    public boolean isUserChangeable()
    {
        return false;
    }

    /**
     * The new tree is stored in the field, so expand, collapse and handlePopupEvent act on it.
     * Single selection also disables the Ctrl branch of handlePopupEvent. The returned scroll
     * pane, not the tree, is what callers add to the layout.
     */
    protected javax.swing.JScrollPane initTree(MutableTreeNode rootNode, boolean setSinleSelection)
    {
        tree = new UniqueListenersTree(rootNode);
        tree.setName("helpDeskDialogTree");
        tree.setBorder(UtilFunctions.EMPTY_TREE_BORDER);

        if( setSinleSelection )
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new TreeNodeRenderer());
        JScrollPane treePane = new JScrollPane(tree);
        treePane.setMinimumSize(TREEPANEMINSIZE);
        treePane.setPreferredSize(new Dimension(200, 200));
        return treePane;
    }

    @SuppressWarnings("unused")
    public void finish(boolean supressEndBox)
    {}

    /**
     * Both expand and collapse do nothing while no tree has been set.
     */
    public void expand()
    {
        if( tree != null )
            ComponentAdjustment.expandAllTreeNodes(tree);
    }

    public void collapse()
    {
        if( tree != null )
            ComponentAdjustment.colapseAllTreeNodes(tree);
    }

    /**
     * A missing property counts as "0". Example: "9" with PRIORITAET_BIT becomes "41", and OR-ing
     * a bit that is already set changes nothing. A value that is not an integer throws
     * NumberFormatException.
     */
    public static void setOptionChange(Properties list, int bit)
    {
        String value = list.getProperty("ALG_EINSTELLUNGEN", "0");
        int currentValue = Integer.parseInt(value.toString());
        currentValue |= bit;
        value = String.valueOf(currentValue);
        list.setProperty("ALG_EINSTELLUNGEN", value);
    }

    /**
     * Every entry is 0 when editable and 32 otherwise; length 0 gives an empty array.
     */
    public static int[] getOptions(int length, boolean editable)
    {
        int[] options = new int[length];
        for( int i = 0; i < length; i++ )
        {
            if( editable )
                options[i] = 0;
            else
                options[i] = 32;
        }
        return options;
    }

    @SuppressWarnings("unused")
    public boolean canHideField(DbFieldValues field)
    {
        return true;
    }

    /**
     * A null statement gives false. Otherwise true means only that execute did not throw; it says
     * nothing about affected rows. The statement is closed in every case, close errors are
     * swallowed, and an SQLException from execute still reaches the caller after the close.
     */
    protected boolean executePreparedStatement(CommandHandler.PreparedStatementWrapper pst) throws SQLException
    {
        boolean changes = false;
        if( pst != null )
        {
            try
            {
                pst.execute();
                changes = true;
            }
            finally
            {
                try
                {
                    pst.close();
                }
                catch( Throwable e )
                {}
            }
        }
        return changes;
    }

    public void executeWorkflow(int id, Anwenden wfAnwendenDialog)
    {

    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
    {
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
    {
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e)
    {
    }

    /**
     * Targets are derived from the handler's current position, so position 3 with BUTTON_MOVE_NEXT
     * asks for 4 and BUTTON_MOVE_LAST asks for item count minus 1. Any other command moves nothing
     * but still refreshes the move buttons.
     */
    public void handleMoveCommands(String command)
    {
        if( "BUTTON_MOVE_FIRST".equals(command) )
            internDataHandler.moveTo(0);
        else if( "BUTTON_MOVE_PREVIOUS".equals(command) )
            internDataHandler.moveTo(internDataHandler.getPosition() - 1);
        else if( "BUTTON_MOVE_NEXT".equals(command) )
            internDataHandler.moveTo(internDataHandler.getPosition() + 1);
        else if( "BUTTON_MOVE_LAST".equals(command) )
            internDataHandler.moveTo(internDataHandler.getItemCount() - 1);
        getController().setMoveButtonState(getMoveButtonPositions());
    }

    public void toggleToolbar()
    {
    }

    public String[] getHighlightList()
    {
        return null;
    }

    public HelpDeskClient getStartClass()
    {
        return startClass;
    }

    protected void setDefaultFocusableComponent(JComponent defaultFocusComponent)
    {
        this.focusableComponent = defaultFocusComponent;
    }

    /**
     * The last active window found is used. Focus is requested only when no window is active or
     * the active window contains this dialog, so a dialog whose load finishes in the background
     * does not pull focus out of another window.
     */
    protected void handleFocusation()
    {
        Window activeWindow = null;
        Window[] wnds = Window.getWindows();
        for (int i = 0; i < wnds.length; i++) 
        {
            if( wnds[i].isActive() )
            {
                activeWindow = wnds[i];
            }
        }
        if( activeWindow==null 
                || activeWindow.isAncestorOf(this) )
        {
            requestFocusInWindow();
            if (focusableComponent!=null && focusableComponent.isShowing())
            {
                focusableComponent.requestFocus();
            }
        }
    }

    public DataEditHandler getInternDataHandler()
    {
        return internDataHandler;
    }

    public void setInternDataHandler(DataEditHandler internDataHandler)
    {
        this.internDataHandler = internDataHandler;
    }

    public int getDefaultButtons()
    {
        return default_buttons;
    }

    public void setDefaultButtons(int default_buttons)
    {
        this.default_buttons = default_buttons;
    }

    /**
     * A new popup with Rename, New and Delete in that order is built on each call; each item's
     * name is its command string.
     */
    protected JPopupMenu getEditPopup()
    {
        JPopupMenu treePopup = new JPopupMenu();
        JMenuItem menItem = new JMenuItem(new EditAction(COMMAND_RENAME));
        menItem.setName(COMMAND_RENAME);
        menItem.setIcon(ResourceCache.getResourceImage("ticket_edit_16.gif"));
        treePopup.add(menItem);
        menItem = new JMenuItem(new EditAction(COMMAND_NEW));
        menItem.setName(COMMAND_NEW);
        menItem.setIcon(ResourceCache.getResourceImage("new_16.gif"));
        treePopup.add(menItem);
        menItem = new JMenuItem(new EditAction(COMMAND_DELETE));
        menItem.setName(COMMAND_DELETE);
        menItem.setIcon(ResourceCache.getResourceImage("delete_16.gif"));
        treePopup.add(menItem);
        return treePopup;
    }

    /**
     * Always a one-element array: "ResID" gives RESOURCEN, "BgrID" gives BENUTZERGRUPPEN, and any
     * other key, compared case-sensitively, gives null.
     */
    public static String[] getDialog(String key)
    {
        String[] retval = { null };
        if( "ResID".equals(key) )
        {
            retval[0] = RESOURCEN;
        }
        else if( "BgrID".equals(key) )
        {
            retval[0] = BENUTZERGRUPPEN;
        }
        return retval;
    }

    public JTree getTree()
    {
        return tree;
    }

    public void setTree(JTree tree)
    {
        this.tree = tree;
    }

    /**
     * The controller must be an Optionen, otherwise the cast throws ClassCastException.
     */
    public Optionen getController()
    {
        return (Optionen) super.getController();
    }

    public static String getDefaultBetreff( String text, boolean html, int laenge)
    {
        return getDefaultBetreff(text, html);
    }

    /**
     * HTML text is converted to plain text first, and the result is trimmed. With a line break,
     * the subject is the text before the first newline, cut to 50 characters, with control
     * characters turned into spaces. Example: "Printer broken\nDetails" gives "Printer broken",
     * and a first newline at index 70 gives the first 50 characters.
     */
    public static String getDefaultBetreff(String text, boolean html)
    {
        int laenge = 50;
        if( laenge > 0 )
        {
            text = (html ? HtmlConverter.html2text(text).trim() : text.trim());
            int zeilenUmbruch = text.indexOf('\n');
            if( zeilenUmbruch > -1 )
            {
                int len = text.length();
                // Sets both len and laenge to the newline index, so a newline at 14 makes a
                // 14-character subject.
                if( zeilenUmbruch < laenge ) len = laenge = zeilenUmbruch;
                if( len > laenge ) len = laenge;
                char[] chars = new char[len];
                for( int i = 0; i < len; i++ )
                {
                    // Characters below 32 become spaces before the final trim, so "Title\r\nrest"
                    // ends as "Title".
                    if( text.charAt(i) < 32 )
                        chars[i] = ' ';
                    else
                        chars[i] = text.charAt(i);
                }
                text = new String(chars).trim();
            }
            else
            {
                // Single-line text of at most 50 characters is returned as it is. Longer text is
                // cut to 50 characters and then back to its last space. Example: a 60-character
                // line whose last space within the first 50 is at index 45 gives the first 45
                // characters. A 50-character cut with no space stays 50 characters long.
                if( text.length() <= laenge )
                    return text;
                text = text.substring(0, laenge);

                laenge = text.lastIndexOf(' ');
                if( laenge > -1 )
                    text = text.substring(0, laenge);
            }
        }
        else
            text = "";
        return text;
    }

    /**
     * Workflow steps are applied to the ticket. One prepared statement is built from the user, the
     * ticket id, 1 or 0 for linking and the workflow name and id, and queried once. Every table
     * row then runs its WorkflowStep against that single ResultSet in row order. A step named
     * after the workflow is added to the ticket's realisations and returned, and any exception
     * reaches the caller after cleanup.
     */
    protected ReaStep writeWorkflowSteps(Anwenden wfAnwendenDialog, ActionModel actWf, Object usrid, int ticketId, String type) throws Exception
    {
        CommandHandler.PreparedStatementWrapper pst = null;
        ResultSet rs = null;
        try
        {
            DefaultTableModel tableModel = wfAnwendenDialog.getTableData();
            String prefix = wfAnwendenDialog.getPrefix();
            String wfname = wfAnwendenDialog.getWfName();
            pst = getStartClass().getWorkflowStatement(usrid, new Integer(ticketId), wfAnwendenDialog.getLinking() ? Integer.valueOf(1) : Integer.valueOf(0), wfAnwendenDialog.getWfName(), wfAnwendenDialog.getWfId());
            rs = pst.executeQuery();
            for( int i = 0; i < tableModel.getRowCount(); i++ )
                ((WorkflowStep) tableModel.getValueAt(i, 0)).execute(rs, prefix, type);
            ReaStep step = new ReaStep(getStartClass(), this, -1, wfname, null, false, true, false, actWf, null, null, null, null, null, null, null, null, 0, null);
            getStartClass().getMainTabPanel().addRealisierung(this, ticketId, false, false, step);
            return step;
        }
        finally
        {
            // The result set is closed before its statement, and close errors are swallowed, so an
            // exception from the steps is the one the caller sees.
            if( rs != null )
            {
                try
                {
                    rs.close();
                }
                catch( Throwable e )
                {}
            }
            if( pst != null )
            {
                try
                {
                    pst.close();
                }
                catch( Throwable e )
                {}
            }
        }
    }

    /**
     * Created on the first call with key 0 and the translated label, then shared; the translation
     * is read only at that first call.
     */
    protected static DataObject getNotDefinedValue()
    {
        if( noValue == null )
            noValue = new DataObject(0, HelpDeskClient.getTranslation("noVal"), 0, null);
        return noValue;
    }

    
    /**
     * The lookup is exact and case-sensitive: "tblBuendel.BunFeld2" gives 15, while
     * "tblbuendel.bunfeld2" or any unmapped name gives -1.
     */
    protected int getColumnForName(String name)
    {
        Integer id = nameIdMapping.get(name);
        if (id!=null) return id;
        return -1;
    }

    /**
     * The label is the translated command. New goes through neuMenuCommand, Delete calls delete,
     * and every other command, Rename included, calls rename.
     */
    protected class EditAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;
        private String command;

        public EditAction(String cmd)
        {
            super(HelpDeskClient.getTranslation(cmd));
            this.command = cmd;
        }

        public void actionPerformed(ActionEvent e)
        {
            if( COMMAND_NEW.equals(command) )
                neuMenuCommand();
            else if( COMMAND_DELETE.equals(command) )
                delete();
            else
                rename();
        }
    }

    /**
     * Shows the popup at the event's position on the event's source component; as a Runnable it
     * can be run later, for example on the event thread.
     */
    protected class PopupShow implements Runnable
    {
        private MouseEvent evt;
        private JPopupMenu popup;

        protected PopupShow(MouseEvent e, JPopupMenu popup)
        {
            this.evt = e;
            this.popup = popup;
        }

        public void run()
        {
            popup.show((java.awt.Component) evt.getSource(), evt.getX(), evt.getY());
        }
    }

    /**
     * Runs handlePopupEvent again with the stored event when executed, so the selection update can
     * be run later.
     */
    protected class PopupTriggerAgain implements Runnable
    {
        private MouseEvent evt;

        protected PopupTriggerAgain(MouseEvent e)
        {
            this.evt = e;
        }

        public void run()
        {
            handlePopupEvent(evt);
        }
    }

    /**
     * Both press and release are checked because isPopupTrigger is true on press on some platforms
     * and on release on others.
     */
    public class PopupListener extends MouseAdapter
    {
        public void mousePressed(MouseEvent e)
        {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e)
        {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e)
        {
            if( e.isPopupTrigger() )
                handlePopupEvent(e);
        }
    }

    /**
     * Created on first use and reused, so every caller gets the same listener instance.
     */
    protected PopupListener getPopupListener()
    {
        if( poplist == null )
            poplist = new PopupListener();
        return poplist;
    }
}
