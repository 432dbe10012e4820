package com.inet.helpdesk.shared.model;

import com.inet.helpdesk.shared.model.user.User;

import java.util.Date;

/**
 * Enum with fields of users, devices, tickets, resources, locations and groups
 */
@Deprecated
public enum Field {

  /* User data */
  /** UserData: UserID */
  USERDATA_USERID( "UsrID", Integer.class ),
  /** UserData: Username */
  USERDATA_USERNAME( "Username", "Username", String.class, 100 ),
  /** UserData: Firstname */
  USERDATA_FIRSTNAME( "Vorname", "Vorname", String.class, 50 ),
  /** UserData: Lastname */
  USERDATA_LASTNAME( "Nachname", "Nachname", String.class, 50 ),
  /** UserData: Display name */
  USERDATA_DISPLAYNAME( "displayname", String.class ),
  /** UserData: Language ID (de, en, ...) */
  USERDATA_LANGUAGE( "SprID", "SprID", String.class, 2 ),
  /** UserData: Telephone */
  USERDATA_TELEPHONE( "Telefon", "Telefon", String.class, 50 ),
  /** UserData: Email addresses */
  USERDATA_EMAIL( "Email", "Email", String[].class, 100 ),
  /** UserData: Location ID */
  USERDATA_LOCATION( "GebID", "field.location", Integer.class ),
  /** UserData: Location displayname */
  USERDATA_LOCATION_DISPLAYNAME( "GebIDDisplayname", "field.location", String.class ),
  /** UserData: Group ID */
  USERDATA_GROUP( "BgrID", "field.groupid", Integer.class ),
  /** UserData: Group displayname */
  USERDATA_GROUP_DISPLAYNAME( "BgrIDDisplayname", "field.groupid", String.class ),
  /** UserData: Room */
  USERDATA_ROOM( "Zimmer", "field.room", String.class, 50 ),
  /** UserData: Department */
  USERDATA_DEPARTMENT( "Abteilung", "field.department", String.class, 100 ),
  /** UserData: Costcentre */
  USERDATA_COSTCENTRE( "Kostenstelle", "field.costcentre", String.class, 50 ),
  /** UserData: Userfield 1 */
  USERDATA_USERFIELD1( "Frei1", "field.custom1", String.class, 255 ),
  /** UserData: Userfield 2 */
  USERDATA_USERFIELD2( "Frei2", "field.custom2", String.class, 255 ),
  /** UserData: Userfield 3 */
  USERDATA_USERFIELD3( "Frei3", "field.custom3", String.class, 255 ),
  /** UserData: Userfield 4 */
  USERDATA_USERFIELD4( "Frei4", "field.custom4", String.class, 255 ),
  /** UserData: Userfield 5 */
  USERDATA_USERFIELD5( "Frei5", "field.custom5", String.class, 255 ),
  /** UserData: Userfield 6 */
  USERDATA_USERFIELD6( "Frei6", "field.custom6", String.class, 1000 ),
  /** UserData: Note */
  USERDATA_NOTE( "Note", null, String.class, 1000 ),
  /** UserData: Computername */
  USERDATA_COMPUTERNAME( "Computername", "field.computername", String.class, 255 ),
  /** UserData: Lump SUM 1 (Flat rate) */
  USERDATA_LUMPSUM1( "Pauschale1", "field.lumpsum1", Double.class ),
  /** UserData: Lump SUM 2 (Flat rate) */
  USERDATA_LUMPSUM2( "Pauschale2", "field.lumpsum2", Double.class ),
  /** UserData: Lump SUM 3 (Flat rate) */
  USERDATA_LUMPSUM3( "Pauschale3", "field.lumpsum3", Double.class ),
  /** UserData: last modified */
  USERDATA_LASTMODIFIED( "Aenderung", "Men8", Long.class ),
  /** UserData: Import Name */
  USERDATA_IMPORT_NAME( "ImpName", String.class ),
  /** UserData: Client details */
  USERDATA_CLIENT_DETAILS( "ClientDetails", "ClientDetails", String.class, 1000 ),
  /** UserData: Deleted flag */
  USERDATA_DELETED( "Deleted", Boolean.class ),

