package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;

import java.util.Arrays;
import java.util.List;

@JsonData
public class UserImportConfigInfo
{
    private String uid;

    /**
     * Starts as an empty DataImportSchedule, so getSchedule is non-null on a fresh object.
     * setSchedule stores whatever it gets, including null.
     */
    private DataImportSchedule schedule = new DataImportSchedule();

    // Eigenschaften der Kunden-Import - Datenbankschnittstelle

    private boolean alle, reaktivieren, loeschen, supporterLoeschen;

    private boolean useUserSyntax;

    private String userSyntax;

    private String tabelle;

    /**
     * Backs both getSelektionList, which returns the raw string, and getSelectionColumns, which
     * splits it. Anything written through setSelektionList must already use the "<>" joined form.
     */
    private String selectionColumns = "";

    private String defaultSnColumn = "";

    private String ldapAndSyntax = "";

    private String name;

    private String connectionName = "";

    private boolean ldap;

    /**
     * @return the schedule
     */
    public DataImportSchedule getSchedule()
    {
        return schedule;
    }

    /**
     * @param schedule the schedule to set
     */
    public void setSchedule( DataImportSchedule schedule )
    {
        this.schedule = schedule;
    }

    /**
     * @return the alle
     */
    public boolean isAlle()
    {
        return alle;
    }

    /**
     * @param alle the alle to set
     */
    public void setAlle( boolean alle )
    {
        this.alle = alle;
    }

    /**
     * @return the reaktivieren
     */
    public boolean isReaktivieren()
    {
        return reaktivieren;
    }

    /**
     * @param reaktivieren the reaktivieren to set
     */
    public void setReaktivieren( boolean reaktivieren )
    {
        this.reaktivieren = reaktivieren;
    }

    /**
     * @return the loeschen
     */
    public boolean isLoeschen()
    {
        return loeschen;
    }

    /**
     * @param loeschen the loeschen to set
     */
    public void setLoeschen( boolean loeschen )
    {
        this.loeschen = loeschen;
    }

    /**
     * @return the supporterLoeschen
     */
    public boolean isSupporterLoeschen()
    {
        return supporterLoeschen;
    }

    /**
     * @param supporterLoeschen the supporterLoeschen to set
     */
    public void setSupporterLoeschen( boolean supporterLoeschen )
    {
        this.supporterLoeschen = supporterLoeschen;
    }

    /**
     * @return the useUserSyntax
     */
    public boolean isUseUserSyntax()
    {
        return useUserSyntax;
    }

    /**
     * @param useUserSyntax the useUserSyntax to set
     */
    public void setUseUserSyntax( boolean useUserSyntax )
    {
        this.useUserSyntax = useUserSyntax;
    }

    /**
     * @return the userSyntax
     */
    public String getUserSyntax()
    {
        return userSyntax;
    }

    /**
     * @param userSyntax the userSyntax to set
     */
    public void setUserSyntax( String userSyntax )
    {
        this.userSyntax = userSyntax;
    }

    /**
     * @return the tabelle
     */
    public String getTable()
    {
        return tabelle;
    }

    /**
     * @param table the tabelle to set
     */
    public void setTable( String table )
    {
        this.tabelle = table;
    }

    /**
     * @return the selektionList
     */
    public String getSelektionList()
    {
        return selectionColumns;
    }

    /**
     * @param selektionList the selektionList to set
     */
    public void setSelektionList( String selektionList )
    {
        this.selectionColumns = selektionList;
    }

    /**
     * @return The columns to select from the CSV-File
     */
    public List<String> getSelectionColumns()
    {
        // A null field gives null, not an empty list. An empty field gives a one-element list
        // holding an empty string.
        if( selectionColumns == null )
            return null;
        // split takes a regex, and "<>" has no special characters, so it is matched literally.
        // Trailing empty parts are dropped: "cn<>sn<>" gives [cn, sn]. An empty last column
        // therefore does not survive a round trip, and a column name containing "<>" comes back as
        // two columns.
        String[] parts = selectionColumns.split( "<>" );
        // The list is fixed-size, so add or remove on it throws UnsupportedOperationException.
        return Arrays.asList( parts );
    }

