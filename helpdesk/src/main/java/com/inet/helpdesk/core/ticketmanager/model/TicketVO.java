package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.field.Field;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class contains all the relevant information of a ticket. All tickets are in this class are profile based and
 * contains only information that are visible to the current user Note: All return values are immutable or do not need
 * copying
 *
 */
public abstract class TicketVO
{

  /**
   * Get the attribute for the key
   *
   * @param key to get
   * @return the value or null
   * @throws IllegalArgumentException - if the key is unknown
   */
  public @Nullable Object getForKey( String key ) throws IllegalArgumentException
  {
    // Attributes are searched before fields, so a key known as both resolves to the attribute.
    // When neither lookup finds the key, this method returns null, the same as a known key without
    // a value.
    TicketAttribute<Object> attributeByKey = Tickets.getAttributeByKey( key );
    if( attributeByKey != null )
    {
      return getAttribute( attributeByKey );
    }
    TicketField<Object> fieldByKey = Tickets.getFieldByKey( key );
    if( fieldByKey != null )
    {
      return getValue( fieldByKey );
    }
    return null;
  }

  /**
   * get the attribute
   *
   * @param attribute to get
   * @return the value or null
   */
  public abstract <VALUE> @Nullable VALUE getAttribute( TicketAttribute<VALUE> attribute );

  /**
   * Checks, if the return value of getAttribute() will really be the default value, or if the attribute was not
   * modified.
   *
   * @param attribute to be checked
   * @return true, if the real attribute value was set, even if it's the default value
   */
  public abstract <VALUE> boolean hasAttributeKey( TicketAttribute<VALUE> attribute );

  /**
   * @return an unmodifiable set only contain the known attributes of this vo
   */
  public abstract @Nonnull Set<TicketAttribute<Object>> getIncludedAttributes();

  /**
   * Get the field
   *
   * @param field the field to get
   * @return the value or null
   */
  public abstract <VALUE> @Nullable VALUE getValue( TicketField<VALUE> field );

  /**
   * Checks, if the return value of getValue() will really be the default value, or if the field was not modified.
   *
   * @param field to be checked
   * @return true, if the real field value was set, even if it's the default value
   */
  public abstract <VALUE> boolean hasFieldKey( TicketField<VALUE> field );

  /**
   * @return an unmodifiable set only contain the known fields of this vo
   */
  public abstract @Nonnull Set<TicketField<Object>> getIncludedFields();

  /**
   * @return the ticket ID
   */
  public abstract int getID();

  // ready made methods to access commonly used attributes/fields

  /**
   * @return initial reastepID; should always exist, but might throw exception if e.g. it was not in the field set
   */
  public final int getInitialReaStepID()
  {
    // must not be null
    return getAttribute( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID );
  }

  /**
   * @return dispatching reastepID; null if the ticket is not dispatched
   */
  public final @Nullable Integer getDispatchingReaStepID()
  {
    // might be null
    return getAttribute( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID );
  }

  /**
   * is dispatched means not inquiry
   *
   * @return true if the ticket is not an inquiry
   */
  public final boolean isDispatched()
  {
    // A null id or a negative id both mean "inquiry". For example, null or -1 gives false, while 0
    // or 17 gives true. The getter is called twice, so both calls must see the same value.
    return getDispatchingReaStepID() != null && getDispatchingReaStepID() >= 0;
  }

  /**
   * @return true if the status is an open status and the ticket is dispatched
   */
  public final boolean isOpenAndDispatched()
  {
    // Both conditions must hold: an open inquiry returns false.
    return Status.isOpenStatus( getStatusID() ) && isDispatched();
  }

  /**
   * @return last changed date
   */
  public final long getLastChanged()
  {
    // Unboxing: throws NullPointerException if ATTRIBUTE_LAST_CHANGED is absent from this VO.
    return getAttribute( Tickets.ATTRIBUTE_LAST_CHANGED );
  }

  /**
   * @return status ID
   */
  public final int getStatusID()
  {
    // Unboxing: throws NullPointerException if the status attribute is not in the field set.
    return getAttribute( Tickets.ATTRIBUTE_STATUS_ID );
  }

  /**
   * @return priority ID
   */
  public final int getPriorityID()
  {
    // Unboxing: throws NullPointerException when FIELD_PRIORITY_ID has no value.
    return getValue( Tickets.FIELD_PRIORITY_ID );
  }

