/*
 * Bundles a ticket with a map of ReaStepIndexData keyed by integer, and compares instances by
 * value using both parts. The nested pair holds an old and a new snapshot of this data. At least
 * one of the two snapshots must be present.
 */
package com.inet.helpdesk.ticketmanager.search;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A TicketVO with additional data to store.
 * 
 */
public class TicketDataForIndexingVO {

  public static class TicketDataForIndexingVOPair {
    private TicketDataForIndexingVO oldData;

    private TicketDataForIndexingVO newData;

    /**
     * Either argument may be null, but not both, so callers can rely on at least one getter
     * returning a value.
     */
    public TicketDataForIndexingVOPair(@Nullable TicketDataForIndexingVO oldData,
                                       @Nullable TicketDataForIndexingVO newData) {
      if (oldData == null && newData == null) {
        throw new IllegalArgumentException("at least one of instances must be non-null");
      }
      this.oldData = oldData;
      this.newData = newData;
    }

    public @Nullable TicketDataForIndexingVO getOldData() {
      return oldData;
    }

    public @Nullable TicketDataForIndexingVO getNewData() {
      return newData;
    }
  }

  private TicketVO ticket;

  @Nonnull
  private Map<@Nonnull Integer, @Nonnull ReaStepIndexData> reaStepData;

  public TicketDataForIndexingVO(TicketVO newTicket,
                                 @Nonnull Map<@Nonnull Integer, @Nonnull ReaStepIndexData> reaStepData) {
    this.ticket = newTicket;
    this.reaStepData = reaStepData;
  }

  public TicketDataForIndexingVO(TicketVO ticket) {
    // An empty immutable map keeps reaStepData non-null. Map equality compares entries, so this
    // instance equals one built with any other empty map.
    this(ticket, Map.of());
  }

  public TicketVO getTicket() {
    return ticket;
  }

  public Map<@Nonnull Integer, @Nonnull ReaStepIndexData> getReaStepData() {
    return reaStepData;
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, keeping the two consistent.
    return Objects.hash(ticket, reaStepData);
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class match, so a subclass instance never equals a base instance, even with equal
    // fields.
    if (getClass() != obj.getClass()) {
      return false;
    }
    TicketDataForIndexingVO other = (TicketDataForIndexingVO) obj;
    if (!Objects.equals(reaStepData, other.reaStepData)) {
      return false;
    }
    if (!Objects.equals(ticket, other.ticket)) {
      return false;
    }
    return true;
  }

}
