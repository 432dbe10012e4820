/*
 * Shows, for a key value taken from the parent dialog or from client properties, a tree of the
 * matching device records and an editable field panel for the selected device. init builds the
 * tree, the field container bound to a DataEditHandler and the popup menu; it needs ausleseFeld
 * and suchFeld, set either by setValues beforehand or by the fallback in init. valueChanged(int)
 * turns the key into a Where clause, runs the "GeraeteBestandSelect" statement and lets
 * buildTreeStructure nest the rows by ParentID. Reloads are deferred while the panel is hidden
 * (newValueAvailable) and happen when stateChanged sees the enclosing JTabbedPane select it.
 * Selecting a node loads that device. Popup items copy a field into the parent dialog, copy the
 * device data as HTML to the clipboard, or open the device.
 */
package addons;

import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.components.tree.TreeNodeRenderer;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.db.FieldUtilFunctions;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.plugin.LazyIcon;
import com.inet.helpdesk.plugin.LazyLoadingListener;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.util.Addon;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.ComponentAdjustment;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Klasse zum Nachschlagen der einer Organisation bzw. einem User zugeordneten Geräte
 * bzw. eigenen Geräte.
 */

public class UserGeraeteMapping extends JPanel implements ActionListener, ChangeListener, TreeSelectionListener, Addon, LazyLoadingListener, ClipboardOwner {

	private static final long serialVersionUID = 1L;

	/**
	 * Reload levels for valueChanged(int): below VALUE_CHANGE an unchanged key string skips the
	 * query, and only FORCE_CHANGE reloads while the panel is not showing.
	 */
	private final static int SIMPLE_VALUE_CHANGE=0,VALUE_CHANGE=1,FORCE_CHANGE=2;

    /**
     * Column descriptors handed to the field container in init; entry i belongs to OPTIONS[i], so
     * both arrays must keep the same length and order.
     */
    final static String[][] DB_COLUMN_NAMES = {
        HelpDeskDialog.TBLGER_BEZE,
        HelpDeskDialog.TBLGER_KAUF,
        HelpDeskDialog.TBLGER_COMPI,
        HelpDeskDialog.TBLGER_PREIS,
        HelpDeskDialog.TBLGER_SERIE,
        HelpDeskDialog.TBLGER_ANLNR,
        HelpDeskDialog.TBLGER_GEB,
        HelpDeskDialog.TBLGER_ZIMMER,
        HelpDeskDialog.TBLGER_SLA,
        HelpDeskDialog.TBLGER_GEWAEHR,
        HelpDeskDialog.TBLGER_KST,
        HelpDeskDialog.TBLGER_RECH,
        HelpDeskDialog.TBLGER_GER1,
        HelpDeskDialog.TBLGER_GER2,
        HelpDeskDialog.TBLGER_GER3,
        HelpDeskDialog.TBLGER_GER4,
        HelpDeskDialog.TBLGER_GER5,
        HelpDeskDialog.TBLGER_GER6,
        HelpDeskDialog.TBLGER_GER7,
        HelpDeskDialog.TBLGER_GER8,
        HelpDeskDialog.TBLGER_GER9,
        HelpDeskDialog.TBLGER_DESC
    };

    /**
     * Per-field state flags matched by index to DB_COLUMN_NAMES. In init, for a user without
     * update rights, every entry without the value 4 gets 16 added, e.g. index 2 goes from 0 to 16
     * while index 0 stays 4.
     */
    final static int OPTIONS[] = {
        4,
        4,
        0,
        4,
        4,
        0,
        4,
        4,
        4,
        0,
        4,
        4,
        0,
        0,
        4,
        4,
        4,
        4,
        4,
        4,
        4,
        0
    };

    /**
     * Action commands of the two fixed popup items; transfer items use the column name as their
     * command and fall through to the last branch of actionPerformed.
     */
    private static String SHOW_DEVICE = "GerBest";
    private static String COPY_DEVICE_DATA = "CopyGerData";

	private DataEditHandler deviceData;

	private JSplitPane horizontalSplit;
	private FieldContainer gerFields;
	private JTree tree;