  /* Device data */
  /** DeviceData: DeviceID */
  DEVICEDATA_DEVICEID( "GerID", Integer.class ),
  /** DeviceData: TreeParentID */
  DEVICEDATA_PARENTID( "ParentID", Integer.class ),
  /** DeviceData: Displayname */
  DEVICEDATA_DISPLAYNAME( "GerBezeichnung", 32, String.class, 50 ),
  /** DeviceData: Device type */
  DEVICEDATA_TYPE( "GTyID", 33, Integer.class, 10 ),
  /** DeviceData: Device type displayname */
  DEVICEDATA_TYPE_DISPLAYNAME( "GTyIDDisplayname", 33, String.class ),
  /** DeviceData: Computername */
  DEVICEDATA_COMPUTERNAME( "Computername", 38, String.class, 255 ),
  /** DeviceData: Username */
  DEVICEDATA_USERNAME( "Username", "Username", String.class, 50 ),
  /** DeviceData: Purchase date */
  DEVICEDATA_PURCHASEDATE( "KaufDatum", 41, Date.class, 19 ),
  /** DeviceData: Purchase price */
  DEVICEDATA_PRICE( "Preis", 52, Double.class, 22 ),
  /** DeviceData: Serialnumber */
  DEVICEDATA_SERIALNUMBER( "Seriennummer", 39, String.class, 50 ),
  /** DeviceData: Asset number */
  DEVICEDATA_PLANTNUMBER( "Anlagennummer", 34, String.class, 50 ),
  /** DeviceData: Location ID */
  DEVICEDATA_LOCATION( "GebID", "field.location", Integer.class, 10 ),
  /** DeviceData: Location displayname */
  DEVICEDATA_LOCATION_DISPLAYNAME( "GebIDDisplayname", "field.location", String.class ),
  /** DeviceData: Room */
  DEVICEDATA_ROOM( "Zimmer", 37, String.class, 50 ),
  /** DeviceData: SLA ID */
  DEVICEDATA_SLAID( "SlaID", "SLA", Integer.class, 10 ),
  /** DeviceData: Warranty */
  DEVICEDATA_WARRANTY( "Gewaehrleistung", 42, Date.class, 19 ),
  /** DeviceData: Description */
  DEVICEDATA_DESCRIPTION( "Beschreibung", "Beschreibung", String.class, Integer.MAX_VALUE ),
  /** DeviceData: SellerID */
  DEVICEDATA_SELLERID( "VerkID", "Verk", Integer.class, 10 ),
  /** DeviceData: Costcentre */
  DEVICEDATA_COSTCENTRE( "Kostenstelle", 36, String.class, 50 ),
  /** DeviceData: Invoice number */
  DEVICEDATA_INVOICENUMBER( "Rechnungsnummer", 40, String.class, 50 ),
  /** DeviceData: License ID */
  DEVICEDATA_LICENSEID( "LizID", 35, Integer.class, 10 ),
  /** DeviceData: Devicefield 1 */
  DEVICEDATA_DEVICEFIELD1( "GerFeld1", 8, String.class, 50 ),
  /** DeviceData: Devicefield 2 */
  DEVICEDATA_DEVICEFIELD2( "GerFeld2", 9, String.class, 50 ),
  /** DeviceData: Devicefield 3 */
  DEVICEDATA_DEVICEFIELD3( "GerFeld3", 10, String.class, 50 ),
  /** DeviceData: Devicefield 4 */
  DEVICEDATA_DEVICEFIELD4( "GerFeld4", 11, String.class, 255 ),
  /** DeviceData: Devicefield 5 */
  DEVICEDATA_DEVICEFIELD5( "GerFeld5", 12, String.class, 255 ),
  /** DeviceData: Devicefield 6 */
  DEVICEDATA_DEVICEFIELD6( "GerFeld6", 47, String.class, 100 ),
  /** DeviceData: Devicefield 7 */
  DEVICEDATA_DEVICEFIELD7( "GerFeld7", 48, String.class, 100 ),
  /** DeviceData: Devicefield 8 */
  DEVICEDATA_DEVICEFIELD8( "GerFeld8", 49, String.class, 100 ),
  /** DeviceData: Devicefield 9 */
  DEVICEDATA_DEVICEFIELD9( "GerFeld9", 50, String.class, 100 ),
  /** DeviceData: Reference ID */
  DEVICEDATA_IMPORT_REFERENCEID( "RefID", String.class ),
  /** DeviceData: Import name */
  DEVICEDATA_IMPORT_NAME( "ImpName", String.class ),
  /** DeviceData: Import flag */
  DEVICEDATA_IMPORT_FLAG( "ImpFlag", Integer.class ),

