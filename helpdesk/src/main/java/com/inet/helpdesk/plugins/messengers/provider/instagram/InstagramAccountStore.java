/*
 * Parses the JSON list of messenger channel accounts from the current configuration and turns
 * matching entries into InstagramAccount records. Every lookup re-reads and re-parses the
 * configuration. It then keeps only entries whose channel is "instagram" and whose enabled flag
 * parses as true, and passes each candidate to createAccount. Stored secrets are encrypted strings
 * and are decrypted here. An entry lacking a secret or an account id is logged and skipped rather
 * than failing the caller. Graph API version and base URL are not read from configuration; they
 * are always the fixed defaults.
 */
package com.inet.helpdesk.plugins.messengers.provider.instagram;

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
 * Reads enabled Instagram channel accounts from the messenger channel configuration.
 */
public class InstagramAccountStore {

    public static final String CHANNEL_ID = "instagram";
    private static final String DEFAULT_GRAPH_API_VERSION = "v25.0";
    /**
     * Shared parser instance used by readAccounts for every lookup.
     */
    private static final Json JSON = new Json();

    /**
     * Returns all enabled Instagram channel accounts.
     *
     * @return list of enabled accounts, never {@code null}
     */
    public @Nonnull List<InstagramAccount> findEnabledAccounts() {
        List<InstagramAccount> accounts = new ArrayList<>();
        // Entries rejected by createAccount are dropped, so the list holds only complete accounts;
        // a configuration without enabled Instagram entries yields an empty list.
        for (HashMap<String, String> account : readAccounts(ConfigurationManager.getInstance().getCurrent().get(MessengersConfigKeys.CHANNEL_ACCOUNTS))) {
            if (CHANNEL_ID.equals(account.get("channel")) && Boolean.parseBoolean(account.get("enabled"))) {
                createAccount(account).ifPresent(accounts::add);
            }
        }
        return accounts;
    }

    /**
     * Finds an enabled Instagram account by webhook id.
     *
     * @param webhookId the webhook id of the account
     * @return resolved account when found and complete, never {@code null}
     */
    public @Nonnull Optional<InstagramAccount> findByWebhookId(@Nonnull String webhookId) {
        for (HashMap<String, String> account : readAccounts(ConfigurationManager.getInstance().getCurrent().get(MessengersConfigKeys.CHANNEL_ACCOUNTS))) {
            // Compares against the id derived by accountId rather than any stored webhookId value,
            // so an entry without instagramAccountId matches the webhook id "instagram"; the loop
            // stops at the first match and returns its createAccount result even when that is
            // empty.
            if (CHANNEL_ID.equals(account.get("channel")) && Boolean.parseBoolean(account.get("enabled"))
                    && webhookId.equals(accountId(account))) {
                return createAccount(account);
            }
        }
        return Optional.empty();
    }

    /**
     * Finds an enabled Instagram account by Graph API account id.
     *
     * @param instagramAccountId the Graph API user or business account id
     * @return resolved account when found and complete, never {@code null}
     */
    public @Nonnull Optional<InstagramAccount> findByInstagramAccountId(@Nullable String instagramAccountId) {
        // A null or blank id returns empty without reading the configuration at all.
        if (instagramAccountId == null || instagramAccountId.isBlank()) {
            return Optional.empty();
        }
        for (HashMap<String, String> account : readAccounts(ConfigurationManager.getInstance().getCurrent().get(MessengersConfigKeys.CHANNEL_ACCOUNTS))) {
            if (CHANNEL_ID.equals(account.get("channel")) && Boolean.parseBoolean(account.get("enabled"))
                    && instagramAccountId.equals(account.get("instagramAccountId"))) {
                return createAccount(account);
            }
        }
        return Optional.empty();
    }

    /**
     * Finds an enabled Instagram account by Meta verify token.
     *
     * @param verifyToken the configured verify token from Meta
     * @return resolved account when found and complete, never {@code null}
     */
    public @Nonnull Optional<InstagramAccount> findByVerifyToken(@Nullable String verifyToken) {
        if (verifyToken == null || verifyToken.isBlank()) {
            return Optional.empty();
        }
        for (HashMap<String, String> account : readAccounts(ConfigurationManager.getInstance().getCurrent().get(MessengersConfigKeys.CHANNEL_ACCOUNTS))) {
            // Each stored token is decrypted before comparison because the configuration keeps it
            // encrypted; a missing or blank stored token decrypts to null and cannot equal the
            // non-blank argument.
            if (CHANNEL_ID.equals(account.get("channel")) && Boolean.parseBoolean(account.get("enabled"))
                    && verifyToken.equals(decrypt(account.get("instagramVerifyToken")))) {
                return createAccount(account);
            }
        }
        return Optional.empty();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static @Nonnull ArrayList<HashMap<String, String>> readAccounts(@Nullable String accountsJson) {
        try {
            // The raw cast is needed because the parser is given raw ArrayList and HashMap types;
            // each entry is then read as a map from field name to string value.
            return (ArrayList<HashMap<String, String>>) (ArrayList) JSON.fromJson(accountsJson,
                    new JsonParameterizedType(ArrayList.class, new Type[]{HashMap.class}), new HashMap());
        } catch (Exception exception) {
            // Any parsing failure is logged and becomes an empty list, so callers see no accounts
            // instead of an exception.
            HelpDeskMessengersServerPlugin.LOGGER.error("Could not parse messenger account configuration.", exception);
            return new ArrayList<>();
        }
    }

    private static @Nonnull Optional<InstagramAccount> createAccount(@Nonnull Map<String, String> account) {
        // Decryption goes through decrypt, so a missing or blank stored value becomes null and
        // leads to the warning below instead of a decryption call.
        String accessToken = decrypt(account.get("instagramAccessToken"));
        String appSecret = decrypt(account.get("instagramAppSecret"));
        String verifyToken = decrypt(account.get("instagramVerifyToken"));
        if (accessToken == null || accessToken.isBlank() || appSecret == null || appSecret.isBlank()
                || verifyToken == null || verifyToken.isBlank()) {
            HelpDeskMessengersServerPlugin.LOGGER.warn("Instagram secrets are missing for account '" + accountId(account) + "'.");
            return Optional.empty();
        }
        if (blankToNull(account.get("instagramAccountId")) == null) {
            HelpDeskMessengersServerPlugin.LOGGER.warn("Instagram account id is missing for account '" + accountId(account) + "'.");
            return Optional.empty();
        }
        // The checks above guarantee a non-blank token, secret, verify token and account id, and
        // accountId then returns that account id, so the record constructor's checks pass here.
        return Optional.of(new InstagramAccount(
                accountId(account),
                accessToken,
                account.get("instagramAccountId"),
                appSecret,
                verifyToken,
                DEFAULT_GRAPH_API_VERSION,
                blankToNull(account.get("ticketResourceId")),
                "https://graph.instagram.com"
        ));
    }

    private static @Nonnull String accountId(@Nonnull Map<String, String> account) {
        String instagramAccountId = account.get("instagramAccountId");
        // Example: an entry with instagramAccountId "178" yields "178", one with a missing or
        // blank id yields "instagram"; the provider applies the same rule when it stores webhookId
        // on save.
        return instagramAccountId == null || instagramAccountId.isBlank() ? CHANNEL_ID : instagramAccountId;
    }

    private static @Nullable String decrypt(@Nullable String value) {
        return value == null || value.isBlank() ? null : Encryption.decrypt(value);
    }

    private static @Nullable String blankToNull(@Nullable String value) {
        return value == null || value.isBlank() ? null : value;
    }
}
