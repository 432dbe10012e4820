package com.inet.helpdesk.core.components.popup;

import java.awt.Component;
import java.util.Enumeration;

import javax.swing.Icon;

/**
 * Interface implemented by data Models for popup components.
 */
public interface CompModel {

  /**
   * Replaces the full, unfiltered data. The shown implementations also reset the displayed data
   * and clear the filter.
   */
  void setData(final Object data);

  /**
   * Sets the filteredData and bring it into Popup-Component's expected Structure.
   * This avoids the repeated recopying with the same filterdata if the filterText changes.
   */
  void setFilterData(String filterText, Object filteredData);

  /**
   * Returns the entries that match filterText, or all entries when it is empty, and records
   * filterText as the current filter. An empty result comes back as null.
   */
  Object getData(final String filterText);

  boolean hasFilter();

  String getFilter();

  boolean isAnyMatched();

  boolean isMatched(Object o, String text);

  void notifyDataChanged();

  void setValueRenderer(ValueRenderer renderer);

  ValueRenderer getValueRenderer();

  String formatToText(Object value, boolean applyFilter);

  Icon formatToIcon(Object value);

  /**
   * Returns the index of item for given text(=text value of model entry) in a Popup-Component.
   * If no item is found -1 is returned.
   */
  int getSelectionIndex(final Component comp, final String text);

  /**
   * Returns the index of first filter-matched item in a Popup-Component.
   * If no item is found -1 is returned.
   */
  int getFirstMatchedIndex(final Component comp, final String filterText);

  /**
   * Returns the node-value for the given text or null.
   * text must have the same format as the field string of the value renderer.
   */
  Object getSelectionValue(String text);

  /**
   * Walks the full unfiltered data, not the displayed filtered data. The tree model leaves out its
   * root.
   */
  Enumeration<?> enumeration();

}
