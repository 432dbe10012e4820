package addons;

/**
 * Geräte-Zuordnung über das Feld "Computername".
 */
public class GeraetePool extends UserGeraeteMapping {

	private static final long serialVersionUID = 1L;

	/**
	 * The mapping is fixed here; this class adds nothing else.
	 */
	public GeraetePool(){
		//ThisUser-Feld, Gerätefeld
		setValues("spezFeld", "Computername", 2097152);
	}
}
