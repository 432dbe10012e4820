/*
 * Holds the stored options of one ticket field, identified by its language set ID, and turns them
 * into a bit pattern for display. The constructor keeps only marked lines of the description and
 * splits the mandatory flag into two booleans. getOptionValue then takes one of three paths. For
 * IDs in USER_SET_IDs it decodes two two-bit groups of the setting against the caller's context
 * and user-management permission. For end-user requests it maps the setting to fixed values for
 * certain IDs, and for supporter requests it returns a value built from the mandatory flags.
 */
package com.inet.helpdesk.core.model.general;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for a single field option.
 */
@JsonData
public class FieldSetting {

  /** Language-Set-ID des Feldes */
  private int                       id;

  /**
   * Null when the constructor got no description; otherwise the trimmed marked lines, possibly
   * none.
   */
  private List<String>              description;

  /** individuelle Einstellung */
  private int                       setting;

  /**
   * Set from bit 0x01 of the mandatory flag; consulted in supporter context for createInquiry and
   * editInquiry.
   */
  private boolean                   mandatoryInquiry;

  /**
   * Set from bit 0x02 of the mandatory flag; consulted in supporter context for every other action
   * type.
   */
  private boolean                   mandatoryEdit;

  /**
   * Read through get() each time the field 1 or field 16 rule is evaluated.
   */
  private static final ConfigValue<Integer> CONFIG_MANDANTEN = new ConfigValue<Integer>( HDConfigKeys.USER_ACCESS_FILTER );

  /**
   * Field IDs whose setting is decoded bitwise; for these getOptionValue returns before reaching
   * the context switch.
   */
  private static List<Integer>              USER_SET_IDs     = new ArrayList<Integer>()
                                                              {
                                                                {
                                                                  this.add( 1 );
                                                                  this.add( 2 );
                                                                  this.add( 3 );
                                                                  this.add( 4 );
                                                                  this.add( 5 );
                                                                  this.add( 6 );
                                                                  this.add( 7 );
                                                                  this.add( 16 );
                                                                  this.add( 22 );
                                                                  this.add( 23 );
                                                                  this.add( 24 );
                                                                  this.add( 43 );
                                                                  this.add( 44 );
                                                                  this.add( 45 );
                                                                  this.add( 46 );
                                                                  this.add( 200 );
                                                                  this.add( 201 );
                                                                  this.add( 202 );
                                                                  this.add( 203 );
                                                                  this.add( 204 );
                                                                }
                                                              };


  /**
   * Konstruktor
   *
   * @param languageSetId Language-Set-ID des Feldes
   * @param description Beschreibung; nur Zeilen, die mit * oder # beginnen, werden übernommen
   * @param setting individuelle Einstellung
   * @param mandatoryFlag Bit 0x01: Pflichtfeld bei Anfragen, Bit 0x02: Pflichtfeld beim Bearbeiten
   */
  public FieldSetting( int languageSetId, String description, int setting, int mandatoryFlag ) {
    this.id = languageSetId;
    if( description != null ) {
      this.description = new ArrayList<String>();
      // Splits on the newline character only; a carriage return left by CRLF text is removed by
      // trim on kept lines. A line with spaces before its marker is dropped, because the marker
      // test runs before trim.
      String[] descriptionArray = description.split( "\\n" );
      for( String admString : descriptionArray ) {
        if( admString.startsWith( "*" ) || admString.startsWith( "#" ) ) {
          this.description.add( admString.trim() );
        }
      }
    }
    this.setting = setting;


    // Each test isolates one bit, e.g. mandatoryFlag 3 sets both booleans and 2 sets only
    // mandatoryEdit.
    this.mandatoryInquiry = ( mandatoryFlag & 0x01 ) == 1;
    this.mandatoryEdit = ( mandatoryFlag & 0x02 ) == 2;
  }

