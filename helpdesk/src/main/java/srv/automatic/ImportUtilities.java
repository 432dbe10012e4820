/*
 * Prepares imported text values for their target fields. validateValues first turns control
 * characters into spaces, then maps the field key to a legacy column name, checks and joins e-mail
 * addresses for the e-mail column, and cuts other values to the column size. checkEmailReceivers
 * validates semicolon-separated addresses and is also used by other classes in this package.
 */
package srv.automatic;

import com.inet.helpdesk.config.FieldMapping;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.logging.LogManager;
import com.inet.usersandgroups.UsersAndGroups;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import javax.annotation.Nonnull;

/**
 * Enthält gemeinsame Hilfsmethoden.
 * 
 */
public class ImportUtilities
{
    /**
     * Legacy column names that the field keys are mapped to; FieldMapping looks up column sizes
     * under these names.
     */
    private static final String LEGACY_EMAIL = "Email";//$NON-NLS-1$
    private static final String LEGACY_GIVENNAME = "Vorname";//$NON-NLS-1$
    private static final String LEGACY_SURNAME = "Nachname";//$NON-NLS-1$

    /**
     * Prüft die Daten bezogen auf die Vorgaben der Datenbank auf gültigkeit
     * @param targetKey Datenbankzielfeld
     * @param value Importwert
     * @return Angepasster Wert
     * @throws AddressException if email invalid
     */
    public static String validateValues(String targetKey, String value) throws AddressException
    {
        // Wert ermitteln
        if (value == null)
            return ""; //$NON-NLS-1$
        else
        {
            // Control characters are replaced with the original key, which this method maps on its
            // own.
            value = replaceNonDisplayableCharacters(targetKey, value);
            String columnKey = normalizeLegacyColumnKey(targetKey);

            if (LEGACY_EMAIL.equals(columnKey)) // Email muss korrektes Format haben
            {
                value = validateMailAdresses(value, FieldMapping.getColumnSize(columnKey));
            }
            else if (FieldMapping.getColumnSize(columnKey) > -1 && value.length() > FieldMapping.getColumnSize(columnKey)) // Wert darf nicht länger als Spaltenbreite der DB sein
            {
                LogManager.getLogger("Data Import").error(targetKey + " -" + value + "- wird gekürzt!"); //$NON-NLS-1$ //$NON-NLS-2$
                value = value.substring(0, FieldMapping.getColumnSize(columnKey));
            }
            return value;
        }
    }

    /**
     * Translates current user field keys to legacy column names; any key not listed is returned
     * unchanged.
     */
    private static String normalizeLegacyColumnKey(String targetKey)
    {
        if(UsersAndGroups.FIELD_EMAIL.getKey().equals(targetKey)) {
            return LEGACY_EMAIL;
        } if(UsersAndGroups.FIELD_FIRSTNAME.getKey().equals(targetKey)) {
            return LEGACY_GIVENNAME;
        } if(UsersAndGroups.FIELD_LASTNAME.getKey().equals(targetKey)) {
            return LEGACY_SURNAME; //$NON-NLS-1$
        } if(HDUsersAndGroups.FIELD_LOCATION_ID.getKey().equals(targetKey)) {
            return "GebID";
        } if(HDUsersAndGroups.FIELD_CLASS_ID.getKey().equals(targetKey)) {
            return "BgrID";
        } if(UsersAndGroups.FIELD_TELEPHONE.getKey().equals(targetKey)) {
            return "Telefon";
        } if(HDUsersAndGroups.FIELD_ROOM.getKey().equals(targetKey)) {
            return "Zimmer";
        } if("department".equals(targetKey)) {
            return "Abteilung";
        } if(HDUsersAndGroups.FIELD_COST_CENTRE.getKey().equals(targetKey)) {
            return "Kostenstelle";
        } if("custom1".equals(targetKey)) {
            return "Frei1";
        } if("custom2".equals(targetKey)) {
            return "Frei2";
        } if("custom3".equals(targetKey)) {
            return "Frei3";
        } if("custom4".equals(targetKey)) {
            return "Frei4";
        } if("custom5".equals(targetKey)) {
            return "Frei5";
        } if("custom6".equals(targetKey)) {
            return "Frei6";
        }
        return targetKey;
    }

    /**
     * Returns the string unchanged when it has no character below a space; otherwise every such
     * character becomes a space and the result is trimmed. For the "Frei6" column a newline is
     * kept inside the text, but trim() still removes one at either end.
     */
    private static String replaceNonDisplayableCharacters(String targetKey, @Nonnull String str)
    {
        String columnKey = normalizeLegacyColumnKey(targetKey);
        for (int i = 0; i < str.length(); i++)
        {
            if (str.charAt(i) < ' ') //non-displayable and non-printable chars appear before ' '
            {
                char[] chars = str.toCharArray();

                for (int n = i; n < chars.length; n++)
                    if (str.charAt(n) < ' ' && (str.charAt(n) != '\n' || !"Frei6".equals(columnKey)))//$NON-NLS-1$
                        chars[n] = ' ';

                // Example: "a\tb\r" becomes "a b".
                return new String(chars).trim();
            }
        }
        return str;
    }


    /**
     * Splits on semicolons, commas and whitespace, validates each non-empty piece, and joins the
     * pieces with ';' while the total length stays within size; an address that does not fit is
     * dropped, and later, shorter ones may still be added.
     */
    private static String validateMailAdresses(String addresses, int size) throws AddressException
    {
        if (addresses.length() > 0)
        {
            StringBuilder buf = new StringBuilder();

            String[] mails = addresses.split(";|,|\\s");//$NON-NLS-1$

            for (String mailAdr : mails)
            {
                if (mailAdr.length() > 0)
                {
                    checkEmailReceivers(mailAdr);

                    if (buf.length() > 0)
                    {
                        if (buf.length() + 1 + mailAdr.length() <= size)
                        {
                            buf.append(';').append(mailAdr);
                        }
                    }
                    else if (mailAdr.length() <= size)
                    {
                        buf.append(mailAdr);
                    }
                }
            }

            return buf.toString();
        }
        else
            return addresses;
    }

    /**
     * Throws AddressException for the first address that fails; beyond the strict InternetAddress
     * check, an address needs an '@' that is not at the start and a '.' somewhere after it, so
     * "user@host" is rejected.
     */
    static void checkEmailReceivers(String emailaddresses) throws AddressException
    {
        String[] mails = emailaddresses.split(";");//$NON-NLS-1$
        if (mails != null && mails.length > 0)
        {
            for (String mail : mails)
            {
                mail = mail.trim();
                if (mail.length() > 0)
                {
                    try
                    {
                        new InternetAddress(mail, true);
                        // nach dem @ muss noch ein Punkt folgen
                        int index = mail.indexOf('@');
                        // A result of -1 (no '@') also fails here, because the test is <= 0.
                        if (index <= 0)
                            throw new AddressException(mail);
                        index = mail.indexOf('.', index);
                        if (index == -1)
                            throw new AddressException(mail);
                    }
                    catch (AddressException ae)
                    {
                        // Any AddressException is replaced by one that carries only the offending
                        // address.
                        throw new AddressException(mail);
                    }
                }
            }
        }
    }
}
