package com.inet.helpdesk.plugins.messengers.provider.whatsapp;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.helpdesk.plugins.messengers.structure.MessengersConfigKeys;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.Encryption;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads enabled WhatsApp account configurations from the current configuration.
 */
public class WhatsAppAccountStore
{
  
  public static final String CHANNEL_ID = "whatsapp";
  
  private static final String DEFAULT_GRAPH_API_VERSION = "v25.0";
  
  /**
   * Fallback key for the ticket queue, read only when ticketResourceId is blank.
   */
  private static final String LEGACY_DEFAULT_QUEUE_ID = "defaultQueueId";
  
  private static final Json JSON = new Json();
  
  /**
   * Returns all enabled WhatsApp accounts.
   *
   * @return enabled WhatsApp accounts
   */
  @Nonnull
  public List<WhatsAppAccount> findEnabledAccounts()
  {
    List<WhatsAppAccount> accounts = new ArrayList<>();
    ArrayList<HashMap<String, String>> rawAccounts = readAccounts(
        ConfigurationManager.getInstance().getCurrent().get(MessengersConfigKeys.CHANNEL_ACCOUNTS));
    for (HashMap<String, String> account : rawAccounts)
    {
      // Rows of other messenger channels share this list. "enabled" must parse as true in any
      // case, and a missing value counts as disabled.
      if (CHANNEL_ID.equals(account.get("channel"))
          && Boolean.parseBoolean(account.get("enabled")))
      {
        // Rows rejected by createAccount are dropped after a warning, so the result can be shorter
        // than the number of enabled rows.
        createAccount(account).ifPresent(accounts::add);
      }
    }
    return accounts;
  }
  
  /**
   * Returns an enabled WhatsApp account by configured app id.
   *
   * @param webhookId Stable internal id for the configured Meta app.
   * @return enabled WhatsApp account for that id
   */
  @Nonnull
  public Optional<WhatsAppAccount> findByWebhookId(@Nonnull String webhookId)
  {
    ArrayList<HashMap<String, String>> rawAccounts = readAccounts(
        ConfigurationManager.getInstance().getCurrent().get(MessengersConfigKeys.CHANNEL_ACCOUNTS));
    for (HashMap<String, String> account : rawAccounts)
    {
      if (CHANNEL_ID.equals(account.get("channel"))
          && Boolean.parseBoolean(account.get("enabled"))
          && webhookId.equals(accountId(account)))
      {
        // Only the first matching row is used; if it lacks secrets or ids the result is empty even
        // when a later row would be complete.
        return createAccount(account);
      }
    }
    return Optional.empty();
  }
  
  /**
   * Returns an enabled WhatsApp account by phone number id.
   *
   * @param phoneNumberId WhatsApp Business phone number id
   * @return enabled WhatsApp account for that phone number id
   */
  @Nonnull
  public Optional<WhatsAppAccount> findByPhoneNumberId(@Nullable String phoneNumberId)
  {
    // A blank id returns empty without reading the configuration.
    if (phoneNumberId == null || phoneNumberId.isBlank())
      return Optional.empty();
    ArrayList<HashMap<String, String>> rawAccounts = readAccounts(
        ConfigurationManager.getInstance().getCurrent().get(MessengersConfigKeys.CHANNEL_ACCOUNTS));
    for (HashMap<String, String> account : rawAccounts)
    {
      if (CHANNEL_ID.equals(account.get("channel"))
          && Boolean.parseBoolean(account.get("enabled"))
          && phoneNumberId.equals(account.get("phoneNumberId")))
      {
        return createAccount(account);
      }
    }
    return Optional.empty();
  }
  
  /**
   * Returns an enabled WhatsApp account by Meta webhook verify token.
   *
   * @param verifyToken decrypted Meta verify token from the webhook setup request
   * @return enabled WhatsApp account for that verify token
   */
  @Nonnull
  public Optional<WhatsAppAccount> findByVerifyToken(@Nullable String verifyToken)
  {
    if (verifyToken == null || verifyToken.isBlank())
      return Optional.empty();
    ArrayList<HashMap<String, String>> rawAccounts = readAccounts(
        ConfigurationManager.getInstance().getCurrent().get(MessengersConfigKeys.CHANNEL_ACCOUNTS));
    for (HashMap<String, String> account : rawAccounts)
    {
      if (CHANNEL_ID.equals(account.get("channel"))
          && Boolean.parseBoolean(account.get("enabled"))
          && verifyToken.equals(decrypt(account.get("verifyToken"))))
      {
        return createAccount(account);
      }
    }
    return Optional.empty();
  }
  
