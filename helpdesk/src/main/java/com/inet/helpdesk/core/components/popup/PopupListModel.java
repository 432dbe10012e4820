/*
 * Backs a list popup with two lists. data holds every item, and list holds the filtered items
 * currently shown, which getSize and getElementAt read. A caller gets a filtered copy from
 * getData, passes it to setFilterData to make it visible, and then calls notifyDataChanged.
 * Matching lowercases only the item text, so filter text is expected in lower case.
 * getSelectionIndex searches the shown list, while getSelectionValue and enumeration walk the full
 * data.
 */
package com.inet.helpdesk.core.components.popup;

import com.inet.helpdesk.core.components.UpdateableListModel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

/**
 * The Model implementation of {@link CompModel} interface for ListBox.
 */
public class PopupListModel extends UpdateableListModel implements CompModel {

  private List<Object> data;
  private List<Object> list;
  private String filter;

  private ValueRenderer renderer = ValueRenderer.createDefaultRenderer(0);

  public PopupListModel(){
    this.setData(null);
  }

  @Override
  public void intervalRemoved(int index0, int index1){
    super.intervalRemoved(index0, index1);
  }

  @Override
  public void intervalAdded(final int index0, final int index1){
    super.intervalAdded(index0, index1);
  }

  @Override
  public void setData(final Object data) {
    // Copies the given List, with null treated as empty. It also empties the shown list and clears
    // the filter, so nothing is shown until setFilterData is called.
    this.data = new ArrayList<Object>(data == null ? new ArrayList<Object>(): (List<Object>)data);
    //initialize list
    this.setFilterData(null, new ArrayList<Object>());
  }

  @Override
  public void setFilterData(final String filterText, final Object data){
    this.list = new ArrayList<Object>(data == null ? new ArrayList<Object>(): (List<Object>)data);
    this.filter = filterText;
  }

  @Override
  public void notifyDataChanged() {
    // Math.max makes an empty list report the range 0..0 instead of 0..-1.
    fireContentsChanged(this, 0, Math.max(0, getSize() - 1));
  }

  @Override
  public Object getData(final String filterText) {
    // The filter is recorded here, so hasFilter and formatToText see it even before setFilterData.
    this.filter = filterText;
    ArrayList<Object> result;
    if (PopupUtils.isEmpty(filterText)){
      result = new ArrayList<Object>(data);
    } else {
      result = new ArrayList<Object>();
      for (Iterator<Object> it = data.iterator(); it.hasNext();) {
        Object o = it.next();
        if (this.isMatched(o, filterText)){
          result.add(o);
        }
      }
    }
    // Returns null, not an empty list, when nothing matches; setFilterData treats null as empty.
    return result.isEmpty()? null: result;
  }

  @Override
  public void setValueRenderer(final ValueRenderer renderer) {
    this.renderer = renderer;
  }

  @Override
  public ValueRenderer getValueRenderer() {
    return renderer;
  }

  @Override
  public String getFilter(){
    return filter;
  }

  @Override
  public boolean hasFilter(){
    return !PopupUtils.isEmpty(this.filter);
  }

  @Override
  public boolean isAnyMatched(){
    return getSize() > 0 && hasFilter();
  }

  @Override
  public boolean isMatched(Object o, final String text) {
    // Example: item "Printer" matches "print" but not "Print", because only the item side is
    // lowercased.
    return renderer.valueToString(o).toLowerCase().contains(text);
  }

  @Override
  public Object getElementAt(int index) {
    return this.list.get(index);
  }

  @Override
  public int getSize(){
    return this.list.size();
  }

  @Override
  public int getSelectionIndex(final Component comp, final String text) {
    if (!PopupUtils.isEmpty(text)){
      for (int i = 0; i < getSize(); i++) {
        Object o = this.getElementAt(i);
        // Exact, case-sensitive comparison with the renderer's field string; the index refers to
        // the shown, filtered list.
        if (this.getValueRenderer().valueToFieldString(o).equals(text))
          return i;
      }
    }
    return -1;
  }

  @Override
  public int getFirstMatchedIndex(final Component comp, final String filterText) {
    if (!PopupUtils.isEmpty(filterText)){
      for (int i = 0; i < getSize(); i++) {
        Object o = this.getElementAt(i);
        if (this.isMatched(o, filterText))
          return i;
      }
    }
    return -1;
  }

  @Override
  public Object getSelectionValue(final String text) {
    if (!PopupUtils.isEmpty(text)){
      // Searches all items, not just the filtered ones shown.
      Enumeration<Object> en = enumeration();
      while (en.hasMoreElements()) {
        Object o = en.nextElement();
        if (this.getValueRenderer().valueToFieldString(o).equals(text))
          return o;
      }
    }
    return null;
  }

  @Override
  public Enumeration<Object> enumeration(){
    return new Enumeration<Object>(){
      private int cursor = 0;
      @Override
      public boolean hasMoreElements() {
        // Reads data by position each time, so a setData during iteration replaces what it walks.
        return cursor < data.size();
      }
      @Override
      public Object nextElement() {
        return data.get(cursor++);
      }
    };
  }

  @Override
  public String formatToText(final Object value, final boolean applyFilter){
    String s = this.getValueRenderer().valueToString(value);
    if (applyFilter && hasFilter()){
      // Example: text "Network Printer" with filter "print" gives start 8 and end 13, producing
      // "<html>Network <b>Print</b>er</html>". No match leaves the plain text.
      int start = s.toLowerCase().indexOf(getFilter());
      if (start < 0) return s;
      int end = start + filter.length();
      s = "<html>"+s.substring(0, start) + "<b>" + s.substring(start, end)
          + "</b>" + s.substring(end)+"</html>";
    }
    return s;
  }


  @Override
  public Icon formatToIcon(final Object value) {
    return this.getValueRenderer().valueToIcon(value);
  }

}
