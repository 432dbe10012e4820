package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.InternalApi;
import com.inet.field.ConfigurableField;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketfieldsettings.fields.CustomTicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Definition of a ticket field
 */
@InternalApi
public abstract class TicketFieldDefinition implements ConfigurableField
{

    /**
     * Defines a field grouping.
     */
    public enum FIELD_GROUPING
    {
         /** This field is directly part of the ticket */
        TICKET,

        /** This field is part of the user of the ticket */
        TICKET_OWNER;

        /**
         * @return a translated display name of this field grouping.
         */
        public String getDisplayName()
        {
            // The message key is built from the constant's name, e.g.
            // "ticketlist.columns.grouping.TICKET", so renaming a constant changes which
            // translation is looked up.
            return Tickets.MSG.getMsg( "ticketlist.columns.grouping." + name() );
        }
    }

    /**
     * Defines for which role a field is displayed/editable.
     */
    public enum FIELD_VISIBILITY
    {
        /** This field is only visible/editable by end users */
        ENDUSER,

        /** This field is only visible/editable by supporters */
        SUPPORTER,

        /** This field is never visible/editable by anybody */
        HIDDEN,

        /** This field is only visible internal and should not be exposed in REST */
        SYSTEM;
    }

    private FIELD_GROUPING grouping;

    private String key;

    private String description;

    private boolean supportsText;

    private boolean supportsIcon;

    private int prio;

    /**
     * Ticket field for the grouping {@link FIELD_GROUPING#TICKET}.
     *
     * @param field field to set
     * @param supportsText if a text representation is possible
     * @param supportsIcon if a icon is available for the field
     * @param prio priority of the field
     */
    protected TicketFieldDefinition( TicketField<?> field, boolean supportsText, boolean supportsIcon, int prio )
    {
        // All typed constructors only read the key of the field or attribute and delegate to the
        // key-based constructor, so the argument must be non-null.
        this( FIELD_GROUPING.TICKET, field.getKey(), supportsText, supportsIcon, prio );
    }

    /**
     * Ticket field for the grouping {@link FIELD_GROUPING#TICKET}.
     *
     * @param attribute attribute to set
     * @param supportsText if a text representation is possible
     * @param supportsIcon if a icon is available for the field
     * @param prio priority of the field
     */
    protected TicketFieldDefinition( TicketAttribute<?> attribute, boolean supportsText, boolean supportsIcon, int prio )
    {
        this( FIELD_GROUPING.TICKET, attribute.getKey(), supportsText, supportsIcon, prio );
    }

    /**
     * Constructor.
     *
     * @param grouping grouping
     * @param field TicketField
     * @param supportsText if a text representation is possible
     * @param supportsIcon if a icon is available for the field
     * @param prio priority of the field
     */
    protected TicketFieldDefinition( FIELD_GROUPING grouping, TicketField<?> field, boolean supportsText,
                                     boolean supportsIcon, int prio )
    {
        this( grouping, field.getKey(), supportsText, supportsIcon, prio );
    }

    /**
     * Constructor.
     *
     * @param grouping grouping
     * @param attribute TicketAttribute
     * @param supportsText if a text representation is possible
     * @param supportsIcon if a icon is available for the field
     * @param prio priority of the field
     */
    protected TicketFieldDefinition( FIELD_GROUPING grouping, TicketAttribute<?> attribute, boolean supportsText,
                                     boolean supportsIcon, int prio )
    {
        this( grouping, attribute.getKey(), supportsText, supportsIcon, prio );
    }

    /**
     * Constructor.
     *
     * @param grouping grouping
     * @param key key of this field
     * @param supportsText if a text representation is possible
     * @param supportsIcon if a icon is available for the field
     * @param prio priority of the field
     */
    protected TicketFieldDefinition( FIELD_GROUPING grouping, String key, boolean supportsText, boolean supportsIcon,
                                     int prio )
    {
        this.grouping = grouping;
        this.key = key;
        this.supportsText = supportsText;
        this.supportsIcon = supportsIcon;
        this.prio = prio;
    }

    /**
     * @return a field grouping.
     */
    public FIELD_GROUPING getGrouping()
    {
        return grouping;
    }

    /**
     * Get the unique key of the field.
     *
     * @return key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Return {@code true} if the field has a display value of type {@link String}.
     *
     * @return {@code true} if {@link #getDisplayValue(TicketVO)} returns a value of type {@link String}
     */
    public boolean supportsText()
    {
        return supportsText;
    }

