package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeActionId;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeBunId;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeBundleVisible;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeHasText;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeHourlyRate;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeLumpSum;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeOrgBunId;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeResId;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeUserId;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldActionLabel;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldDescription;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldDisplayName;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldEmailAn;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldEmailBCC;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldEmailCC;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldEmailIn;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldEmailUserInfo;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldGroupReaStep;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldNoFieldChange;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldParentReaStep;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldTaskId;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The class contains information of a specific Reastep The class can not have setter or non-internal getter methods as
 * the object are cached and must remain unchanged. The attributes must also only reference immutable objects. The
 * object is create through the factory and can only accessed through the factory
 *
 */
public class ReaStepVO
{
  public static final ReaStepAttributeActionId ATTRIBUTE_ACTION_ID = new ReaStepAttributeActionId();

  /** the bundle */
  public static final ReaStepAttributeBunId ATTRIBUTE_BUN_ID = new ReaStepAttributeBunId();

  public static final ReaStepAttributeHourlyRate ATTRIBUTE_HOURLY_RATE = new ReaStepAttributeHourlyRate();

  public static final ReaStepAttributeLumpSum ATTRIBUTE_LUMP_SUM = new ReaStepAttributeLumpSum();

  public static final ReaStepAttributeOrgBunId ATTRIBUTE_ORG_BUN_ID = new ReaStepAttributeOrgBunId();

  /** the responsible user to the reastep or null */
  public static final ReaStepAttributeResId ATTRIBUTE_RES_ID = new ReaStepAttributeResId();

  /** the originator of the resastep -- might here be null */
  public static final ReaStepAttributeUserId ATTRIBUTE_USER_ID = new ReaStepAttributeUserId();

  /**
   * true if the item is new in a bundle (changed attribute bun_id)
   */
  public static final ReaStepAttributeBundleVisible ATTRIBUTE_BUNDLE_VISIBLE =
                                                                              new ReaStepAttributeBundleVisible();

  /**
   * only true if the reastep has text, false otherwise
   */
  public static final ReaStepAttributeHasText ATTRIBUTE_HAS_TEXT = new ReaStepAttributeHasText();

  public static final ReaStepFieldDescription FIELD_DESC = new ReaStepFieldDescription();

  public static final ReaStepFieldEmailAn FIELD_EMAIL_AN = new ReaStepFieldEmailAn();

  public static final ReaStepFieldEmailBCC FIELD_EMAIL_BCC = new ReaStepFieldEmailBCC();

  public static final ReaStepFieldEmailCC FIELD_EMAIL_CC = new ReaStepFieldEmailCC();

  public static final ReaStepFieldEmailIn FIELD_EMAIL_IN = new ReaStepFieldEmailIn();

  /**
   * The trailing braces declare an anonymous subclass of ReaStepFieldNoFieldChange under the key
   * "reastepmessageid", so this constant's runtime class is not ReaStepFieldNoFieldChange itself.
   */
  public static final ReaStepField<String> FIELD_EMAIL_MESSAGE_ID =
                                                                    new ReaStepFieldNoFieldChange<String>("reastepmessageid",
                                                                                                          null)
                                                                    {
                                                                    };

  /**
   * Same anonymous-subclass pattern as FIELD_EMAIL_MESSAGE_ID, under the key
   * "reastepmailreference".
   */
  public static final ReaStepField<String> FIELD_EMAIL_REFERENCE =
                                                                   new ReaStepFieldNoFieldChange<String>("reastepmailreference",
                                                                                                         null)
                                                                   {
                                                                   };

  public static final ReaStepFieldProcessingTime FIELD_PROCESSING_TIME = new ReaStepFieldProcessingTime();

  /**
   * field for reasteps added to parent only.
   */
  public static final ReaStepFieldParentReaStep FIELD_PARENT_REASTEP = new ReaStepFieldParentReaStep();

  /**
   * field for finished task chain.
   */
  public static final ReaStepFieldGroupReaStep FIELD_GROUP_REASTEP = new ReaStepFieldGroupReaStep();

  /**
   * field for reasteps with a taskId (planner task to group with this task)
   */
  public static final ReaStepFieldTaskId FIELD_TASKPLANNER_TASKID = new ReaStepFieldTaskId();

  public static final ReaStepFieldEmailUserInfo FIELD_EMAIL_USER_INFO = new ReaStepFieldEmailUserInfo();

  public static final ReaStepFieldDisplayName FIELD_USER_DISPLAY_NAME = new ReaStepFieldDisplayName();

  public static final ReaStepFieldActionLabel FIELD_ACTION_LABEL = new ReaStepFieldActionLabel();

