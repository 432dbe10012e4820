/*
 * Turns a category into a preview entry for a task trial. Its path becomes the title and its id
 * the only detail row; no icon is set.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare.api.previewentries;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.PreviewEntry;

import java.util.ArrayList;

/**
 * Preview entity for categories
 */
@JsonData
public class CategoryPreviewEntry extends PreviewEntry<CategoryVO>
{
  /**
   * Fill the Object from the given data
   * 
   * @param categoryVO to retrieve data from.
   */
  @Override
  public CategoryPreviewEntry from( CategoryVO categoryVO ) throws ServerDataException
  {
    setTitle( categoryVO.getPath() );
    ArrayList<LocalizedKey> details = new ArrayList<>();

    // The numeric id is turned into text for the detail value, e.g. id 12 yields the pair
    // category.id / 12.
    details.add( new LocalizedKey( "category.id", String.valueOf( categoryVO.getId() ) ) );

    setDetails( details );
    // Returning this lets the caller fill and use the entry in one expression.
    return this;
  }

}
