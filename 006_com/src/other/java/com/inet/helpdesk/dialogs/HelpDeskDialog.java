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
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.processing.ValueMapper;
import com.inet.helpdesk.dialogs.workflow.Anwenden;
import com.inet.helpdesk.dialogs.workflow.WorkflowStep;
import com.inet.helpdesk.plugin.InjectException;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.extensionpoint.DatabaseCustomIdMappingExtension;
import com.inet.helpdesk.plugin.extensionpoint.ReaStepGeneratorExtension;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinition;
import com.inet.helpdesk.util.Addon;
import com.inet.helpdesk.util.AddonLoader;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.ComponentAdjustment;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Component;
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
import javax.swing.Icon;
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
 * Diese Klasse beschreibt die Oberfläche aller Dialog, und implementiert Eigenschaften, die die Dialoge miteinander
 * gemeinsam haben.
 */
public abstract class HelpDeskDialog extends DialogBase
        implements ActionListener, PopupMenuListener, TicketColumnConstants
{
    private static final long serialVersionUID = 1L;

    //### Meldungen für Addons
    /** Mitteilung von Application an Addon das alles initialisiert wurde */
    public static final String DIALOG_INITIALIZED = "DIALOG_INITIALIZED";
    public static final String TREE_LOADED = "TREE_LOADED";

    /**
     * Parameter für die Suche einer Lösung nur zu diesem Betreff
     */
    public static final String WB_KATEGORIE = "wbSuche_EinBetreff";
    /**
     * Parameter für die Suche einer Lösung zu allen Betreffs
     */
    public static final String WB_ALLE = "wbSuche_AlleBetreffs";
    public static final String SIMPLE_TRUE = "t";
    public static final String SIMPLE_FALSE = "f";
    //### Namen der Tabellen
    /** tabellenname tblAuftraege */
    public static final String DB_TBLAUFTRAEGE = "tblAuftraege";
    //### Namen der Spalten / Felder
    public static final String[] TBLAUF_USER = { DB_TBLAUFTRAEGE, "UsrID" };
    public static final String[] TBLAUF_RES = { DB_TBLAUFTRAEGE, "ResID" };
    public static final String[] TBLAUF_AUFNR = { DB_TBLAUFTRAEGE, "AufID" };
    public static final String[] TBLAUF_SUBJ = { DB_TBLAUFTRAEGE, "DerBetreff" };
    public static final String[] TBLAUF_ITI = { DB_TBLAUFTRAEGE, "ItiID" };
    public static final String[] TBLAUF_KLA = { DB_TBLAUFTRAEGE, "KlaID" };
    public static final String[] TBLAUF_DEADL = { DB_TBLAUFTRAEGE, "DeadlineZeit" };
    public static final String[] TBLAUF_SPEZ = { DB_TBLAUFTRAEGE, "spezFeld" };
    public static final String[] TBLAUF_KATEG = { DB_TBLAUFTRAEGE, "Betreff" };
    public static final String[] TBLAUF_PRIO = { DB_TBLAUFTRAEGE, "PriID" };
    public static final String[] TBLAUF_AUFTRAG = { DB_TBLAUFTRAEGE, "Auftrag" };
    public static final String[] TBLAUF_WORKFLOW = { DB_TBLAUFTRAEGE, "WFID" };
    //### Namen der Tabellen
    public static final String DB_TBLBUENDEL = "tblBuendel";
    //### Namen der Spalten / Felder
    public static final String[] TBLBUN_BUN1 = { DB_TBLBUENDEL, "BunFeld1" };
    public static final String[] TBLBUN_BUN2 = { DB_TBLBUENDEL, "BunFeld2" };
    public static final String[] TBLBUN_BUN3 = { DB_TBLBUENDEL, "BunFeld3" };
    public static final String[] TBLBUN_BUN4 = { DB_TBLBUENDEL, "BunFeld4" };
    public static final String[] TBLBUN_BUN5 = { DB_TBLBUENDEL, "BunFeld5" };
    public static final String[] TBLBUN_BUN6 = { DB_TBLBUENDEL, "BunFeld6" };
    public static final String[] TBLBUN_BUN7 = { DB_TBLBUENDEL, "BunFeld7" };
    public static final String[] TBLBUN_STATUS = { DB_TBLBUENDEL, "Status" };
    public static final String[] TBLBUN_ZEIT = { DB_TBLBUENDEL, "SollZeit" };
    //### Namen der Tabellen
    public static final String DB_TBLGERAETE = "tblGeraeteBestand";
    //### Namen der Spalten / Felder
    public static final String[] TBLGER_MAIN_KEY = { DB_TBLGERAETE, "GerID", "GerBezeichnung" };
    public static final String[] TBLGER_TYP = { DB_TBLGERAETE, "GTyID" };
    public static final String[] TBLGER_BEZE = { DB_TBLGERAETE, "GerBezeichnung" };
    public static final String[] TBLGER_KAUF = { DB_TBLGERAETE, "KaufDatum" };
    public static final String[] TBLGER_COMPI = { DB_TBLGERAETE, "Computername" };
    public static final String[] TBLGER_PREIS = { DB_TBLGERAETE, "Preis" };
    public static final String[] TBLGER_SERIE = { DB_TBLGERAETE, "Seriennummer" };
    public static final String[] TBLGER_ANLNR = { DB_TBLGERAETE, "Anlagennummer" };
    public static final String[] TBLGER_GEB = { DB_TBLGERAETE, "GebID" };
    public static final String[] TBLGER_ZIMMER = { DB_TBLGERAETE, "Zimmer" };
    public static final String[] TBLGER_SLA = { DB_TBLGERAETE, "SlaID" };
    public static final String[] TBLGER_GEWAEHR = { DB_TBLGERAETE, "Gewaehrleistung" };
    public static final String[] TBLGER_VERK = { DB_TBLGERAETE, "VerkID" };
    public static final String[] TBLGER_KST = { DB_TBLGERAETE, "Kostenstelle" };
    public static final String[] TBLGER_RECH = { DB_TBLGERAETE, "Rechnungsnummer" };
    public static final String[] TBLGER_LIZ = { DB_TBLGERAETE, "LizID" };
    public static final String[] TBLGER_GER1 = { DB_TBLGERAETE, "GerFeld1" };
    public static final String[] TBLGER_GER2 = { DB_TBLGERAETE, "GerFeld2" };
    public static final String[] TBLGER_GER3 = { DB_TBLGERAETE, "GerFeld3" };
    public static final String[] TBLGER_GER4 = { DB_TBLGERAETE, "GerFeld4" };
    public static final String[] TBLGER_GER5 = { DB_TBLGERAETE, "GerFeld5" };
    public static final String[] TBLGER_GER6 = { DB_TBLGERAETE, "GerFeld6" };
    public static final String[] TBLGER_GER7 = { DB_TBLGERAETE, "GerFeld7" };
    public static final String[] TBLGER_GER8 = { DB_TBLGERAETE, "GerFeld8" };
    public static final String[] TBLGER_GER9 = { DB_TBLGERAETE, "GerFeld9" };
    public static final String[] TBLGER_DESC = { DB_TBLGERAETE, "Beschreibung" };
    public static final String[] TBLGER_USER = { DB_TBLGERAETE, "Username" };
    //### Namen der Tabellen
    public static final String DB_TBLUSER = "tblUser";
    //### Namen der Spalten / Felder
    public static final String[] TBLUSER_MAIN_KEY = { DB_TBLUSER, "UsrID", "Username" };
    public static final String[] TBLUSER_VOR = { DB_TBLUSER, "Vorname" };
    public static final String[] TBLUSER_GEB = { DB_TBLUSER, "GebID" };
    public static final String[] TBLUSER_BGR = { DB_TBLUSER, "BgrID" };
    public static final String[] TBLUSER_TELE = { DB_TBLUSER, "Telefon" };
    public static final String[] TBLUSER_ZIMMER = { DB_TBLUSER, "Zimmer" };
    public static final String[] TBLUSER_ABT = { DB_TBLUSER, "Abteilung" };
    public static final String[] TBLUSER_EMAIL = { DB_TBLUSER, "Email" };
    public static final String[] TBLUSER_SPR = { DB_TBLUSER, "SprID" };
    public static final String[] TBLUSER_KST = { DB_TBLUSER, "Kostenstelle" };
    public static final String[] TBLUSER_FREI6 = { DB_TBLUSER, "Frei6" };
    public static final String[] TBLUSER_FREI5 = { DB_TBLUSER, "Frei5" };
    public static final String[] TBLUSER_FREI4 = { DB_TBLUSER, "Frei4" };
    public static final String[] TBLUSER_FREI3 = { DB_TBLUSER, "Frei3" };
    public static final String[] TBLUSER_FREI2 = { DB_TBLUSER, "Frei2" };
    /**
     * "Frei1" der Tabelle "tblUser"
     */
    public static final String[] TBLUSER_FREI1 = { DB_TBLUSER, "Frei1" };
    public static final String[] TBLUSER_NACH = { DB_TBLUSER, "Nachname" };
    public static final String[] TBLUSER_COMPI = { DB_TBLUSER, "Computername" };
    public static final String[] TBLUSER_NAME = { DB_TBLUSER, "Username" };
    public static final String[] TBLUSER_DISPATCHER = { DB_TBLUSER, "Dispatcher" };
    public static final String[] TBLUSER_RECHTE = { DB_TBLUSER, "Rechte" };
    public static final String[] TBLUSER_PAUSCH1 = { DB_TBLUSER, "Pauschale1" };
    public static final String[] TBLUSER_PAUSCH2 = { DB_TBLUSER, "Pauschale2" };
    public static final String[] TBLUSER_PAUSCH3 = { DB_TBLUSER, "Pauschale3" };
    //### Namen der Tabellen
    static final String DB_TBLBGR = "tblBenutzerGruppe";
    //### Namen der Spalten / Felder
    public static final String[] TBLBGR_MAIN_KEY = { DB_TBLBGR, "BgrID", "GroupName" };
    public static final String[] TBLBGR_NAME = { DB_TBLBGR, "GroupName" };
    public static final String[] TBLBGR_PRIO = { DB_TBLBGR, "SLA_PriID" };
    public static final String[] TBLBGR_RES = { DB_TBLBGR, "ResID" };
    //### Namen der Tabellen
    static final String DB_TBLGEB = "tblGebaeude";
    public static final String[] TBLGEB_MAIN_KEY = { DB_TBLGEB, "GebID", "GebBezeichnung" };
    //### Namen der Spalten / Felder
    public static final String[] TBLGEB_INFO = { DB_TBLGEB, "Kommentar" };
    public static final String[] TBLGEB_ADRESSE = { DB_TBLGEB, "Adresse" };
    public static final String[] TBLGEB_WERTE = { DB_TBLGEB, "Werte" };
    public static final String[] TBLGEB_PRIO = { DB_TBLGEB, "SLA_PriID" };
    //### Namen der Tabellen
    public static final String DB_TBLPRIO = "tblPrioritaeten";
    //### Namen der Spalten / Felder
    public static final String[] TBLPRIO_MAIN_KEY = { DB_TBLPRIO, "PriID", "PriBezeichnung" };
    public static final String[] TBLPRI_PRIO = { DB_TBLPRIO, "PriID" };
    public static final String[] TBLPRI_ESKALATION = { DB_TBLPRIO, "EskaZeit" };
    public static final String[] TBLPRI_DEADL = { DB_TBLPRIO, "DeadLine" };
    public static final String[] TBLPRI_IMAGE = { DB_TBLPRIO, "PriImage" };
    //### Namen der Tabellen
    public static final String DB_TBLOPT = "tblOptionen";
    //### Namen der Spalten / Felder
    /**
     * "PriID" der Tabelle "tblOptionen"
     */
    public static final String[] TBLOPT_PRIO = { DB_TBLOPT, "PriID" };
    public static final String[] TBLOPT_PRI_SEL = { DB_TBLOPT, "PrioSelection" };
    public static final String[] TBLOPT_GEB = { DB_TBLOPT, "GebID" };
    public static final String[] TBLOPT_SUBJ_LEN = { DB_TBLOPT, "BetreffZeichen" };
    public static final String[] TBLOPT_TELE = { DB_TBLOPT, "Telefon" };
    public static final String[] TBLOPT_REAKT = { DB_TBLOPT, "reaktZeit" };
    public static final String[] TBLOPT_PLAINTEXT = { DB_TBLOPT, "UsePlaintext" };
    public static final String[] TBLOPT_FIRMA = { DB_TBLOPT, "Firma" };
    public static final String[] TBLOPT_ITIL = { DB_TBLOPT, "ItiID" };
    //### Namen der Tabellen
    public static final String DB_TBLKATE = "tblBetreffs";
    //### Namen der Spalten / Felder
    public static final String[] TBLKATE_MAIN_KEY = { DB_TBLKATE, "BetID", "Betreff" };
    public static final String[] TBLKATE_RES = { DB_TBLKATE, "ResID" };
    public static final String[] TBLKATE_VIS = { DB_TBLKATE, "UserInVis" };
    //### Namen der Tabellen
    public static final String DB_TBLKLAS = "tblKlasse";
    //### Namen der Spalten / Felder
    public static final String[] TBLKLAS_MAIN_KEY = { DB_TBLKLAS, "KlaID", "KlassenName" };
    public static final String[] TBLKLAS_IMAGE = { DB_TBLKLAS, "KlaImage" };
    public static final String[] TBLKLAS_INFO = { DB_TBLKLAS, "KlasseInfo" };
    //### Namen der Tabellen
    public static final String DB_TBLAKTI = "tblAktionen";
    //### Namen der Spalten / Felder
    public static final String[] TBLAKTI_MAIN_KEY = { DB_TBLAKTI, "AktID", "AktBezeichnung" };
    public static final String[] TBLAKTI_STATUS = { DB_TBLAKTI, "Status" };
    public static final String[] TBLAKTI_UINVIS = { DB_TBLAKTI, "UserInVis" };
    public static final String[] TBLAKTI_SPEZ_AKT = { DB_TBLAKTI, "spezial" };
    public static final String[] TBLAKTI_PAUSCH = { DB_TBLAKTI, "PauschAdd" };
    public static final String[] TBLAKTI_PAUSCH_TYP = { DB_TBLAKTI, "PauschSelekt" };
    public static final String[] TBLAKTI_PAUSCH_VALUE = { DB_TBLAKTI, "AktPauschale" };

    //### Namen der Tabellen
    public static final String DB_TBLSTAT = "tblStatus";
    //### Namen der Spalten / Felder
    public static final String[] TBLSTAT_MAIN_KEY = { DB_TBLSTAT, "Status", "StatusBezeichnung" };
    public static final String[] TBLSTAT_STATUS = { DB_TBLSTAT, "Status" };
    public static final String[] TBLSTAT_IMAGE = { DB_TBLSTAT, "StaImage" };
    //### Namen der Tabellen
    public static final String DB_TBLSETT = "tblSettings";
    //### Namen der Spalten / Felder
    public static final String[] TBLSETT_MAIN_KEY = { DB_TBLSETT, "SetID", "" }; // NOI18N
    public static final String[] TBLSETT_BESCH = { DB_TBLSETT, "Beschreibung" };
    public static final String[] TBLSETT_SELECT = { DB_TBLSETT, "Selektion" };
    public static final String[] TBLSETT_MANDATORY = { DB_TBLSETT, "Pflichtfeld" };
    //### Namen der Tabellen
    public static final String DB_TBLTEXT = "tblTextbausteine";
    //### Namen der Spalten / Felder
    public static final String[] TBLTEXT_MAIN_KEY = { DB_TBLTEXT, "UsrID", "KurzText" };
    public static final String[] TBLTEXT_FLAGS = { DB_TBLTEXT, "Typ" };
    public static final String[] TBLTEXT_F3_TEXT = { DB_TBLTEXT, "F3Text" };
    public static final String[] TBLTEXT_USER = { DB_TBLTEXT, "UsrID" };
    //### Namen der Tabellen
    public static final String DB_TBLRESO = "tblRessourcen";
    //### Namen der Spalten / Felder
    public static final String[] TBLRES_EMAIL = { DB_TBLRESO, "Email" };
    //### Namen der Tabellen

    public static final String DB_TBLSERIEN = "tblSerienaufgaben";

    //### Namen der Spalten / Felder
    public static final String[] TBLSERIEN_MAIN_KEY = { DB_TBLSERIEN, "SerID", "Aufgabenbez" };
    public static final String[] TBLSERIEN_RES = { DB_TBLSERIEN, "ResID" };
    public static final String[] TBLSERIEN_ITIL = { DB_TBLSERIEN, "ItiID" };
    public static final String[] TBLSERIEN_PRIO = { DB_TBLSERIEN, "PriID" };
    public static final String[] TBLSERIEN_KLAS = { DB_TBLSERIEN, "KlaID" };
    public static final String[] TBLSERIEN_USER = { DB_TBLSERIEN, "UsrID" };
    public static final String[] TBLSERIEN_BUN1 = { DB_TBLSERIEN, "BunFeld1" };
    public static final String[] TBLSERIEN_BUN2 = { DB_TBLSERIEN, "BunFeld2" };
    public static final String[] TBLSERIEN_BUN3 = { DB_TBLSERIEN, "BunFeld3" };
    public static final String[] TBLSERIEN_BUN4 = { DB_TBLSERIEN, "BunFeld4" };
    public static final String[] TBLSERIEN_KENNUNG = { DB_TBLSERIEN, "spezFeld" };
    public static final String[] TBLSERIEN_INTERVAL_TYP = { DB_TBLSERIEN, "Typ" };
    public static final String[] TBLSERIEN_INTERVAL = { DB_TBLSERIEN, "TimeInterval" };
    public static final String[] TBLSERIEN_START = { DB_TBLSERIEN, "AktionStart" };
    public static final String[] TBLSERIEN_NEXT = { DB_TBLSERIEN, "AktionNext" };
    public static final String[] TBLSERIEN_END = { DB_TBLSERIEN, "AktionEnd" };

    //### Namen der Tabellen
    public static final String DB_TBLVERKAEUFER = "tblVerkaeufer";
    //### Namen der Spalten / Felder
    public static final String[] TBLVERKAEUFER_MAIN_KEY = { DB_TBLVERKAEUFER, "VerkID", "Name" };
    /**
     * "Name" der Tabelle "tblVerkaeufer"
     */
    public static final String[] TBLVERKAEUFER_NAME = { DB_TBLVERKAEUFER, "Name" };
    public static final String[] TBLVERKAEUFER_TELEFON = { DB_TBLVERKAEUFER, "Telefon" };
    public static final String[] TBLVERKAEUFER_EMAIL = { DB_TBLVERKAEUFER, "EMail" };
    public static final String[] TBLVERKAEUFER_FAX = { DB_TBLVERKAEUFER, "Fax" };
    public static final String[] TBLVERKAEUFER_ADR = { DB_TBLVERKAEUFER, "Adresse" };
    public static final String[] TBLVERKAEUFER_RMA = { DB_TBLVERKAEUFER, "RMA" };

    //### Namen der Tabellen
    public static final String DB_TBLSLA = "tblSLA";
    //### Namen der Spalten / Felder
    public static final String[] TBLSLA_MAIN_KEY = { DB_TBLSLA, "SlaID", "Bezeichnung" };
    public static final String[] TBLSLA_SLA = { DB_TBLSLA, "SLA" };
    public static final String[] TBLSLA_RES = { DB_TBLSLA, "ResID" };

    //### Namen der Tabellen
    public static final String DB_TBLLIZENZEN = "tblLizenzen";
    //### Namen der Spalten / Felder
    public static final String[] TBLLIZENZEN_MAIN_KEY = { DB_TBLLIZENZEN, "LizID", "KurzBezeichnung" };
    /**
     * This reads TBLLIZENZEN_MAIN_KEY during static initialization, so that constant must stay
     * declared above this one.
     */
    public static final String[] TBLLIZENZEN_KURZBEZ = { DB_TBLLIZENZEN, TBLLIZENZEN_MAIN_KEY[2] };
    public static final String[] TBLLIZENZEN_BEZ = { DB_TBLLIZENZEN, "Bezeichnung" };
    public static final String[] TBLLIZENZEN_ERWERBSDAT = { DB_TBLLIZENZEN, "ErwerbsDatum" };
    public static final String[] TBLLIZENZEN_PRODUKT = { DB_TBLLIZENZEN, "Produkt" };
    public static final String[] TBLLIZENZEN_CLIENTANZ = { DB_TBLLIZENZEN, "ClientAnzahl" };
    public static final String[] TBLLIZENZEN_SERVERANZ = { DB_TBLLIZENZEN, "ServerAnzahl" };
    public static final String[] TBLLIZENZEN_BEMERKG = { DB_TBLLIZENZEN, "Bemerkung" };

    //### Namen der Tabellen
    public static final String DB_TBLGERAETETYPEN = "tblGeraeteTypen";
    //### Namen der Spalten / Felder
    public static final String[] TBLGERAETETYPEN_MAIN_KEY = { DB_TBLGERAETETYPEN, "GTyID", "Bezeichnung" };
    public static final String[] TBLGERAETETYPEN_SYMBOL = { DB_TBLGERAETETYPEN, "Symbol" };

    /**
     * DB Parameter for Automails
     */
    public static final String[] AUTOMAIL = { null, "Automails" };
    public static final String[] EMPTY_VALUE = { "Empty", "Empty" };
    /**
     * Startstring für Markierung Ordnerreferenz-Parameter
     */
    public static final String ORDERREF_START_TAG = "<placeholder name=\"ORDERREFERENZ.";
    /**
     * Startstring für Markierung Ordnerreferenz-Parameter in Urls
     */
    public static final String ORDERREF_URL_START_TAG = "{ORDERREFERENZ.";
    /**
     * Endstring für Markierung Ordnerreferenz-Parameter
     */
    public static final String REF_END_TAG = "\"/>";
    /**
     * Eine Dummy Bezeichnung für die Dialoge mit keinem Namen
     */
    public static final String[] DUMMY_NAME = { "", "Bezeichnung" };
    /**
     * Minimale Größe der Baumansicht
     */
    public static final Dimension TREEPANEMINSIZE = new Dimension( 40, 20 );
    /**
     * Kein Pauschalwert
     */
    public static final Object[] KEINE_PAUSCHALE = new Object[] { null, null };
    // word to database translation
    private static String[][] FIELD_MAPPING =
            { TBLAUF_AUFNR, TBLBUN_BUN5, TBLBUN_BUN4, TBLBUN_BUN3, TBLBUN_BUN2,
              TBLBUN_BUN1, TBLUSER_BGR, TBLAUF_SPEZ, TBLAUF_SPEZ, TBLUSER_FREI6,
              TBLUSER_FREI5, TBLUSER_FREI4, TBLUSER_FREI3, TBLUSER_FREI2, TBLUSER_FREI1,
              TBLUSER_GEB, TBLUSER_KST, TBLUSER_ABT, TBLUSER_COMPI, TBLUSER_ZIMMER,
              TBLUSER_NAME, TBLUSER_NACH, TBLUSER_VOR, TBLUSER_TELE, TBLUSER_EMAIL,
              TBLAUF_KLA, TBLAUF_DEADL, TBLAUF_SUBJ, TBLAUF_KATEG, TBLAUF_PRIO };

    //##############################################
    //## Optionenkonstanten
    //##############################################

    public static final int STATUS_BIT = 0x01;
    public static final int ORTE_BIT = 0x02;
    public static final int AKTIONEN_BIT = 0x04;
    public static final int KATEGORIE_BIT = 0x08;
    public static final int KLASSIFIZIERUNG_BIT = 0x10;
    public static final int PRIORITAET_BIT = 0x20;
    public static final int RESOURCE_BIT = 0x40;
    public static final int GERAETE_TYPEN_BIT = 0x80;
    public static final int VERKAEUFER_BIT = 0x100;
    public static final int LIZENZEN_BIT = 0x200;
    public static final int SLA_BIT = 0x400;
    public static final int ITIL_BIT = 0x800;
    /**
     * Erkennungsbit für Benutzergruppen
     */
    public static final int BENUTZERGRUPPEN_BIT = 0x1000;

    //##############################################
    //## Konstanten für Pflichtfeldverwaltung
    //##############################################

    // für DispatcherActions
    public static final int DISPATCHER_MANDATORY_BIT = 0x01;
    //für RessourceActions
    public static final int RESOURCE_MANDATORY_BIT = 0x02;

    /**
     * Die SetIDs für die änderbaren Pflichtfelder.
     */
    public static final int[] MANDATORY_FIELD_SETID =
            new int[] { 13, 14, 15, 17, 18, 19, 20, 25, 29, 51 };

    /**
     * Hier sind die DB-Namen der Pflichtfelder, welchen änderbar sind.
     */
    public static final String[][] DB_MANDATORY_FIELD =
            new String[][] { TBLAUF_SPEZ, TBLAUF_PRIO, TBLAUF_KATEG, TBLBUN_BUN1, TBLBUN_BUN2, TBLBUN_BUN3, TBLBUN_BUN4,
                    TBLAUF_KLA, TBLAUF_ITI, TBLBUN_ZEIT };

    // Flags der Pflichtfelder, gleiche Reihenfolge wie MANDATORY_FIELD_SETID
    private static int[] MANDATORY_FIELD_FLAGS = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    // Dialogcodes
    public static final String DIALOG = "DIALOG";
    /** Anfrage Dialog */
    public static final String ANFRAGE = "1";
    /** AnfragenListe Dialog */
    public static final String ANFRAGEN_LISTE = "2";
    public static final String TELEFON = "5";
    /** incident Dialog für Benutzergruppen */
    public static final String BENUTZERGRUPPEN_ANFRAGEN = "10";
    public static final String AUFTRAGS_LISTE = "103";
    /** incident  Bearbeitung */
    public static final String BEARBEITUNG_CONTAINER = "104";
    public static final String EMAIL_SENDEN = "105";
    public static final String RESOURCEN = "207";
    public static final String BERICHTE = "110";
    public static final String TEXTBAUSTEINE = "150";
    /** Benutzergruppen Dialog */
    public static final String BENUTZERGRUPPEN = "151";
    /** Benutzerdatenmanipulation */
    public static final String BENUTZERDATENMANIPULATION = "152";
    /** Workflow definieren */
    public static final String WORKFLOW_DEFINIEREN = "153";
    /** incident Workflows      */
    public static final String WORKFLOW_ANWENDEN = "154";
    /** Quickticket anwenden */
    public static final String QUICKTICKET_ANWENDEN = "156";
    /** Serienaufgaben */
    public static final String SERIENAUFGABEN = "157";
    /** Ereignisliste */
    public static final String PROTOKOLL = "158";
    /** Autorendialog */
    public static final String ABOUT = "170";
    /** Benutzer Reiter */
    public static final String USER_TAB = "171";

    /** Nur Userverwaltung */
    public static final String USERMANAGER_LITE = "201.5";

    /** Dialog Undelete Button */
    public static final String USERMANAGER_UNDO_DELETE = "202";

    /** Incidentorte Dialog */
    public static final String DEFINITION_ORTE = "250";
    public static final String DEFINITION_PRIORITAETEN = "251";
    public static final String DEFINITION_ALLGEMEIN = "252";
    public static final String DEFINITION_KATEGORIEN = "253";
    public static final String DEFINITION_KLASSIFIZIERUNG = "254";
    public static final String DEFINITION_STATUS = "255";
    /** Aktionen Dialog */
    public static final String DEFINITION_AKTIONEN = "256";
    /** Modifikationen Dialog */
    public static final String DEFINITION_MODIFIKATIONEN = "257";
    /** Quickticket Dialog */
    public static final String DEFINITION_QUICKTICKED = "155";
    /** Verkäufer Dialog */
    public static final String DEFINITION_VERKAEUFER = "258";
    /** SLA Dialog */
    public static final String DEFINITION_SLA = "259";
    /** Lizenzen Dialog */
    public static final String DEFINITION_LIZENZEN = "260";
    /** Gerätetypen Dialog */
    public static final String DEFINITION_GERAETETYPEN = "261";
    /** ITIL Modul Dialog */
    public static final String DEFINITION_ITIL_M = "262";
    /** ITIL Einstellungen Dialog */
    public static final String DEFINITION_ITIL_S = "263";
    public static final String HISTORIE_ANFRAGEN = "666";
    /**
     * In Auftrag bei Type Optionsfeld = Resource.
     */
    public static final String CREATION_TYPE_RESOURCE = "Res_Ticket";
    /**
     * In Auftrag bei Type Optionsfeld = Dispatcher.
     */
    public static final String CREATION_TYPE_DISPATCHER = "Disp_Ticket";
    /**
     * Order matters: getDBFieldIdentifier takes the first entry whose column matches. For a column
     * name used in several tables, the earlier table wins.
     */
    final static String[][] SEARCHFIELDS =
            { TBLUSER_VOR, TBLUSER_GEB, TBLUSER_BGR, TBLUSER_TELE,
              TBLUSER_ZIMMER, TBLUSER_ABT, TBLUSER_EMAIL, TBLUSER_KST,
              TBLUSER_FREI5, TBLUSER_FREI4,
              TBLUSER_FREI3, TBLUSER_FREI2, TBLUSER_FREI1, TBLUSER_NACH,
              TBLUSER_COMPI, TBLUSER_NAME,
              TBLAUF_USER, TBLAUF_RES, TBLAUF_AUFNR,
              TBLAUF_SUBJ, TBLAUF_ITI, TBLAUF_KLA,
              TBLAUF_SPEZ, TBLAUF_KATEG, TBLAUF_PRIO,
              TBLBUN_BUN1, TBLBUN_BUN2,
              TBLBUN_BUN3, TBLBUN_BUN4,
              TBLBUN_BUN5, TBLBUN_BUN6, TBLBUN_BUN7,
              TBLBUN_STATUS, TBLGER_USER, TBLGER_TYP,
              TBLGER_BEZE, TBLGER_KAUF,
              TBLGER_COMPI, TBLGER_SERIE, TBLGER_ANLNR,
              TBLGER_GEB, TBLGER_ZIMMER, TBLGER_SLA,
              TBLGER_VERK, TBLGER_KST, TBLGER_RECH,
              TBLGER_LIZ, TBLGER_GER1, TBLGER_GER2,
              TBLGER_GER3, TBLGER_GER4, TBLGER_GER5,
              TBLGER_GER6, TBLGER_GER7, TBLGER_GER8,
              TBLGER_GER9 };

    //##################################################
    //###  Parameter für Suche, etc.
    //##################################################
    public static final String SQL_COMMAND_REATEXT = "Change_ReaText";
    /** Löschen Parameter im DataEdit UI */
    public static final String COMMAND_DELETE = "L\u00f6schen";
    /** Neu Parameter im DataEdit UI */
    public static final String COMMAND_NEW = "Neu";
    /** Umbenennen Parameter im DataEdit UI */
    public static final String COMMAND_RENAME = "Umbenennen";
    /** Suchen Parameter im DataEdit UI */
    public static final String COMMAND_SUCHEN = "Suchen";
    /** Convert Ticket To Article Parameter im DataEdit UI */
    public static final String COMMAND_CONVERT_TO_ARTICLE = "ConvertTicketToArticle";
    /** Kennung, dass etwas in der Historie steht. */
    public static final String COMMAND_HISTORIE_KENNUNG = "etwas";
    /**
     * Befehl für Historien für Benutzer
     */
    public static final String COMMAND_HISTORIE_USER = "HistorieBenutzer";
    /** Hilfe */
    public static final String HELP_COMMAND = "Hilfe";
    /**
     * Kommando für Abbrechen
     */
    public final static String CANCEL_COMMAND = "CANCEL_COMMAND";
    /**
     * Command bei Änderungen eines Usernamens
     */
    public final static String CHANGE_USER_COMMAND = "SELECTION_Username";
    /**
     * Command bei Änderungen eines User IDs
     */
    public final static String CHANGE_USER_ID_COMMAND = "SELECTION_UsrID";
    /**
     * Kommando für Vorschau
     */
    protected final static String PREVIEW_COMMAND = "Vorschau";
    /** Kommando für Vorschau immer aus */
    public final static String MENU_PREVIEW_NO = "VorschauAus";
    /**
     * löscht in unterer Tabelle Einträge. ließt zuerst Resource ein um dann zu löschen.
     */
    public static final int IN_RESOURCE_LOESCHEN = 0x01;
    /**
     * Zudem muss für den Bearbeiter der Tabelle eine Änderung von Userdaten möglich sein.
     */
    public static final int IN_RESOURCE_USER_AENDERN = 0x02;
    /**
     * Es muss ein reiter für Attachments vorhanden sein, der auch Zeug hochladen kann.
     */
    public static final int IN_RESOURCE_ATTACHMENTS = 0x04;
    /**
     * stopuhr muss automatisch gestartet und gestoppt werden.
     */
    public static final int IN_RESOURCE_AUTO_STOPUHR = 0x08;
    /**
     * 0x28 combines IN_RESOURCE_AUTO_STOPUHR 0x08 with 0x20, so a test for 0x08 alone also matches
     * this value.
     */
    public static final int IN_RESOURCE_AUTO_STOPUHR_RELAXED = 0x28;
    /**
     * stopuhr startet mit ok anfrage und man kann optional stoppen.
     */
    public static final int IN_RESOURCE_OPTIONAL_STOPUHR = 0x10;
    /**
     * 0x30 combines IN_RESOURCE_OPTIONAL_STOPUHR 0x10 with 0x20, so a test for 0x10 alone also
     * matches this value.
     */
    public static final int IN_RESOURCE_OPTIONAL_STOPUHR_RELAXED = 0x30;

    /**
     * Wert, der anzeigt das ein Wechsel stationfinden muss, aber noch nicht angegeben wurde welcher
     */
    public static final int KEY_UNDEFINED = -0x6f;

    /**
     * Visisbility-Modus: Show
     */
    public static final int DIALOG_SHOW = 0;
    /** Visisbility-Modus: Hide (= zum Beenden) */
    public static final int DIALOG_HIDE = 1;
    /**
     * Erzeugt neuen Auftrag
     */
    public static final String NEW_TICKET_COMMAND = "NeuAuftrag";
    private static HashMap<String, Integer> nameIdMapping   = new HashMap<String, Integer>();
    static {
        // Keys join table and column with a dot, in the same form that getColumnForName looks up.
        nameIdMapping.put( HelpDeskDialog.TBLBUN_BUN1[0] + '.' + HelpDeskDialog.TBLBUN_BUN1[1], 14 );
        nameIdMapping.put( HelpDeskDialog.TBLBUN_BUN2[0] + '.' + HelpDeskDialog.TBLBUN_BUN2[1], 15 );
        nameIdMapping.put( HelpDeskDialog.TBLBUN_BUN3[0] + '.' + HelpDeskDialog.TBLBUN_BUN3[1], 16 );
        nameIdMapping.put( HelpDeskDialog.TBLBUN_BUN4[0] + '.' + HelpDeskDialog.TBLBUN_BUN4[1], 17 );
        nameIdMapping.put( HelpDeskDialog.TBLBUN_BUN6[0] + '.' + HelpDeskDialog.TBLBUN_BUN6[1], 18 );
    }
    private HelpDeskClient startClass;
    private DataEditHandler internDataHandler;
    private PopupListener poplist;
    private Object currentObject;
    /**
     * Ankopplung an SubWindow
     */
    private SubWindow subw = null;
    /** Referenz auf den JDialog, in dem der Dialog angezeigt wird. */
    private DialogImpl jdlg = null;
    /**
     * Die Addons dieses Dialogs
     */
    private Vector<Object> dialogAddons;
    /**
     * Gibt Auskunft, ob der Dialog bereits initialisiert ist
     */
    private volatile boolean initialisiert = false;
    /**
     * True bis zur ersten Nachricht an die Addons, damit "No message class" nur einmal auf der Konsole auftaucht.
     */
    private boolean first = true;
    /**
     * Die aktuell zur Verfügung stehenden Buttons
     */
    private int currentButtonConfig;
    /**
     * per Setter gesetzte Standartbutton der Dialogs
     */
    private int default_buttons;
    /**
     * Sammlungspunkt für alle Addons, die als Buttons oder per API angehängt wurden
     */
    private MenuButton addonMenuBtn;

    private JTree tree;

    private JComponent focusableComponent;

    /**
     * Die Feldwerte, mit denen die Platzhalter in Textbausteinen ersetzt werden
     */
    private Properties currentProps;
    /**
     * wenn es eine Änderung zwischen Objekt Auftrag und den Aktualisierungsdaten gibt, wird hier der Wert true
     * gesetzt
     */
    boolean aktualisierungsChanges = false;

    private static DataObject noValue;

    public HelpDeskDialog()
    {
    }

    /**
     * Meldung eines Fensters als Effekt eines Buttons
     * 
     * @param e data
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
    }

    /**
     * Setzt das aktuelle Objekt.
     * 
     * @param value the value.
     */
    @Override
    public void selectValue( Object value )
    {
        currentObject = value;
    }

    /**
     * @return das aktuelle Objekt, je nach Dialog ein anderes
     */
    public Object getCurrentObject()
    {
        return currentObject;
    }

    /**
     * @return the current data object
     */
    public DataObject getDataObject()
    {
        // Returns null whenever the current object is anything but a DataObject, including when it
        // is null.
        if( currentObject instanceof DataObject )
        {
            return (DataObject)currentObject;
        }
        return null;
    }

    /**
     * Liefert Tabellen- und Spaltenname zu einem Bezeichner der Form [tabelle.]spalte.
     * 
     * @param identifier - der Bezeichner
     * @return Tabellenname, kollonenname
     */
    public static String[] getDBFieldIdentifier( String identifier )
    {
        String table = null;
        String column;
        // The split happens at the first dot: "tblUser.Email" gives table "tblUser" and column
        // "Email". A null identifier throws a NullPointerException.
        if( identifier.indexOf( '.' ) > -1 )
        {
            column = identifier.substring( identifier.indexOf( '.' ) + 1 );
            table = identifier.substring( 0, identifier.indexOf( '.' ) );
        }
        else
        {
            column = identifier;
        }
        // The first SEARCHFIELDS entry wins, and matching ignores case. An unqualified "Zimmer"
        // resolves to tblUser, not tblGeraeteBestand, because TBLUSER_ZIMMER comes earlier.
        for( String[] element : SEARCHFIELDS )
        {
            if( column.equalsIgnoreCase( element[1] ) && ( table == null || table.equalsIgnoreCase( element[0] ) ) )
            {
                // This is the shared static constant itself. A caller that changes its elements
                // changes it for every user of the constant.
                return element;
            }
        }
        // Unknown fields are returned as given, with a null table when the identifier had no dot.
        return new String[] { table, column };
    }


    /**
     * Gibt die Datenbankverlinkung für die Frei* Parameter, bzw. bunFelder.
     * 
     * @param dbfeld the <CODE>String</CODE> object.
     * @return Gibt den Parameter aus der Liste zurück, wenn das Freifeld nicht gefunden wurde, <CODE>null</CODE>
     */
    public static String[] getFreeOptionField( String dbfeld )
    {
        // The bunfeld suffixes match without a dot, all others need one. A bare "frei1" or
        // "zimmer" returns null, while both "tblBuendel.BunFeld1" and "BunFeld1" return
        // TBLBUN_BUN1. Matching ignores case.
        if( dbfeld.toLowerCase().endsWith( "bunfeld1" ) )
        {
            return TBLBUN_BUN1;
        }
        else if( dbfeld.toLowerCase().endsWith( "bunfeld2" ) )
        {
            return TBLBUN_BUN2;
        }
        else if( dbfeld.toLowerCase().endsWith( "bunfeld3" ) )
        {
            return TBLBUN_BUN3;
        }
        else if( dbfeld.toLowerCase().endsWith( "bunfeld4" ) )
        {
            return TBLBUN_BUN4;
        }
        else if( dbfeld.toLowerCase().endsWith( ".frei1" ) )
        {
            return TBLUSER_FREI1;
        }
        else if( dbfeld.toLowerCase().endsWith( ".frei2" ) )
        {
            return TBLUSER_FREI2;
        }
        else if( dbfeld.toLowerCase().endsWith( ".frei3" ) )
        {
            return TBLUSER_FREI3;
        }
        else if( dbfeld.toLowerCase().endsWith( ".frei4" ) )
        {
            return TBLUSER_FREI4;
        }
        else if( dbfeld.toLowerCase().endsWith( ".frei5" ) )
        {
            return TBLUSER_FREI5;
        }
        else if( dbfeld.toLowerCase().endsWith( ".spezfeld" ) )
        {
            return TBLAUF_SPEZ;
        }
        else if( dbfeld.toLowerCase().endsWith( ".kostenstelle" ) )
        {
            return TBLUSER_KST;
        }
        else if( dbfeld.toLowerCase().endsWith( ".abteilung" ) )
        {
            return TBLUSER_ABT;
        }
        else if( dbfeld.toLowerCase().endsWith( ".zimmer" ) )
        {
            return TBLUSER_ZIMMER;
        }
        else
        {
            return null;
        }

    }

    /**
     * Setzt das mandatory Flag für die Pflichtfelder.
     * 
     * @param setID the mandatory field set ID to apply the new flag to
     * @param value the new flag for that field
     */
    public static void setMandatoryFieldFlag( int setID, int value )
    {
        // A position in MANDATORY_FIELD_SETID also indexes MANDATORY_FIELD_FLAGS and
        // DB_MANDATORY_FIELD. Example: setID 15 is at position 2, so its flag belongs to
        // TBLAUF_KATEG. Unknown setIDs are ignored.
        int pos = UtilFunctions.isOnPosition( setID, MANDATORY_FIELD_SETID );
        if( pos > -1 )
        {
            // The flags are static, so a value set here applies to every dialog in this process.
            MANDATORY_FIELD_FLAGS[pos] = value;
        }
    }

    /**
     * <CODE>true</CODE>, wenn die Eingabe ein nicht leerer <CODE>String</CODE> ist. Für alle anderen Objekte, auch
     * DataObject, wird <CODE>false</CODE> geliefert.
     * 
     * @param wert the <CODE>String</CODE> object.
     * @return Gilt als eingetragen
     */
    public static boolean checkNotEmpty( Object wert )
    {
        // Whitespace alone counts as empty, e.g. "  " gives false; null also gives false.
        if( wert instanceof String )
        {
            return ( (String)wert ).trim().length() > 0;
        }
        else if( wert instanceof DataObject )
        {
            return false;
        }
        return false;
    }


    /**
     * Test für ein Pflichtfeld.
     * 
     * @param wert <code>String</code> or <code>DataObject</code> para
     * @param defaultKey the <CODE>int</CODE> object.
     * @return Gilt als eingetragen, wenn ein DataObject mit einem anderen Schlüssel als defaultKey
     */
    public static boolean checkNonDefaultDao( Object wert, int defaultKey )
    {
        if( wert instanceof String )
        {
            return false;
        }
        else if( wert instanceof DataObject )
        {
            // Example: a DataObject with key 0 and defaultKey 0 counts as not filled in. A String
            // never counts here, even a non-empty one.
            return ( (DataObject)wert ).key != defaultKey;
        }
        return false;
    }


    /**
     * Wenn die übergebenen Optionen Pflichtfeld gesetzt haben.
     * 
     * @param testBit - das zu prüfende Bit
     * @return true wenn bei irgendeinem Pflichtfeld das testBit gesetzt ist
     */
    public static boolean hasMandatoryFields( int testBit )
    {
        // The loop runs over DB_MANDATORY_FIELD but reads MANDATORY_FIELD_FLAGS at the same index.
        // Both arrays and MANDATORY_FIELD_SETID must keep the same length and order.
        for( int i = 0; i < DB_MANDATORY_FIELD.length; i++ )
        {
            if( isMandatoryField( i, testBit ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Prüft, ob das Pflichtfeld an der Position das Bit gesetzt hat.
     * 
     * @param pos ...
     * @param testBit ...
     * @return <CODE>true</CODE>, wenn das gesetzte Bit im Feld gesetzt ist.
     */
    public static boolean isMandatoryField( int pos, int testBit )
    {
        // A pos outside 0 to 9 throws ArrayIndexOutOfBoundsException. testBit is
        // DISPATCHER_MANDATORY_BIT, RESOURCE_MANDATORY_BIT or both, and any one shared bit gives
        // true. Example: flag 0x03 tested with 0x02 gives true.
        return ( MANDATORY_FIELD_FLAGS[pos] & testBit ) != 0;
    }

    /**
     * Speichert die Größe des Dialogs in den Benutzeroptionen.
     * 
     * @param dim the <CODE>Dimension</CODE> object.
     */
    public void setLastDialogsSize( Dimension dim )
    {
        // The size is stored as "width;height" under "SIZE" plus the dialog name, e.g. "800;600".
        // It needs init to have set startClass; before that, this throws a NullPointerException.
        startClass.setUserOption( "SIZE" + getName(), String.valueOf( dim.width ) + ';' + String.valueOf( dim.height ) );
    }

    /**
     * Setzt einen Integer in Beliebiger interpretation
     * 
     * @param i the <CODE>int</CODE> object.
     */
    public void setValue( int i )
    {
    }

    /**
     * @return <CODE>null</CODE>, standardmäßig keine Positionen
     * @see DialogBase#getMoveButtonPositions()
     */
    @Override
    public int[] getMoveButtonPositions()
    {
        return null;
    }

    /**
     * Benutze Buttons
     * 
     * @return the int
     * @see DialogBase#getPossibleActions()
     */
    @Override
    public int getPossibleActions()
    {
        return currentButtonConfig;
    }

    /**
     * Setzt die Buttons
     * 
     * @param actions die Buttons
     */
    public void setPossibleActions( int actions )
    {
        currentButtonConfig = actions;
    }

    /**
     * Konfiguriert das Popup der Toolbar. Standardmäßig leer.
     */
    public void configToolPopup( MenuButtonPopup mbp )
    {
    }

    /**
     * Standardmäßig leer.
     */
    public void correct()
    {
    }

    /**
     * Standardmethode für alle DialogBase's auf einer Tabbed Pane, nicht aufgerhgeufen für Fenster.
     * 
     * @param parent the parent.
     * @param dlgName the dialog name.
     * @param mainBorderLayout false, if no main, border layout is required for this dialog.
     */
    protected void init( HelpDeskClient parent, String dlgName,
            boolean mainBorderLayout )
    {
        // getStartClass and every call made through it depend on this; before init it returns
        // null.
        startClass = parent;
        // The name also serves as the translation key for getReadableName and as part of the
        // stored size option key.
        setName( dlgName );
        setOpaque( false );
        if( mainBorderLayout )
        {
            setLayout( new BorderLayout() );
        }
    }

    /**
     * Setzt die Referenz auf den JDialog, wenn der Dialog nicht auf den MainTabs dargestellt wird.
     * 
     * @param jdlg the new j dialog referenz
     */
    public void setJDialogReferenz( DialogImpl jdlg )
    {
        this.jdlg = jdlg;
    }

    /**
     * @return the j dialog referenz
     * @see #setJDialogReferenz(DialogImpl)
     */
    public DialogImpl getJDialogReferenz()
    {
        return jdlg;
    }

    /**
     * Setzt die Referenz auf das SubWindow
     * 
     * @param subw the sub window
     */
    public void setWindowReferenz( SubWindow subw )
    {
        this.subw = subw;
    }

    /**
     * @return the window referenz
     * @see #setWindowReferenz(SubWindow)
     */
    public SubWindow getWindowReferenz()
    {
        return subw;
    }

    /**
     * @return the icon, standardmäßig <CODE>null</CODE>
     */
    @Override
    public Icon getIcon()
    {
        return null;
    }

    /**
     * Antwortet ob der Dialog schon einmal SICHTBAR war (also intialisiert ist).
     * 
     * @return true, wenn schon mal gezeigt
     */
    public boolean isInitialized()
    {
        return initialisiert;
    }

    /**
     * Setzt, das der Dialog initalisert ist (in Zusammenhang mit dialogAction (...)
     * 
     * @param b <CODE>true</CODE> wenn initialisiert
     */
    public void setInitialized( boolean b )
    {
        initialisiert = b;
    }

    /**
     * Zeigt oder verbirgt den Dialog. Beim ersten Anzeigen wird der Dialog initialisiert.
     * 
     * @param typ - DIALOG_SHOW oder DIALOG_HIDE
     * @param finalAction - Wenn vorhanden, wird sie am Ende ausgeführt.
     */
    @Override
    public void dialogAction( int typ, final FinalOperation finalAction )
    {
        if( typ == DIALOG_SHOW )
        {
            // hier wird geladen
            if( !initialisiert )
            {
                // The flag is set before the background work starts. A second show request that
                // arrives while loading is still running therefore takes the else branch and does
                // not start a second initialization. If preLoadingOperations fails, the flag is
                // reset, so a later show tries again.
                setInitialized( true );
                // Initialization has two stages. preLoadingOperations runs in the pool, off the
                // event thread. Only after it succeeds does initDialog run through callAndWait.
                // Any failure in that second stage closes the application with
                // applicationClose(false).
                LockPane.callInPool( this, new AsyncWorker<Object, Object>()
                {
                    @Override
                    public Object call() throws Exception
                    {
                        preLoadingOperations();
                        return null;
                    }

                    @Override
                    public void onFailure( Throwable ex )
                    {
                        setInitialized( false );
                        HelpDeskClient.stacktraceOut( ex, "Dialog Initialisierung",
                                getStartClass() );
                        JOptionPane.showMessageDialog( HelpDeskDialog.this, ex.getMessage(),
                                HelpDeskClient.getTranslation( "Fehler" ), JOptionPane.ERROR_MESSAGE );
                    }

                    @Override
                    public void onSuccess( Object result )
                    {
                        try
                        {
                            LockPane.callAndWait( HelpDeskDialog.this, new AsyncWorker<Object, Object>()
                            {
                                @Override
                                public Object call() throws Exception
                                {
                                    initDialog();
                                    return null;
                                }

                                @Override
                                public void onSuccess( Object o )
                                {
                                    revalidate();
                                    // Order on first show: revalidate and firstVisibleCall, then
                                    // the button configuration, then the caller's finalAction.
                                    // Focus is requested last, so it comes after everything the
                                    // callback did.
                                    firstVisibleCall();
                                    dialogActionImpl( DIALOG_SHOW );
                                    if( finalAction != null )
                                    {
                                        finalAction.everythingDone();
                                    }
                                    handleFocusation();
                                }

                                @Override
                                public void onFailure( Throwable caught )
                                {
                                    caught.printStackTrace();
                                    //Meldungsdialog werfen
                                    String msgText = HelpDeskClient.getTranslation( "msgNoDataError" )
                                            + caught.getMessage();
                                    JOptionPane.showMessageDialog( HelpDeskDialog.this, msgText,
                                            HelpDeskClient.getTranslation( "Fehler" ), JOptionPane.ERROR_MESSAGE );
                                    getStartClass().applicationClose( false );
                                }
                            } );
                        }
                        catch( Exception ex )
                        {
                            ex.printStackTrace();
                            //Meldungsdialog werfen
                            String msgText = HelpDeskClient.getTranslation( "msgNoDataError" )
                                    + ex.getMessage();
                            JOptionPane.showMessageDialog( HelpDeskDialog.this, msgText,
                                    HelpDeskClient.getTranslation( "Fehler" ), JOptionPane.ERROR_MESSAGE );
                            getStartClass().applicationClose( false );
                        }
                    }
                } );
            }
            else
            {
                dialogActionImpl( typ );
                if( finalAction != null )
                {
                    finalAction.everythingDone();
                }
                handleFocusation();
            }
        }
        else
        {
            // Any typ other than DIALOG_SHOW counts as hiding. Addons get close message 4 before
            // the button state is touched, and focus is not handled on this path.
            addonClose();
            dialogActionImpl( typ );
            if( finalAction != null )
            {
                finalAction.everythingDone();
            }
        }
    }

    /**
     * Configuriert Dialogbuttons wenn DialogVisibility
     * 
     * @param typ the <CODE>int</CODE> object.
     * @see #DIALOG_SHOW
     */
    public void dialogActionImpl( int typ )
    {
        // nur wenn show
        if( typ == DIALOG_SHOW )
        {
            // The button state comes from getDefaultButtons, which is set by setDefaultButtons,
            // not from setPossibleActions.
            getStartClass().getMainTabPanel().setButtonState( this.getDefaultButtons() );
        }
    }


    /**
     * Kann im Dialog Button auslösen.
     * 
     * @param commandTyp the command typ
     * @param actionCommand the action command
     * @param modifiers the modifiers
     */
    @Override
    public void buttonAction( int commandTyp, String actionCommand, int modifiers )
    {
        // Only command type 512 is handled here; every other type goes on to DialogBase.
        if( commandTyp == 512 )
        {
            // exit is true only when the modifiers equal exactly the menu shortcut mask plus 16;
            // any further modifier makes it false.
            boolean exit = modifiers == ( Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + 16 );
            finish( exit );
        }
        else
        {
            super.buttonAction( commandTyp, actionCommand, modifiers );
        }
    }

    /**
     * Liefert den übersetzten Namen des Dialogs.
     * 
     * @return the readable name
     */
    @Override
    public String getReadableName()
    {
        return HelpDeskClient.getTranslation( getName() );
    }


    /**
     * 
     * @return the current user name for the renderer
     */
    public String getCurrentUserDisplayName()
    {
        return null;
    }

    /**
     * Gibt den Wert eines Feldes zurück.
     * 
     * @param name the name
     * @return der Wert oder null
     */
    public Object getFieldValue( String[] name )
    {

        return null;
    }

    /**
     * In diesem Dialog ist keine Selektion möglich.
     * 
     * @return <CODE>-1</CODE> Standardmäßig
     */
    public int getCurrentSelection()
    {
        return -1;
    }

    /**
     * Liefert das Feld zum Namen.
     * 
     * @param field the field.
     * @return das Field
     */
    public DbFieldValues getField( String field[] )
    {
        return null;
    }

    /**
     * Returns the field by its custom id.
     * 
     * @param customId - the custom id
     * @return a db write object
     */
    public DbFieldValues getFieldByCustomId( String customId )
    {
        // Requires the intern data handler; without one this throws a NullPointerException.
        return getInternDataHandler().getFieldByCustomId( customId );
    }

    /**
     * Liefert alle Feldwerte des Dialogs.
     * 
     * @return the all field values
     */
    public Properties getAllFieldValues( )
    {
        return null;
    }

    /**
     * Neue erzeuge Realisierungen für das Plugin.
     * 
     * @param pluginFields
     * @param showChanges
     *
     * @return List of generated rea steps
     */
    protected List<ReaStep> generatePluginReaSteps( List<DbFieldValues> pluginFields, boolean showChanges )
    {
        PluginManager pluginManager = getStartClass().getPluginManager();
        List<ReaStep> reaSteps = new ArrayList<ReaStep>();

        List<DatabaseCustomIdMappingExtension> mappers = pluginManager
                .getExtensionsByPoint( DatabaseCustomIdMappingExtension.class );

        for( DbFieldValues pluginField : pluginFields )
        {
            Object origValue = pluginField.getInitialValue();
            Object setValue = pluginField.getInternValue();
            // Fields whose current value equals their initial value produce no step.
            if( UtilFunctions.objectsEqual( setValue, origValue ) )
            {
                continue;
            }
            DataObjectDescription oldValue = ValueMapper.createDataObjectDescriptionFrom( origValue );
            DataObjectDescription newValue = ValueMapper.createDataObjectDescriptionFrom( setValue );

            // The first mapper that knows the column decides. The loop stops there even if no step
            // came out, and columns that no mapper knows are skipped.
            for( DatabaseCustomIdMappingExtension ext : mappers )
            {
                String customId = ext.getCustomId( pluginField.getColumnName() );
                if( customId != null )
                {
                    ReaStep step = generateReaStepForChange( oldValue, newValue, showChanges, customId, pluginManager,
                            ext.getExtensionID() );
                    if( step != null )
                    {
                        reaSteps.add( step );
                    }
                    break;
                }
            }
        }
        return reaSteps;
    }

    /**
     * Retrieves the generator for the rea step and executes it. Only used if exactly one generator exists.
     * 
     * @param oldValue
     * @param newValue
     * @param showChanges
     * @param customId
     * @param pluginManager
     * @param extId
     *
     * @return rea step, optional
     */
    protected ReaStep generateReaStepForChange( DataObjectDescription oldValue, DataObjectDescription newValue,
            boolean showChanges, String customId, PluginManager pluginManager, String extId )
    {
        List<ReaStepGeneratorExtension> reaStepGenerators = pluginManager
                .getExtensionsByPoint( ReaStepGeneratorExtension.class, extId );

        // A step is generated only when exactly one generator is registered for the extension.
        // With none the result is null silently; with several, a warning is printed and the result
        // is null as well.
        switch( reaStepGenerators.size() )
        {
            case 1:
                String generatorClass = reaStepGenerators.get( 0 ).getGeneratorClass();
                try
                {
                    // A generator instance is created through the plugin's injecting factory for
                    // every change. An InjectException is printed and yields no step.
                    ReaStepGenerator generator = (ReaStepGenerator)pluginManager
                            .getSingletonInjectingFactory()
                            .createAndInjectInstance( generatorClass );
                    ReaStepDefinition reaStep = generator.reaStepFor( customId, oldValue, newValue );

                    // A generator may return null when a change needs no step.
                    if( reaStep == null )
                    {
                        return null;
                    }

                    return generateReaStepFromDefinition( reaStep );
                }
                catch( InjectException e )
                {
                    e.printStackTrace();
                }
                break;
            default:
                if( reaStepGenerators.size() > 1 )
                {
                    System.err.println( "Warning: more than one rea step generator" );
                }
        }
        return null;
    }

    protected ReaStep generateReaStepFromDefinition( ReaStepDefinition reaStep )
    {
        return new ReaStep( getStartClass(), this, -1, reaStep.getDescription(), null, false, true, true,
                new ActionModel( reaStep.getActionID() ), null, null, null, null, null, null, null, null, 0 );
    }

    /**
     * Fügt alle Addons für einen Dialog in Tab, Toolbar oder Addon-Menübutton ein. Ist <code>toolPanel</code>
     * <code>null</code>, wird <code>toolbar</code> verwendet.
     * 
     * @param toolbar the toolbar
     * @param toolPanel the tool panel
     * @param tab the tab
     */
    protected void configAddonsForDialog( JToolBar toolbar, ToolBarPanel toolPanel, JTabbedPane tab )
    {
        // Calling this again adds the addons a second time to dialogAddons.
        Vector<AddonLoader> vec = AddonLoader.getAddonsForDlg( this, startClass );
        if( vec != null )
        {
            if( dialogAddons == null )
            {
                dialogAddons = new Vector<Object>();
            }
            for( int i = 0; i < vec.size(); i++ )
            {
                try
                {
                    AddonLoader loader = vec.elementAt( i );
                    // Type 4 goes into the tab, types 2 and 3 into the toolbar, type 1 into the
                    // shared addon menu button. Addons of any other type are only registered for
                    // messages.
                    if( loader.getAddonTyp() == 4 )
                    {
                        loader.addToTabbedPane( tab );
                    }
                    else if( loader.getAddonTyp() == 2
                            || loader.getAddonTyp() == 3 )
                    {
                        if( toolPanel != null )
                        {
                            loader.addToToolBar( toolPanel );
                        }
                        else
                        {
                            loader.addToToolBar( toolbar );
                        }

                    }
                    else if( loader.getAddonTyp() == 1 )
                    {
                        // The menu button is created once, for the first type 1 addon. It goes
                        // into toolPanel if one is given, otherwise into toolbar.
                        if( addonMenuBtn == null )
                        {
                            addonMenuBtn = HelpDeskClient.getRollOverMenuButton( "default_add_on_24.png", "Addon", 0 );
                            if( toolPanel != null )
                            {
                                toolPanel.addComponent( addonMenuBtn );
                            }
                            else
                            {
                                toolbar.add( addonMenuBtn );
                            }
                        }

                        // A position at or beyond the current menu size appends at the end instead
                        // of inserting.
                        if( loader.getPosition() >= addonMenuBtn.getMenuSize() )
                        {
                            addonMenuBtn.addAbstractButton(
                                    (AbstractButton)loader.getDisplayComponent() );
                        }
                        else
                        {
                            addonMenuBtn.insertAbstractButton(
                                    (AbstractButton)loader.getDisplayComponent(), loader.getPosition() );
                        }
                    }
                    // An addon is registered for messages only after it was placed without error.
                    // A failing addon is logged and the loop goes on with the next one.
                    dialogAddons.addElement( loader.getAddon() );
                }
                catch( Exception ex )
                {
                    HelpDeskClient.stacktraceOut( ex, "Addon", startClass );
                }
            }
        }
    }

    /**
     * Benachrichtigt die Addons, dass Werte geladen wurden.
     * 
     * @param valuesAvailable the values available
     */
    protected void addonLoad( boolean valuesAvailable )
    {
        message( valuesAvailable ? 2 : 3 );
    }

    /**
     * Benachrichtigt die Addons über das Speichern.
     */
    protected void addonSave( )
    {
        message( 1 );
    }

    /**
     * Signalisiert close event
     */
    protected void addonClose( )
    {
        message( 4 );
    }

    /**
     * Schickt eine message an Addons
     * 
     * @param what the what
     */
    private void message( int what )
    {
        // Codes used by the callers: 1 save, 2 loaded with values, 3 loaded without values, 4
        // close. Without registered addons nothing happens.
        if( dialogAddons == null )
        {
            return;
        }
        for( int i = 0; i < dialogAddons.size(); i++ )
        {
            if( dialogAddons.elementAt( i ) instanceof Addon )
            {
                ( (Addon)dialogAddons.elementAt( i ) ).dataChanged( what );
            }
            else
            {
                // The "No message class" line is printed only during the first message pass; first
                // is cleared at the end of that pass.
                if( first )
                {
                    HelpDeskClient.debugOut( this,
                            "No message class: " + dialogAddons.elementAt( i ), true );
                }
            }
        }
        first = false;
    }

    /**
     * Fragt Addon nach den daten.
     * 
     * @param fieldName the name
     * @return the addon field value
     */
    protected Object getAddonFieldValue( String[] fieldName )
    {
        if( dialogAddons == null )
        {
            return null;
        }
        // Addons are asked in registration order, and the first non-null value wins.
        for( int i = 0; i < dialogAddons.size(); i++ )
        {
            if( dialogAddons.elementAt( i ) instanceof Addon )
            {
                Object obj = ( (Addon)dialogAddons.elementAt( i ) ).getFieldValue( fieldName );
                if( obj != null )
                {
                    return obj;
                }
            }
        }
        return null;
    }

    public void showMainTab()
    {
    }

    /**
     * @param popup
     * @param edi
     * @param name
     */
    protected void configTextBausteinPopup( final MenuButtonPopup popup, final BaseEditor edi, final String name )
    {
        // The popup is emptied first, so configuring it again does not duplicate its entries.
        popup.removeAll();
        startClass.getTextBaustein().configTextbausteinePopup( popup, new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // The action command of the chosen entry is inserted into the editor as HTML.
                edi.insertHtml( e.getActionCommand() );
            }
        }, name );
    }

    /**
     * Ersetzt die Orderreferenz-Platzhalter im Text und in Urls durch die Feldwerte.
     * 
     * @param in data
     * @return String Neuer Text
     */
    public String modifyTextbaustein( String in )
    {
        // Field values are fetched only when the text contains at least one placeholder tag. URL
        // placeholders on their own reuse the values of the last fetch; if there was none, they
        // become "*****".
        if( in.indexOf( ORDERREF_START_TAG ) > -1 )
        {
            currentProps = getAllFieldValues();
            in = modifyTextbausteinIntern( in );
        }
        return modifyUrlTextbausteinIntern( in );
    }

    /**
     * Ändert Parameter einer Url
     * 
     * @param in data
     * @return String Modifikation
     */
    private String modifyUrlTextbausteinIntern( String in )
    {
        int pos, ende;
        if( ( pos = in.indexOf( "<a href=" ) ) > -1 )
        {
            for( ; pos > -1; pos = in.indexOf( "<a href=", ende ) )
            {
                // pos + 8 skips the "<a href=" prefix, which is 8 characters long. Only
                // placeholders between that prefix and the next '>' are replaced; URL placeholders
                // anywhere else in the text stay as they are.
                ende = in.indexOf( '>', pos + 8 );
                if( ende < 0 )
                {
                    break;
                }
                int otherReferenz;
                if( ( otherReferenz = in.indexOf( ORDERREF_URL_START_TAG, pos ) ) > pos
                        && otherReferenz < ende )
                {
                    int klammerzu;
                    // Example: in <a href="mailto:{ORDERREFERENZ.Email}"> the part between the
                    // start tag and '}' is "Email", and the whole {ORDERREFERENZ.Email} is
                    // replaced by the value of that field.
                    if( ( klammerzu = in.indexOf( '}', otherReferenz + ORDERREF_URL_START_TAG.length() ) ) > -1
                            && klammerzu < ende )
                    {
                        String mitte = in.substring( otherReferenz + ORDERREF_URL_START_TAG.length(), klammerzu );
                        in = in.substring( 0, otherReferenz ) + getAuftragsParameter( mitte )
                                + in.substring( klammerzu + 1 );
                        // After each replacement the scan starts again at the beginning of the
                        // changed text, because all positions after the insertion have shifted.
                        return modifyUrlTextbausteinIntern( in );
                    }
                }
            }
        }
        return in;
    }

    /**
     * Ändert Parameter im Erwarteten Format
     * 
     * @param in data
     * @return new text
     */
    private String modifyTextbausteinIntern( String in )
    {
        int posAnfang = in.indexOf( ORDERREF_START_TAG );
        if( posAnfang > -1 )
        {
            int posEnd = in.indexOf( REF_END_TAG, posAnfang + ORDERREF_START_TAG.length() );
            if( posEnd > -1 )
            {
                String start = in.substring( 0, posAnfang );
                // Example: for <placeholder name="ORDERREFERENZ.Nachname"/> the name passed on is
                // "Nachname". A start tag with no end tag after it leaves the rest of the text
                // unchanged.
                String mitte = in.substring( posAnfang + ORDERREF_START_TAG.length(), posEnd );
                String ende = in.substring( posEnd + REF_END_TAG.length() );
                // Only the remainder after the end tag is processed recursively, so an inserted
                // value is never scanned again for placeholders.
                return start + getAuftragsParameter( mitte ) + modifyTextbausteinIntern( ende );
            }
        }
        return in;
    }

    /**
     * Liefert den gewünschten Paramter als HTML oder einen leeren String, wenn nicht gefunden.
     * 
     * @param paramName the name
     * @return the auftrags parameter
     */
    private String getAuftragsParameter( String paramName )
    {
        if( currentProps == null )
        {
            // No field values have been fetched yet, so this visible marker replaces every
            // placeholder.
            return "*****";
        }
        paramName = getRealName( paramName.toLowerCase() );
        if( currentProps.getProperty( paramName ) != null )
        {
            // The value is converted to HTML before it goes into the HTML text. Names without a
            // property give an empty string, not the marker.
            return HtmlConverter.text2html( currentProps.getProperty( paramName ), null );
        }
        else
        {
            return "";
        }
    }

    /**
     * @param paramName ...
     * @return .. -
     */
    public static String getRealName( String paramName )
    {
        paramName = paramName.toLowerCase();
        if( !paramName.startsWith( "frei" ) )
        {
            paramName = paramName.replace( "frei", "" );
        }
        // Spaces are removed before the lookup, so "Nach name" and "nachname" resolve alike.
        paramName = paramName.replace( " ", "" );
        //umwandeln in case sensitiv
        paramName = HelpDeskClient.getCaseSensitivFieldName( paramName );
        // The first FIELD_MAPPING entry whose column matches, ignoring case, wins. The result has
        // the form "table.column", e.g. "tblUser.Nachname". Names with no match are returned after
        // the steps above, without a table.
        for( int i = 0; i < FIELD_MAPPING.length; i++ )
        {
            if( FIELD_MAPPING[i][1].equalsIgnoreCase( paramName ) )
            {
                return FIELD_MAPPING[i][0] + '.' + FIELD_MAPPING[i][1];
            }
        }
        return paramName;
    }

    /**
     * Führt das Kommando "Neu" aus
     */
    protected void neuMenuCommand( )
    {
        neu();
    }

    /**
     * Passt bei einem Popup-Trigger auf dem Baum die Selektion an den angeklickten Knoten an.
     * 
     * @param e the <CODE>MouseEvent</CODE> object.
     */
    public void handlePopupEvent( MouseEvent e )
    {
        // Only popups on this dialog's own tree change the selection. A click beside every node
        // leaves the selection as it is.
        if( e.getComponent() == tree )
        {
            TreePath clickPath = tree.getPathForLocation( e.getX(), e.getY() );
            if( clickPath != null )
            {
                TreePath[] selPaths = tree.getSelectionPaths();
                Object last = clickPath.getLastPathComponent();
                // With Ctrl held in a tree that allows multi-selection, the clicked node is added
                // to the selection, so the popup acts on all selected nodes.
                if( selPaths != null && selPaths.length > 0 && ( e.getModifiers()
                                                                 & InputEvent.CTRL_MASK ) != 0
                        && tree.getSelectionModel().getSelectionMode() != TreeSelectionModel.SINGLE_TREE_SELECTION )
                {
                    //wenn bereits ausgewählt, muß nichts damit getan werden
                    boolean handled = false;
                    for( int i = selPaths.length - 1; i >= 0; i-- )
                    {
                        // Nodes are compared by their last path component using equals, not by
                        // path identity.
                        if( last.equals( selPaths[i].getLastPathComponent() ) )
                        {
                            handled = true;
                        }
                    }
                    if( !handled )
                    {
                        TreePath[] newSelPaths = new TreePath[selPaths.length + 1];
                        System.arraycopy( selPaths, 0, newSelPaths, 0, selPaths.length );
                        newSelPaths[selPaths.length] = clickPath;
                        tree.setSelectionPaths( newSelPaths );
                    }
                }
                else
                {
                    // Without Ctrl, the selection is replaced by the clicked node unless that node
                    // is already the first selected one. A right click on the first node therefore
                    // keeps a multi-selection.
                    if( selPaths == null || selPaths.length == 0 || !last.equals( selPaths[0].getLastPathComponent() ) )
                    {
                        tree.setSelectionPath( clickPath );
                    }
                }
            }
        }

    }

    /**
     * Common method to handle other commands, which are for this class own.
     * 
     * @param command
     */
    @Override
    public void handleOtherCommand( String command )
    {
        HelpDeskClient.debugOut( this, "handleOtherCommand: " + command, true );
    }

    /**
     * Setzt den Editierungsmodus für das DialogDataObject an.
     */
    @Override
    public void rename( )
    {
        // Without an intern data handler, rename does nothing.
        if( internDataHandler != null )
        {
            internDataHandler.editText();
        }
    }

    /**
     * Die Methode soll sicherstellen, das der Eintrag noch nicht existiert. Der Vergleich ignoriert die
     * Groß-/Kleinschreibung; ein gefundener Eintrag wird angesprungen.
     * 
     * @param name the name
     * @return <CODE>true</CODE>, wenn kein gültiger Eintrag mit diesem Namen existiert
     */
    protected boolean isUniqueEntry( String name )
    {

        // Requires an intern data handler; without one this throws a NullPointerException.
        DataHandler dh = internDataHandler.getDataHandler();
        int[] keys = dh.getAllKeys();
        for( int key : keys )
        {
            DataObject dao = dh.getDao( key );
            // Invalid entries with the same name do not count, and the comparison ignores case. As
            // a side effect, a match is selected in the data handler.
            if( name.equalsIgnoreCase( dao.getDisplayString() ) && dao.isValid() )
            {
                getInternDataHandler().moveTo( dao );
                return false;
            }
        }
        return true;
    }

    /**
     * Muss für alle TimeDialogen geschrieben werden
     * 
     * @param list the list
     */
    public void timeProcessPut(Properties list)
    {
    }

    /**
     * Muss für alle TimeDialogen geschrieben werden
     * 
     * @param answers the answers
     */
    public void timeProcessGet(Properties answers)
    {
    }

    /**
     * Markiert die änderung als fakt
     */
    public void fieldValueChanged( Changeable field )
    {
    }

    /**
     * Dialog wird geschlossen.
     * 
     * @param cancel <CODE>true</CODE> nichts speichern
     * @param internAction Abbruch vom Toolbutton ?
     * @return <CODE>true</CODE> standardmäßig
     */
    @Override
    public boolean handleDialogClose( boolean cancel, boolean internAction )
    {
        return true;
    }

    /**
     * Wird gebraucht, damit Dialoge warnen können, daß der User seine Änderung vor einer Aktion sichern seollte.
     * 
     * @param closeAction the close action
     * @return true, wenn die Änderung gesichert werden konnte
     */
    public boolean handleDialogChange( boolean closeAction )
    {
        return true;
    }

    /**
     * Übernimmt Änderungen. Standardmäßig leer.
     * 
     * @param werte the time values
     */
    public void realiseChanges( int[] werte )
    {
    }

    /**
     * @return <CODE>false</CODE>, standardmäßig nicht änderbar
     */
    public boolean isUserChangeable( )
    {
        return false;
    }

    /**
     * Erzeugt den Baum und die ScrollPane dazu.
     * 
     * @param rootNode der rootnode.
     * @param setSinleSelection gibt an, ob nur eine Einzelselektion möglich ist.
     * @return die ScrollPane mit dem Baum
     */
    protected JScrollPane initTree( MutableTreeNode rootNode, boolean setSinleSelection )
    {
        // This replaces any tree set before; expand, collapse and handlePopupEvent all act on the
        // new one.
        tree = new UniqueListenersTree( rootNode );
        tree.setName( "helpDeskDialogTree" );
        tree.setBorder( UtilFunctions.EMPTY_TREE_BORDER );
        if( setSinleSelection )
        {
            tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        }
        tree.setCellRenderer( new TreeNodeRenderer() );
        JScrollPane treePane = new JScrollPane( tree );
        treePane.setMinimumSize( TREEPANEMINSIZE );
        // Preferred size is 200 by 200, while the minimum of 40 by 20 lets the surrounding layout
        // shrink it much further.
        treePane.setPreferredSize( new Dimension( 200, 200 ) );
        return treePane;

    }

    /**
     * Stellt sicher, das der Inhalt des Dialogs gespeichert wird.
     * 
     * @param supressEndBox the supress end box
     */
    public void finish( boolean supressEndBox )
    {
    }

    /**
     * Wirkt auf einen normalen Baum.
     */
    @Override
    public void expand( )
    {
        // Does nothing when the dialog has no tree.
        if( tree != null )
        {
            ComponentAdjustment.expandAllTreeNodes( tree );
        }
    }

    /**
     * Wirkt auf einen normalen Baum.
     */
    @Override
    public void collapse( )
    {
        if( tree != null )
        {
            ComponentAdjustment.colapseAllTreeNodes( tree );
        }
    }

    /**
     * Bildet ab, welcher bit gesetze wurde.
     * 
     * @param bit the <CODE>int</CODE> object.
     * @param list the property liste
     */
    public static void setOptionChange( Properties list, int bit )
    {
        // A missing property counts as 0. A non-numeric value throws NumberFormatException.
        String value = list.getProperty( "ALG_EINSTELLUNGEN", "0" );
        int currentValue = Integer.parseInt( value.toString() );
        // Bits only accumulate here and are never cleared. Example: "5" with KATEGORIE_BIT 0x08
        // becomes "13".
        currentValue |= bit;
        value = String.valueOf( currentValue );
        list.setProperty( "ALG_EINSTELLUNGEN", value );
    }

    /**
     * Liefert die Optionen für die Felder, alle editierbar oder alle nicht editierbar.
     * 
     * @param length Anzahl der Parameter
     * @param editable ob die Felder editierbar sind
     * @return int[], wie DB - Felder (true = 0)
     */
    public static int[] getOptions( int length, boolean editable )
    {
        // Each call returns a new array with 0 in every entry when editable, otherwise 32. Length
        // 0 gives an empty array.
        int[] options = new int[length];
        for( int i = 0; i < length; i++ )
        {
            if( editable )
            {
                options[i] = 0;
            }
            else
            {
                options[i] = 32;
            }
        }
        return options;
    }

    protected void addWbTextToPane( String text, boolean plaintext, SimpleEditor editor )
    {
        StringBuffer buf = new StringBuffer();
        // Plain text is kept only when the editor is not in HTML mode. Otherwise the HTML branch
        // runs and plaintext is forced to false, so setText receives true for HTML.
        if( plaintext && !editor.isHtml() )
        {
            String existing = editor.getText();
            if( existing.length() > 0 )
            {
                // Existing text is separated from the imported solution by a blank line here, and
                // by two <br> in the HTML branch.
                buf.append( existing ).append( "\n\n" );
            }
            buf.append( HelpDeskClient.getTranslation( "wbImportLoesung" ) ).append( "\n" );
            buf.append( HtmlConverter.html2text( text ) );
        }
        else
        {
            if( UtilSpellAndEditor.containsText( editor ) )
            {
                if( editor.isHtml() )
                {
                    buf.append( editor.getText() );
                }
                else
                {
                    // The content of a plain text editor is converted with the editor's own font,
                    // so it matches the HTML that follows.
                    buf.append( HtmlConverter.text2html( editor.getText(), editor.getFont() ) );
                }
                buf.append( "<br><br>" );
            }
            buf.append( HelpDeskClient.getTranslation( "wbImportLoesung" ) ).append( "<br>" );
            buf.append( text );
            plaintext = false;
        }
        editor.setText( buf.toString(), !plaintext );
    }

    /**
     * Testet, ob das Feld ausgeblendet werden kann.
     * 
     * @param field the field
     * @return true alles erlaubt
     */
    public boolean canHideField( DbFieldValues field )
    {
        return true;
    }

    /**
     * @param pst vorbereitet statement
     * @return true wenn ein statement ausgeführt wurde
     * @throws SQLException
     */
    protected boolean executePreparedStatement( CommandHandler.PreparedStatementWrapper pst ) throws SQLException
    {
        boolean changes = false;
        // A null statement means nothing runs, and the result is false. Errors while closing are
        // ignored.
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
                catch( Throwable t )
                {
                    // ignorieren
                }
            }
        }
        return changes;
    }

    /**
     * Führt einen Workflow aus. Standardmäßig leer.
     * 
     * @param id, Nummer des Workflows
     * @param wfAnwendenDialog for getting all relevant data
     */
    public void executeWorkflow( int id, Anwenden wfAnwendenDialog )
    {

    }

    public void toggleToolbar( )
    {
    }

    @Override
    public void popupMenuWillBecomeVisible( PopupMenuEvent e )
    {
    }

    @Override
    public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
    {
    }

    @Override
    public void popupMenuCanceled( PopupMenuEvent e )
    {
    }

    /**
     * Delegates the command to the intern data handler
     * 
     * @param command the command
     */
    @Override
    public void handleMoveCommands( String command )
    {
        // Requires an intern data handler. Positions are passed on unchecked: MOVE_PREVIOUS at
        // position 0 asks moveTo for position -1.
        if( "BUTTON_MOVE_FIRST".equals( command ) )
        {
            internDataHandler.moveTo( 0 );
        }
        else if( "BUTTON_MOVE_PREVIOUS".equals( command ) )
        {
            int pos = internDataHandler.getPosition();
            internDataHandler.moveTo( pos - 1 );
        }
        else if( "BUTTON_MOVE_NEXT".equals( command ) )
        {
            int pos = internDataHandler.getPosition();
            internDataHandler.moveTo( pos + 1 );
        }
        else if( "BUTTON_MOVE_LAST".equals( command ) )
        {
            internDataHandler.moveTo( internDataHandler.getItemCount() - 1 );
        }

        // The button state is refreshed after every command, including an unknown one.
        getController().setMoveButtonState( getMoveButtonPositions() );
    }

    /**
     * @return a Popup with rename, new and delete
     */
    protected JPopupMenu getEditPopup( )
    {
        JPopupMenu treePopup = new JPopupMenu();
        JMenuItem menItem = new JMenuItem( new EditAction( HelpDeskDialog.COMMAND_RENAME ) );
        // Item names equal the command constants, so the items can be found by name.
        menItem.setName( HelpDeskDialog.COMMAND_RENAME );
        menItem.setIcon( ResourceCache.getResourceImage( "ticket_edit_16.gif" ) );
        treePopup.add( menItem );

        menItem = new JMenuItem( new EditAction( HelpDeskDialog.COMMAND_NEW ) );
        menItem.setName( HelpDeskDialog.COMMAND_NEW );
        menItem.setIcon( ResourceCache.getResourceImage( "new_16.gif" ) );
        treePopup.add( menItem );

        menItem = new JMenuItem( new EditAction( HelpDeskDialog.COMMAND_DELETE ) );
        menItem.setName( HelpDeskDialog.COMMAND_DELETE );
        menItem.setIcon( ResourceCache.getResourceImage( "delete_16.gif" ) );
        treePopup.add( menItem );
        return treePopup;
    }

    /**
     * Liefert die Dialogcodes, in denen die Werte des Feldes definiert werden.
     * 
     * @param key .
     * @return String-array fuer zuzuweisenenden Dialog
     */
    public static String[] getDialog( String key )
    {
        String[] retval;
        retval = new String[1];

        // Keys match with exact case. An unknown key gives a one-element array holding null, never
        // a null array. "Status" is the only key that maps to two dialogs.
        if( "GebID".equals( key ) )
        {
            //Ort
            retval[0] = DEFINITION_ORTE;
        }
        else if( "PriID".equals( key ) )
        {
            //prio
            retval[0] = DEFINITION_PRIORITAETEN;
        }
        else if( "Betreff".equals( key ) )
        {
            //Betreff
            retval[0] = DEFINITION_KATEGORIEN;
        }
        else if( "KlaID".equals( key ) )
        {
            //Klassifizierung
            retval[0] = DEFINITION_KLASSIFIZIERUNG;
        }
        else if( "ResID".equals( key ) )
        {
            // resource
            retval[0] = RESOURCEN;
        }
        else if( "BgrID".equals( key ) )
        {
            // Benutzergruppe
            retval[0] = BENUTZERGRUPPEN;
        }
        else if( "Status".equals( key ) )
        {
            // Status und Aktionen
            retval = new String[2];
            retval[0] = DEFINITION_STATUS;
            retval[1] = DEFINITION_AKTIONEN;
            return retval;
        }
        return retval;
    }

    /**
     * @return the popup listener
     */
    protected PopupListener getPopupListener( )
    {
        if( poplist == null )
        {
            poplist = new PopupListener();
        }
        return poplist;
    }

    /**
     * Leitet Popup-Trigger an handlePopupEvent weiter.
     */
    public class PopupListener extends MouseAdapter
    {
        /**
         * @param e the <CODE>MouseEvent</CODE> object.
         */
        @Override
        public void mousePressed( MouseEvent e )
        {
            // Both press and release are checked because platforms differ in which of the two
            // events is the popup trigger.
            maybeShowPopup( e );
        }

        /**
         * @param e the <CODE>MouseEvent</CODE> object.
         */
        @Override
        public void mouseReleased( MouseEvent e )
        {
            maybeShowPopup( e );
        }

        /**
         * @param e the <CODE>MouseEvent</CODE> object.
         */
        private void maybeShowPopup( MouseEvent e )
        {
            if( e.isPopupTrigger() )
            {
                handlePopupEvent( e );
            }
        }
    }

    /**
     * @return the no defined value DataObject
     */
    protected static DataObject getNotDefinedValue( )
    {
        // The value is created once and shared by all dialogs. It has key 0, and its label is
        // translated on first use.
        if( noValue == null )
        {
            noValue = new DataObject( 0, HelpDeskClient.getTranslation( "noVal" ), 0, null );
        }
        return noValue;
    }

    /**
     * Aktion für die Einträge des Bearbeiten-Popups.
     */
    protected class EditAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;
        private String command;

        /**
         * Constructor.
         * 
         * @param cmd das Kommando, zugleich der Übersetzungsschlüssel
         */
        public EditAction( String cmd )
        {
            // The command also serves as the translation key for the label.
            super( HelpDeskClient.getTranslation( cmd ) );
            command = cmd;
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Any command other than new and delete falls through to rename.
            if( COMMAND_NEW.equals( command ) )
            {
                neuMenuCommand();
            }
            else if( COMMAND_DELETE.equals( command ) )
            {
                delete();
            }
            else
            {
                rename();
            }
        }
    }

    public String[] getHighlightList( )
    {
        return null;
    }

    public HelpDeskClient getStartClass( )
    {
        return startClass;
    }

    protected void setDefaultFocusableComponent( JComponent defaultFocusComponent )
    {
        focusableComponent = defaultFocusComponent;
    }

    /**
     * Setzt den Fokus, wenn kein Fenster aktiv ist oder das aktive Fenster diesen Dialog enthält.
     */
    protected void handleFocusation( )
    {
        Window activeWindow = null;
        Window[] wnds = Window.getWindows();
        for( Window window : wnds )
        {
            // If several windows report themselves active, the last one found counts.
            if( window.isActive() )
            {
                activeWindow = window;
            }
        }
        // Focus is taken only when no window is active or the active one contains this dialog, so
        // a dialog that finishes loading in the background does not pull focus from another
        // window.
        if( activeWindow == null || activeWindow.isAncestorOf( this ) )
        {
            requestFocusInWindow();
            // The preferred component gets focus only once it is showing; otherwise focus stays on
            // the dialog.
            if( focusableComponent != null && focusableComponent.isShowing() )
            {
                focusableComponent.requestFocus();
            }
        }
    }

    public DataEditHandler getInternDataHandler( )
    {
        return internDataHandler;
    }

    public void setInternDataHandler( DataEditHandler internDataHandler )
    {
        this.internDataHandler = internDataHandler;
    }

    @Override
    public int getDefaultButtons( )
    {
        return default_buttons;
    }

    public void setDefaultButtons( int default_buttons )
    {
        this.default_buttons = default_buttons;
    }

    public JTree getTree( )
    {
        return tree;
    }

    public void setTree( JTree tree )
    {
        this.tree = tree;
    }

    @Override
    public Optionen getController( )
    {
        // The cast throws ClassCastException if the controller is not an Optionen.
        return (Optionen)super.getController();
    }

    /**
     * Erzeugt einen Betreff aus dem Text: bis zum ersten Zeilenumbruch, höchstens laenge Zeichen, sonst am letzten
     * Leerzeichen abgeschnitten.
     * 
     * @param text der Text
     * @param html ob der Text HTML ist
     * @param laenge maximale Länge
     * @return der Betreff, leer wenn laenge nicht positiv
     */
    public static String getDefaultBetreff( String text, boolean html, int laenge )
    {
        if( laenge > 0 )
        {
            // HTML is reduced to text first, so tags never count toward the length limit.
            text = html ? HtmlConverter.html2text( text ).trim() : text.trim();
            int zeilenUmbruch = text.indexOf( '\n' );
            if( zeilenUmbruch > -1 )
            {
                int len = text.length();
                // With a line break, the subject ends at the first break or after laenge
                // characters, whichever comes first, and is not cut back to a word boundary.
                // Example: "Printer broken\nDetails" with laenge 40 gives "Printer broken".
                if( zeilenUmbruch < laenge )
                {
                    laenge = zeilenUmbruch;
                }
                if( len > laenge )
                {
                    len = laenge;
                }
                // Characters below a space, such as a tab or a carriage return just before the
                // break, become spaces and are trimmed off at the ends.
                char[] chars = new char[len];
                for( int i = 0; i < len; i++ )
                {
                    // Steuerzeichen durch Leerzeichen ersetzen
                    if( text.charAt( i ) < ' ' )
                    {
                        chars[i] = ' ';
                    }
                    else
                    {
                        chars[i] = text.charAt( i );
                    }
                }
                text = new String( chars ).trim();
            }
            else
            {
                // Text of at most laenge characters is kept whole.
                if( text.length() <= laenge )
                {
                    return text;
                }
                text = text.substring( 0, laenge );
                // Example without a break: "Monitor flickers badly" with laenge 15 is cut to
                // "Monitor flicker" and then to "Monitor". If there is no space, the hard cut at
                // laenge stays.
                laenge = text.lastIndexOf( ' ' );
                if( laenge > -1 )
                {
                    return text.substring( 0, laenge );
                }
            }
            return text;
        }
        return "";
    }

    /**
     * Zeigt ein Popup an.
     */
    protected class PopupShow implements Runnable
    {
        private MouseEvent evt;
        private JPopupMenu popup;

        /**
         * Constructor.
         * 
         * @param e the <CODE>MouseEvent</CODE> object.
         */
        protected PopupShow( MouseEvent e, JPopupMenu popup )
        {
            evt = e;
            this.popup = popup;
        }

        @Override
        public void run( )
        {
            // The coordinates are relative to the event source, which must be a Component.
            popup.show( (Component)evt.getSource(), evt.getX(), evt.getY() );
        }
    }

    /**
     * Ruft handlePopupEvent erneut mit dem Event auf.
     */
    protected class PopupTriggerAgain implements Runnable
    {
        private MouseEvent evt;

        /**
         * Constructor.
         * 
         * @param e the <CODE>MouseEvent</CODE> object.
         */
        protected PopupTriggerAgain( MouseEvent e )
        {
            evt = e;
        }

        @Override
        public void run( )
        {
            handlePopupEvent( evt );
        }
    }

    /**
     * Führt die Workflowschritte aus und fügt eine Realisierung zum Ticket hinzu.
     * 
     * @param wfAnwendenDialog ...
     * @param actWf ...
     * @param usrid ...
     * @param ticketId ...
     * @param type ...
     * @return die erzeugte Realisierung
     * @throws Exception ?
     */
    protected ReaStep writeWorkflowSteps( Anwenden wfAnwendenDialog, ActionModel actWf,
            Object usrid, int ticketId, String type ) throws Exception
    {
        CommandHandler.PreparedStatementWrapper pst = null;
        ResultSet rs = null;
        try
        {
            DefaultTableModel tableModel = wfAnwendenDialog.getTableData();
            String prefix = wfAnwendenDialog.getPrefix();
            String wfname = wfAnwendenDialog.getWfName();

            // The linking choice is passed as 1 or 0.
            pst = getStartClass().getWorkflowStatement( usrid,
                    new Integer( ticketId ),
                    wfAnwendenDialog.getLinking() ? 1 : 0,
                    wfAnwendenDialog.getWfName(),
                    wfAnwendenDialog.getWfId() );
            rs = pst.executeQuery();
            // Every row must hold a WorkflowStep in column 0. All steps share the same ResultSet
            // and run in row order.
            for( int i = 0; i < tableModel.getRowCount(); i++ )
            {
                ( (WorkflowStep)tableModel.getValueAt( i, 0 ) ).execute( rs, prefix, type );
            }
            // The realization is added only after all steps have run; an exception from a step
            // leaves the ticket without it.
            ReaStep step = new ReaStep( getStartClass(), this, -1, wfname,
                    null, false, true, false, actWf, null, null, null, null, null, null, null,
                    null, 0 );
            getStartClass().getMainTabPanel().addRealisierung( this,
                    ticketId, false, false, null, step );
            return step;
        }
        finally
        {
            // The result set is closed before the statement on every path, and errors while
            // closing are ignored.
            if( rs != null )
            {
                try
                {
                    rs.close();
                }
                catch( Throwable t )
                {
                    // ignorieren
                }
            }
            if( pst != null )
            {
                try
                {
                    pst.close();
                }
                catch( Throwable t )
                {
                    // ignorieren
                }
            }
        }
    }

    protected int getColumnForName( String name )
    {
        // The key is "table.column" with exact case, e.g. "tblBuendel.BunFeld1" gives 14. Unknown
        // names give -1.
        Integer id = nameIdMapping.get( name );

        if( id != null )
        {
            return id;
        }

        return -1; // undefined
    }
}
