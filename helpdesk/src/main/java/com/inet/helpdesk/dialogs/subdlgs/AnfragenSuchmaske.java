package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.BasicValueDialog;
import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.SelectionPanel;
import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.components.table.TableColumnDefinitionData;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.model.ModelObject;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.AnfragenListe;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.userselection.ListModelEntry;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * die Suchmaske für Anfragen
 */
public class AnfragenSuchmaske
	extends JDialog
	implements ActionListener, EscapeSupport
{
	private static final long serialVersionUID = 1L;

	/**
	 * Columns 1, 3 and 5 are 10-pixel gaps. Wide fields span "2,r,6,r", and the two date fields
	 * use columns 0/2 and 4/6.
	 */
	static final double[] COLUMNS = { TableLayout.PREFERRED, 10,TableLayout.PREFERRED, 10,TableLayout.PREFERRED, 10,TableLayout.PREFERRED };

	private AnfragenListe liste;
	private HelpDeskClient instance;

	private DbFieldValues vonDateField, bisDateField, usernameFeld;
	/**
	 * These are static, so the last date range outlives the dialog and init restores it for the
	 * next instance.
	 */
	private static Object vomWert,bisWert;
	private JTextField suchTextFeld;

	private boolean msgOK = false;

	private ArrayList<TableColumnDefinitionData> optionaleSuchfelder;
	private JPanel pane;

	/**
	 * Konstruktor für die Anfragen-Suche mit einem Dialog als Besitzer
	 * @param dlg
	 * @param parent
	 * @param instance
	 */
	public AnfragenSuchmaske( JDialog dlg, AnfragenListe parent, HelpDeskClient instance )
	{
		super( dlg, HelpDeskClient.getTranslation( "Suchen" ), true );
		this.instance = instance;
		liste = parent;
		optionaleSuchfelder = new ArrayList<TableColumnDefinitionData>();
	}

	/**
	 * Konstruktor für die Anfragen-Suche mit dem Hauptfenster als Besitzer
	 * @param parent
	 * @param instance
	 */
	public AnfragenSuchmaske( AnfragenListe parent, HelpDeskClient instance )
	{
		super( instance.getFrame(), HelpDeskClient.getTranslation("Suchen"), true);
		this.instance = instance;
		liste = parent;
		optionaleSuchfelder = new ArrayList<TableColumnDefinitionData>();
	}
	
	/**
	 * fügt zusätzliche Daten für die zusätzlichen Suchfelder hinzu.
	 * @param col der Wert aus der Spaltendefinition
	 */
	public void addSearchColumn(TableColumnDefinitionData col)
	{
		optionaleSuchfelder.add(col);
	}

	/**
	 * liefert das JPanel, welches für das Registrieren von Keyboardaction notwendig ist.
	 * @return {@link JComponent}
	 * @see com.inet.helpdesk.util.EscapeSupport
	 */
	public JComponent getRegistrationComponent()
	{
		return pane;
	}

	/**
	 * wird nach Druck auf <ESC> aufgerufen.
	 */
	public void escape()
	{
		close( false );
	}

	/**
	 * Methode der Buttons
	 */
	@Override
	public void actionPerformed( ActionEvent evt )
	{
		String acc = evt.getActionCommand();
		Object source = evt.getSource();
		// Only OK runs the date check, so a reversed range keeps the dialog open on OK.
		if ( "BUTTON_OK".equals( acc ) || "BUTTON_CANCEL".equals( acc ) )
		{
			if ("BUTTON_OK".equals( acc ) && !hasValidValues())
			{
				return; //somit wird der Dialog nicht geschlossen
			}
			close( "BUTTON_OK".equals( acc )  );
		}
		else if ( "BUTTON_HELP".equals( acc ) )
		{
			instance.showHelp( "endusersearch", this );
		}
		else if ( "BUTTON_COMMIT".equals( acc ) )
		{
			// This clears every search input but leaves the dialog open.
			vonDateField.setValue(null );
			bisDateField.setValue(null );
			//Userauswahl auf null setzen
			if (usernameFeld != null)
			{
				usernameFeld.setValue(null);
			}
			//Suchtext zurücksetzen
			suchTextFeld.setText("");
			
			//alle optionalen Suchfelder zurücksetzen
			for (int i = 0; i < optionaleSuchfelder.size(); i++ )
			{
				optionaleSuchfelder.get(i).reset(liste.getDaoNoFilter());
			}
		}
		else if ( "SELECTION_Username".equals( acc ) )  
		{
			ModelObject selMo = getGroupMember(liste.getKey());
			if (selMo != null)
			{
				DataObject selection = new DataObject(selMo.getKey(), selMo.getName(), 0);
				usernameFeld.setValue(selection);
			}
		}
		else 
				HelpDeskClient.debugOut( this, acc + " " + source, false );
	}

	/**
	 * erzeugt eine SelectionPanel, welches die Usernamen anzeigt.
	 * @param bgrID Key der Usergruppe, welche in der ComboBox ausgewählt ist.
	 * 
	 * @return ModellObject vom gewählten User, sonst null
	 * @see com.inet.helpdesk.dialogs.orderdata.model.UserModel
	 * @see com.inet.helpdesk.dialogs.userselection.ListModelEntry
	 * @see com.inet.helpdesk.components.SelectionPanel
	 * @see com.inet.helpdesk.components.BasicValueDialog
	 */
	private ModelObject getGroupMember(Object bgrID)
	{
		Vector<ListModelEntry> members = new Vector<ListModelEntry>();
		CachedDataDisposer cache = instance.getDataCache();
		
		List<UserModel> allValidUsers = cache.getValidUsersList();
		
		for (UserModel user : allValidUsers)
		{
			// The group key must be a Number or the cast throws. Only users of exactly that group
			// are offered.
			int id = ((Number)bgrID).intValue();
			if (user.getUsergroup().getGroupId() == id)
			{
				members.addElement(new ListModelEntry(user));
			}
		}
		SharedListModel slm = new SharedListModel(members);
		SelectionPanel selPane = new SelectionPanel(slm, null); 
		BasicValueDialog bvd = new BasicValueDialog(null, this, null, 
											HelpDeskClient.getTranslation("Auswahl"), 
											36
										);
		bvd.addCenterPanel(selPane, null, this, null);
		if (bvd.okOption()) 
		{
			ListModelEntry entry = (ListModelEntry)bvd.getSelectionPanel().getSelection();
			return entry.getModelObject();
		}
		// Null is returned when the selection dialog is not confirmed.
		return null;
	}
	
	/**
	 * prüft ob die Zeitauswahl gültige Werte enthält.
	 * @return true, wenn die Zeitangaben gültig sind, sonst false.
	 */
	private boolean hasValidValues()
	{
		Object vonvalue = vonDateField.getValue();
		Object bisvalue = bisDateField.getValue();

		// The order is checked only when both ends are Dates; an open range is always accepted.
		if (vonvalue instanceof Date && bisvalue instanceof Date && vonvalue != null && bisvalue != null)
		{
			Date vonDate = (Date)vonvalue;
			Date bisDate = (Date)bisvalue;
			if (bisDate.before(vonDate))
			{
				JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("errZeitBis_Vor"), HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * schliessen der Dialogs
	 * @param success
	 */
	private void close( boolean success )
	{
		// Cancelling clears the search text, so getSuchText returns "" afterwards.
		msgOK = success;
		if ( !success )
			suchTextFeld.setText( "" );
		setVisible( false );
		dispose();
	}

	/**
	 * blendet beim Schliessen auch alle eigenen Fenster aus
	 */
	@Override
	public void setVisible(boolean b)
	{
		if (!b)
		{//alle eigenen Fenster ausblenden
			Window[] wnds = getOwnedWindows();
			for (int i = 0; i < wnds.length; i++)
				wnds[i].setVisible(false);
		}
		else
		{
			// den Fokus auf dem Suchfeld sicherstellen
			ComponentFocusator.assureFocusation(this, suchTextFeld);
		}
		// Owned windows are hidden first, so no child window stays on screen once this dialog is
		// gone.
		super.setVisible(b);
	}

	/**
	 * liefert den Suchtext für die Tabelle
	 * @return String
	 */
	public String getSuchText()
	{
		return suchTextFeld.getText().trim();
	}

	/**
	 * liefert den SqlWhere Ausdruck für die Suche. Der String ist leer, wenn der Dialog nicht mit OK beendet wurde
	 * @return String
	 */
	public String getWhere()
	{
		// Without OK there are no conditions at all, not even the status filter below.
		if ( !msgOK )
			return "";

		String testStr = suchTextFeld.getText().trim();
		StringBuffer where = new StringBuffer();
		if ( testStr.length() > 0 )
		{
			// check if only digites are given, only then it is sensfull to do the code below
			// to make it comfortable for the endusers to enter a search like 1-20
			boolean wrongSign = false;
			for ( int i = 0; i < testStr.length(); i++ )
			{
				char testChar = testStr.charAt( i );
				// Only digits, comma, hyphen and space make the text an ID search; any other
				// character skips the ID condition entirely.
				if ( testChar > '9' || (testChar < '0' && testChar != ',' && testChar != '-' && testChar != ' ') )
				{
					wrongSign = true;
					break;
				}
			}
			if ( !wrongSign )          //sollen ganze bereiche gesucht werden
			{
				testStr = getAufIDsql( testStr );
				// Every fragment from getAufIDsql that names tblAuftraege.AufID is longer than 10
				// characters.
				if ( testStr.length() > 10 )
					where.append( testStr );
			}
		}
		for(int i = 0; i < optionaleSuchfelder.size(); i++)
		{
			optionaleSuchfelder.get(i).addSQL(where);
		}
		// setzen des Datums für die Suche nach dem Änderungsdatum
		vomWert = vonDateField.getValue();
		bisWert = bisDateField.getValue();

		//falls nur ein Username gesucht wird
		if (usernameFeld != null)
		{
			addToWhere(where, "tblUser.Username", this.usernameFeld.getStringValue().trim());
		}

		//Suchen nach bisWert, wir nehmen die Genauigkeit nur bis Tage
		//addiere einen Tag, wenn der Wert vorhanden ist.
		if (bisWert != null)
		{
			// One day (86,400,000 ms) is added so the end date counts inclusively: "until the
			// 15th" becomes "< the 16th at 0:00". init subtracts the same day again.
			bisWert = new Date(((java.util.Date) bisWert).getTime() + 1000 * 60 * 60 * 24);
		}


		// Beide Werte gegeben -->Between von bis
		if (vomWert != null && bisWert != null)
		{
			// This uses the JDBC date escape {d 'yyyy-MM-dd'}, so only the day part of both values
			// is used.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			where.append(" AND (" + "tblBuendel.AnfrageDatum" + " Between {d '" +
					df.format(vomWert) + "'} AND {d '" +
					df.format(bisWert) + "'})");
		}
		// nur bisWert  nur vor
		else if (bisWert != null)
		{
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			where.append(" AND " + "tblBuendel.AnfrageDatum" + " < {d '" +
					df.format(bisWert) + "'}");
		}
		// nur vomWert  nur nach
		else if (vomWert != null)
		{
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			where.append(" AND " + "tblBuendel.AnfrageDatum" + " > {d '" +
					df.format(vomWert) + "'}");
		}
		// Entries with a negative status are excluded unless some condition already filters
		// tblBuendel.Status.
		if (where.indexOf( "tblBuendel.Status" ) == -1)
			where.append( " AND " + "tblBuendel.Status" + " > -1 " );
		return where.toString();
	}

	/**
	 * fügt einen neuen Ausdruck an den Suchstring für die Where-Klausel an
	 * @param where Where-Klausel
	 * @param feld Feldname
	 * @param wert Wert des Feldes
	 */
	private void addToWhere( StringBuffer where, String feld, String wert )
	{
		// An empty value adds nothing.
		if ( wert.length() > 0 )
		{
			where.append("AND ");
			instance.getUtilInstance().addLike(where, feld, wert);
		}
	}

	/**
	 * stellt die SQL-Bedingung für ID's der Anfragen zusammen.
	 * @param aaaID Bedingung zur Suche nach Anfrage-ID's
	 * @return String
	 */
	private String getAufIDsql( String aaaID )
	{
		// Each fragment starts with OR and closes one more parenthesis than it opens, so it only
		// fits after text that left a parenthesis open.
		String ret = null;
		try
		{
			// Example: "3,5,7" gives "OR tblAuftraege.AufID IN(3,5,7))".
			if ( aaaID.indexOf( ',' ) > -1 && aaaID.indexOf( '-' ) == -1 )          //sollen einzelne faelle gesucht werden
				ret = "OR " + "tblAuftraege.AufID" + " IN(" + aaaID + "))";
			else if ( aaaID.indexOf( ',' ) > -1 && aaaID.indexOf( '-' ) != -1 )          //sollen ganze bereiche UND einzelne gesucht werden
			{
				// Example: "3,10-20" gives "OR (tblAuftraege.AufID IN(3) OR (tblAuftraege.AufID >=
				// 10 AND tblAuftraege.AufID <= 20)))". With ranges only, the IN part is left out.
				Vector<String> bereiche = new Vector<String>();
				StringTokenizer st = new StringTokenizer( aaaID, "," );
				String teil = null;
				while ( st.hasMoreTokens() )
				{
					teil = st.nextToken();
					if ( ret == null && teil.indexOf( '-' ) == -1 )
						ret = teil;
					else if ( teil.indexOf( '-' ) == -1 )
						ret += ',' + teil;
					else
						bereiche.addElement( teil );
				}
				if ( ret == null )
					ret = "OR (";
				else
					ret = "OR (" + "tblAuftraege.AufID" + " IN(" + ret + ") OR ";
				for ( int i = 0; i < bereiche.size(); i++ )
				{
					teil = bereiche.elementAt( i );
					if ( i == 0 )
						ret += '(' + "tblAuftraege.AufID" + " >= " +
							teil.substring( 0, teil.indexOf( '-' ) ) + " AND " +
							"tblAuftraege.AufID" + " <= " +
							teil.substring( teil.indexOf( '-' ) + 1 ) + ')';
					else
						ret += " OR (" + "tblAuftraege.AufID" + " >= " +
							teil.substring( 0, teil.indexOf( '-' ) ) + " AND " +
							"tblAuftraege.AufID" + " <= " +
							teil.substring( teil.indexOf( '-' ) + 1 ) + ')';
				}
				ret += "))";
			}
			else if ( aaaID.indexOf( '-' ) > -1 )          //sollen ganze bereiche gesucht werden
				ret = "OR " + "tblAuftraege.AufID" + " >= " +
					aaaID.substring( 0, aaaID.indexOf( '-' ) ) + " AND " +
					"tblAuftraege.AufID" + " <= " +
					aaaID.substring( aaaID.indexOf( '-' ) + 1 ) + ')';
			else if ( aaaID.indexOf( ' ' ) > -1 )          //sollen einzelne faelle gesucht werden, durch Leerzeichen getrennt
			{
				// Example: "3 5" gives "IN(3,5))". Only the first space after a digit becomes a
				// comma, so "3  5" gives "3, 5".
				boolean gotNumber = false;
				StringBuffer buf = new StringBuffer("OR " + "tblAuftraege.AufID" + " IN(");
				for ( int i = 0; i < aaaID.length(); i++ )
				{
					char ch = aaaID.charAt( i );
					// This range is exactly the digits '0' to '9'.
					if ( ch > '/' && ch < ':' )
						gotNumber = true;
					else if ( gotNumber )
					{
						if ( ch == ' ' )
							ch = ',';
						gotNumber = false;
					}
					buf.append( ch );
				}
				buf.append( "))" );
				ret = buf.toString();
			}
			else
				ret = "OR " + "tblAuftraege.AufID" + " = " + aaaID + ')';
		}
		catch ( Throwable ex )
		{
			ex.printStackTrace();
			// Any exception while building yields a condition that matches no rows.
			ret = "AND 1 = 0";
		}
		return ret;
	}

	
	/**
	 * Die Initialisierung der Suchmaske.
	 * @param showUserField
	 * @param searchText
	 */
	public void init(boolean showUserField, String searchText)
	{
		// Five rows hold search text, gap, dates, gap and buttons; the user field adds two and
		// each optional field two more. Example: user field plus 2 optional fields gives 11 rows,
		// with even rows at preferred height and odd rows as 10-pixel gaps.
		int count = showUserField ? 7 : 5;
		count += (optionaleSuchfelder.size() * 2);
		double[] rows = new double[count];
		for (int i = 0; i < count; i++)
		{
			rows[i] = i % 2 == 0 ? TableLayout.PREFERRED : 10; 
		}
		
		pane = (JPanel)getContentPane();
		pane.setLayout( new TableLayout(COLUMNS , rows) );
		pane.setBorder(UtilFunctions.DIALOG_CENTER_BORDER );

		//Erstellen der GUI 
		pane.add(new JLabel( HelpDeskClient.getTranslation( "Suchen_nach" ) + ':' ), "0,0" );
		pane.add(suchTextFeld = new JTextField(), "2,0,6,0" );
		if ( searchText != null )
			suchTextFeld.setText( searchText );
		
		//row der Textfelder, die sich dynamisch hinzufügen
		int row = 2;
				
		if (showUserField)
		{
			//User-Auswahlfeld hinzufügen
			usernameFeld = DbFieldValuesFactory.createDbFieldValues(0, HelpDeskDialog.TBLUSER_NAME, instance,
					null, 32, null );
			String layout0 = "0," + row;
			String layout1 = "2," + row + ",6," + row;
			pane.add(usernameFeld.getLeftComponent(), layout0);
			pane.add(usernameFeld.getRightComponent(), layout1);
			JButton button = usernameFeld.getButton();
			if (button != null)
			{
				button.addActionListener(this);
			}
			row += 2;
		}
		
		//optionale Suchfelder hinzufügen
		for(int i = 0; i < optionaleSuchfelder.size(); i++)
		{
			pane.add(optionaleSuchfelder.get(i).getLabel(), "0," + row);
			pane.add(optionaleSuchfelder.get(i).getValueComponent(), "2," + row + ",6," + row);
			row += 2;
		}

		vonDateField = DbFieldValues.getDateFormatedField(HelpDeskClient.getTranslation( "von" ), 4,
														  false, true );
		String layout0 = "0," + row;
		String layout1 = "2," + row;
		pane.add(vonDateField.getLeftComponent(), layout0);
		pane.add(vonDateField.getRightComponent(), layout1);

		bisDateField = DbFieldValues.getDateFormatedField(HelpDeskClient.getTranslation( "bis" ), 4,
														  false, true );
		layout0 = "4," + row;
		layout1 = "6," + row;
		pane.add(bisDateField.getLeftComponent(), layout0);
		pane.add(bisDateField.getRightComponent(), layout1);

		// This restores the range of the previous search, since the values are static.
		if (vomWert != null)
		{
			vonDateField.setValue(vomWert);		
		}
		if (bisWert != null)
		{
			//gebe genau 1 Tag ab, weil man bei z.B. JAnuar bis 15.01.2004 nur
			//Informationen bis und mit 14.01.2004 sieht, da ab 0:00 gesucht wird
			bisDateField.setValue(new Date(((java.util.Date) bisWert).getTime() - 1000 * 60 * 60 * 24));
		}
		
		row += 2;
		
		ControllerButtonPanel cbp = new ControllerButtonPanel(116, this);
		cbp.getButton(16).setText(HelpDeskClient.getTranslation("Filterloeschen"));
		
		pane.add(cbp, "0," + row + ",6," + row);

		// Enter anywhere in the panel closes with success after the same hasValidValues
		// check the OK button runs.
		InputMap inputMap = pane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );

		inputMap.put(KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "submit");

		ActionMap actionMap = pane.getActionMap();

		actionMap.put("submit", new AbstractAction()
		{
			private static final long serialVersionUID = 0L;
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				if (!hasValidValues())
				{
					return;
				}
				close( true );
			}
		});

		 
		RegisterKeyFunctions.registerEscape( this );
		pack();
		pack();
		
		setResizable( false );
		SizesAndPositionFunctions.setRelativeLocation( liste, this );
		
		
		suchTextFeld.requestFocusInWindow();
		// The dialog is modal, so this blocks and init returns only after close.
		setVisible( true );
	}
}// end class