  /**
   * all attributes that are not part of the base table save data
   */
  public static @Nonnull List<ReaStepAttribute<?>> getAttributesForRegistration()
  {
    // A new list is built on every call, so a caller may add to or remove from it without
    // affecting other callers or these constants.
    List<ReaStepAttribute<?>> attributes = new ArrayList<>();
    attributes.add(ATTRIBUTE_ACTION_ID);
    attributes.add(ATTRIBUTE_BUN_ID);
    attributes.add(ATTRIBUTE_HOURLY_RATE);
    attributes.add(ATTRIBUTE_LUMP_SUM);
    attributes.add(ATTRIBUTE_ORG_BUN_ID);
    attributes.add(ATTRIBUTE_RES_ID);
    attributes.add(ATTRIBUTE_USER_ID);
    attributes.add(ATTRIBUTE_HAS_TEXT);
    return attributes;
  }

  /**
   * all fields that are not part of the base table save data
   */
  public static @Nonnull List<ReaStepField<?>> getFieldsForRegistration()
  {
    // A new list is built on every call. The two anonymous message id and reference fields are
    // registered here like any other field.
    List<ReaStepField<?>> fields = new ArrayList<>();
    fields.add(FIELD_DESC);
    fields.add(FIELD_EMAIL_AN);
    fields.add(FIELD_EMAIL_BCC);
    fields.add(FIELD_EMAIL_CC);
    fields.add(FIELD_EMAIL_IN);
    fields.add(FIELD_PROCESSING_TIME);
    fields.add(FIELD_USER_DISPLAY_NAME);
    fields.add(FIELD_PARENT_REASTEP);
    fields.add(FIELD_GROUP_REASTEP);
    fields.add(FIELD_TASKPLANNER_TASKID);
    fields.add(FIELD_EMAIL_USER_INFO);
    fields.add(FIELD_ACTION_LABEL);
    fields.add(FIELD_EMAIL_MESSAGE_ID);
    fields.add(FIELD_EMAIL_REFERENCE);
    return fields;
  }

  private final int id;

  private final MutableReaStepData reaStepData;

  private final MutableReaStepAttributes attributes;

  /**
   * Both inputs are copied, so later changes to the caller's mutable objects never reach this
   * instance once it is cached. Outside callers construct it through create.
   */
  protected ReaStepVO(int reaStepID, @Nonnull MutableReaStepAttributes attributes,
                      @Nonnull MutableReaStepData reaStepData)

  {
    this.id = reaStepID;
    // The copy keeps this VO independent of the caller's attribute object.
    this.attributes = attributes.copy();
    this.reaStepData = reaStepData.copy();
  }

  /**
   * create only for Cache
   */
  public static ReaStepVO create(int reaStepID, @Nonnull MutableReaStepAttributes attributes,
                                 @Nonnull MutableReaStepData reaStepData)
  {
    return new ReaStepVO(reaStepID, attributes, reaStepData);
  }

  /**
   * Returns null when the attribute is absent. A present value goes through attribute.copyValue
   * before it is returned.
   */
  public <VALUE> VALUE getAttribute(ReaStepAttribute<VALUE> attribute)
  {
    VALUE value = attributes.get(attribute);
    // use copy because otherwise an array returned by the method changes
    // the value in the cache, because the clients change the object
    return value == null ? null : attribute.copyValue(value);
  }

  /**
   * @return an unmodifiable set only contain the known attributes of this vo
   */
  public Set<ReaStepAttribute<Object>> getIncludedAttributes()
  {
    return attributes.getIncludedAttributes();
  }

  /**
   * Returns null when the field is absent. A present value goes through field.copyValue, for the
   * same reason as getAttribute.
   */
  public <VALUE> VALUE getValue(ReaStepField<VALUE> field)
  {
    VALUE value = reaStepData.get(field);
    // use copy because otherwise an array returned by the method changes
    // the value in the cache, because the clients change the object
    return value == null ? null : field.copyValue(value);
  }

  /**
   * @return an unmodifiable set only contain the known fields of this vo
   */
  public Set<ReaStepField<Object>> getIncludedFields()
  {
    return reaStepData.getIncludedFields();
  }

  /**
   * @return reastep ID
   */
  public int getID()
  {
    return id;
  }

  /**
   * @return the organization bundle ID
   */
  public int getOrgBunID()
  {
    // The Integer result unboxes to int, so a VO built without ATTRIBUTE_ORG_BUN_ID throws
    // NullPointerException here.
    return getAttribute(ReaStepVO.ATTRIBUTE_ORG_BUN_ID); // is never null
  }

  /**
   * @return bundle ID to use; may differ from the one of ticket for bundled ones.
   */
  public int getBunID()
  {
    // Unboxing: if ATTRIBUTE_BUN_ID is missing, this throws NullPointerException instead of
    // returning a default.
    return getAttribute(ReaStepVO.ATTRIBUTE_BUN_ID); // is never null
  }

  /**
   * @return processing start
   */
  public long getStartDate()
  {
    // Throws NullPointerException if FIELD_PROCESSING_TIME is not part of this VO's data.
    return getValue(FIELD_PROCESSING_TIME).getStart();
  }

