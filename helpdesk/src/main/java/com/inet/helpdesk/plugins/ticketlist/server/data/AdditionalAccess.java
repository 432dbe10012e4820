package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Defines the additional access, but uses localized keys for names
 * 
 *
 */
@JsonData
public class AdditionalAccess
{
  /**
   * The lists are stored as given, not copied; the private constructor leaves both null until JSON
   * fills them.
   */
  private List<AdditionalAccessEntry> groups;

  private List<AdditionalAccessEntry> users;

  /**
   * Marked private to enable the use of json
   */
  @SuppressWarnings("unused")
  private AdditionalAccess()
  {}

  /**
   * @param groups the groups with additional access
   * @param users the users with additional access
   */
  public AdditionalAccess(@Nonnull List<AdditionalAccessEntry> groups, @Nonnull List<AdditionalAccessEntry> users)
  {
    this.groups = groups;
    this.users = users;
  }

  /**
   * Internal entry of user or group with access
   */
  @JsonData
  public static class AdditionalAccessEntry extends LocalizedKey
  {
    private boolean writeAccess;

    public AdditionalAccessEntry( @Nonnull GUID id,
                                  @Nonnull String displayName,
                                  boolean writeAccess )
    {
      // The GUID is passed on only in its string form as the key, next to the display name.
      super( id.toString(), displayName );
      this.writeAccess = writeAccess;
    }
  }
}