  /**
   * Liefert den Optionswert (Ein Bitmuster)
   *
   * @param actionType Hauptaktion, bei der das Ticket/Grunddaten angezeigt wird
   * @param context expliziter Kontext, in dem die Anfrage geöffnet wird (z.B. wenn
   *          Benutzer Supporter ist, aber die Anfrage als "enduser" öffnen will)
   * @param userAccount wer nach dem Optionswert fragt
   */
  public int getOptionValue( ActionType actionType, ContextType context, UserAccount userAccount ) {
    // Collects bits from the field 16 and field 1 rules and from the USER_SET_IDs decoding; the
    // context paths mostly return fixed values instead.
    int optionValue = 0;

    // Feld 16: ohne Benutzerverwaltungs-Recht oder bei Mandanten-Filter ungleich 2
    if( id == 16 && ( !SystemPermissionChecker.hasAnyPermission( userAccount, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER )
                      || CONFIG_MANDANTEN.get().intValue() != 2 ) ) {
      optionValue |= 4;
    }

    // Feld 1: bei Mandanten-Filter 1 ohne Benutzerverwaltungs-Recht
    if( id == 1 && CONFIG_MANDANTEN.get().intValue() == 1 ) {
      boolean hasUserAndGroupsRight = SystemPermissionChecker.hasAnyPermission( userAccount, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
      if( !hasUserAndGroupsRight ) {
        optionValue |= 4;
      }
    }

    // Since 1 and 16 are in this list, bits set by the two rules above survive into this early
    // return.
    if( USER_SET_IDs.contains( id ) ) {
      // Bits 0-1 des Settings
      int option = ( setting & 0x03 );
      switch( option ) {
        case 0:
          optionValue |= 0x20;
          break;
        case 1:
          if( context != ContextType.supporter ) {
            // nur Supporter
            optionValue |= 0x20;
          }
          break;
        case 2:
          if( !SystemPermissionChecker.hasAnyPermission( userAccount, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) ) {
            // nur Supporter mit Benutzerverwaltung
            optionValue |= 0x20;
          }
          break;
        default:
          break;
      }
      // Bits 2-3 des Settings
      option = ( setting & 0x0C ) >> 2;
      switch( option ) {
        case 0:
          optionValue |= 4;
          break;
        case 1:
          if( !SystemPermissionChecker.hasAnyPermission( userAccount, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) ) {
            optionValue |= 4;
          }
          break;
        case 2:
          if( context != ContextType.supporter ) {
            optionValue |= 4;
          }
          break;
        default:
          break;
      }
      return optionValue;
    }

    // Reached only for IDs outside USER_SET_IDs; context must not be null here, since a switch on
    // a null enum throws NullPointerException.
    switch( context ) {
      case enduser:

        if( id <= 7 ) {
          switch( setting ) {
            case 0:
              return 0;
            case 1:
              return 4;
            case 2:
              return 32;
          }
        }

        if( id == 14 ) {
          switch( setting ) {
            case 0:
              return 0;
            case 1:
              return 32;
            default:
              break;
          }
        }

        if( id == 15 ) {
          switch( setting ) {
            case 0:
              return 0;
            case 1:
              return 3;
            case 2:
              return 32;
          }
        }

        // IDs 17 to 20 and 25 map the other way round from the blocks above: setting 0 yields 32
        // and 1 yields 0. An unlisted setting falls out of its block and on to the break.
        if( ( id > 16 && id <= 20 ) || id == 25 ) {
          switch( setting ) {
            case 0x00:
              return 32;
            case 0x01:
              return 0;
            case 0x02:
              return 3;
          }
        }

        // An end-user request with an unmatched ID or setting leaves the switch and returns the
        // accumulated optionValue.
        break;
      case supporter:
        // Pflichtfeld bei Anfragen bzw. beim Bearbeiten; Priorität und ITIL erhalten einen eigenen Wert
        if( actionType == ActionType.createInquiry || actionType == ActionType.editInquiry ) {
          // Priority and ITIL fields report 9 instead of 3 when mandatory; a non-mandatory field
          // reports 0 either way.
          if( id == Field.TICKETDATA_PRIORITYID.getLanguageSetID() || id == Field.TICKETDATA_ITILID.getLanguageSetID() ) {
            return mandatoryInquiry ? 9 : 0;
          }
          return mandatoryInquiry ? 3 : 0;
        } else {
          if( id == Field.TICKETDATA_PRIORITYID.getLanguageSetID() || id == Field.TICKETDATA_ITILID.getLanguageSetID() ) {
            return mandatoryEdit ? 9 : 0;
          }
          return mandatoryEdit ? 3 : 0;
        }
      // Any other context yields 0 without consulting the setting.
      default:
        return 0;
    }

    return optionValue;
  }

  /**
   * @return individuelle Einstellung
   */
  public int getSetting() {
    return setting;
  }

  /**
   * Feldbeschreibungen
   *
   * @return description
   */
  public List<String> getDescription() {
    // Returns the stored list itself, or null if no description was given.
    return description;
  }

  /**
   * @return the mandatoryInquiry
   */
  public boolean isMandatoryInquiry() {
    return mandatoryInquiry;
  }

  /**
   * @return the mandatoryEdit
   */
  public boolean isMandatoryEdit() {
    return mandatoryEdit;
  }
}
