package com.inet.helpdesk.core.model.general;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.plugin.ServerPluginManager;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * A class containing all data for sorting tickets in a view.
 */
@JsonData
public class Sorting {

    /**
     * The field on which tickets should be sorted.
     */
    @SuppressWarnings("javadoc")
    @JsonData
    public enum SortField {
        LASTMODIFIED(true), UNREAD(false), PRIOID(true), STATUSID(true), TICKETOWNER(false), TICKETID(true), SUBJECT(false), CONTACTNAME(false),
        CATEGORY(true), CLASSIFICATION(false), RESOURCE(false), CUSTOMER(false);

        private final boolean sortableOnDB;

        private SortField(boolean sortableOnDB) {
            this.sortableOnDB = sortableOnDB;
        }

        /**
         * Returns true if the field can be sorted by default on the data base.
         * @return true if the field can be sorted by default on the data base
         */
        public boolean isSortableOnDB() {
            return sortableOnDB;
        }
    }

    /**
     * In which order the data should be sorted.
     */
    public static enum SortType {
        /**
         * Sorting ascending.
         */
        ASCENDING,
        /**
         * Sorting descending.
         */
        DESCENDING,
        /**
         * keep the original Order.
         */
        ORIGINAL
    }

    private SortField sortField;
    private SortType  sortType     = SortType.ORIGINAL;
    private String    clientLanguage = "de";

    /**
     * long the "last update" of the client.
     */
    private long groupByLastSync;

    /**
     * Only for JSON
     *
     */
    @SuppressWarnings("unused")
    private Sorting()
    {
        // Only for JSON
    }

    /**
     * Generate a sorting with the given values.
     *
     * @param sortField
     *            the sort field
     * @param sortType
     *            the sort type
     * @param clientLanguage
     *            the client language to get the same sorting as in the client for strings
     */
    public Sorting( SortField sortField, SortType sortType, String clientLanguage )
    {
        this.sortField = sortField;
        this.sortType = sortType;
        this.clientLanguage = clientLanguage;
    }

    /**
     * @return the selected field to sort.
     */
    public SortField getSortField()
    {
        return sortField;
    }

    /**
     * @return the sort type (Ascending/Descending)
     */
    public SortType getSortType()
    {
        return sortType;
    }

    /**
     * Gets the value of {@link #clientLanguage}.
     *
     * @return clientLanguage values
     */
    public String getClientLanguage()
    {
        return clientLanguage;
    }

    /**
     * Gets the value of {@link #groupByLastSync}.
     *
     * @return groupByLastSync values
     */
    public long getGroupByLastSync()
    {
        return groupByLastSync;
    }

    /**
     * Sets the value of {@link #groupByLastSync}.
     *
     * @param groupByLastSync new value of groupByLastSync.
     */
    public void setGroupByLastSync( long groupByLastSync )
    {
        this.groupByLastSync = groupByLastSync;
    }