	private HelpDeskClient instance;
	private HelpDeskDialog parentDialog;
	private String suchFeld;
	private String[] ausleseFeld;
	private int expandComperator;
	/**
	 * User object of the tree root; its display string is rewritten after each load with the
	 * device count.
	 */
	private DataObject userNodeDataObject;
    private DbFieldValues sourceField,ident;
    /**
     * Last key read for the query; stateChanged compares it with the current source value to
     * decide on a forced reload.
     */
    private Object keyValue;
    /**
     * dividerToSet makes the divider placement happen on the first showing only; newValueAvailable
     * records that a reload was skipped while hidden.
     */
    private boolean dividerToSet = true, newValueAvailable = true;
	private JPopupMenu treePopup;
    /**
     * Key string of the last query, so a repeated valueChanged with the same key and a low reload
     * level can skip the database.
     */
    private String currentExecutedString = "";
    /**
     * Key of the last selected device, used to reselect it after the tree is rebuilt; -1 means
     * none.
     */
    private int currentDeviceKey = -1;
    private JMenu transfer;

    /**
     * Copied from the editability of the parent's TBLAUF_SPEZ field and used to enable the
     * transfer submenu.
     */
    private boolean editableOrderContent= true;
    private JTabbedPane tab;


    /**
     * Set from privilege 260 in init; gates the show-device popup item and the attachment overlay
     * on tree icons.
     */
    private boolean gotInventoryPermissions=false;


	/**
	 * BorderLayout so that init can place the split pane in the centre.
	 */
	public UserGeraeteMapping() {
		setLayout(new BorderLayout());
	}

	/**
	 * setzt z.B. über einen Konstruktor-Umweg die Konfiguration des Tabs
	 */

	private void setConfiguration(String value) {

		// Splits at the first ';': a value "A;B" gives the read field "A" and the search field
		// "B". Without ';' or on null nothing is set, and the expand option is fixed to 2097152.
		if ((value != null) && (value.indexOf(';') > -1)) {
			setValues(	HelpDeskClient.getCaseSensitivFieldName(value.substring(0, value.indexOf(';'))),
				    	HelpDeskClient.getCaseSensitivFieldName(value.substring(value.indexOf(';') + 1)),
						2097152);
		}
	}

	public void setValues(String in, String set, int expValue) {
		// The read field string becomes a name array; element 1 is later used as a client property
		// name when there is no parent dialog.
		ausleseFeld = FieldUtilFunctions.getNames(in);
		suchFeld = set;
		expandComperator = expValue;
	}

	/********************************************************************************************
		Addon spezifische Methoden
	*********************************************************************************************/

	/**
	 * Liefert die Komponente, welche angezeigt werden soll
	 */

	public JComponent getComponent(int requestedTyp, ImageIcon icon, String tooltip) throws Exception {
		// Only type 4 is served; any other request fails.
		if (requestedTyp != 4)
			throw new Exception("Unsupported configuration typ");
		return this;
	}

	/**
	 * Prüft die Konfiguration des Tabs; für dieses Tab ist nichts zu prüfen.
	 */
	public void checkConfiguration(HelpDeskDialog parentDialog) throws IllegalArgumentException {
	}

	/********************************************************************************************
		Ende Addon spezifische Methoden
	*********************************************************************************************/

