package com.inet.helpdesk.plugins.maintenance.server.datacare.api;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.data.ServerDataException;

import java.util.ArrayList;

/**
 * An object to show an example of the data to be deleted.
 *
 */
@JsonData
public abstract class PreviewEntry<JSONIZABLE>
{
  private String icon;

  private String title;

  /**
   * All three fields stay null until a subclass sets them. CategoryPreviewEntry, for example,
   * never sets an icon.
   */
  private ArrayList<LocalizedKey> details;

  /**
   * Sets an optional icon that will be displayed in the preview dialog.
   *
   * @param icon to use.
   */
  public void setIcon( String icon )
  {
    this.icon = icon;
  }

  /**
   * Sets an optional title that will be displayed in-between icons and the ticket(s)-list.
   *
   * @param title to use
   */
  public void setTitle( String title )
  {
    this.title = title;
  }

  /**
   * Set a list of details that will be included in the dialog below the ticket(s)-list.
   *
   * @param details a list of pairs with 'key' and 'localizedValue'
   */
  public void setDetails( ArrayList<LocalizedKey> details )
  {
    // The list itself is kept, not a copy. Subclasses build a fresh list on each from() call and
    // hand it over.
    this.details = details;
  }

  public String getIcon()
  {
    return this.icon;
  }

  public String getTitle()
  {
    return this.title;
  }

  public ArrayList<LocalizedKey> getDetails()
  {
    return this.details;
  }

  /**
   * Fill the content if the preview class from the given JSONIZABLE.
   *
   * @param jsonizable a data object to transform/fill this object from.
   * @return This PreviewEntry object
   * @throws ServerDataException if data couldn't be queried
   */
  public abstract PreviewEntry<JSONIZABLE> from( JSONIZABLE jsonizable ) throws ServerDataException;
}
