/*
 * Defines the string custom ticket fields: seven factory methods build fields keyed "custom1" to
 * "custom7" with descending priority and a per-field maximum length. Each field's search tag gets
 * its display name lazily from localization services fetched from the plugin manager and cached in
 * static fields. Validation adds a length check to the base check, null values fall back to an
 * empty string, and no change step is created when both the old and new values are blank.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.NoTokenTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.function.Supplier;

/**
 * Custom Fields
 *
 */
public class TicketFieldCustomField extends TicketField<String>
{

  public static final String KEY_ONE = "custom1";

  public static final String KEY_TWO = "custom2";

  public static final String KEY_THREE = "custom3";

  public static final String KEY_FOUR = "custom4";

  public static final String KEY_FIVE = "custom5";

  public static final String KEY_SIX = "custom6";

  public static final String KEY_SEVEN = "custom7";

  public static final String KEY_IDENTIFIER = "identifier";

  /**
   * Shared by all instances and filled on the first display-name lookup that finds either cache
   * empty.
   */
  private static LocalizationBundle localizationBundle;

  private static TranslationTextConnector translationTextConnector;

  public static TicketFieldCustomField createFirst()
  {
    return new TicketFieldCustomField( KEY_ONE, 500, 255 );
  }

  public static TicketFieldCustomField createSecond()
  {
    return new TicketFieldCustomField( KEY_TWO, 490, 255 );
  }

  public static TicketFieldCustomField createThird()
  {
    return new TicketFieldCustomField( KEY_THREE, 480, 255 );
  }

  public static TicketFieldCustomField createFourth()
  {
    return new TicketFieldCustomField( KEY_FOUR, 470, 255 );
  }

  public static TicketFieldCustomField createFifth()
  {
    // Uses the largest int as its length limit, unlike the 255 or 100 of the other factories.
    return new TicketFieldCustomField( KEY_FIVE, 460, Integer.MAX_VALUE );
  }

  public static TicketFieldCustomField createSixth()
  {
    return new TicketFieldCustomField( KEY_SIX, 450, 100 );
  }

  public static TicketFieldCustomField createSeventh()
  {
    return new TicketFieldCustomField( KEY_SEVEN, 440, 100 );
  }


  /**
   * Limit handed to BasicFieldValidation in validate, e.g. 255 for the first four fields and 100
   * for the sixth and seventh.
   */
  private final int maxLength;

  TicketFieldCustomField( SearchTag searchTag, String defaultValue, int maxlength )
  {
    super( searchTag, defaultValue );
    this.maxLength = maxlength;
  }


  public TicketFieldCustomField( String key, int priority, int maxLength )
  {
    super( createSearchTag( key, priority ), "" );
    this.maxLength = maxLength;
  }

  private static SearchTag createSearchTag( String key, int priority )
  {
    // Runs on each display-name request, so the translation follows the calling thread's
    // ClientLocale, e.g. key "custom3" is looked up as "TF_custom3" in the "helpdesk" bundle.
    Supplier<String> dispalyName = () -> {
      if( localizationBundle == null || translationTextConnector == null )
      {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        localizationBundle = spm.getSingleInstance( LocalizationBundle.class );
        translationTextConnector = spm.getSingleInstance( TranslationTextConnector.class );
      }
      Localization localization =
          localizationBundle.getInstance( ClientLocale.getThreadLocale(), translationTextConnector );
      return localization.getTranslation( "helpdesk", "TF_" + key );
    };
    return new SearchTag( key, new NoTokenTokenizer(), priority, dispalyName );
  }

  //region

  @Override
  public String getValidOrDefaultValue( String value, GUID entryID )
  {
    // Null becomes "", matching the default value the public constructor passes to the base class.
    if( value == null )
    {
      return "";
    }
    return super.getValidOrDefaultValue( value, entryID );
  }

  @Override
  public void validate( String value )
  {
    super.validate( value );
    // The base validation runs first, and a null value skips the length check.
    if( value != null )
    {
      BasicFieldValidation.throwIfLengthExceedsLimit( value, maxLength );
    }
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    // End users see the slave ticket's own value, not the master's.
    return slave;
  }

  @Override
  public String valueToString( String fieldValue )
  {
    return fieldValue;
  }

  @Override
  public OperationNewReaStep createStringFieldChangeReaStep( String oldFieldValue, String newFieldValue,
                                                             MutableReaStepData additionalReaStepData,
                                                             OperationChangedTicket ticket )
  {
    // Both values blank, e.g. null changed to "  ", means there is no visible change, so null is
    // returned and no step is created.
    if( ( oldFieldValue == null || oldFieldValue.isBlank() )
        && ( newFieldValue == null || newFieldValue.isBlank() ) )
    {
      return null;
    }
    return super.createStringFieldChangeReaStep( oldFieldValue, newFieldValue, additionalReaStepData, ticket );
  }

  //endregion
}