    public void init(HelpDeskClient instanceVar, HelpDeskDialog parDlg, String additinalSettings) {
		this.instance = instanceVar;
		gotInventoryPermissions = instanceVar.hasPrivilege(260);
		// Loads the values for the device name field on a background thread so init does not wait
		// for them.
		instance.startThread(new Runnable() { public void run() {
			DbFieldValuesFactory.getValuesForField(instance, "GerBezeichnung", "GeraeteNamen",true,false);
		}});
		// Caches initialisieren
		CachedDataDisposer cache = instanceVar.getDataCache();
		// Prepares four cache handlers; handler 9 is read later to turn device type IDs into icons
		// and type names.
		cache.initDataHandler(14, false);
		cache.initDataHandler(15, false);
		cache.initDataHandler(10, false);
		cache.initDataHandler(9, false);

		this.parentDialog = parDlg;

		// ausleseFeld is still null when setValues was not called, so the settings string from
		// init is parsed instead.
		if (ausleseFeld == null) {
			// Componente wurde über Konstruktor gestartet, also fallback
			setConfiguration(additinalSettings);
		}

		// Root key -1: selecting the root runs deviceData.execute(-1) and resets currentDeviceKey.
		userNodeDataObject = new DataObject(-1, "", 0, ResourceCache.getResourceImage("user_options_16.gif"));
		DefaultMutableTreeNode wurzel = new DefaultMutableTreeNode(userNodeDataObject);

		// Baum Initialisieren
		tree = new JTree(wurzel);
        tree.setName("userDevicesTree");
        tree.setBorder(UtilFunctions.EMPTY_TREE_BORDER);
		tree.setCellRenderer(new TreeNodeRenderer());
		JScrollPane treePane = new JScrollPane(tree);
		treePane.setMinimumSize(new Dimension(20,20));

		// Editierrechte des Users prüfen
		boolean updateable = (((instance.getPrivileges()&4) != 0) && ((instance.getPrivileges()&0x100) == 0));
		// Works on a copy so the shared static OPTIONS keeps its values for other instances.
		int[] options = OPTIONS.clone();
		if (!updateable) {
			int value;
			for (int i=0; i<options.length; i++) {
				value = options[i];
				if ((value&4) == 0)
					// Felder ohne gesetztes Bit 4 zusätzlich markieren
					options[i]+=16;
			}
		}

		// Geräte-Feldlabels
		gerFields = new FieldContainer(parDlg);
		gerFields.setStates(options, null, 0);
		gerFields.initDataFields(instanceVar, DB_COLUMN_NAMES, 1);


		// Split zwischen Baum und Feldern
		horizontalSplit = new JSplitPane();
		horizontalSplit.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
		horizontalSplit.add(treePane, JSplitPane.LEFT);
		gerFields.setBorder(UtilFunctions.DIALOG_LEFT_BORDER);
		horizontalSplit.add(gerFields, JSplitPane.RIGHT);
		horizontalSplit.setResizeWeight(0.25);
		add("Center", horizontalSplit);

		// Der eigentliche Dateneditierer
		deviceData = new DataEditHandler(instance, "GeraeteBestand", null, updateable, null);
		gerFields.setFieldHandler(deviceData);

		// PopUpMenu für die Daten
		treePopup = new JPopupMenu();
        transfer = new JMenu(HelpDeskClient.getCombinedTranslation("Transfer", instance.getInstanceProperty("xSetx13")));
        transfer.setName("TransferMenu");
		treePopup.add(transfer);

		DbFieldValues[] fields = gerFields.getFields();
		JMenuItem menItem;

		// Only visible fields with a field type below 2 become transfer items; the column name as
		// command lets actionPerformed look the field up again.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].isVisible() && (fields[i].getFieldTyp() < 2)) {
				menItem = new JMenuItem(fields[i].getLabelText(), null);
				menItem.setActionCommand(fields[i].getColumnName());
				menItem.addActionListener(this);
				transfer.add(menItem);
			}
		}

        JMenuItem menCopyAllData = new JMenuItem(HelpDeskClient.getTranslation("CopyDeviceData"), null);
        menCopyAllData.setName("CopyAllDeviceData");
        menCopyAllData.setActionCommand(COPY_DEVICE_DATA);
        menCopyAllData.addActionListener(this);
		treePopup.add(menCopyAllData);

		// The separator and show-device item exist only with inventory permission, so the popup
		// has two or four entries.
		if (gotInventoryPermissions) {
			treePopup.addSeparator();
			// PopUp für die Geräte am User
			menItem = new JMenuItem("..."+instanceVar.getInstanceProperty("xSetx106")+"...", null);
			menItem.setActionCommand(SHOW_DEVICE);
			menItem.addActionListener(this);
			treePopup.add(menItem);
		}

		tree.add(treePopup);

		// The listener checks both press and release because Swing platforms report the popup
		// trigger on different events.
		tree.addMouseListener(new PopupListener());
		tree.addTreeSelectionListener(this);

		// Puts the handler into its initial state before any device is loaded.
		try {
			deviceData.postChange(false);
		} catch (Exception er) {
			HelpDeskClient.stacktraceOut(er,"Initialisieren",instance);
		}
	}


	/********************************************************************************************
			Event-Handling
	*********************************************************************************************/


	public void valueChanged(TreeSelectionEvent evt) {
		// Pending edits of the previous device are saved or dropped first; only then is the new
		// node's key stored and executed.
		try {
			// Erstmal die geänderten Daten behandeln, wenn welche vorliegen
            handleUnsavedChanges();
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getPath().getLastPathComponent();
			DataObject dao = (DataObject) node.getUserObject();

			deviceData.execute(new Integer(currentDeviceKey = dao.key));
		} catch (Exception er) {
			HelpDeskClient.stacktraceOut(er,"Daten laden",instance);
		}
	}


    /**
     * Codes 1 to 3 trigger a reload at the matching level, 4 only handles unsaved edits, and other
     * codes are ignored.
     */
    public void dataChanged(int how) {
        switch (how) {
            case 1:
                valueChanged(SIMPLE_VALUE_CHANGE);
            break;
            case 2:
            case 3:
                valueChanged(VALUE_CHANGE);
            break;
            case 4:
                handleUnsavedChanges();
        }
    }

    /**
     * Prompts only when the handler reports changes; the OK_OPTION test equals YES in a YES_NO
     * dialog. Yes writes the changes, No calls postChange(true), and errors are logged rather than
     * thrown.
     */
    private void handleUnsavedChanges() {
        try {
            if (deviceData.isChanged()) {
                if (JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgSave"),
                                                      HelpDeskClient.getTranslation("GerDaten"),
                                                      JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
                    deviceData.updateChanges();
                } else {
                    deviceData.postChange(true);
                }
            }
        } catch (Exception er) {
            HelpDeskClient.stacktraceOut(er,"Daten laden",instance);
        }
    }

	public void valueChanged(int reloadforced) {
		// Hidden and not forced: only flag the change and return; stateChanged reloads once the
		// tab is shown.
		if ((!isShowing()) && (reloadforced < FORCE_CHANGE)) {
            newValueAvailable = true;
            return;
        }
        String baseDisplayString;


		// With a parent dialog the label uses tblUser.Username and the key comes from the read
		// field, whose DbFieldValues is looked up once and cached in sourceField.
		if (parentDialog != null) {
            baseDisplayString = (String) parentDialog.getFieldValue(new String[] {"tblUser", "Username"});
			if (sourceField == null) {
				sourceField = parentDialog.getField(ausleseFeld);
            }
			if (sourceField != null) {
				keyValue = sourceField.getValue();
			} else {
				keyValue = parentDialog.getFieldValue(ausleseFeld);
			}

            ident = parentDialog.getField(HelpDeskDialog.TBLAUF_SPEZ);
            if (ident != null)
                editableOrderContent = ident.isEditable();
		} else {
            // Without a parent dialog the key is read from the client property only once; later
            // calls keep it and use an empty label.
            if (keyValue == null) {
                baseDisplayString = instance.getUserDisplayName();
                keyValue = instance.getInstanceProperty(ausleseFeld[1], "");
            } else {
                baseDisplayString = "";
            }
		}
        JJResultSet rs=null;
        CommandHandler.PreparedStatementWrapper pst = null;
        try {

			String str = "";
            // Key to string: a DataObject gives its key unless that is -333; any other value is
            // trimmed and also stored back as a String; null falls back to UsrId of the dialog's
            // current record. E.g. a DataObject with key 57 gives "57", later used unquoted.
            if ((keyValue instanceof DataObject) && (((DataObject) keyValue).key != -333)) {
                str = String.valueOf(((DataObject) keyValue).key);
            } else if (keyValue != null) {
                keyValue = str = keyValue.toString().trim();
            } else if (parentDialog.getInternDataHandler().getResultSet() != null) {
                int usrId = parentDialog.getInternDataHandler().getResultSetInt("UsrId", -1);
                if (usrId != -1) {
                    str = ""+usrId;
                    keyValue = Integer.valueOf(usrId);
                } else {
                    str = "";
                }
            }


            // Same key at a low reload level: pending edits are written without asking and the
            // tree is kept. The return passes the finally block but skips the reset of
            // newValueAvailable.
            if ((reloadforced < VALUE_CHANGE) && str.equals(currentExecutedString)) {
                if (deviceData.isChanged()) {
                    deviceData.updateChanges();
                }
                return;
            }
            currentExecutedString = str;

            DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
            int anzahl;

            // An empty key clears the tree and gives a count of 0 without a query.
            if (str.length() > 0) {
                pst = instance.getCommandHandler().getPreparedStatement("HDS", "GeraeteBestandSelect", 1, false);

                // String keys are quoted with doubled single quotes. Example with search field X:
                // "a;b" gives "(X = 'a' OR X = 'b')", "ab%" gives "X LIKE 'ab%'", "ab" gives "X =
                // 'ab'". Other keys, such as a DataObject or Integer, are inserted unquoted.
                if (keyValue instanceof String) {
                    str = str.replace("'", "''");
                    if (str.indexOf(';') > -1) {
                        StringTokenizer tok = new StringTokenizer(str, ";");
                        StringBuffer strbuf = new StringBuffer();
                        strbuf.append('(').append(suchFeld);
                        strbuf.append(" = '").append(tok.nextToken()).append("'");
                        while (tok.hasMoreTokens()) {
                            strbuf.append(" OR ").append(suchFeld);
                            strbuf.append(" = '").append(tok.nextToken()).append("'");
                        }
                        strbuf.append(')');
                        pst.setObject("Where", strbuf.toString());
                    } else if (str.indexOf('%') > -1) {
                        pst.setObject("Where", suchFeld + " LIKE '" + str + "'");
                    } else {
                        pst.setObject("Where", suchFeld + " = '" + str + "'");
                    }
                } else {
                    pst.setObject("Where", suchFeld + " = " + str);
                }


                rs = pst.executeQuery();

                // Returns the number of rows read, which becomes the count in the root label.
                anzahl = buildTreeStructure(rs, root, instance, null, this);
            } else {
                // Daten löschen, da nichts vorhanden ist...
                root.removeAllChildren();
                anzahl = 0;
            }

            // E.g. user "Smith" with three rows shows "Smith (<translated Geraete>: 3)".
            userNodeDataObject.setDisplayString(baseDisplayString + " (" + HelpDeskClient.getTranslation("Geraete") + ": " + anzahl + ')');

            // The selection is cleared and a new model on the same root is set so the tree picks
            // up the rebuilt children; all nodes are expanded unless the expand option is set.
            tree.getSelectionModel().setSelectionPath(null);
            tree.setModel(new DefaultTreeModel(root, false));
            if (instance.isOptionSet(expandComperator) == false) {
                ComponentAdjustment.expandAllTreeNodes(tree);
            }
            DefaultMutableTreeNode node=null;
            // Reselects the last device if it is still in the result; if not, postChange(false) is
            // called instead.
            if (currentDeviceKey > 0) {
                node = findNode(root, currentDeviceKey);
            }
            if (node != null) {
                tree.getSelectionModel().setSelectionPath(new TreePath(node.getPath()));
                if (deviceData.isChanged()) {
                    deviceData.postChange(true);
                }
            } else {
                deviceData.postChange(false);
            }
        } catch (Exception e) {
            HelpDeskClient.stacktraceOut(e,"Daten laden",instance);
        } finally {
            if (rs!=null) {
                try {
                    rs.close();
                } catch (Throwable t) {}
            }
            if (pst!=null) {
                try {
                    pst.close();
                } catch (Throwable t) {}
            }
        }

		// Reached after a full run, also when an exception was logged, so a failed load still
		// clears the deferred-reload flag.
		newValueAvailable = false;
	}

    /**
     * Depth-first search over the children, returning the first node whose DataObject key equals
     * id, or null.
     */
    private DefaultMutableTreeNode findNode(DefaultMutableTreeNode parent, int id) {
        DefaultMutableTreeNode node;
        DefaultMutableTreeNode child;
        Object obj;
        for (int i = 0; i < parent.getChildCount(); i++) {
            node = (DefaultMutableTreeNode) parent.getChildAt(i);
            obj = node.getUserObject();
            if ((obj instanceof DataObject) && (((DataObject) obj).key == id)) {
                return node;
            } else if (node.getChildCount() > 0) {
                child = findNode(node, id);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

	/**
	 * Two passes: first every row becomes a node kept in list order and in a map by key, then each
	 * node is attached to the node of its ParentID or, if that parent is not among the rows, to
	 * the root. A null result set returns 0 and leaves the existing children in place.
	 */
	private int buildTreeStructure(JJResultSet rs, DefaultMutableTreeNode rootNode, HelpDeskClient instance, Object metaZuordnung, LazyLoadingListener waiting) throws SQLException {
        if (rs == null)
            return 0;
		Vector<SorterTreeNode> vec = null;
		TypespecificIntMap<SorterTreeNode> ihm = null;

		rootNode.removeAllChildren();

		// Geräte Typ holen
		DataHandler gerData = instance.getDataCache().getData(9, true);

        int resultCounter = 0;

		while (rs.next()) {
            resultCounter++;
			if (vec == null) {
				vec = new Vector<SorterTreeNode>();
				// Created lazily, so an empty result skips the second pass and leaves the root
				// without children.
				ihm = new TypespecificIntMap<SorterTreeNode>(16, 0.95f);
			}
			// Icon finden
			Object gerTypImage = null;
			// The icon is the first object of the type entry for GTyID in cache handler 9; a
			// missing type gives a null image key.
			if (gerData != null) {
				DataObject typDataObject = gerData.getDao(rs.getInt("GTyID"));
				if (typDataObject != null) {
					Object[] typeObjects = typDataObject.getObjects();
					if ((typeObjects != null) && (typeObjects.length > 0) && (typeObjects[0] != null)) {
						gerTypImage = typeObjects[0];
                    }
				}
			}

			Icon img = instance.getImage(gerTypImage);
			// A LazyIcon of width 1 gets this panel as listener, so loadingFinished repaints once
			// the real image is there.
			if ((img != null) && (img instanceof LazyIcon) && (img.getIconWidth() == 1)) {
				((LazyIcon) img).setWaiting(waiting);
			}

            // With inventory permission a positive Anzahl wraps the icon in an attachment overlay.
            if (gotInventoryPermissions && (rs.getInt("Anzahl") > 0)) {
                img = new AttachmentOverlayIcon(img);
            }

			DataObject geraetDao = new DataObject(	 rs.getInt("GerID"),
                                                     rs.getString("GerBezeichnung"),
                                                     1,
                                                     img);
			// Slot 0 of the object array carries the ParentID until the second pass reads it as a
			// Number.
			geraetDao.getObjects()[0] = rs.getObject("ParentID");
			geraetDao.setLinkedUserId(rs.getInt("UserID"));
			SorterTreeNode gerNode = new SorterTreeNode(geraetDao);
			vec.addElement(gerNode);
			ihm.put(geraetDao.key, gerNode);
		}

		if (vec != null) {
			SorterTreeNode gerNode, parentNode;
			DataObject geraetDao;
			for (int i = 0; i < vec.size(); i++) {
				gerNode = vec.elementAt(i);
				geraetDao = (DataObject) gerNode.getUserObject();
				parentNode = ihm.get(((Number)geraetDao.getObjects()[0]).intValue());

				if (parentNode != null)
					parentNode.add(gerNode);
				else
					rootNode.add(gerNode);
			}
		}
        return resultCounter;
	}

    /**
     * {@inheritDoc}
     */
	public void actionPerformed(ActionEvent evt) {
		// Three cases: show the current device, copy its data to the clipboard, or treat the
		// command as a column name to transfer.
		String command = evt.getActionCommand();
		if (SHOW_DEVICE.equals(command)) {
			instance.showDevice(((Number) deviceData.getCurrentKey()).intValue());
        } else if (COPY_DEVICE_DATA.equals(command)) {
            // Type ID of the loaded device, -1 when absent; it adds a bold type line only when
            // present.
            int typeID = deviceData.getResultSetInt(HelpDeskDialog.TBLGER_TYP[1], -1);
            StringBuilder buf = new StringBuilder();

                // The device name block comes first, ahead of the type line and the other fields.
                String[][] toRead = new String[1][2];
                toRead[0] = HelpDeskDialog.TBLGER_BEZE;
                buf.append(UtilFunctions.getFieldContent(toRead, deviceData));

            if (typeID > -1) {
                DataHandler gerData = instance.getDataCache().getData(9, true);
                DataObject dao = gerData.getDao(typeID);
                buf.append("<b>").append(HelpDeskClient.getTranslation("TYPE0")).append(":</b> ").append(dao.toString()).append("<br>");
            }

            // The order of these 19 entries is the order of the lines in the copied text.
            toRead = new String[19][2];
            toRead[0] = HelpDeskDialog.TBLGER_ANLNR;
            toRead[1] = HelpDeskDialog.TBLGER_KST;
            toRead[2] = HelpDeskDialog.TBLGER_GEB;
            toRead[3] = HelpDeskDialog.TBLGER_GER1;
            toRead[4] = HelpDeskDialog.TBLGER_ZIMMER;
            toRead[5] = HelpDeskDialog.TBLGER_COMPI;
            toRead[6] = HelpDeskDialog.TBLGER_SERIE;
            toRead[7] = HelpDeskDialog.TBLGER_PREIS;
            toRead[8] = HelpDeskDialog.TBLGER_RECH;
            toRead[9] = HelpDeskDialog.TBLGER_KAUF;
            toRead[10]= HelpDeskDialog.TBLGER_GEWAEHR;
            toRead[11] = HelpDeskDialog.TBLGER_GER2;
            toRead[12] = HelpDeskDialog.TBLGER_GER3;
            toRead[13] = HelpDeskDialog.TBLGER_GER4;
            toRead[14] = HelpDeskDialog.TBLGER_GER5;
            toRead[15] = HelpDeskDialog.TBLGER_GER6;
            toRead[16] = HelpDeskDialog.TBLGER_GER7;
            toRead[17] = HelpDeskDialog.TBLGER_GER8;
            toRead[18] = HelpDeskDialog.TBLGER_GER9;

            // The text is wrapped in html tags and offered through HtmlContent with this panel as
            // clipboard owner; failures are only logged.
            String aufText = "<html>"+ buf.toString() + UtilFunctions.getFieldContent(toRead, deviceData)+"</html>";
            try {
                Clipboard cb = getToolkit().getSystemClipboard();
                HtmlContent strDao = new HtmlContent(aufText);
                cb.setContents(strDao, this);
            } catch (Exception ex) {
                HelpDeskClient.stacktraceOut(ex, "TableCopyHandler", null);
            }
        } else {

			// Copies the chosen device field into the parent dialog's TBLAUF_SPEZ field, switches
			// to the main tab and, if the text field is showing, selects the whole copied text and
			// focuses it.
			DbFieldValues dbfv = parentDialog.getField(HelpDeskDialog.TBLAUF_SPEZ);

			String value = deviceData.getField(command).getStringValue();

			if (dbfv != null)
				dbfv.setInternValue(value, true);

			parentDialog.showMainTab();
			if (dbfv != null) {
				JTextField tf = dbfv.getTextField();
				if (tf.isShowing()) {
					if ((value != null) && (value.toString().length() > 0)) {
						tf.setSelectionStart(0);
						tf.setSelectionEnd(value.toString().length());
					}
					tf.requestFocus();
				}
			}
		}
	}

	/********************************************************************************************
			Ende Event-Handling
	*********************************************************************************************/


	/********************************************************************************************
			System-Methoden
	*********************************************************************************************/
	public void removeNotify() {
		// Closes the edit handler and detaches from the tab pane found in addNotify.
		super.removeNotify();
        deviceData.close();
        tab.removeChangeListener(this);
	}

	public void addNotify() {
		super.addNotify();
        registerShowListener();
	}

    /**
     * Registriert sich als ChangeListener am übergeordneten JTabbedPane
     */
    private void registerShowListener() {
        // Walks up the parents to the first JTabbedPane and listens to its tab changes.
        Container conti = getParent();
        while ((conti != null) && (conti instanceof JTabbedPane) == false) {
            conti = conti.getParent();
        }
        tab = (JTabbedPane) conti;
        tab.addChangeListener(this);
    }

    /**
     * Hier wird das Tab registriert - wird es gerade gezeigt oder nicht ?
     * @param e
     */
    public void stateChanged(ChangeEvent e) {
        // Acts only when the selected tab is this panel or contains it. The divider is placed once
        // on first showing, when sizes are known; a reload is forced if one was deferred or the
        // source value no longer equals keyValue.
        JTabbedPane tab = (JTabbedPane) e.getSource();

        Component componente = tab.getSelectedComponent();

        if (componente==this || ((Container)componente).isAncestorOf(this)) {
            if (dividerToSet) {
                horizontalSplit.setDividerLocation(0.33);
                dividerToSet = false;
            }

            Object compareValue = null;
			if (sourceField != null) {
				compareValue = sourceField.getValue();
            } else if (parentDialog != null) {
				compareValue = parentDialog.getFieldValue(ausleseFeld);
            }
            if (newValueAvailable || !UtilFunctions.objectsEqual(keyValue, compareValue))
                valueChanged(FORCE_CHANGE);
        }
	}

	/**
	 * Opens only on the tree, for a popup trigger, and with a parent dialog. All items follow the
	 * handler state, and with a spec field present the transfer menu also needs
	 * editableOrderContent.
	 */
	private void handlePoupEvent(MouseEvent e) {
		if (e.getComponent() == tree && e.isPopupTrigger() && (parentDialog != null)) {
			boolean enabled = deviceData.getCurrentState();
			for (int i=0; i<treePopup.getComponentCount(); i++) {
				treePopup.getComponent(i).setEnabled(enabled);
			}
            if (enabled && (ident != null))
                transfer.setEnabled(editableOrderContent);
			treePopup.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	class PopupListener extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			handlePoupEvent(e);
		}
		public void mouseReleased(MouseEvent e) {
			handlePoupEvent(e);
		}
	}

	/********************************************************************************************
			Ende System-Methoden
	*********************************************************************************************/

	public String getTitle() { return null; }

	public String getHelpFile() { return "orderinventorytab"; }

	/**
	 * A DataObject value is returned as its key Integer, a null value as "", and an unknown field
	 * gives null.
	 */
	public Object getFieldValue(String[] fieldName) {
		DbFieldValues dbf = deviceData.getField(fieldName);
		if (dbf != null) {
			Object obj = dbf.getValue();
            if (obj instanceof DataObject) {
				return new Integer(((DataObject )obj).key);
            }
			return (obj != null)? obj : "";
		}
		return null;
	}

	/**
	 * Zeichnet den Baum neu, sobald nachgeladene Icons verfügbar sind
	 */
	public void loadingFinished() {
		// Repaint runs on the event thread and only while the tree is showing.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (tree.isShowing())
					tree.repaint();
			}
		});
	}


    ////////////////////////////////////////////////////////////////////////////////
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}

	/**
	 * Transferable that offers one HTML string as a String, a Reader or an InputStream.
	 */
	public class HtmlContent implements Transferable
	{
		private String str;
		private DataFlavor[] flavors;
		public HtmlContent(String str)
		{
			this.str = str;
			// Three flavors for the same HTML text; isDataFlavorSupported accepts exactly these.
			flavors = new DataFlavor[3];
			flavors[0] = new DataFlavor("text/html;class=java.lang.String", "text/html");
			flavors[1] = new DataFlavor("text/html;class=java.io.Reader", "text/html");
			flavors[2] = new DataFlavor("text/html;charset=unicode;class=java.io.InputStream", "text/html");
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			return flavors;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor )
		{
			for (int i=0;i<flavors.length;i++) {
				if (flavor.equals(flavors[i]))
					return true;
			}
			return false;
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
		{
			// Picks the form by representation class; the stream form encodes with the charset
			// named "unicode", matching the charset parameter of the third flavor.
			if (java.lang.String.class.equals(flavor.getRepresentationClass()))
				return str;
			else if (Reader.class.equals(flavor.getRepresentationClass()))
				return new StringReader(str);
			else if (InputStream.class.equals(flavor.getRepresentationClass()))
				return new ByteArrayInputStream(str.getBytes("unicode"));
			else
				throw new UnsupportedFlavorException(flavor);
		}
	}
    /////////////////////////////////////////////////////////////////////////////////
}