    /**
     * @param columns the columns to select
     */
    public void setSelectionColumns( List<String> columns )
    {
        // Joins with "<>": [cn, sn, mail] becomes "cn<>sn<>mail", and an empty list becomes "". A
        // null list throws NullPointerException. A null element is written as the text "null".
        StringBuilder b = new StringBuilder();
        for( int i = 0; i < columns.size(); i++ )
        {
            String col = columns.get( i );
            if( i > 0 )
                b.append( "<>" );
            b.append( col );
        }
        selectionColumns = b.toString();
    }

    /**
     * @return the default CN for the SN field
     */
    public String getDefaultSnColumn()
    {
        return defaultSnColumn;
    }

    /**
     * @param defaultSnColumn the default CN for the SN field
     */
    public void setDefaultSnColumn( String defaultSnColumn )
    {
        this.defaultSnColumn = defaultSnColumn;
    }

    /**
     * @return ldapAndSyntax
     */
    @Deprecated
    public String getLdapAndSyntax()
    {
        return ldapAndSyntax;
    }

    /**
     * Set the LDAP and-syntax
     *
     * @param ldapAndSyntax
     */
    @Deprecated
    public void setLdapAndSyntax( String ldapAndSyntax )
    {
        this.ldapAndSyntax = ldapAndSyntax;
    }

    /**
     * @param name the name to set
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return If this config is for a LDAP-config
     */
    public boolean isLdap()
    {
        return ldap;
    }

    /**
     * Set this config to be for LDAP or SQL
     *
     * @param ldap
     */
    public void setLdap( boolean ldap )
    {
        this.ldap = ldap;
    }

    /**
     * @return the connectionName
     */
    public String getConnectionName()
    {
        return connectionName;
    }

    /**
     * @param connectionName the connectionName to set
     */
    public void setConnectionName( String connectionName )
    {
        this.connectionName = connectionName;
    }

    /**
     * Set the uid of the job
     */
    public void setUid( String uid )
    {
        this.uid = uid;
    }

    /**
     * @return Job uid
     */
    public String getUid()
    {
        return uid;
    }

    /**
     * Map the old time options to a data import schedule
     * 
     * @param timeOption
     * @return new schedule value
     */
    public DataImportSchedule mapOldSchedule( String timeOption )
    {
        // Expects one digit, one skipped character, then an integer. "3:7" gives DAILY at hour 7,
        // and "4:2" gives WEEKLY on WEDNESDAY at hour 3. Returns a new schedule and leaves the
        // schedule field untouched, so the caller must set it. Null input throws
        // NullPointerException.
        DataImportSchedule schedule = new DataImportSchedule();
        // Empty input means MANUAL. Unlike the fallback branch, the sub option and hour keep the
        // DataImportSchedule defaults here.
        if( timeOption.length() == 0 )
        {
            schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.MANUAL );
            return schedule;
        }
        // Only the first character is read as the main option. A one-character input makes
        // substring(2) throw. A missing or non-numeric tail throws NumberFormatException, even for
        // options that ignore the sub value.
        int mainTimeOption = Integer.parseInt( timeOption.substring( 0, 1 ) );
        int subTimeOption = Integer.parseInt( timeOption.substring( 2 ) );
        switch( mainTimeOption )
        {
            // HALFHOUR and HOURLY ignore the tail and leave the sub option and hour at the
            // schedule defaults.
            case 1:
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.HALFHOUR );
                break;
            case 2:
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.HOURLY );
                break;
            case 3:
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.DAILY );
                // The tail is used as the hour as is, with no range check.
                schedule.setHourOfDay( subTimeOption );
                break;
            case 4:
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.WEEKLY );
                // Sub values 1 to 6 map to TUESDAY through SUNDAY. 7 and every other value map to
                // MONDAY.
                switch( subTimeOption )
                {
                    case 1:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.TUESDAY );
                        break;
                    case 2:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.WEDNESDAY );
                        break;
                    case 3:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.THURSDAY );
                        break;
                    case 4:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.FRIDAY );
                        break;
                    case 5:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.SATURDAY );
                        break;
                    case 6:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.SUNDAY );
                        break;
                    default:
                    case 7:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.MONDAY );
                        break;
                }
                // default for old schedule
                schedule.setHourOfDay( 3 );
                break;
            // Any main option not handled above falls back to MANUAL with no sub option and hour
            // 3.
            default:
            case 10:
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.MANUAL );
                schedule.setSubImportTimeOption( null );
                schedule.setHourOfDay( 3 );
                break;
        }
        return schedule;
    }
}
