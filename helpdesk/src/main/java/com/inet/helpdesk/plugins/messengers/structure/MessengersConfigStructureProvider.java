/*
 * Builds the messenger settings page and persists its values: one category under the communication
 * category group, one property group with a sortable list of channel accounts, a flag for unknown
 * users, an auto-reply text and a placeholder note. Accounts are stored as a JSON array of string
 * maps under CHANNEL_ACCOUNTS. For display, the maps gain helper fields (newlyCreated, webhookUrl,
 * display name, validation hash), and save strips these again. Channel-specific work goes to the
 * registered MessengerChannelProvider whose key equals the account's "channel" value: row actions,
 * single-account validation, status refresh and preparing secrets. List-wide checks reject
 * duplicate webhook ids and duplicate ids of enabled WhatsApp, Instagram and Facebook accounts.
 */
package com.inet.helpdesk.plugins.messengers.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.plugins.messengers.provider.MessengerChannelProvider;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class describes the structure of the messengers settings.
 *
 */
public class MessengersConfigStructureProvider extends AbstractStructureProvider {


  /**
   * The category for messenger configuration.
   */
  public static final String CATEGORY_MESSENGERS = "category.messengers";

  /**
   * Group Messenger Channel Accounts.
   */
  public static final String GROUP_CHANNEL_ACCOUNTS = "group.messengers.channel.accounts";

  /**
   * Key used to validate a single channel account.
   */
  static final String ACTION_CHANNEL_ACCOUNT = "messengers.channel.account.action";

  /**
   * Display-only key holding the provider's display name; it is removed before saving and left out
   * of the validation hash.
   */
  private static final String DISPLAY_NAME = "displayName";