  /* Ticketdata */
  /** TicketData: The ticketid */
  TICKETDATA_TICKETID( "BunID", "Men13", Integer.class ),
  /** TicketData: The order id */
  TICKETDATA_ORDERID( "aufidxxx", "Men13", String.class ),
  /** TicketData: ID of the ressource (resource) */
  TICKETDATA_RESOURCEID( "ResID", "ResID", Integer.class ),
  /** TicketData: Displayname of the ressource (resource) */
  TICKETDATA_RESOURCEID_DISPLAYNAME( "ResIDDisplayname", "ResID", String.class ),
  /** TicketData: StatusID of the ticket */
  TICKETDATA_STATUSID( "Status", "StatusBezeichnung", Integer.class ),
  /** TicketData: PriorityID of the ticket */
  TICKETDATA_PRIORITYID( "PriID", 14, Integer.class ),
  /** TicketData: Subject of the ticket */
  TICKETDATA_SUBJECT( "DerBetreff", "DerBetreff", String.class, 255 ),
  /** TicketData: Owner of the ticket */
  TICKETDATA_OWNER( "UsrID", "Inquirer", User.class ),
  /** TicketData: First text step of the ticket (Multi line user preview) */
  TICKETDATA_PREVIEW( "Auftrag", "Auftrag", String.class ),
  /** TicketData: Topic of the ticket, Created from category identifiers */
  TICKETDATA_CATEGORY( "BetID", 15, String.class ),
  /** TicketData: Topic of the ticket */
  TICKETDATA_CATEGORYID( "BetID", 15, Integer.class, 150 ),
  /** TicketData: Email account the request was from */
  TICKETDATA_REQUESTMAILACCOUNT( String.class ),
  /** TicketData: time of request */
  TICKETDATA_INQUIRYDATE( "AnfrageDatum", "Men12", Date.class ),
  /** TicketData: last modification of the ticket (the last step changed) */
  TICKETDATA_LASTMODIFIED( "BearbeitungsDatum", "Men8", Date.class ),
  /** TicketData: Last processor of the ticket (user or service) */
  TICKETDATA_LASTTEXTEDITOR( "Bearbeiter", "Men7", String.class, 50 ),
  /** TicketData: freely definable ticket field 1 */
  TICKETDATA_TICKETFIELD1( "BunFeld1", 17, String.class, 255 ),
  /** TicketData: freely definable ticket field 2 */
  TICKETDATA_TICKETFIELD2( "BunFeld2", 18, String.class, 255 ),
  /** TicketData: freely definable ticket field 3 */
  TICKETDATA_TICKETFIELD3( "BunFeld3", 19, String.class, 255 ),
  /** TicketData: freely definable ticket field 4 */
  TICKETDATA_TICKETFIELD4( "BunFeld4", 20, String.class, 255 ),
  /** TicketData: freely definable ticket field 5 */
  TICKETDATA_TICKETFIELD5( "BunFeld5", 21, String.class ),
  /** TicketData: freely definable ticket field 6 */
  TICKETDATA_TICKETFIELD6( "BunFeld6", 26, String.class, 100 ),
  /** TicketData: freely definable ticket field 7 */
  TICKETDATA_TICKETFIELD7( "BunFeld7", 27, String.class, 100 ),