  /**
   * @return processing end
   */
  public long getEndDate()
  {
    return getValue(FIELD_PROCESSING_TIME).getEnd();
  }

  /**
   * @return user id or null if unknown.
   */
  public @Nullable GUID getUserID()
  {
    return getAttribute(ReaStepVO.ATTRIBUTE_USER_ID); // might be null
  }

  /**
   * @return action applied in this step
   */
  public int getActionID()
  {
    // Unboxing: throws NullPointerException when ATTRIBUTE_ACTION_ID is absent.
    return getAttribute(ReaStepVO.ATTRIBUTE_ACTION_ID); // is never null
  }

  /**
   * @return description text
   */
  public @Nonnull String getDescription()
  {
    return getValue(ReaStepVO.FIELD_DESC);
  }

  /**
   * @return hourly rate
   */
  public double getHourlyRate()
  {
    // Unboxing to double: an absent hourly rate throws NullPointerException; it does not become 0.
    return getAttribute(ReaStepVO.ATTRIBUTE_HOURLY_RATE);
  }

  /**
   * @return lump sum value
   */
  public double getLumpSum()
  {
    // Unboxing to double: an absent lump sum throws NullPointerException; it does not become 0.
    return getAttribute(ReaStepVO.ATTRIBUTE_LUMP_SUM);
  }

  /**
   * @return comma separated list of bcc receiver
   */
  public @Nonnull String getEmailBCCAdresses()
  {
    return getValue(ReaStepVO.FIELD_EMAIL_BCC);
  }

  /**
   * @return comma separated list of cc receiver
   */
  public @Nonnull String getEmailCCAdresses()
  {
    return getValue(ReaStepVO.FIELD_EMAIL_CC);
  }

  /**
   * @return comma separated list of receiver
   */
  public @Nonnull String getEmailReceiverAddresses()
  {
    return getValue(ReaStepVO.FIELD_EMAIL_AN);
  }

  /**
   * @return comma separated list of sender
   */
  public @Nonnull String getEmailSenderAddress()
  {
    return getValue(ReaStepVO.FIELD_EMAIL_IN);
  }

  /**
   * @return res ID or 0 if not set
   */
  public int getResID()
  {
    // A missing responsible user maps to 0, so callers cannot tell "not set" apart from a stored
    // 0.
    Integer resID = getAttribute(ReaStepVO.ATTRIBUTE_RES_ID); // might be null
    return resID == null ? 0 : resID.intValue();
  }

  /**
   * @return true if text exists false otherwise
   */
  public boolean hasText()
  {
    // Unboxing: throws NullPointerException if ATTRIBUTE_HAS_TEXT was not loaded.
    return getAttribute(ReaStepVO.ATTRIBUTE_HAS_TEXT);
  }

  /**
   * @return the action label
   */
  public String getActionLabel()
  {
    return getValue(FIELD_ACTION_LABEL);
  }

  /**
   * @return the user display name
   */
  public String getDisplayName()
  {
    return getValue(FIELD_USER_DISPLAY_NAME);
  }

  @Override
  public int hashCode()
  {
    // Only the id is hashed. Objects that are equal always share an id, which keeps this
    // consistent with equals. Steps with the same id but different data collide and still compare
    // unequal.
    return id;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    if( obj == null )
    {
      return false;
    }
    // Exact class comparison: an instance of a subclass never equals a plain ReaStepVO, even with
    // the same id and data.
    if( getClass() != obj.getClass() )
    {
      return false;
    }
    ReaStepVO other = (ReaStepVO)obj;
    // The id is compared first, and both attributes and data must match too. Two snapshots of the
    // same step taken before and after a change are not equal.
    if( id != other.id )
    {
      return false;
    }
    if( attributes == null )
    {
      if( other.attributes != null )
      {
        return false;
      }
    }
    else if( !attributes.equals( other.attributes ) )
    {
      return false;
    }
    if( reaStepData == null )
    {
      if( other.reaStepData != null )
      {
        return false;
      }
    }
    else if( !reaStepData.equals( other.reaStepData ) )
    {
      return false;
    }
    return true;
  }

  /**
   * @return true means the change to the bundle master will be displayed in the slave
   */
  public boolean isBundleVisible()
  {
    // Unboxing: throws NullPointerException when ATTRIBUTE_BUNDLE_VISIBLE is absent.
    return getAttribute(ReaStepVO.ATTRIBUTE_BUNDLE_VISIBLE);
  }

  @Override
  public String toString()
  {
    // This goes through getActionID and getBunID, so formatting a VO that lacks either attribute
    // throws instead of printing.
    return String.format( "ReaStep %d, Action=%d, user=%s,bunId=%d", getID(), getActionID(), getUserID(),
                          getBunID() );
  }

  /**
   * Returns a fresh copy on every call, so the caller may modify it without altering this cached
   * instance.
   */
  public MutableReaStepData getReaStepDataCopy()
  {
    return this.reaStepData.copy();
  }

}
