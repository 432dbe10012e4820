package srv.mail;

import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Timestamp;
import java.util.Hashtable;

/**
 * Klartextklasse berstimmt fuer Statistiken und zum Informationsaustausch
 * 
 */
public class DataSheet implements Cloneable
{

    /**
     * Wenn kein Eintrag vorhanden ist wird ein neues Kunden angelegt
     */
    public boolean newUser = false;

    /**
     * Ist kein Resourceeintrag vorhanden so wird ein Sonstiges hinzugefuegt
     */
    public boolean newGeb = false;

    /**
     * Rekonfiguration notwendig?
     */
    public boolean neuesBundle;

    public boolean attachments; // Nur eine Statistikinformation

    public boolean deadlineSetzen = false;

    public int aufid;

    public int resourceID;

    public int prioritaet;

    public int status;

    public int bunid;

    public int klaID;

    public int itiID;

    /**
     * Spezielle Aktionen fuer den Controller
     * 
     * Bitfeldcodierung:<br> Bit 1: Rekonfiguration <br> Bit 2: Debugmails <br> Bit 3: statistiken <br> Alle festgelegt -1 <br> Debugmails und statistiken -2 <br> Nur statistiken -3 <br> Nur Debug neue Bundlegeneration -4
     */
    public int controllerFlag;

    public UserAccount userAccount; // accountID oder phash

    public int resTest;

    public int statusTest;

    public int prioritaetTest;

    public int currentStatus;

    public String accountName;

    public String kategorie;

    public Hashtable<String, String> data;

    public Timestamp deadline;

    public String template;

    /**
     * A new sheet starts as valid. BlackListHandler results are stored here.
     */
    public BlackListHandler.BlackListResponseType validity = BlackListHandler.BlackListResponseType.VALID;

    /**
     * -1 marks these IDs and values as unset. bunid and the *Test fields stay 0. A controllerFlag
     * of 0 selects none of the special actions.
     */
    public DataSheet()
    {
        itiID = -1;
        klaID = -1;
        resourceID = -1;
        status = -1;
        prioritaet = -1;
        currentStatus = -1;
        aufid = -1;
        controllerFlag = 0;
    }

    /**
     * userAccount and deadline are shared with the copy, not duplicated. data gets its own table
     * with the same strings and must not be null.
     */
    @Override
    public DataSheet clone()
    {
        DataSheet ds = new DataSheet();
        ds.newUser = newUser;
        ds.newGeb = newGeb;
        ds.neuesBundle = neuesBundle;
        ds.attachments = attachments;
        ds.deadlineSetzen = deadlineSetzen;
        ds.aufid = aufid;
        ds.resourceID = resourceID;
        ds.prioritaet = prioritaet;
        ds.status = status;
        ds.bunid = bunid;
        ds.klaID = klaID;
        ds.itiID = itiID;
        ds.userAccount = userAccount;
        ds.controllerFlag = controllerFlag;
        ds.resTest = resTest;
        ds.statusTest = statusTest;
        ds.prioritaetTest = prioritaetTest;
        ds.currentStatus = currentStatus;
        ds.accountName = accountName;
        ds.kategorie = kategorie;
        ds.deadline = deadline;
        ds.template = template;
        ds.validity = validity;
        ds.data = (Hashtable<String, String>)data.clone();
        return ds;
    }
}