  /** TicketData: Special field */
  TICKETDATA_SPECIALFIELD( "spezFeld", 13, String.class, 255 ),
  /** TicketData: Deadline of the ticket */
  TICKETDATA_DEADLINE( "DeadlineZeit", "DeadlineZeit", Date.class ),
  /** TicketData: First scheduled date */
  TICKETDATA_TERMINVEREINBARUNG( "TerminVereinbarung", "TerminVereinbarungLabel", Date.class ),
  /** TicketData: ID of the ITIL category of the ticket */
  TICKETDATA_ITILID( "ItiID", 29, Integer.class ),
  /** TicketData: Classification of the ticket */
  TICKETDATA_CLASSIFICATIONID( "KlaID", 25, Integer.class ),
  /** TicketData: If the ticket has attachments or not */
  TICKETDATA_HASATTACHMENTS( "Anlagen", Boolean.class ),
  /** TicketData: Target time */
  TICKETDATA_DUETIME( "Sollzeit", 51, Integer.class ),
  /** TicketData: Mails for this ticket */
  TICKETDATA_AUTOMAILING( "TICKETDATA_AUTOMAILING", "Automails", Integer.class ),
  /** TicketData: time (summarised) */
  TICKETDATA_SUMTIMES( "SummeZeit", "Zeiten", Integer.class ),
  /** TicketData: is this a Master Bundle */
  TICKETDATA_MASTERTICKET( Boolean.class ),
  /** TicketData: does this ticket have subtickets */
  TICKETDATA_HASSUBTICKETS( Boolean.class ),

  /* resource data */
  /** This value can not be stored in the resource, it must be read using the resource object */
  RESOURCE_READABLE( "RESOURCE_READABLE", Boolean.class ),
  /** This value can not be stored in the resource, it must be read using the resource object */
  RESOURCE_WRITABLE( "RESOURCE_WRITABLE", Boolean.class ),
  /** This value can not be stored in the resource, it must be read using the resource object */
  RESOURCE_DELETED( "RESOURCE_DELETED", Boolean.class ),
  /** This value can not be stored in the resource, it must be read using the resource object */
  RESOURCE_IMAGEURL( "RESOURCE_IMAGEURL", String.class ),
  /** This value can not be stored in the resource, it must be read using the resource object */
  RESOURCE_GROUPTYPEID( "RESOURCE_GROUPTYPEID", String.class ),
  /** This value can not be stored in the resource, it must be read using the resource object */
  RESOURCE_ITILMASTERTYPE( "RESOURCE_ITILMASTERTYPE", Boolean.class ),

  /* Locations data */
  /** LocationData: LocationID */
  LOCATION_LOCATIONID( "GebID", "field.location", Integer.class ),
  /** LocationData: Displayname */
  LOCATION_DISPLAYNAME( "GebBezeichnung", "Bezeichnung", String.class, 50 ),
  /** LocationData: Comment */
  LOCATION_COMMENT( "Kommentar", "Kommentar", String.class, 100 ),

  /** HDGROUP data name*/
  HDGROUP_NAME( "HDGROUP_NAME","hdgroup.name",String.class, 100 ),
  /** PERMISSION GROUP data name*/
  PERMISSIONGROUP_NAME( "PERMISSIONGROUP_NAME","permissiongroup.name",String.class, 255 );


  /**
   * Not unique across constants. "GebID" belongs to USERDATA_LOCATION, DEVICEDATA_LOCATION and
   * LOCATION_LOCATIONID, "UsrID" to USERDATA_USERID and TICKETDATA_OWNER, and "BetID" to both
   * category fields. It is null for constants built from a class only, such as
   * TICKETDATA_MASTERTICKET.
   */
  private String key;

  /**
   * Stays -1 unless an int-taking constructor is used. Each constructor sets either this or
   * languageKey, never both.
   */
  private int languageSetID = -1;

  private String languageKey;

  private Class<?> classType;

  /**
   * Stays -1 for every constructor without a length argument. DEVICEDATA_DESCRIPTION uses
   * Integer.MAX_VALUE.
   */
  private int maxLength = -1;

  /**
   * Here languageKey stays null, so callers must resolve the text through the language set id.
   */
  Field( String key, int languageSetID, Class<?> classType, int maxLength ) {
    this.key = key;
    this.languageSetID = languageSetID;
    this.classType = classType;
    this.maxLength = maxLength;
  }

