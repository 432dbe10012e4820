/*
 * Records one change as the GUID of a user, a change text and a long timestamp, all set by the
 * only constructor.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class HistoryEntry {

  private GUID userId;

  private String change;

  private long timestamp;

  /**
   * userId may be null, but change must not be.
   */
  public HistoryEntry(@Nullable GUID userId, @Nonnull String change, long timestamp) {
    this.userId = userId;
    this.change = change;
    this.timestamp = timestamp;
  }
}
