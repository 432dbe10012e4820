/*
 * Pairs a data filter with a list of filter entries taken from the view, in a JSON-serializable
 * form; DataView_GroupMembers builds one with an empty view list and serializes it to JSON.
 */
package com.inet.helpdesk.core.reporting.server.dataview;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.api.dataview.DataFilter;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class represents the filter criteria configured by users by filtering data.
 */
@JsonData
public class DataViewConditions
{
  @Nonnull
  private DataFilter filter;

  @Nonnull
  private List<DataFilter.DataFilterEntry> conditionsFromView;


  /**
   * Leaves both fields null, so the non-null annotations hold only for instances made through the
   * public constructor or filled in by the setters.
   */
  private DataViewConditions()
  {
  }

  public DataViewConditions( @Nonnull DataFilter filter, @Nonnull List<DataFilter.DataFilterEntry> conditionsFromView )
  {
    this.filter = filter;
    this.conditionsFromView = conditionsFromView;
  }

  @Nonnull
  public DataFilter getFilter()
  {
    return filter;
  }

  public void setFilter( @Nonnull DataFilter filter )
  {
    this.filter = filter;
  }

  @Nonnull
  public List<DataFilter.DataFilterEntry> getConditionsFromView()
  {
    return conditionsFromView;
  }

  public void setConditionsFromView( @Nonnull List<DataFilter.DataFilterEntry> conditionsFromView )
  {
    this.conditionsFromView = conditionsFromView;
  }
}
