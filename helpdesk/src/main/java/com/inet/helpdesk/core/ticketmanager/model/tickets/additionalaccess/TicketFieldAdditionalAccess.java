/*
 * Defines the ticket field for extra read and write access, with an empty access value as its
 * default. Copies get fresh sets, and slave tickets seen by end users take the value from their
 * master. On a change, it uses TicketAdditionalAccessDiff to build one localized message per
 * changed user or group, with names looked up from the user and group managers. It joins these
 * messages into a description of at most 255 characters and replaces the overflow with a count.
 * Validation rejects a null value.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The {@link TicketField} implementation for the additional ticket access. This
 * field stores the additional read and write access to a ticket.
 */
public class TicketFieldAdditionalAccess extends TicketField<TicketAdditionalAccessValue> {

  /**
   * The identification for the additional ticket access field
   */
  public static final String KEY = "additionalticketaccess";

  /**
   * Constructor for the additional ticket access field implementation.
   */
  public TicketFieldAdditionalAccess() {
      super(KEY, new TicketAdditionalAccessValue());
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave) {
    // The master ticket is returned as the value source, so a slave ticket takes its master's
    // additional access in this case.
    return master;
  }

  @Override
  public TicketAdditionalAccessValue copyValue(TicketAdditionalAccessValue value) {
    if (value == null) {
      return null;
    }
    // The constructor copies both sets into new HashSets, so changing the copy's sets leaves the
    // original's sets unchanged, while the Hash objects themselves are shared.
    return new TicketAdditionalAccessValue(value.getReadAccess(), value.getWriteAccess());
  }

  @Override
  public String valueToString(TicketAdditionalAccessValue fieldValue) {
    // The same fixed text is returned for every value, whatever its contents.
    return "<Freigabe>";
  }

  @Override
  public int getFieldChangeReaStepActionId() {
    // action id of the REA step for a change of the additional access
    return -38;
  }

  @Override
  protected String constructReaStepDescriptionForFieldChange(TicketAdditionalAccessValue oldFieldValue,
          TicketAdditionalAccessValue newFieldValue) {
      
      TicketAdditionalAccessDiff diff = TicketAdditionalAccessDiff.of(oldFieldValue, newFieldValue);
      
      // Because this is a set, identical messages collapse into one, for example two deleted
      // users. HashSet iteration order also leaves the order of messages in the description
      // unspecified.
      Set<String> allChanges = new HashSet<>();
      diff.getReadAdded().forEach(h ->  allChanges.add(Tickets.MSG.getMsg("additionalAccess.fieldchange.addRead", new Object[] {name(h)})));
      diff.getWriteAdded().forEach(h ->  allChanges.add(Tickets.MSG.getMsg("additionalAccess.fieldchange.addWrite", new Object[] {name(h)})));
      
      diff.getReadRemoved().forEach(h ->  allChanges.add(Tickets.MSG.getMsg("additionalAccess.fieldchange.removeRead", new Object[] {name(h)})));
      diff.getWriteRemoved().forEach(h ->  allChanges.add(Tickets.MSG.getMsg("additionalAccess.fieldchange.removeWrite", new Object[] {name(h)})));
      
      diff.getReadToWrite().forEach(h ->  allChanges.add(Tickets.MSG.getMsg("additionalAccess.fieldchange.readToWrite", new Object[] {name(h)})));
      diff.getWriteToRead().forEach(h ->  allChanges.add(Tickets.MSG.getMsg("additionalAccess.fieldchange.writeToRead", new Object[] {name(h)})));
      
      int numOfChanges = allChanges.size();
      int alreadyAdded = 0;
      // The summary text is sized with the total count plus one for the leading space. No
      // remaining count is larger than the total, so this reserves enough room for any later
      // summary.
      int lengthOfSuffix = Tickets.MSG.getMsg("additionalAccess.fieldchange.many", new Object[] {numOfChanges}).length() + 1;
      StringBuilder sb = new StringBuilder();
      
      
      // the description is limited to 255 characters, remaining changes are summarized
      for(String s : allChanges) {
          
          // Nothing follows the last entry, so it needs room only for itself and the ", "
          // separator, not for a summary.
          if(alreadyAdded + 1 == numOfChanges) {
              
              // Example: with sb at 240 characters and s at 14, 240 + 14 + 2 = 256 exceeds 255, so
              // the summary with count 1 is appended instead.
              if(sb.length() + s.length() + 2 <= 255) {
                  
                if(sb.length() != 0) {
                    sb.append(", ");
                  }
                sb.append(s);
                
              } else {
                  sb.append(" " + Tickets.MSG.getMsg("additionalAccess.fieldchange.many", new Object[] {numOfChanges - alreadyAdded}));
              }
              
          } else {
              
              // Example: with 3 changes, sb at 200, s at 40 and a suffix length of 20, 200 + 40 +
              // 20 + 2 = 262 exceeds 255. A summary with count 3 - 0 = 3 is then appended and the
              // loop stops.
              if(sb.length() + s.length() + lengthOfSuffix + 2 > 255) {
                  sb.append(" " + Tickets.MSG.getMsg("additionalAccess.fieldchange.many", new Object[] {numOfChanges - alreadyAdded}));
                  break;
              }
              
              if(sb.length() != 0) {
                  sb.append(", ");
                }
              sb.append(s);             
              // alreadyAdded counts the entries appended so far, so numOfChanges - alreadyAdded is
              // the number the summary still has to cover.
              alreadyAdded++;
          }   
      }    
      // This is empty when the diff has no changes.
      return sb.toString();
  }
  
  /**
   * Hashes of type user are looked up as user accounts, and every other type is looked up as a
   * group. A null lookup result gives the localized deleted-user or deleted-group text.
   */
  private String name(Hash hash) {
      if(hash.getType() == Type.user) {
          UserAccount userAccount = UserManager.getInstance().getUserAccount(hash.getId());
          return userAccount == null ? Tickets.MSG.getMsg("deletedUser", new Object[0]) : userAccount.getDisplayName();
      } else {
          UserGroupInfo group = UserGroupManager.getInstance().getGroup(hash.getId());
          return group == null ? Tickets.MSG.getMsg("deletedGroup", new Object[0]) : UsersAndGroups.getFullGroupDisplayName(group);
      }
  }
  
  @Override
  public void validate(TicketAdditionalAccessValue value) {
      super.validate(value);
      // The inherited checks run first, and then a null value is rejected.
      BasicFieldValidation.throwIfNull(value);
  }
}