  /**
   * @return subject text
   */
  public final @Nonnull String getSubject()
  {
    return getValue( Tickets.FIELD_SUBJECT );
  }

  /**
   * @return category ID; null if not set
   */
  public final @Nullable Integer getCategoryID()
  {
    return getValue( Tickets.FIELD_CATEGORY_ID );
  }

  /**
   * @return classification ID
   */
  public final @Nullable Integer getClassificationID()
  {
    return getValue( Tickets.FIELD_CLASSIFICATION_ID );
  }

  /**
   * @return resource guid
   */
  public final @Nullable GUID getResourceID()
  {
    return getValue( Tickets.FIELD_RESOURCE_GUID );
  }

  /**
   * @return owner guid
   */
  public final @Nullable GUID getOwnerID()
  {
    return getValue( Tickets.FIELD_OWNER_GUID );
  }

  /**
   * @return annotation
   */
  public final @Nonnull String getAnnotation()
  {
    return getValue( Tickets.FIELD_ANNOTATION );
  }

  /**
   * @return inquiry date
   */
  public final long getInquiryDate()
  {
    // Unboxing: throws NullPointerException when the inquiry date attribute is missing.
    return getAttribute( Tickets.ATTRIBUTE_INQUIRY_DATE );
  }

  /**
   * @return id of editor
   */
  public final @Nullable GUID getLastEditorID()
  {
    return getAttribute( Tickets.ATTRIBUTE_LAST_EDITOR_GUID );
  }

  /**
   * @return id of last change performer
   */
  public final @Nullable GUID getLastChangedByID()
  {
    return getAttribute( Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID );
  }

  /**
   * @return the email address that was set
   */
  public final @Nullable String getEmailEingang()
  {
    return getAttribute( Tickets.ATTRIBUTE_EMAIL_EINGANG );
  }

  /**
   * @return sum of processing time already spent on this ticket
   */
  public final int getSumTime()
  {
    // Unboxing: throws NullPointerException if ATTRIBUTE_SUM_TIME is absent.
    return getAttribute( Tickets.ATTRIBUTE_SUM_TIME );
  }

  /**
   * @return the custom1 field value
   */
  public final Object getCustom1()
  {
    // The custom fields are looked up by key on every call, not held in constants. The result
    // depends on what Tickets has registered under "custom1".
    return getValue( Tickets.getFieldByKey( "custom1" ) );
  }

  /**
   * @return the custom2 field value
   */
  public final Object getCustom2()
  {
    return getValue( Tickets.getFieldByKey( "custom2" ) );
  }

  /**
   * @return the custom3 field value
   */
  public final Object getCustom3()
  {
    return getValue( Tickets.getFieldByKey( "custom3" ) );
  }

  /**
   * @return the custom4 field value
   */
  public final Object getCustom4()
  {
    return getValue( Tickets.getFieldByKey( "custom4" ) );
  }

  /**
   * @return the custom5 field value
   */
  public final Object getCustom5()
  {
    return getValue( Tickets.getFieldByKey( "custom5" ) );
  }

  /**
   * @return the custom6 field value
   */
  public final Object getCustom6()
  {
    return getValue( Tickets.getFieldByKey( "custom6" ) );
  }

  /**
   * @return the custom7 field value
   */
  public final Object getCustom7()
  {
    return getValue( Tickets.getFieldByKey( "custom7" ) );
  }

  /**
   * @return identifier value
   */
  public final String getIdentifier()
  {
    return getValue( Tickets.FIELD_IDENTIFIER );
  }

  /**
   * @return itil ID
   */
  public final @Nullable Integer getItilID()
  {
    return getValue( Tickets.FIELD_ITIL_ID );
  }

  /**
   * @return target time
   */
  public final @Nullable Integer getTargetTime()
  {
    return getValue( Tickets.FIELD_TARGET_TIME );
  }

  /**
   * @return the due date or null if not set
   */
  public final @Nullable Long getDeadline()
  {
    return getValue( Tickets.FIELD_DEADLINE );
  }

  /**
   * @return the attachment state of the ticket
   */
  public final boolean hasAttachments()
  {
    // Unboxing: throws NullPointerException if ATTRIBUTE_ATTACHMENTS is missing.
    return getAttribute( Tickets.ATTRIBUTE_ATTACHMENTS );
  }