    /**
     * Return {@code true} if the field has a icon for a {@link #getDisplayValue(TicketVO)}.
     *
     * @return {@code true} if {@link #getIconForValue(String, int)} returns a value
     */
    public boolean supportsIcon()
    {
        return supportsIcon;
    }

    /**
     * Return a column name for the field.
     *
     * @return the label of the field
     */
    public final String getDisplayName()
    {
        // Final, so the column name can never differ from the label provided through
        // ConfigurableField.
        return getLabel();
    }

    /**
     * Return a column icon for the field. Returns the icon which describes the usage of the field.
     *
     * @param iconSize the size of the icon. If null than the size depends on the context
     * @return URL of a icon for the regarding field. If the field does not support icons than {@code null} can be returned
     */
    public URL getColumnIcon( Integer iconSize )
    {
        return null;
    }

    /**
     * Return a icon for an interpreted value of a field. The method is only called if {@link #supportsIcon}
     * is {@code true}.
     *
     * @param key supported key
     * @param iconSize the size of the icon. If null than the size depends on the context
     * @return URL of a icon, {@code null} if there no icon is defined
     */
    public URL getIconForValue( String key, int iconSize )
    {
        // By the contract above, callers only ask for a value icon when supportsIcon() is true;
        // the default has no icon for any value.
        return null;
    }

    /**
     * Return a plain value that represent a value that should be shown only as icon.
     * Return null if there is no icon.
     *
     * @param ticket ticket to return a value
     * @return the value as a short String or null
     */
    public String getValueAsStringForIcon( @Nonnull TicketVO ticket )
    {
        return null;
    }

    /**
     * Return a value for a given field. The returned value is empty if the ticket has no value of the field
     *
     * @param ticket ticket to return a value
     * @return the display value as a short String
     */
    public abstract String getDisplayValue( @Nonnull TicketVO ticket );

    /**
     * Get the internal value which represent the given {@code display value}. May be a key. If no conversion is possible
     * an exception should be thrown.
     *
     * @param displayValue the display value
     * @return the internal value. Is {@code null} if the field has no value.
     * @throws UnsupportedOperationException if the field could not convert a value for display.
     */
    public @Nullable Object valueFromDisplayValue( @Nonnull String displayValue )
    {
        // The key is the exception message, so an unsupported reverse lookup names the field.
        // Subclasses that can map display values back override this.
        throw new UnsupportedOperationException( getKey() );
    }

    /**
     * Return a plain value that represent for example a int or a long, can be null
     * 
     * @param ticket ticket
     * @return the value as a Object or null
     */
    public Object getPlainValue( @Nonnull TicketVO ticket )
    {
        return null;
    }

    /**
     * Return a information about the sort group.
     * @return the information if null return info to ignore sort groups.
     */
    public SortGroupInformation getSortGroupInformation()
    {
        // The default is a shared "no sort groups" object rather than null, so callers need no
        // null check.
        return SortGroupInformation.noSortGroups;
    }


    /**
     * @return Returns a {@link FieldEditDefinition} if edit is supported. Can be null.
     */
    public @Nullable FieldEditDefinition getEditDefinition()
    {
        return null;
    }

