/*
 * Evaluates form-field and ticket-field conditions as string comparisons. For form fields,
 * evaluate rewrites the current and expected strings according to the field's data type. That
 * covers hierarchy prefixes, JSON select values, booleans, multi-select token sets, HTML text and
 * dates relative to now, before handing them to the field type's evaluateCondition. For tickets,
 * evaluateTicketValue looks up the key as a field or an attribute and converts the expected value
 * into the same string format as the ticket's current value before comparing them. All members are
 * static and keep no state between calls.
 */
package com.inet.helpdesk.plugins.forms.server.core;

import com.inet.annotations.InternalApi;
import com.inet.field.Field;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldOperator;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeSelect;
import com.inet.field.fieldtypes.FieldTypeSelect_String;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared field-condition evaluation for form fields.
 */
@InternalApi
public final class FormConditionEvaluator {

  private FormConditionEvaluator() {
  }

  /**
   * Evaluates one form-field condition against the current and expected values.
   *
   * @param field the form field being evaluated
   * @param currentValue the value currently associated with the form field
   * @param expectedValue the value the condition is compared against
   * @param operator the configured operator
   * @return {@code true} if the condition is fulfilled
   */
  public static boolean evaluate( @Nonnull FormField field, @Nullable String currentValue,
      @Nullable String expectedValue, @Nonnull FieldOperator operator ) {
    // The clock is read here and passed to the overload below, which takes the time as a parameter
    // so relative date conditions can be evaluated against a fixed moment.
    return evaluate( field, currentValue, expectedValue, operator, System.currentTimeMillis() );
  }

  static boolean evaluate( @Nonnull FormField field, @Nullable String currentValue,
      @Nullable String expectedValue, @Nonnull FieldOperator operator, long nowMillis ) {
    String dataType = field.getFieldDataType();
    String normalizedCurrent = valueOrEmpty( currentValue );
    String normalizedExpected = valueOrEmpty( expectedValue );

    // This check runs before any data-type handling and is a plain prefix test on the path (or
    // value). For example, current "abc" with expected "ab" is true, and an empty expected value
    // matches any current value.
    if( operator == FieldOperator.IS_OR_IS_BELOW ) {
      normalizedCurrent = hierarchyValue( normalizedCurrent );
      normalizedExpected = hierarchyValue( normalizedExpected );
      return normalizedCurrent.startsWith( normalizedExpected );
    }

    if( isSelectLike( dataType ) ) {
      // Select values are serialized JSON objects, and only their "value" property is compared.
      // Input that is not a JSON object becomes "" on that side.
      normalizedCurrent = jsonProperty( normalizedCurrent, "value" );
      normalizedExpected = jsonProperty( normalizedExpected, "value" );
    } else if( "boolean".equals( dataType ) ) {
      // Only the exact string "true" counts as true, so null, empty or any other text is compared
      // as "false".
      normalizedCurrent = Boolean.toString( "true".equals( normalizedCurrent ) );
      normalizedExpected = Boolean.toString( "true".equals( normalizedExpected ) );
    }

    if( isMultiSelect( dataType ) && ( operator == FieldOperator.CONTAINS || operator == FieldOperator.CONTAINS_NOT ) ) {
      // CONTAINS requires every expected token to be present, in any order. For example, current
      // "a;b;c" and expected "c; a" gives true. An empty expected value yields an empty set, so
      // CONTAINS is true and CONTAINS_NOT is false.
      boolean allContained = splitTokens( normalizedCurrent ).containsAll( splitTokens( normalizedExpected ) );
      return operator == FieldOperator.CONTAINS ? allContained : !allContained;
    }

    if( operator == FieldOperator.IS_NOT_EMPTY && "htmltext".equals( dataType ) ) {
      // Only the "text" property of the HTML value is checked, so a value whose "text" is empty
      // counts as empty.
      return !jsonProperty( normalizedCurrent, "text" ).isEmpty();
    }

    if( "datevalue".equals( dataType ) || "dateonlyvalue".equals( dataType ) ) {
      try {
        // For date types the expected value is an offset in minutes from now. NaN, infinity or
        // unparsable text makes the condition false.
        double relativeMinutes = Double.parseDouble( normalizedExpected );
        if( !Double.isFinite( relativeMinutes ) ) {
          return false;
        }

        long base = nowMillis;
        if( "dateonlyvalue".equals( dataType ) ) {
          // Date-only offsets count from the start of today in the JVM's default time zone rather
          // than from the current instant.
          ZoneId zone = ZoneId.systemDefault();
          base = Instant.ofEpochMilli( nowMillis ).atZone( zone ).toLocalDate().atStartOfDay( zone )
              .toInstant().toEpochMilli();
        }

        // Example: datevalue, nowMillis 1000000000 and expected "-1440" gives 1000000000 -
        // 86400000 = 913600000. The cast drops fractions of a millisecond.
        long target = base + (long)( relativeMinutes * 60000 );
        normalizedExpected = Long.toString( target );
        return field.getFieldType().evaluateCondition( normalizedCurrent, normalizedExpected, operator, Set.of() );
      } catch( NumberFormatException e ) {
        return false;
      }
    }

    // All other types and operators are compared by the field type on the normalized strings.
    return field.getFieldType().evaluateCondition( normalizedCurrent, normalizedExpected, operator, Set.of() );
  }