    /**
     * creates a comparator for the provided class(e.g tickets or users).
     *
     * @param <T>
     *            type to compare
     * @param clazz
     *            class of the type to compare.
     *
     * @return a Comparator for the defined field.
     */
    public <T> Comparator<T> getComparator( Class<T> clazz )
    {
        return new SortingComparator<T>( sortField, sortType, new Locale( clientLanguage, Locale.getDefault().getCountry() ), groupByLastSync );
    }


    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof Sorting )
        {
            Sorting other = (Sorting)obj;
            boolean result = true;
            result &= clientLanguage == null ? other.clientLanguage == null : clientLanguage.equals( other.clientLanguage );
            result &= sortField == null ? other.sortField == null : sortField.equals( other.sortField );
            result &= sortType == null ? other.sortType == null : sortType.equals( other.sortType );
            return result;
        }
        return super.equals( obj );
    }

    /**
     * an helper class to use in the UI to get display texts for the enums, xtype as LocalizedFields<TranslatedSortField>
     */
    @JsonData
    public static class TranslatedSortField {

        private SortField sortField;

        private String display;

        /**
         * default constructor to generate the configuration, should never be called.
         */

        public TranslatedSortField() {
            // don't remove the constructor
        }

        /**
         * Constructor with the data which field
         *
         * @param sort
         *            the assigned field the display name should be shown
         * @param display
         *            the display text of the field.
         */
        public TranslatedSortField( SortField sort, String display )
        {
            this.sortField = sort;
            this.display = display;
        }

        /**
         * @return the display
         */
        public String getDisplay()
        {
            return display;
        }

        /**
         * @return the sortField
         */
        public SortField getSortField()
        {
            return sortField;
        }
    }

    /**
     * A generic comparator for tickets or users.
     *
     * @param <T>
     *            type of the objects to compare (User or Ticket).
     */
    public static class SortingComparator<T> implements Comparator<T> {

        private static HashMap<Locale, RuleBasedCollator> collators = new HashMap<>();

        private final SortField sortField;

        private final SortType sortType;

        private final Locale locale;

        private long lastSync;

        /**
         * Default constructor.
         *
         * @param sortField
         *            the field for sorting.
         * @param sortType
         *            the type of sorting.
         * @param locale
         *            the locale to the sorting mechanism has
         * @param lastSync for group by
         */
        public SortingComparator( SortField sortField, SortType sortType, Locale locale, long lastSync )
        {
            this.sortField = sortField;
            this.sortType = sortType;
            this.locale = locale;
            this.lastSync = lastSync;
        }

        /**
         * the compare methode
         * {@inheritDoc}
         */
        @Override
        public int compare( T o1, T o2 )
        {
            if( o1 == null )
            {
                return o2 == null ? 0 : ( sortType == SortType.ASCENDING ? -1 : 1 );
            }
            if( o2 == null )
            {
                return sortType == SortType.ASCENDING ? 1 : -1;
            }

            // objects of different classes are sorted by class name
            String c1 = o1.getClass().getName();
            String c2 = o2.getClass().getName();
            int classCompare = sortType == SortType.ASCENDING ? c1.compareToIgnoreCase( c2 ) : c2.compareToIgnoreCase( c1 );
            if( classCompare != 0 )
            {
                return classCompare;
            }

            if( lastSync > 0 )
            {
                // put all items modified since the last sync at the top
                if( o1 instanceof Ticket && o2 instanceof Ticket )
                {
                    Date d1 = ((Ticket)o1).getValue( Field.TICKETDATA_LASTMODIFIED, Date.class );
                    Date d2 = ((Ticket)o2).getValue( Field.TICKETDATA_LASTMODIFIED, Date.class );
                    if( d1 != null && d2 != null )
                    {
                        if( d1.getTime() >= lastSync )
                        {
                            if( d2.getTime() < lastSync )
                            {
                                return -1;
                            }
                        }
                        else if( d2.getTime() >= lastSync )
                        {
                            if( d1.getTime() < lastSync )
                            {
                                return 1;
                            }
                        }
                    }
                }
            }

            Comparable comp1 = getComparableField( o1 );
            Comparable comp2 = getComparableField( o2 );


            if( comp1 == null )
            {
                return comp2 == null ? 0 : ( sortType == SortType.ASCENDING ? -1 : 1 );
            }
            if( comp2 == null )
            {
                return sortType == SortType.ASCENDING ? 1 : -1;
            }

            int compareResult = 0;

            RuleBasedCollator collator = getRuleBasedCollator( locale );
            if( comp1 instanceof String && comp2 instanceof String )
            {
                compareResult = sortType == SortType.ASCENDING ? collator.compare( (String)comp1, (String)comp2 ) : collator.compare( (String)comp2,
                                                                                                                                      (String)comp1 );
            }
            else
            {
                compareResult = sortType == SortType.ASCENDING ? comp1.compareTo( comp2 ) : comp2.compareTo( comp1 );
            }
            // secondary sort if the values are equal
            if( compareResult == 0 )
            {
                if( o1 instanceof Ticket && o2 instanceof Ticket )
                {
                    int id1 = ( (Ticket)o1 ).getId();
                    int id2 = ( (Ticket)o2 ).getId();
                    // higher ticket ids first
                    return id2 - id1;
                }
                // sort users by name, to avoid sorting problems
                if( o1 instanceof User && o2 instanceof User )
                {
                    String uname1 = ( (User)o1 ).getUserName();
                    String uname2 = ( (User)o2 ).getUserName();
                    return collator.compare( uname1, uname2 );
                }
            }
            return compareResult;
        }



        /**
         * Returns the value of the sort field for the given ticket or user.
         * @param obj the ticket or user
         * @return the value to compare, or null if there is none
         */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        private Comparable<?> getComparableField( T obj )
        {
            if( obj instanceof Ticket )
            {
                Ticket ticket = (Ticket)obj;
                switch( sortField )
                {
                    case TICKETID:
                        return ticket.getValue( Field.TICKETDATA_TICKETID, Integer.class );
                    case STATUSID:
                        return ticket.getValue( Field.TICKETDATA_STATUSID, Integer.class );
                    case PRIOID:
                        return ticket.getValue( Field.TICKETDATA_PRIORITYID, Integer.class );
                    case SUBJECT:
                        return ticket.getValue( Field.TICKETDATA_SUBJECT, String.class );
                    case TICKETOWNER:
                    {
                        User u = (User)ticket.getValue( Field.TICKETDATA_OWNER, User.class );
                        if( u == null )
                        {
                            return null;
                        }
                        String lastName = u.getValue( Field.USERDATA_LASTNAME, String.class );
                        if( lastName != null && lastName.length() > 0 )
                        {
                            return lastName;
                        }
                        return u.getDisplayName();
                    }
                    case LASTMODIFIED:
                        return ticket.getValue( Field.TICKETDATA_LASTMODIFIED, Date.class );
                    case UNREAD:
                    {
                        int status = ticket.getValue( Field.TICKETDATA_STATUSID, Integer.class );
                        boolean isUnRead = status == 0 || status == 100 || status == 101;
                        return isUnRead;
                    }
                    case CUSTOMER:
                    {
                        User u = (User)ticket.getValue( Field.TICKETDATA_OWNER, User.class );
                        String lastName = u.getValue( Field.USERDATA_LOCATION_DISPLAYNAME, String.class );
                        if( lastName != null && lastName.length() > 0 )
                        {
                            return lastName;
                        }
                        return u.getDisplayName();
                    }
                    case CATEGORY:
                        return ticket.getValue( Field.TICKETDATA_CATEGORY, String.class );
                    case CLASSIFICATION:
                        // look up the display name of the classification
                        int classificationId = ticket.getValue( Field.TICKETDATA_CLASSIFICATIONID, Integer.class ).intValue();
                        ServerValuesConnector svc = getServerValuesConnector();
                        try
                        {
                            ArrayList<Entry> data = svc.getData( ContextType.supporter, 3, false );
                            for( Entry e : data )
                            {
                                if( e.getId() == classificationId )
                                {
                                    return e.getDisplayName();
                                }
                            }
                        }
                        catch( ServerDataException e )
                        {
                            HDLogger.error( e );
                        }
                        HDLogger.debug( "unknown classification id " + classificationId );
                        return "" + classificationId;
                    case RESOURCE:
                        return ticket.getValue( Field.TICKETDATA_RESOURCEID_DISPLAYNAME, String.class );
                    default:
                        break;
                }
            }
            else if( obj instanceof User )
            {
                User user = (User)obj;
                switch( sortField )
                {
                    case CONTACTNAME:
                        // last name first, then display name
                        String lastName = user.getValue( Field.USERDATA_LASTNAME, String.class );
                        if( lastName == null || lastName.length() == 0 )
                        {
                            lastName = user.getDisplayName();
                        }
                        if( lastName == null || lastName.length() == 0 )
                        {
                            // fall back to the user name
                            lastName = user.getUserName();
                        }
                        return lastName;
                    default:
                        break;
                }
            }
            return null;
        }

        /**
         * Gets the {@link ServerValuesConnector}.
         *
         * @return the {@link ServerValuesConnector}
         */
        protected ServerValuesConnector getServerValuesConnector()
        {
            return ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );
        }

        /**
         * Gets a RuleBasedCollator that ignores whitespace characters and hyphens when comparing two strings, because
         * we don't want whitespace/hyphens to affect the sorted order. The collator is cached per locale.
         *
         * @param locale
         *            the value for UNICODE local
         * @return the collator
         */
        public static synchronized RuleBasedCollator getRuleBasedCollator(Locale locale )
        {
            RuleBasedCollator ruleBasedCollator = collators.get( locale );
            if( ruleBasedCollator != null )
            {
                return ruleBasedCollator;
            }
            RuleBasedCollator defaultCollator = (RuleBasedCollator)Collator.getInstance( locale );
            String rules = defaultCollator.getRules();
            rules = rules + "&\u0301" + "<' '";
            String decimalToUnicode = ";'\u00A0';'\u2000';'\u2001';'\u2002';'\u2003';'\u2004';'\u2005';'\u2006';'\u2007';'\u2008';'\u2009';'\u200A';'\u3000';'\uFEFF'";
            String specialCharacters = ";'\r' ;'\t' ;'\n';'\f';'\u000B'";

            rules = rules + decimalToUnicode + specialCharacters;
            rules = rules + "&" + "'\u000B'<'-';\u00AD;\u2010;\u2011;\u2012;\u2013;\u2014;\u2015;\u2212";
            try
            {
                ruleBasedCollator = new RuleBasedCollator( rules );
                collators.put( locale, ruleBasedCollator );
                return ruleBasedCollator;
            }
            catch( Exception ex )
            {
                HDLogger.error( ex );
                collators.put( locale, defaultCollator );
                return defaultCollator;
            }
        }
    }
}
