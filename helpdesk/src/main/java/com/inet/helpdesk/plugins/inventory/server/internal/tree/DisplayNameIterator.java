package com.inet.helpdesk.plugins.inventory.server.internal.tree;

import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.internal.search.ValueAndDisplayValue;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Iterator for all values of a grouping.<br>
 * We select only the groupings with the values and sort them by the field comparator before we deliver the
 * string of the value.
 * 
 * @param <T> the type of the field
 */
public class DisplayNameIterator<T> implements Iterator<String>
{

  private final Iterator<ValueAndDisplayValue<T>> displayNames;

  private final AssetFieldWithDefinition<T> field;

  /**
   * Generate a iterator for a grouping
   * 
   * @param engine the index search engine which holds the asset informations
   * @param tag the tag of the field in the index engine
   * @param field the inventory field which correspond to the grouping
   * @param deviceFilter the filter to used in index engine to get all devices which match the filter from field
   */
  public DisplayNameIterator( IndexSearchEngine<GUID> engine, SearchTag tag, AssetFieldWithDefinition<T> field,
                              Predicate<GUID> deviceFilter )
  {
    this.field = field;
    // we get the entries with the indexed values and the devices which are base for the grouping
    Iterator<Map.Entry<Object, Set<GUID>>> it = engine.createEntryIterator( tag, null, deviceFilter );

    Comparator<ValueAndDisplayValue<T>> comparator = field.getComparator();
    // The set is ordered by the field comparator. Entries that compare as equal are collapsed, so
    // several indexed values can yield a single name.
    TreeSet<ValueAndDisplayValue<T>> set = new TreeSet<>( comparator );

    while( it.hasNext() ) {
      Map.Entry<Object, Set<GUID>> e = it.next();
      Object indexedValue = e.getKey();

      // A null value gets an empty display value; getDisplayValue is never called with null.
      T key = field.getValueFromIndexedValue( indexedValue );
      // the set sorts the values by the field comparator
      ValueAndDisplayValue<T> displayValue = new ValueAndDisplayValue<>( key,
                                                                         key == null ? "" : field.getDisplayValue( key ) );
      set.add( displayValue );
    }
    // All entries are read from the engine here, so iterating later no longer touches the engine.
    displayNames = set.iterator();
  }

  @Override
  public String next()
  {
    // Returns the field's string form of the value, not the display value stored beside it. Fails
    // like any exhausted iterator when hasNext is false.
    T value = displayNames.next().getValue();
    return field.asString( value );
  }

  @Override
  public boolean hasNext()
  {
    return displayNames.hasNext();
  }
}
