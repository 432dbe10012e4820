package com.inet.helpdesk.plugins.ticketlist.api.editing;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A close action
 */
@JsonData
public class AdditionalCloseActions
{
  private ArrayList<String> keys;

  private String label;

  /**
   * @param key action key that is used on execution
   * @param label the text on the button in the ticket detail dialog
   */
  public AdditionalCloseActions( @Nonnull String key, @Nullable String label )
  {
    this.label = label;
    // A single key is kept as a one-element list, so both constructors produce the same shape.
    this.keys = new ArrayList<>();
    this.keys.add( key );
  }

  /**
   * @param keys keys that are used on execution
   * @param label the text on the button in the ticket detail dialog
   */
  public AdditionalCloseActions( @Nonnull List<String> keys, @Nullable String label )
  {
    this.label = label;
    // The list is copied, so later changes to the caller's list do not alter this action.
    this.keys = new ArrayList<>( keys );
  }

  public List<String> getKeys()
  {
    // Callers get a copy and cannot change the stored keys through it.
    return new ArrayList<>( keys );
  }

  public String getLabel()
  {
    return label;
  }
}
