package com.inet.helpdesk.plugins.inventory.server.api.model;

import com.inet.cache.MemorySize;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.FieldValidationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents an mutable asset with fields assigned needed. 
 * It will hold all data of an asset.
 */
public class MutableAssetData implements MemorySize
{

  /**
   * Keys are field objects, so lookups rely on the equals and hashCode of AssetField. The raw
   * Object typing lets one map hold values of mixed types, and get casts them back unchecked.
   */
  private Map<AssetField<Object>, Object> map = new HashMap<>();

  /**
   * Create an AssetData object with a single value.
   * 
   * @param field {@link AssetField} to set
   * @param value value for the field
   */
  public static <VALUE> MutableAssetData ofSingle( AssetField<VALUE> field, VALUE value )
  {
    MutableAssetData d = new MutableAssetData();
    d.put( field, value );
    return d;
  }

  /**
   * Assign the value to the field
   * 
   * @param <VALUE> value type
   * @param field field
   * @param value value to assign (can be null to clear)
   */
  @SuppressWarnings( {"unchecked", "rawtypes"} )
  public <VALUE> void put( AssetField<VALUE> field, VALUE value )
  {
    // This applies only to fields whose value type accepts a String. Validation therefore sees
    // null for them, and hasValue reports false.
    if( field.getValueType().isAssignableFrom( String.class ) && "".equals( value ) )
    {
      // we set empty strings always to null
      value = null;
    }
    try
    {
      // A value that fails validation is never stored. The exception is thrown again with the
      // localized field label in front, for example "Room: " followed by the original message.
      field.validate( value );
    }
    catch( FieldValidationException ex )
    {
      throw new FieldValidationException( field.getLabel( ClientLocale.getThreadLocale() ) + ": " + ex.getMessage(), ex );
    }
    // A null value is still stored under its key, so containsKey stays true while hasValue is
    // false.
    map.put( (AssetField)field, value );
  }

  /**
   * Assign the valid value to the field or the default value if not valid
   * 
   * @param <VALUE> value type
   * @param field field
   * @param value newvalue
   */ 
  @SuppressWarnings( "unchecked" )
  public <VALUE> void putValidOrDefaultValue( AssetField<VALUE> field, VALUE value )
  {
    // An invalid value is swapped for the default before put validates it.
    value = (VALUE) field.getValidOrDefaultValue( value, null );
    put( field, value );
  }
  
  /**
   * Get the value from the field
   * 
   * @param <VALUE> Type of the value
   * @param field field to lookup
   * @return value or null if not assigned
   */
  @SuppressWarnings( "unchecked" )
  public <VALUE> VALUE get( AssetField<VALUE> field )
  {
    return (VALUE) map.get( field );
  }

  /**
   * Get the value from the field ior the default if not assigned
   * 
   * @param <VALUE> Type of the value
   * @param field field to lookup
   * @return value or the default value if not assigned
   */
  @SuppressWarnings( "unchecked" )
  public <VALUE> VALUE getOrDefault( AssetField<VALUE> field )
  {
    // The default is used only when the key is absent. A null that was stored explicitly comes
    // back as null.
    return (VALUE) map.getOrDefault( field, field.getDefaultValue() );
  }

  /**
   * Delete the field
   * 
   * @param field to be removed from data
   */
  public void remove( AssetField<?> field )
  {
    map.remove( field );
  }

  /**
   * Check if the field is defined in this data
   * 
   * @param field field to check
   * @return true, if the field is defined in the data
   */
  public boolean containsKey( AssetField<?> field )
  {
    return map.containsKey( field );
  }

  /**
   * Check if the field is defined in this data and has a value.
   * 
   * @param field field to check
   * @return true, if the field is defined in the data and there is a non-null value.
   */
  public boolean hasValue( AssetField<?> field )
  {
    return map.get( field ) != null;
  }

  /**
   * @return a list of all keys
   */
  public Set<AssetField<Object>> getIncludedFields()
  {
    // Returns a copy of the key set, so changing it does not affect this data.
    return new HashSet<>( map.keySet() );
  }

  /**
   * @return true if the map is empty
   */
  public boolean isEmpty()
  {
    return map.isEmpty();
  }
  
  /**
   * Create a copy of the data
   * 
   * @return a deep copy
   */
  @SuppressWarnings("unchecked")
  public MutableAssetData copy()
  {
    MutableAssetData copy = new MutableAssetData();
    for( Map.Entry<AssetField<Object>, Object> entry : map.entrySet() )
    {
      AssetField<Object> field = entry.getKey();
      // Each value is copied through the copyValue of its field, while the keys are shared.
      copy.map.put( field, field.copyValue( entry.getValue() ) );
    }
    return copy;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ( ( map == null ) ? 0 : map.hashCode() );
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    if( getClass() != obj.getClass() )
      return false;
    MutableAssetData other = (MutableAssetData)obj;
    if( map == null )
    {
      if( other.map != null )
        return false;
    }
    else
      if( !map.equals( other.map ) )
        return false;
    return true;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "AssetData:[" );
    sb.append( map.toString() ).append( "]" );
    return sb.toString();
  }

  /**
   * Store all values from the given instance
   * 
   * @param deviceData instance containing the values to add, must not be null
   */
  @SuppressWarnings("unchecked")
  public void putAll( MutableAssetData deviceData )
  {
    // Values are taken over without validation or copying, and entries for the same field are
    // overwritten.
    map.putAll( deviceData.map );
  }
  
  /* (non-Javadoc)
   * @see com.inet.cache.MemorySize#getSizeInMemory()
   */
  @Override
  public long getSizeInMemory()
  {
    // Size estimate: 8 bytes for this object, 8 for the map reference, plus the estimated size of
    // the map.
    return 8 // this
      + 8 // map
      + MemorySize.getSizeOfMap( map );
  }
  
}
