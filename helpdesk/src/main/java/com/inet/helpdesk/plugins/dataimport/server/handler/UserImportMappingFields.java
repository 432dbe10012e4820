package com.inet.helpdesk.plugins.dataimport.server.handler;

import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UF_Visibility;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Definiert die nutzbaren Benutzer-Zielspalten für den Benutzer-Import.
 */
public final class UserImportMappingFields
{
  /**
   * Klasse enthält nur statische Hilfsmethoden; ohne Instanzierung.
   */
  private UserImportMappingFields()
  {
  }

  /**
   * User target fields offered for mapping: only user-type master data fields that have a key, are
   * not completely hidden, are not "clientdetails" and are backed by a registered UserField,
   * sorted by ascending priority.
   */
  public static List<FieldDefinition> userFieldDefinitionsSorted()
  {
    ArrayList<FieldDefinition> list = new ArrayList<>( DynamicExtensionManager.getInstance()
                                                                              .get( FieldDefinition.class ) );
    List<@Nonnull UserField> userFields = DynamicExtensionManager.getInstance().get( UserField.class );
    // Runs before the cast below, so only user-type definitions reach it.
    list.removeIf( (d) -> d.getGroupingType() != Type.user );
    list.removeIf( (d) -> "clientdetails".equals( d.getFieldKey() ) );
    list.removeIf( (d) -> ((UserFieldDefinition) d).getVisibility() == UF_Visibility.COMPLETELY_HIDDEN );
    // remove fields which are not part of the master data
    list.removeIf( (d) -> !"user.masterdata".equals( d.getGroupKey() ) );
    list.removeIf( (d) -> d.getFieldKey() == null );
    // Definitions whose key no registered UserField carries are dropped.
    list.removeIf( (d) -> userFields.stream().noneMatch( f -> f.getKey().equals( d.getFieldKey() ) ) );
    // List.sort is stable, so equal priorities keep the order the extension manager returned.
    list.sort( Comparator.comparingInt( FieldDefinition::getPriority ) );
    return list;
  }

  /**
   * @return true if a user field definition with the given key exists and its visibility is "completely hidden".
   */
  static boolean isCompletelyHidden( String key )
  {
    // A null key gives false; unlike userFieldDefinitionsSorted, this does not look at the group
    // key.
    return key != null
           && DynamicExtensionManager.getInstance().get( FieldDefinition.class ).stream().anyMatch(
                                                                                                   d -> d.getGroupingType() == Type.user
                                                                                                        && key.equals( d.getFieldKey() )
                                                                                                        && ((UserFieldDefinition) d).getVisibility() == UF_Visibility.COMPLETELY_HIDDEN );
  }

  /**
   * Stabile Spaltenordnung für die Mapping-Gitter (Server sortiert Beispieldaten darauf bzw. bei der Konfiguration).
   * Beginnt mit "Username" und "SecondUsername", danach alle sichtbaren User-Felder (siehe
   * {@link #userFieldDefinitionsSorted()}) in deren Priorität.
   */
  public static List<String> orderedUserImportTargetKeys()
  {
    List<FieldDefinition> defs = UserImportMappingFields.userFieldDefinitionsSorted();
    // The set keeps insertion order and drops repeats, so Username and SecondUsername are always
    // the first two keys, even when no field definition exists for them.
    LinkedHashSet<String> ordered = new LinkedHashSet<>();
    ordered.add( "Username" );
    ordered.add( "SecondUsername" );
    for( FieldDefinition d : defs ) {
      String k = d.getFieldKey();
      if( !"Username".equals( k ) && !"SecondUsername".equals( k ) ) {
        ordered.add( k );
      }
    }
    return new ArrayList<>( ordered );
  }

  /**
   * Erzeugt die Feldbeschreibung für den Client aus einem Feldschlüssel bzw. mit dem hinterlegten Anzeigenamen.
   *
   * @param key Feldschlüssel von der Zuordnungsseite
   * @return Feldbeschreibung oder eine default mit key als label
   */
  public static FieldDescription describeTargetKey( String key )
  {
    // SecondUsername and Supervisor get fixed labels: German when the client thread locale's
    // language is "de", English otherwise.
    if( "SecondUsername".equals( key ) ) {
      String label = "de".equals( ClientLocale.getThreadLocale().getLanguage() ) ? "Alternatives Login" : "Alternative login";
      return new FieldDescription( key, label );
    }
    if( "Supervisor".equals( key ) ) {
      String label = "de".equals( ClientLocale.getThreadLocale().getLanguage() ) ? "Supervisor von" : "Supervisor of";
      return new FieldDescription( key, label );
    }
    // The first user-type definition with the key supplies label and display type; "clientdetails"
    // falls through to a plain key/key description.
    for( FieldDefinition def : DynamicExtensionManager.getInstance().get( FieldDefinition.class ) ) {
      if( def.getGroupingType() == Type.user && key.equals( def.getFieldKey() ) ) {
        if( "clientdetails".equals( def.getFieldKey() ) ) {
          break;
        }
        String lbl = def.getLabel();
        // A definition without a label shows its key.
        return new FieldDescription( key, lbl != null ? lbl : key, mapUserFieldDisplayType( def ), false );
      }
    }
    return new FieldDescription( key, key );
  }

  /**
   * Maps a field's display type to the client's editor type; date and date-time both become
   * "date", and an unknown or null display type becomes "default".
   */
  static String mapUserFieldDisplayType( FieldDefinition def )
  {
    String dt = def.getDisplayType();
    if( "fieldtype_date".equals( dt ) || "fieldtype_date_time".equals( dt ) ) {
      return "date";
    }
    if( "fieldtype_time".equals( dt ) ) {
      return "time";
    }
    if( "fieldtype_integer".equals( dt ) ) {
      return "number";
    }
    if( "fieldtype_boolean".equals( dt ) ) {
      return "boolean";
    }
    if( "fieldtype_currency".equals( dt ) ) {
      return "currency";
    }
    if( "fieldtype_double".equals( dt ) ) {
      return "double";
    }
    if( "fieldtype_multiline".equals( dt ) ) {
      return "multilinetext";
    }
    if( "fieldtype_select".equals( dt ) ) {
      return "selectstring";
    }
    if( "fieldtype_string".equals( dt ) ) {
      return "text";
    }
    return "default";
  }

}