  /**
   * Here languageSetID keeps its initializer value -1.
   */
  Field( String key, String languageKey, Class<?> classType, int maxLength ) {
    this.key = key;
    this.languageKey = languageKey;
    this.classType = classType;
    this.maxLength = maxLength;
  }

  /**
   * Here maxLength keeps -1 and languageKey stays null.
   */
  Field( String key, int languageSetID, Class<?> classType ) {
    this.key = key;
    this.languageSetID = languageSetID;
    this.classType = classType;
  }

  /**
   * Here languageSetID and maxLength both keep -1.
   */
  Field( String key, String languageKey, Class<?> classType ) {
    this.key = key;
    this.languageKey = languageKey;
    this.classType = classType;
  }

  /**
   * Here key stays null, so valueOfKey can never return a constant built this way.
   */
  Field( Class<?> classType, String languageKey ) {
    this.classType = classType;
    this.languageKey = languageKey;
  }

  /**
   * Leaves key and languageKey null and languageSetID -1. TICKETDATA_REQUESTMAILACCOUNT,
   * TICKETDATA_MASTERTICKET and TICKETDATA_HASSUBTICKETS have only a value type.
   */
  Field( Class<?> classType ) {
    this.classType = classType;
  }

  /**
   * Here neither a language key nor a language set is given, so the field has no label reference.
   */
  Field( String key, Class<?> classType ) {
    this.key = key;
    this.classType = classType;
  }

  /**
   * Gets the key
   *
   * @return The Key
   */
  public String getKey() {
    return key;
  }

  /**
   * Gets the language set the LanguageKey refers to and must be resolved to a real language key with that id.
   *
   * @return the language Set.
   */
  public int getLanguageSetID() {
    return languageSetID;
  }

  /**
   * Gets the language key
   *
   * @return The LanguageKey
   */
  public String getLanguageKey() {
    return languageKey;
  }

  /**
   * Returns the class type
   *
   * @return the class type of the value
   */
  public Class<?> getClassType() {
    return classType;
  }

  /**
   * Returns the max length
   *
   * @return the max length, or -1 if not set
   */
  public int getMaxLength() {
    return maxLength;
  }

  /**
   * Gets the value as string
   *
   * @param value The value to treat
   * @return the value as string
   */
  public static String getStringRepresentation( Object value ) {
    // A User is reduced to its user name only.
    if( value instanceof User ) {
      User usr = (User)value;
      return usr.getUserName();
    }
    // Elements are joined with "; " and no trailing separator, so {"a", "b"} gives "a; b" and an
    // empty array gives "". Null elements are appended as the text "null".
    if( value instanceof String[] ) {
      String[] strArray = (String[])value;
      StringBuilder b = new StringBuilder();
      for( String p : strArray ) {
        if( b.length() > 0 ) {
          b.append( "; " );
        }
        b.append( p );
      }
      return b.toString();
    }
    // Dates become epoch milliseconds as a decimal string, not a formatted date, so new Date(0)
    // gives "0".
    if( value instanceof Date ) {
      return String.valueOf( ( (Date)value ).getTime() );
    }
    // A null value stays null. Every other type goes through String.valueOf.
    return value == null ? null : String.valueOf( value );
  }

  /**
   * Return the field matching the key.
   *
   * @param key the key
   * @param prefix the required name prefix, or null for any
   * @return the matching field, maybe null.
   */
  public static Field valueOfKey( String key, String prefix ) {
    // Scans in declaration order and the first match wins, so a shared key without a prefix
    // returns the earliest constant. "GebID" with a null prefix gives USERDATA_LOCATION,
    // "DEVICEDATA" gives DEVICEDATA_LOCATION, and "LOCATION" gives LOCATION_LOCATIONID. "_" is
    // appended to the prefix, so "USER" does not match "USERDATA_...". Constants with a null key
    // are skipped, and a null key argument matches nothing.
    for( Field f : values() ) {
      if( f.getKey() != null
          && f.getKey().equals( key ) &&
          ( prefix == null || f.name().startsWith( prefix + "_" ) ) ) {
        return f;
      }
    }
    return null;
  }

}
