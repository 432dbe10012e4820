package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Lump-sum amounts for an employees mobile phone-bill - 3 different fields
 * IDREF - Lump-sum amounts for an employees mobile phone-bill
 */
public class FieldLumpSum extends HDUserField<Double>
{

  /**
   * the keys
   */
  public static final String KEY_ONE = "lumpsum1";
  /**
   * the key
   */
  public static final String KEY_TWO = "lumpsum2";
  /**
   * the key
   */
  public static final String KEY_THREE = "lumpsum3";

  /**
   * Create the first lumpsum field.
   * 
   * @return A field instance.
   */
  public static FieldLumpSum createFirst()
  {
    // The three lump-sum fields differ only in key and search priority (50, 40, 30).
    return new FieldLumpSum( KEY_ONE, 50 );
  }

  
  /**
   * Create the second lumpsum field.
   * 
   * @return A field instance.
   */
  public static FieldLumpSum createSecond()
  {
    return new FieldLumpSum( KEY_TWO, 40 );
  }
  
  /**
   * Create the third lumpsum field.
   * 
   * @return A field instance.
   */
  public static FieldLumpSum createThird()
  {
    return new FieldLumpSum( KEY_THREE, 30 );
  }

  /**
   * Creates a new FieldLumpSum-Object
   */
  private FieldLumpSum( String key, int prio )
  {
    // Private, so instances come only from the three factory methods. Default 0.0.
    super( key, 0.0, FieldTypeFactory.auto().withSearchPrio( prio ) );
  }

  @Override
  public void validate( Double value )
  {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    // Accepted range is 0.0 up to 1000.0.
    BasicFieldValidation.throwIfNegative( value.doubleValue() );
    BasicFieldValidation.throwIfExceedsLimit( value, 1000.0 );
  }

}