  /**
   * Display-field key storing the last validation hash of an account, so the provider status
   * refresh is skipped while the relevant values stay unchanged.
   */
  private static final String VALIDATION_HASH_CODE = "validationHashCode";

  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings ) {
    // no groups defined
  }

  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories,
                               @Nonnull String groupKey,
                               boolean advanced,
                               @Nonnull ConfigStructureSettings settings ) {
    // The category is added only when the framework asks for the communication category group; any
    // other group key leaves the set untouched.
    if( "categorygroup.communication".equals( groupKey ) ) {
      categories.add( new ConfigCategory( 260,
                                          CATEGORY_MESSENGERS,
                                          translate( settings, CATEGORY_MESSENGERS ),
                                          "communication.messengers" ) );
    }
  }

  @Override
  public @Nullable URL getCategoryIcon( @Nonnull String categoryKey ) {
    if( CATEGORY_MESSENGERS.equals( categoryKey ) ) {
      // Loaded from the classpath, so this is null if the image is not packaged.
      return getClass().getResource( "/com/inet/helpdesk/plugins/messengers/images/messengers_settings_48.png" );
    }
    return null;
  }

  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups,
                                   @Nonnull String categoryKey,
                                   boolean advanced,
                                   @Nonnull ConfigStructureSettings settings ) {
    if( CATEGORY_MESSENGERS.equals( categoryKey ) ) {
      propertyGroups.add( new ConfigPropertyGroup( 100,
                                                   GROUP_CHANNEL_ACCOUNTS,
                                                   translate( settings, GROUP_CHANNEL_ACCOUNTS ) ) );
    }
  }

  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties,
                               @Nonnull String propertyGroupKey,
                               boolean advanced,
                               @Nonnull ConfigStructureSettings settings ) {
    // Only the channel accounts group gets properties: the account list (order 0), the
    // unknown-users flag (order 110), the auto-reply text and a read-only note.
    if( GROUP_CHANNEL_ACCOUNTS.equals( propertyGroupKey ) ) {
      configProperties.add( createChannelAccountsProperty( settings ) );
      configProperties.add( createCreateUnknownUsersProperty( settings ) );
      addTo( configProperties,
             MessengersConfigKeys.AUTO_REPLY_TEXT.getKey(),
             "MultiLineText",
             settings.getValue( MessengersConfigKeys.AUTO_REPLY_TEXT ),
             settings );
      // The note's order is derived from the set size at this point; with only the three
      // properties above in the set it is 3 * 100 = 300, which places it after them.
      configProperties.add( new ConfigProperty( configProperties.size() * 100,
                                                "messengers.ticket.autoReplyText.placeholderExplanation",
                                                "KeyLabel",
                                                translate( settings, "messengers.ticket.autoReplyText.placeholderExplanation.note" ),
                                                translate( settings, "messengers.ticket.autoReplyText.placeholderExplanation" ),
                                                null,
                                                null ) );
    }
  }

  /**
   * The list shows the display-ready account maps and offers one add action per provider; manual
   * sorting is allowed, and the row order is kept as the order of the saved JSON array.
   */
  private @Nonnull ItemListConfigProperty createChannelAccountsProperty( @Nonnull ConfigStructureSettings settings ) {
    ArrayList<HashMap<String, String>> accounts = readAccountsForDisplay( settings );
    ArrayList<ConfigRowAction> rowActions = createRowActions( settings );

    ItemListConfigProperty property = new ItemListConfigProperty( 0,
                                                                  MessengersConfigKeys.CHANNEL_ACCOUNTS.getKey(),
                                                                  "ItemListMessengerChannelAccounts",
                                                                  accounts,
                                                                  translate( settings, "messengers.channel.accounts.add" ),
                                                                  rowActions.toArray( new ConfigRowAction[0] ) );
    property.setManuallySortable( true );
    return property;
  }

  private @Nonnull ConfigProperty createCreateUnknownUsersProperty( @Nonnull ConfigStructureSettings settings ) {
    return new BooleanConfigProperty( 110,
                                      MessengersConfigKeys.CREATE_UNKNOWN_USERS.getKey(),
                                      "Boolean",
                                      translate( settings, MessengersConfigKeys.CREATE_UNKNOWN_USERS.getKey() ),
                                      null,
                                      translate( settings, MessengersConfigKeys.CREATE_UNKNOWN_USERS.getKey() + ".tooltip" ),
                                      settings.getValue( MessengersConfigKeys.CREATE_UNKNOWN_USERS ) );
  }

  /**
   * One add-account row action per registered provider, in the order the plugin manager returns
   * them; with no providers the list is empty and nothing can be added.
   */
  private @Nonnull ArrayList<ConfigRowAction> createRowActions( @Nonnull ConfigStructureSettings settings ) {
    ArrayList<ConfigRowAction> rowActions = new ArrayList<>();
    ServerPluginManager spm = ServerPluginManager.getInstance();
    for( MessengerChannelProvider provider : spm.get( MessengerChannelProvider.class ) ) {
      rowActions.add( provider.getAddAccountRowAction( settings ) );
    }
    return rowActions;
  }

  /**
   * Without a "channel" value in the form, everything goes to the base class. With a channel, the
   * validate action runs first. The key is then matched against the channel provider's row action
   * and its property group actions.
   */
  @Override
  public void action( @Nonnull String actionKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings ) {
    ServerPluginManager spm = ServerPluginManager.getInstance();
    String channelKey = settings.getValue( "channel" );

    if( StringFunctions.isEmpty( channelKey ) ) {
      super.action( actionKey, messages, settings );
      return;
    }

    if( "messengers.channel.validate".equals( actionKey ) ) {
      // Validation is forced to treat the account as enabled, so the provider checks it as an
      // active account even if the form has it switched off.
      validateAccount( messages, settings, true );
      if( containsAnyInvalidValidation( messages ) ) {
        // On any Invalid result the list is cut down to its first entry, so at most one message is
        // shown; for example, three messages shrink to one.
        while( messages.size() > 1 ) {
          messages.remove( messages.size() - 1 ); // Java 17 has no removeLast
        }
        prefixInvalidValidationMessagesWithPropertyLabels( messages, settings );
        return;
      }
    }

    // Reached when validation found nothing invalid or for any other action; messages added by
    // validateAccount stay in the list.
    for( MessengerChannelProvider provider : spm.get( MessengerChannelProvider.class ) ) {
      if( provider.getKey().equals( channelKey ) ) {
        ConfigRowAction rowAction = provider.getAddAccountRowAction( settings );
        // The row action's own key needs no further handling here, so the method returns without
        // calling the provider or the base class.
        if( rowAction.getAction() != null && actionKey.equals( rowAction.getAction().getKey() ) ) {
          return;
        }
        if( rowAction.getPropertyGroups() != null ) {
          for( ConfigPropertyGroup group : rowAction.getPropertyGroups() ) {
            // Only actions declared on the provider's property groups are forwarded to the
            // provider; it receives the same message list.
            if( group.getAction() != null && actionKey.equals( group.getAction().getKey() ) ) {
              provider.action( actionKey, messages, settings );
              return;
            }
          }
        }
        // The matching provider did not declare this action, so the search stops and the base
        // class handles it.
        break;
      }
    }
    super.action( actionKey, messages, settings );
  }

  @Override
  public void validate( @Nullable String categoryKey,
                        @Nonnull ArrayList<ConfigValidationMsg> messages,
                        @Nonnull ArrayList<ConfigConditionAction> conditions,
                        @Nonnull ConfigStructureSettings settings ) {
    // A single account dialog is validated under ACTION_CHANNEL_ACCOUNT with its stored enabled
    // value; a null key or the messengers category triggers the list-wide duplicate checks.
    if( ACTION_CHANNEL_ACCOUNT.equals( categoryKey ) ) {
      validateAccount( messages, settings, false );
    } else if( categoryKey == null || CATEGORY_MESSENGERS.equals( categoryKey ) ) {
      validateAccountList( messages, settings );
    }
  }

  /**
   * Only the first provider whose key equals the form's channel validates; if none matches, no
   * message is added. The account map carries four form fields, and the provider also receives the
   * settings to read anything else.
   */
  private void validateAccount( @Nonnull ArrayList<ConfigValidationMsg> messages,
                                @Nonnull ConfigStructureSettings settings,
                                boolean forceEnabledTrueForValidate ) {
    String channelKey = settings.getValue( "channel" );
    ServerPluginManager spm = ServerPluginManager.getInstance();
    for( MessengerChannelProvider provider : spm.get( MessengerChannelProvider.class ) ) {
      if( provider.getKey().equals( channelKey ) ) {
        HashMap<String, String> account = new HashMap<>();
        account.put( "channel", channelKey );
        account.put( "webhookId", settings.getValue( "webhookId" ) );
        account.put( "enabled", settings.getValue( "enabled" ) );
        account.put( "ticketResourceId", settings.getValue( "ticketResourceId" ) );
        if( forceEnabledTrueForValidate ) {
          account.put( "enabled", "true" );
        }
        provider.validate( account, messages, settings );
        return;
      }
    }
  }

  /**
   * Used to decide whether the validate action stops early; non-Invalid types such as warnings do
   * not count.
   */
  private static boolean containsAnyInvalidValidation( @Nonnull ArrayList<ConfigValidationMsg> messages ) {
    for( ConfigValidationMsg message : messages ) {
      if( ConfigValidationMsg.Type.Invalid.equals( message.getType() ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * An Invalid message with key K and text M is replaced in place by one reading "label of K: M",
   * keeping K as its key. Messages with a null or empty key and messages of other types stay as
   * they are.
   */
  private void prefixInvalidValidationMessagesWithPropertyLabels( @Nonnull ArrayList<ConfigValidationMsg> messages,
                                                                  @Nonnull ConfigStructureSettings settings ) {
    for( int i = 0; i < messages.size(); i++ ) {
      ConfigValidationMsg message = messages.get( i );
      if( ConfigValidationMsg.Type.Invalid.equals( message.getType() ) ) {
        String propertyKey = message.getKey();
        if( propertyKey != null && !propertyKey.isEmpty() ) {
          String label = translate( settings, propertyKey );
          messages.set( i, new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                    label + ": " + message.getMsg(),
                                                    propertyKey ) );
        }
      }
    }
  }

  /**
   * Each check adds at most one Invalid message tied to the account list, so up to four messages
   * can result.
   */
  private void validateAccountList( @Nonnull ArrayList<ConfigValidationMsg> messages,
                                    @Nonnull ConfigStructureSettings settings ) {
    ArrayList<HashMap<String, String>> accounts = readAccounts( settings.getValue( MessengersConfigKeys.CHANNEL_ACCOUNTS ) );
    if( hasDuplicateValue( accounts, "webhookId" ) ) {
      messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "messengers.validation.duplicateWebhookId" ), MessengersConfigKeys.CHANNEL_ACCOUNTS ) );
    }

    if( hasDuplicateWhatsAppPhoneNumberId( accounts ) ) {
      messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "messengers.validation.duplicateWhatsAppPhoneNumberId" ), MessengersConfigKeys.CHANNEL_ACCOUNTS ) );
    }

    if( hasDuplicateInstagramAccountId( accounts ) ) {
      messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "messengers.validation.duplicateInstagramAccountId" ), MessengersConfigKeys.CHANNEL_ACCOUNTS ) );
    }

    if( hasDuplicateFacebookPageId( accounts ) ) {
      messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "messengers.validation.duplicateFacebookPageId" ), MessengersConfigKeys.CHANNEL_ACCOUNTS ) );
    }
  }

  /**
   * Webhook ids are compared across all accounts regardless of channel or enabled state, ignoring
   * case and surrounding spaces; blank ids are skipped. For "Ab" and "ab " the distinct lowercase
   * count is 1 and the non-blank count is 2, so 1 < 2 reports a duplicate.
   */
  private boolean hasDuplicateValue( @Nonnull ArrayList<HashMap<String, String>> accounts, @Nonnull String key ) {
    return accounts.stream()
                   .map( account -> account.getOrDefault( key, "" ).trim().toLowerCase() )
                   .filter( s -> !s.isEmpty() )
                   .distinct()
                   .count() < accounts.stream()
                                      .map( account -> account.getOrDefault( key, "" ).trim() )
                                      .filter( s -> !s.isEmpty() )
                                      .count();
  }

  /**
   * Only enabled WhatsApp accounts count, and disabled ones may share an id. Ids are trimmed but
   * compared case-sensitively, so " A1" and "A1" clash while "a1" and "A1" do not.
   */
  private boolean hasDuplicateWhatsAppPhoneNumberId( @Nonnull ArrayList<HashMap<String, String>> accounts ) {
    List<String> phoneNumberIds = accounts.stream()
                                          .filter( account -> "whatsapp".equals( account.get( "channel" ) ) )
                                          .filter( account -> Boolean.parseBoolean( account.get( "enabled" ) ) )
                                          .map( account -> account.getOrDefault( "phoneNumberId", "" ).trim() )
                                          .filter( s -> !s.isEmpty() )
                                          .toList();
    return phoneNumberIds.stream()
                         .distinct()
                         .count() < phoneNumberIds.size();
  }

  /**
   * Same rule as for WhatsApp: only enabled Instagram accounts, trimmed, blank ids ignored,
   * case-sensitive.
   */
  private boolean hasDuplicateInstagramAccountId( @Nonnull ArrayList<HashMap<String, String>> accounts ) {
    List<String> instagramAccountIds = accounts.stream()
                                               .filter( account -> "instagram".equals( account.get( "channel" ) ) )
                                               .filter( account -> Boolean.parseBoolean( account.get( "enabled" ) ) )
                                               .map( account -> account.getOrDefault( "instagramAccountId", "" ).trim() )
                                               .filter( s -> !s.isEmpty() )
                                               .toList();
    return instagramAccountIds.stream()
                              .distinct()
                              .count() < instagramAccountIds.size();
  }

  /**
   * Same rule for enabled Facebook accounts and their page ids.
   */
  private boolean hasDuplicateFacebookPageId( @Nonnull ArrayList<HashMap<String, String>> accounts ) {
    List<String> pageIds = accounts.stream()
                                   .filter( account -> "facebook".equals( account.get( "channel" ) ) )
                                   .filter( account -> Boolean.parseBoolean( account.get( "enabled" ) ) )
                                   .map( account -> account.getOrDefault( "facebookPageId", "" ).trim() )
                                   .filter( s -> !s.isEmpty() )
                                   .toList();
    return pageIds.stream()
                  .distinct()
                  .count() < pageIds.size();
  }

  /**
   * The account list is parsed, given to every provider as a whole, then prepared account by
   * account and written back as JSON; malformed input parses to an empty list. The unknown-users
   * value is stored as received, and any other key returns NONE, so this method does not persist
   * it.
   */
  @Override
  public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings ) {
    if( MessengersConfigKeys.CHANNEL_ACCOUNTS.getKey().equals( key ) ) {
      Json json = new Json();
      ArrayList<HashMap<String, String>> accounts = readAccounts( value );
      ServerPluginManager spm = ServerPluginManager.getInstance();
      // Each provider sees all accounts, not only its own channel, before the per-account
      // preparation runs.
      for( MessengerChannelProvider provider : spm.get( MessengerChannelProvider.class ) ) {
        provider.configureEnabledAccountsOnSave( accounts, settings );
      }
      // peek changes the maps in place; collecting into a new list keeps the row order.
      accounts = accounts.stream().peek( this::prepareAccountForSave ).collect( Collectors.toCollection( ArrayList::new ) );
      settings.save( MessengersConfigKeys.CHANNEL_ACCOUNTS, json.toJson( accounts ) );
      return ConfigStructure.SaveState.SAVE;
    }
    if( MessengersConfigKeys.CREATE_UNKNOWN_USERS.getKey().equals( key ) ) {
      settings.save( MessengersConfigKeys.CREATE_UNKNOWN_USERS, value );
      return ConfigStructure.SaveState.SAVE;
    }
    return ConfigStructure.SaveState.NONE;
  }

  /**
   * The matching provider prepares the account while the display fields are still present; only
   * then are those fields removed, so they never reach the stored JSON.
   */
  private void prepareAccountForSave( @Nonnull HashMap<String, String> account ) {
    String channelKey = account.get( "channel" );
    ServerPluginManager spm = ServerPluginManager.getInstance();
    for( MessengerChannelProvider provider : spm.get( MessengerChannelProvider.class ) ) {
      if( provider.getKey().equals( channelKey ) ) {
        provider.prepareAccountForSave( account );
        break;
      }
    }
    account.remove( "newlyCreated" );
    account.remove( "webhookUrl" );
    account.remove( DISPLAY_NAME );
    account.remove( VALIDATION_HASH_CODE );
  }

  /**
   * Pending form changes take precedence over the stored value, so unsaved edits survive a
   * re-render. Provider display preparation runs only for the stored accounts; changed values
   * already passed through it.
   */
  private @Nonnull ArrayList<HashMap<String, String>> readAccountsForDisplay( @Nonnull ConfigStructureSettings settings ) {
    @SuppressWarnings( "unchecked" )
    HashMap<String, String>[] changedValue = (HashMap<String, String>[])settings.getChangedValue( MessengersConfigKeys.CHANNEL_ACCOUNTS,
                                                                                                 HashMap[].class );
    if( changedValue != null ) {
      ArrayList<HashMap<String, String>> accounts = new ArrayList<>();
      for( HashMap<String, String> account : changedValue ) {
        accounts.add( account );
      }
      prepareAccountsForDisplay( accounts, settings, false );
      updateChangedAccountStatuses( accounts, settings );
      return accounts;
    }

    ArrayList<HashMap<String, String>> accounts = readAccounts( settings.getValue( MessengersConfigKeys.CHANNEL_ACCOUNTS ) );
    prepareAccountsForDisplay( accounts, settings, true );
    updateChangedAccountStatuses( accounts, settings );
    return accounts;
  }

  /**
   * Every account is marked as not newly created and given its webhook URL; the first provider
   * matching its channel adds the display name. An account without a matching provider keeps no
   * display name.
   */
  private void prepareAccountsForDisplay( @Nonnull ArrayList<HashMap<String, String>> accounts,
                                          @Nonnull ConfigStructureSettings settings,
                                          boolean decryptSecrets ) {
    accounts.forEach( account -> {
      String channelKey = account.get( "channel" );
      account.put( "newlyCreated", "false" );
      account.put( "webhookUrl", createWebhookUrl( channelKey, settings ) );
      ServerPluginManager spm = ServerPluginManager.getInstance();
      for( MessengerChannelProvider provider : spm.get( MessengerChannelProvider.class ) ) {
        if( !provider.getKey().equals( channelKey ) ) {
          continue;
        }
        account.put( DISPLAY_NAME, provider.getDisplayName() );
        if( decryptSecrets ) {
          provider.prepareAccountForDisplay( account );
        }
        // Ends the lambda for this account only, acting like a continue for the outer forEach.
        return;
      }
    } );
  }

  /**
   * Provider status is refreshed only when needed: when no hash is stored yet, when the hash
   * differs, or when the last status was "Invalid". A first display stores the hash and refreshes;
   * editing the webhook id changes the hash and refreshes again.
   */
  private void updateChangedAccountStatuses( @Nonnull ArrayList<HashMap<String, String>> accounts,
                                             @Nonnull ConfigStructureSettings settings ) {
    ServerPluginManager spm = ServerPluginManager.getInstance();
    for( HashMap<String, String> account : accounts ) {
      int currentValidationHashCode = validationHashCode( account );
      Integer previousValidationHashCode = parseInteger( account.get( VALIDATION_HASH_CODE ) );
      if( previousValidationHashCode != null && previousValidationHashCode == currentValidationHashCode && !"Invalid".equals( account.get( "status" ) ) ) {
        continue;
      }
      account.put( VALIDATION_HASH_CODE, String.valueOf( currentValidationHashCode ) );
      for( MessengerChannelProvider provider : spm.get( MessengerChannelProvider.class ) ) {
        if( provider.getKey().equals( account.get( "channel" ) ) ) {
          provider.updateAccountStatusForDisplay( account, settings );
          break;
        }
      }
    }
  }

  /**
   * A missing or non-numeric stored hash yields null, which forces a refresh.
   */
  private static @Nullable Integer parseInteger( @Nullable String value ) {
    try {
      return value == null ? null : Integer.valueOf( value );
    } catch( NumberFormatException exception ) {
      return null;
    }
  }

  /**
   * The hash is computed over a copy without status and display fields, so writing a new status
   * does not change it and cannot trigger a repeated refresh. HashMap's hash sums its entry
   * hashes, so key order has no effect.
   */
  private static int validationHashCode( @Nonnull HashMap<String, String> account ) {
    HashMap<String, String> validationValues = new HashMap<>( account );
    validationValues.remove( "status" );
    validationValues.remove( "statusMessage" );
    validationValues.remove( "webhookUrl" );
    validationValues.remove( "newlyCreated" );
    validationValues.remove( DISPLAY_NAME );
    validationValues.remove( VALIDATION_HASH_CODE );
    return validationValues.hashCode();
  }

  /**
   * Any exception while parsing yields an empty list, so callers can iterate without a null check.
   */
  private @Nonnull ArrayList<HashMap<String, String>> readAccounts( @Nullable String value ) {
    try {
      //noinspection unchecked
      return (ArrayList<HashMap<String, String>>)new Json().fromJson( value,
                                                                      new JsonParameterizedType( ArrayList.class, new Type[] { HashMap.class } ),
                                                                      new HashMap<>() );
    } catch( Exception exception ) {
      return new ArrayList<>();
    }
  }

  /**
   * The path "/hooks/messenger/<channelKey>" stays relative when no server URL is set. Otherwise
   * one trailing slash is dropped before joining, so "base/" with channel "whatsapp" gives
   * "base/hooks/messenger/whatsapp".
   */
  static @Nonnull String createWebhookUrl( @Nonnull String channelKey, @Nonnull ConfigStructureSettings settings ) {
    String path = "/hooks/messenger/" + channelKey;
    String serverUrl = settings.getValue( ConfigKey.SERVER_URL );
    if( serverUrl == null || serverUrl.isBlank() ) {
      return path;
    }
    return serverUrl.endsWith( "/" ) ? serverUrl.substring( 0, serverUrl.length() - 1 ) + path : serverUrl + path;
  }

}
