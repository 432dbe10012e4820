package com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The representation of the additional ticket access. This
 * field stores the responsibles with additional read or write access to a ticket.
 */
@JsonData
public class TicketAdditionalAccessValue {

  /**
   * The setters keep a responsible in at most one of the two sets. The constructor and the live
   * getters do not enforce this.
   */
  private Set<Hash> readAccess = new HashSet<>();
  private Set<Hash> writeAccess = new HashSet<>();

    /**
     * Constructor for the JSON deserialization.
     */
  public TicketAdditionalAccessValue() {
    // empty constructor for deserialization
  }


  /**
   * Constructor.
   * 
   * @param readAccess initial read access
   * @param writeAccess initial write access
   */
  public TicketAdditionalAccessValue(@Nonnull Set<Hash> readAccess, @Nonnull Set<Hash> writeAccess) {
      // Copies the sets, so later changes to the caller's sets and to this value do not affect
      // each other.
      this.readAccess = new HashSet<>(readAccess);
      this.writeAccess = new HashSet<>(writeAccess);
  }

  /**
   * Set the read access for a passed responsible and removes his write access.
   *
   * @param responsible the responsible, the read access is added
   */
  public void setReadAccessFor(Hash responsible) {
      // Removing first keeps the two sets exclusive for this responsible.
      writeAccess.remove(responsible);
      readAccess.add(responsible);
  }

  /**
   * Set the write access for a passed responsible and removes his read access.
   *
   * @param responsible the responsible, the write access is added
   */
  public void setWriteAccessFor(Hash responsible) {
      readAccess.remove(responsible);
      writeAccess.add(responsible);
  }

  /**
   * Removes the read and write access of a passed responsible.
   *
   * @param responsible the responsible, where the access should be removed
   */
  public void removeAccessFor(Hash responsible) {
    readAccess.remove(responsible);
    writeAccess.remove(responsible);
  }

  /**
   * Returns the responsibles with read access.
   *
   * @return all responsibles, that have read access
   */
  public Set<Hash> getReadAccess() {
    // Returns the live set, so changes through it alter this value and its equals and hashCode.
    return readAccess;
  }

  /**
   * Returns the responsibles with write access.
   *
   * @return all responsibles, that have write access
   */
  public Set<Hash> getWriteAccess() {
    return writeAccess;
  }

  @Override
  public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((readAccess == null) ? 0 : readAccess.hashCode());
      result = prime * result + ((writeAccess == null) ? 0 : writeAccess.hashCode());
      return result;
  }

  @Override
  public boolean equals(Object obj) {
      if(this == obj)
          return true;
      if(obj == null)
          return false;
      // The class comparison means an instance of a subclass is never equal to this one.
      if(getClass() != obj.getClass())
          return false;
      TicketAdditionalAccessValue other = (TicketAdditionalAccessValue)obj;
      if(readAccess == null) {
          if(other.readAccess != null)
              return false;
      } else if(!readAccess.equals(other.readAccess))
          return false;
      if(writeAccess == null) {
          if(other.writeAccess != null)
              return false;
      } else if(!writeAccess.equals(other.writeAccess))
          return false;
      return true;
  }
}