  /**
   * Evaluates one ticket field or attribute against an expected value.
   *
   * @param ticket the loaded ticket being inspected
   * @param fieldKey the ticket field or attribute key that should be checked
   * @param expectedValue the expected value of the condition
   * @param operator the comparison operator to apply
   * @return {@code true} if the condition is fulfilled
   * @throws UnsupportedOperationException if the key references something that is neither a ticket field nor a ticket attribute
   */
  public static boolean evaluateTicketValue( @Nonnull TicketVO ticket, @Nonnull String fieldKey,
      @Nullable String expectedValue, @Nonnull FieldOperator operator ) {
    // Delegating to a generic helper binds one type variable T, so the field and its type can be
    // cast together.
    return evaluateTicketValueTyped( ticket, fieldKey, expectedValue, operator );
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static <T> boolean evaluateTicketValueTyped( @Nonnull TicketVO ticket, @Nonnull String fieldKey,
      @Nullable String expectedValue, @Nonnull FieldOperator operator ) {
    if( "special_ticket_text".equals( fieldKey ) ) {
      // For this key the result depends only on whether the ticket's initial step text is
      // non-empty; the expected value and operator are not used.
      ReaStepTextVO step = TicketManager.getReaderForSystem().getReaStepText( ticket.getInitialReaStepID() );
      return step != null && !step.getText().isEmpty();
    }

    // Fields are looked up before attributes, and a key that matches neither makes the condition
    // false.
    Field<T> field = (Field<T>)Tickets.getFieldByKey( fieldKey );
    if( field == null ) {
      field = (Field<T>)Tickets.getAttributeByKey( fieldKey );
    }
    if( field == null ) {
      return false;
    }

    FieldType<T> fieldType;
    if( fieldKey.equals( Tickets.FIELD_OWNER_GUID.getKey() ) ) {
      // The owner key is compared through a select-string type built here instead of the field's
      // own type.
      fieldType = (FieldType<T>)new FieldTypeSelect_String( fieldKey, () -> "", owner -> List.of() );
    } else {
      fieldType = field.getFieldType();
    }

    String expected;
    if( field instanceof TicketField ) {
      // The expected input is run through the field's edit definition into a scratch
      // MutableTicketData and then formatted by the same type as the current value, so both sides
      // share one string format. A field without an edit definition makes the condition false.
      TicketFieldDefinition fieldDefinition = Tickets.getFieldDefinitionByKey( fieldKey );
      if( fieldDefinition == null || fieldDefinition.getEditDefinition() == null ) {
        return false;
      }
      Map<String, String> values = new HashMap<>();
      values.put( fieldKey, expectedValue );
      MutableTicketData ticketData = new MutableTicketData();
      fieldDefinition.getEditDefinition().updateTicketData( ticketData, values );
      expected = ((FieldType)fieldType).asString( ticketData.get( fieldKey ) );
    } else {
      expected = decodeTicketAttributeConditionValue( field, fieldType, fieldKey, expectedValue );
    }

    String current = ((FieldType)fieldType).asString( ticket.getFieldOrAttributeValue( field ) );
    // The "rightvalueisrelativedate" flag is passed only on this ticket path, unlike the
    // form-field path above.
    return fieldType.evaluateCondition( valueOrEmpty( current ), valueOrEmpty( expected ), operator,
        Set.of( "rightvalueisrelativedate" ) );
  }

  @SuppressWarnings("unchecked")
  private static <T> @Nullable String decodeTicketAttributeConditionValue( @Nonnull Field<T> field, @Nonnull FieldType<T> fieldType,
      @Nonnull String fieldKey, @Nullable String expectedValue ) {
    if( field instanceof TicketAttribute ) {
      try {
        if( fieldType instanceof FieldTypeSelect ) {
          // For select attributes the expected value is read as a JSON SelectOption and only its
          // value is kept. Other attribute types are parsed and re-formatted by their field type.
          SelectOption selectOption = new Json().fromJson( expectedValue, SelectOption.class );
          return selectOption == null ? null : selectOption.getValue();
        } else {
          return fieldType.asString( fieldType.valueOf( expectedValue ) );
        }
      } catch (JsonException | IllegalArgumentException e) {
        // If parsing fails, the raw expected value is compared unchanged.
        return expectedValue;
      }
    }

    // Reached for a field that is not a TicketAttribute, which is the documented
    // UnsupportedOperationException of evaluateTicketValue.
    throw new UnsupportedOperationException( "Unknown field type for key: " + fieldKey );
  }

  private static boolean isSelectLike( @Nullable String dataType ) {
    return "select".equals( dataType ) ||
        "selecteditable".equals( dataType ) ||
        "ticketowner".equals( dataType ) ||
        "itilselect".equals( dataType );
  }

  private static boolean isMultiSelect( @Nullable String dataType ) {
    return "selectmulti".equals( dataType ) ||
        "selectmultieditable".equals( dataType );
  }

  /**
   * Blank tokens are dropped and duplicates collapse, so "a;;a; " yields the single token "a".
   */
  private static @Nonnull Set<String> splitTokens( @Nonnull String value ) {
    Set<String> tokens = new HashSet<>();
    // Multi-select values are stored as a simple semicolon-separated list.
    Arrays.stream( value.split( ";" ) )
        .map( String::trim )
        .filter( token -> !token.isEmpty() )
        .forEach( tokens::add );
    return tokens;
  }

  /**
   * Reads a string property from a serialized JSON object.
   *
   * @param value serialized JSON object
   * @param propertyName property that should be read
   * @return property value, or an empty string if the value is absent or not an object
   */
  private static @Nonnull String jsonProperty( @Nonnull String value, @Nonnull String propertyName ) {
    try {
      // Any runtime failure while parsing, including JSON that is not an object, results in "".
      Map<String,Object> properties = new Json().fromJson( value, Map.class, Json.NULL_MAP );
      Object raw = properties == null ? null : properties.get( propertyName );
      return raw == null ? "" : raw.toString();
    } catch( RuntimeException e ) {
      return "";
    }
  }

  private static @Nonnull String hierarchyValue( @Nonnull String value ) {
    // A non-empty "path" is preferred, and the "value" property is only the fallback.
    String path = jsonProperty( value, "path" );
    return path.isEmpty() ? jsonProperty( value, "value" ) : path;
  }

  private static @Nonnull String valueOrEmpty( @Nullable String value ) {
    return value == null ? "" : value;
  }
}
