/*
 * A panel add-on that shows three database fields in a TableLayout on the tab of the dispatch and
 * order-processing dialogs. init builds the fields, lays them out and registers the panel with its
 * parent dialog. After that, getField gives the dialog access to the fields by index.
 * checkConfiguration rejects any other parent dialog, and getComponent supplies the panel only for
 * type 4.
 */
package addons;

import com.inet.helpdesk.components.TextAreaImplementierung;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.Dispatch;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.Addon;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Implementierung des Addons für die Karteikarte der Dispatch und Auftragsbearbeitungen
 */
public class WeitereFelder extends JPanel implements Addon{

	private static final long serialVersionUID = 1L;
	
	/**
	 * In TableLayout terms there is a label column at preferred size (-2), a 20-pixel gap, and a
	 * value column that fills the remaining width (-1).
	 */
	static final double[] COLS={-2,20,-1};
	/**
	 * Fourteen rows alternate preferred-size rows with 10-pixel gaps. The fields use rows 8, 10
	 * and 12, and the last row (-1) takes the remaining height.
	 */
	static final double[] ROWS={-2,10,-2,10,-2,10,-2,10,-2,10,-2,10,-2,-1};
	private DbFieldValues[] ownFields;
	
	/**
	 * Konstruktor, setzt den Rand
	 */
	public WeitereFelder() {
		setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
	}
	
	/**
	 * Initialisierungsmethode, setzt die Felder und das Layout zusammen.
	 */
	public void init(HelpDeskClient helpdesk, HelpDeskDialog parentDialog, String addAddonInit) {
		
		// Index 0 holds BUN7, 1 holds BUN6 and 2 holds BUN5, and getField uses the same order.
		// ownFields stays null until init has run.
		ownFields=new DbFieldValues[3];
		ownFields[0]=DbFieldValuesFactory.createDbFieldValues(0,HelpDeskDialog.TBLBUN_BUN7,helpdesk,null,parentDialog);
		ownFields[1]=DbFieldValuesFactory.createDbFieldValues(0,HelpDeskDialog.TBLBUN_BUN6,helpdesk,null,parentDialog);
		ownFields[2]=DbFieldValuesFactory.createDbFieldValues(0,HelpDeskDialog.TBLBUN_BUN5,helpdesk,null,parentDialog);
		
		// The static ROWS array is cloned so that changing the last row here does not alter the
		// shared layout for other instances.
		double[] rows=ROWS.clone();
		// Only a text area for the third field may grow vertically. Any other component keeps the
		// last row at preferred height, so it is not stretched.
		if( !(ownFields[2].getRightComponent() instanceof TextAreaImplementierung)) rows[rows.length-1]=-2;
		
		setLayout(new TableLayout(COLS,rows));
		add(ownFields[0].getLeftComponent(),"0,8");
		add(ownFields[0].getRightComponent(),"2,8");
		add(ownFields[1].getLeftComponent(),"0,10");
		add(ownFields[1].getRightComponent(),"2,10");
		add(ownFields[2].getLeftComponent(),"0,12");
		// The third value spans rows 12 to 13, so a text area there also gets the fill row below
		// it.
		add(ownFields[2].getRightComponent(),"2,12,2,13");
		
		
		//Zum Mapping eintragen
		if(parentDialog instanceof Dispatch){
			((Dispatch)parentDialog).configWeitereFelderAddonn(this);
		}else if(parentDialog instanceof Auftragsbearbeitung)
			((Auftragsbearbeitung)parentDialog).configWeitereFelderAddonn(this);
		
	}
	
	/**
	 * Zum Herausfinden des entsprechenden Feldes
	 * @param i : beginnend bei 0
	 * @return Feldwert
	 */
	public DbFieldValues getField(int i){
		// i must be 0 to 2, matching the order set in init; other values throw
		// ArrayIndexOutOfBoundsException.
		return ownFields[i];
	}
	
	/**
	 * Hilfedatei "orderadditinalfields"
	 */
	@Override
	public String getHelpFile() {
		return "orderadditinalfields";
	}

	/**
	 * Leer, nicht verwendet
	 */
	@Override
	public void dataChanged(int type) {
		
	}
	
	/**
	 * Leer, nicht verwendet
	 */
	@Override
	public String getTitle() {
		return null;
	}
	
	/**
	 * Verwendet nur einen Typ : 4
	 */
	public JComponent getComponent(int type, ImageIcon icon,String iconName) throws Exception {
		switch (type) {
		case 4:
			return this;
		}
		// Any type other than 4 ends in this exception.
		throw new Exception("Unsupported configuration typ");
	}

	/**
	 * Wirft IllegalArgumentException, wenn parentDialog nicht vom Typ Dispatch oder Auftragsbearbeitung
	 */
	public void checkConfiguration(HelpDeskDialog parentDialog) throws IllegalArgumentException {
		if (!(parentDialog instanceof Dispatch || parentDialog instanceof Auftragsbearbeitung))
			throw new IllegalArgumentException(HelpDeskClient.getCombinedTranslation("AddonError", getClass().getName()));
	}

	/**
	 * Leere Implementierung
	 * @param addonWert 
	 * @return null
	 */
	@Override
	public Object getFieldValue(String[] addonWert) {
		return null;
	}
	

}