  /**
   * Parses the stored account JSON array.
   *
   * @param accountsJson stored JSON array
   * @return parsed account rows
   */
  @Nonnull
  @SuppressWarnings( "unchecked" )
  static ArrayList<HashMap<String, String>> readAccounts(@Nullable String accountsJson)
  {
    try
    {
      // Values are assumed to be strings; the unchecked cast is not verified per entry. Any parse
      // failure is logged and yields an empty list, so lookups find nothing instead of throwing.
      return (ArrayList<HashMap<String, String>>) JSON.fromJson(accountsJson,
                           new JsonParameterizedType(ArrayList.class, new Type[]{HashMap.class}),
                           new HashMap<String, String>());
    }
    catch (Exception exception)
    {
      HelpDeskMessengersServerPlugin.LOGGER.error("Could not parse messenger account configuration.", exception);
      return new ArrayList<>();
    }
  }
  
  /**
   * Converts a raw account row into an immutable account value.
   *
   * @param account raw account values
   * @return account when required secrets are present
   */
  @Nonnull
  private static Optional<WhatsAppAccount> createAccount(@Nonnull Map<String, String> account)
  {
    String accessToken = decrypt(account.get("accessToken"));
    String appSecret = decrypt(account.get("appSecret"));
    String verifyToken = decrypt(account.get("verifyToken"));
    // Checked before construction so a missing secret gives a warning and an empty result rather
    // than the record's IllegalArgumentException.
    if (accessToken == null || accessToken.isBlank() || appSecret == null || appSecret.isBlank()
        || verifyToken == null || verifyToken.isBlank())
    {
      HelpDeskMessengersServerPlugin.LOGGER.warn("WhatsApp secrets are missing for account '" + accountId(account) + "'.");
      return Optional.empty();
    }
    if (blankToNull(account.get("phoneNumberId")) == null
        || blankToNull(account.get("wabaId")) == null)
    {
      HelpDeskMessengersServerPlugin.LOGGER.warn("WhatsApp account ids are missing for account '" + accountId(account) + "'.");
      return Optional.empty();
    }
    // Version and base URL are always the fixed defaults, not stored values. The queue id prefers
    // ticketResourceId over the fallback key, e.g. "" and "q1" gives "q1"; both blank gives null.
    return Optional.of(new WhatsAppAccount(accountId(account),
                                           accessToken,
                                           account.get("phoneNumberId"),
                                           account.get("wabaId"),
                                           appSecret,
                                           verifyToken,
                                           DEFAULT_GRAPH_API_VERSION,
                                           firstNonBlank(account.get("ticketResourceId"),
                                                         account.get(LEGACY_DEFAULT_QUEUE_ID)),
                                           "https://graph.facebook.com"));
  }
  
  /**
   * Returns the stable account id.
   *
   * @param account raw account values
   * @return stable account id
   */
  @Nonnull
  private static String accountId(@Nonnull Map<String, String> account)
  {
    return CHANNEL_ID;
  }
  
  /**
   * Decrypts an optional stored value.
   *
   * @param value encrypted value
   * @return decrypted value or null when blank
   */
  @Nullable
  private static String decrypt(@Nullable String value)
  {
    // Null or blank stored values are never passed to Encryption.decrypt.
    return value == null || value.isBlank() ? null : Encryption.decrypt(value);
  }
  
  /**
   * Converts blank values to null.
   *
   * @param value raw value
   * @return null when blank, otherwise the value
   */
  @Nullable
  private static String blankToNull(@Nullable String value)
  {
    return value == null || value.isBlank() ? null : value;
  }
  
  /**
   * Returns the first non-blank value.
   *
   * @param first preferred value
   * @param second fallback value
   * @return first or fallback non-blank value, or null
   */
  @Nullable
  private static String firstNonBlank(@Nullable String first, @Nullable String second)
  {
    String value = blankToNull(first);
    return value != null ? value : blankToNull(second);
  }
}