  /**
   * @return the current ticket id if the ticket is unbundled; else the bundle id. It will be the current ticket id, if
   *         the ticket is a bundlemaster.
   */
  public final int getBundleID()
  {
    // A null bundle id means unbundled, so the ticket's own id is used. Example: ticket 12 with
    // bundle id null returns 12, and ticket 15 with bundle id 12 returns 12.
    Integer bundleID = getAttribute( Tickets.ATTRIBUTE_BUNDLE_ID );
    if( bundleID == null )
    {
      return getID();
    }
    return bundleID;
  }

  /**
   * @return true, if the ticket is a bundlemaster; this is only the case if it is bundled.
   */
  public final boolean isMasterInBundle()
  {
    Integer bundleID = getAttribute( Tickets.ATTRIBUTE_BUNDLE_ID );
    // bundleID unboxes for the comparison, so the ids are compared by value, not by reference.
    // Example: ticket 12 with bundle id 12 is the master.
    return bundleID != null && getID() == bundleID;
  }

  /**
   * @return true, if the ticket is a bundleslave.
   */
  public final boolean isSlaveInBundle()
  {
    Integer bundleID = getAttribute( Tickets.ATTRIBUTE_BUNDLE_ID );
    // Example: ticket 15 with bundle id 12 is a slave. An unbundled ticket is neither master nor
    // slave.
    return bundleID != null && getID() != bundleID;
  }

  /**
   * @return true, if the ticket is not bundled at all.
   */
  public final boolean isUnbundled()
  {
    return getAttribute( Tickets.ATTRIBUTE_BUNDLE_ID ) == null;
  }

  /**
   * <p>
   * Returns if the ticket is an inquiry, i.e. not dispatched
   * </p>
   * <p>
   * Note: This is the negation of {@link #isDispatched()}
   * </p>
   *
   * @return the inquiry state of the ticket
   */
  public final boolean isInquiry()
  {
    return !isDispatched();
  }

  public final boolean isAutoEscalated()
  {
    // Unboxing: throws NullPointerException when ATTRIBUTE_AUTOESCALATED is absent.
    return getAttribute( Tickets.ATTRIBUTE_AUTOESCALATED );
  }

  /**
   * @return set of directly linked tickets
   */
  public final @Nonnull Set<Integer> getLinkedTickets()
  {
    return getValue( Tickets.FIELD_LINKS );
  }

  /**
   * Get the value of a field or attribute
   *
   * @param fieldOrAttribute field or attribute to get value from
   * @return the value or null
   */
  @SuppressWarnings( "unchecked" )
  public <T> @Nullable T getFieldOrAttributeValue( Field<T> fieldOrAttribute )
  {
    // The attribute check comes before the field check. The ATTRIBUTE_TICKET_ID identity check is
    // reached only when the argument is neither a TicketAttribute nor a TicketField.
    if( fieldOrAttribute instanceof TicketAttribute )
    {
      return (T)getAttribute( (TicketAttribute<?>)fieldOrAttribute );
    }
    if( fieldOrAttribute instanceof TicketField )
    {
      return (T)getValue( (TicketField<?>)fieldOrAttribute );
    }
    // shortcut for special included fields
    if( fieldOrAttribute == Tickets.ATTRIBUTE_TICKET_ID )
    {
      // The ticket id is served from getID() directly instead of from the stored values.
      return (T)Integer.valueOf( getID() );
    }
    // Any other kind of Field yields null, the same result as an unset value.
    return null;
  }

  /**
   * <p>
   * Return the unique guid for this ticket.
   * </p>
   *
   * @return the guid for this ticket
   */
  public @Nonnull GUID getGUID()
  {
    return getAttribute( Tickets.ATTRIBUTE_TICKET_GUID );
  }

  /**
   * <p>
   * Returns if this ticket was marked as "unread for supporters".
   * </p>
   *
   * @return if this ticket was marked as "unread for supporters"
   */
  public boolean isUnreadForSupporter()
  {
    // The ticket counts as unread as soon as the attribute's value is non-empty. If the attribute
    // is null, this throws NullPointerException.
    return !getAttribute( Tickets.ATTRIBUTE_UNREAD_SUPPORTER ).isEmpty();
  }

  /**
   * <p>
   * Returns if this ticket was marked as "unread for endusers".
   * </p>
   *
   * @return if this ticket was marked as "unread for endusers"
   */
  public boolean isUnreadForEnduser()
  {
    // Same rule as isUnreadForSupporter, applied to the enduser attribute.
    return !getAttribute( Tickets.ATTRIBUTE_UNREAD_ENDUSER ).isEmpty();
  }
}