    /**
     * @return the comparator to sort the field. This methode should be overwritten to provide a better sorting.
     *         Default is to sort by the value of the ticket for the key of this field, text fields case insensitive
     * @see String#CASE_INSENSITIVE_ORDER
     */
    public @Nonnull Comparator<TicketVO> getComparator()
    {
        // && binds tighter than ||, so this reads TEXT or (SELECT and custom field). Select fields
        // that are not custom fields fall through to natural ordering.
        final boolean isTextField = getDisplayType() == FieldSettingsType.TYPE_TEXT
            || getDisplayType() == FieldSettingsType.TYPE_SELECT && this instanceof CustomTicketFieldDefinition;
        if( isTextField )
        {
            // A raw comparator lets the String comparator accept Object values; a non-String value
            // only fails at compare time with a ClassCastException, which is handled below.
            Comparator comp = String.CASE_INSENSITIVE_ORDER;
            Comparator<Object> nullsFirst = Comparator.nullsFirst( comp );
            return ( o1, o2 ) -> {
                try
                {
                    // nullsFirst puts tickets without a value before tickets with one.
                    return nullsFirst.compare( o1.getForKey( getKey() ), o2.getForKey( getKey() ) );
                }
                catch( ClassCastException e )
                {
                    // values are not strings, compare their string representations
                    HDLogger.debug( e );
                    // Both values are read again and compared by toString(). This is
                    // lexicographic, so Integer 10 vs 9 compares as "10" < "9".
                    Object value1 = o1.getForKey( getKey() );
                    Object value2 = o2.getForKey( getKey() );
                    String text1 = value1 == null ? null : value1.toString();
                    String text2 = value2 == null ? null : value2.toString();
                    return nullsFirst.compare( text1, text2 );
                }
            };
        }
        // Natural ordering needs both values to be Comparable with each other. Mixed or
        // non-comparable types throw here.
        Comparator comp = Comparator.naturalOrder();
        Comparator<Object> nullsFirst = Comparator.nullsFirst( comp );
        return ( o1, o2 ) -> {
            try
            {
                return nullsFirst.compare( o1.getForKey( key ), o2.getForKey( key ) );
            }
            catch( Exception e )
            {
                // The exception is wrapped with the field key and both tickets, so a failed sort
                // reports which field and which values broke it. The exception aborts the whole
                // sort.
                throw new IllegalStateException( "key=" + key + " \na=" + o1.toString() + " \nb=" + o2.toString(), e );
            }
        };
    }

    /**
     * Get the iterator that defines the sort order for this field.
     * 
     * @return iterator definition can be null
     */
    public @Nullable FieldSortedIteratorDefinition getSortedDefinition()
    {
        return null;
    }

    /**
     * Get the key of the field.
     *
     * @return the key
     */
    @Override
    public String getFieldKey()
    {
        return getKey();
    }

    /**
     * @param prio the new sort order number
     */
    public void setSortPrio( int prio )
    {
        // This changes the value returned by getPriority(), where a lower number sorts first.
        this.prio = prio;
    }

    /**
     * @return the desired sort order number, lower is before greater number
     */
    public final int getPriority()
    {
        return prio;
    }

    /**
     * @return {@code true} if the current user has the right to read this field.
     */
    public boolean isAvailable()
    {
        // Read access follows the visibility. ENDUSER fields are readable by everyone, SUPPORTER
        // fields only by supporters, and HIDDEN and SYSTEM fields by nobody.
        switch( visibility )
        {
            case ENDUSER:
                return true;
            case SUPPORTER:
                return HDUsersAndGroups.isSupporter();
            case HIDDEN:
            case SYSTEM:
                return false;
        }
        // This is reached only if a constant added to FIELD_VISIBILITY has no case above.
        throw new UnsupportedOperationException( visibility.toString() );
    }

    /**
     * Return the description for the field for a given ticket.
     *
     * @param ticket the ticket
     * @return the description, the default implementation returns {@link #getDescription()}
     */
    public String getDescription( TicketVO ticket )
    {
        return getDescription();
    }

    /**
     * Return the client display type of this field. {@code null} indicates that the client can choose a representation.
     *
     * @return the display type, the default implementation returns {@code null}
     */
    public @Nullable FieldSettingsType getDisplayType()
    {
        return null;
    }

    /**
     * New definitions start as supporter-only until setVisibility is called. Field initializers
     * run before any constructor body, even though the field is declared here.
     */
    @Nonnull
    private FIELD_VISIBILITY visibility = FIELD_VISIBILITY.SUPPORTER;

    public final @Nonnull FIELD_VISIBILITY getVisibility()
    {
        return visibility;
    }

    public final void setVisibility( @Nonnull FIELD_VISIBILITY visibility )
    {
        // This rejects null so the @Nonnull invariant holds; a null visibility would make the
        // switch in isAvailable throw.
        this.visibility = Objects.requireNonNull( visibility );
    }

    public @Nonnull Map<String, String> getProperties()
    {
        // The default is an immutable empty map, so callers must not try to add to it.
        return Collections.emptyMap();
    }

    /**
     * Supporters may edit by default; a subclass or caller has to clear this explicitly.
     */
    private boolean supporterCanEdit = true;

    public boolean isSupporterCanEdit()
    {
        return supporterCanEdit;
    }

    public void setSupporterCanEdit( boolean supporterCanEdit )
    {
        this.supporterCanEdit = supporterCanEdit;
    }
}
