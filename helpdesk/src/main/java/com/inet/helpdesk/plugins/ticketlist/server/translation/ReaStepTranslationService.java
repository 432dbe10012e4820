/*
 * Checks that a supporter may see a workflow step of a ticket, lists stored translations and
 * usable providers, and translates a step's text through an external translation provider. Stored
 * translations are read, saved and deleted through the DAO, keyed by step id and a normalized
 * language tag. Translation cuts plain text, or each HTML text node, into segments of at most 4000
 * characters and sends all of them in one provider call, then puts the results back together in
 * order. The target language always comes from the calling thread's client locale. checkAccess is
 * a separate call, and no other public method invokes it.
 */
package com.inet.helpdesk.plugins.ticketlist.server.translation;

import com.inet.classloader.translations.TranslationKey;
import com.inet.editor.HtmlConverter;
import com.inet.error.BaseErrorCode;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.ticketlist.server.data.ReaStepTranslationProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.translations.server.model.TranslationsEntry;
import com.inet.translations.server.provider.ExternalTranslationsProvider;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Business logic for viewing and translating workflow step descriptions.
 */
@SuppressWarnings("unused")
public final class ReaStepTranslationService {

  /**
   * Plugin and bundle parts of every TranslationKey built in addSegments; they label the segments
   * handed to the provider.
   */
  private static final String TRANSLATION_PLUGIN_ID = "ticketlist";

  private static final String TRANSLATION_BUNDLE = "reastep";

  /**
   * Maximum length of a text segment sent to a translation provider.
   * Use a conservative segment size instead of sending entire step descriptions in one request.
   */
  private static final int MAX_TRANSLATION_SEGMENT_LENGTH = 4_000;

  /**
   * Built once per service instance from the plugin-managed ConnectionFactory and used for all
   * stored-translation reads and writes.
   */
  private final ReaStepTranslationDAO dao;

  public ReaStepTranslationService() {
    ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
    dao = new ReaStepTranslationDAO(connectionFactory);
  }

  /**
   * @return true when the current user belongs to a supporter group.
   */
  public static boolean isAvailableForCurrentUser() {
    // A request without a logged-in user yields null here, so the method returns false instead of
    // failing.
    UserAccount user = UserManager.getInstance().getCurrentUserAccount();
    return user != null && HDUsersAndGroups.isSupporter(user);
  }

  /**
   * Validates that the rea step belongs to the requested ticket and is visible to the caller.
   *
   * @param ticketId the ticket id from the request
   * @param stepId the rea step id from the request
   */
  public void checkAccess(int ticketId, int stepId) {
    // The checks run in a fixed order: supporter role, ticket exists, step exists, then
    // step-to-ticket link, so the caller gets the first failing reason.
    if (!isAvailableForCurrentUser()) {
      throw new AccessDeniedException(BaseErrorCode.forbidden);
    }

    TicketVO ticket = TicketManager.getReader().getTicket(ticketId);
    if (ticket == null) {
      throw new IllegalArgumentException("The ticket does not exist.");
    }
    ReaStepVO step = TicketManager.getReader().getReaStep(stepId);
    if (step == null) {
      throw new IllegalArgumentException("The rea step does not exist.");
    }

    // The step must appear in the ticket's step list, bundle steps included, and its original or
    // current bundle id must equal the ticket id; for example a step with orgBunID 5 and bunID 7
    // passes for ticket 5 or 7 only if it is also listed there.
    boolean visible = TicketManager.getReader()
        .getReaStepsForTicket(ticketId, BundleStepsFilter.WITH_BUNDLE_STEPS)
        .stream()
        .anyMatch(entry -> entry.getID() == stepId);
    if (!visible || (step.getOrgBunID() != ticketId && step.getBunID() != ticketId)) {
      throw new IllegalArgumentException("The rea step does not belong to the ticket.");
    }
  }

  /**
   * @return all stored translation languages for a rea step
   */
  public @Nonnull List<String> getLanguages(int stepId) {
    return dao.getLanguages(stepId);
  }

  /**
   * @return all registered providers that can translate into the current ticket list language
   */
  public @Nonnull List<ReaStepTranslationProvider> getAvailableProviders() {
    String targetLanguage = getTargetLanguage();
    List<ReaStepTranslationProvider> providers = new ArrayList<>();
    for (ExternalTranslationsProvider provider : ServerPluginManager.getInstance().get(ExternalTranslationsProvider.class)) {
      // A provider is offered only if it reports itself available and one of its languages matches
      // the target by full tag or by base language.
      if (provider.isAvailable() && getProviderLanguage(provider, targetLanguage) != null) {
        String displayName = provider.getDisplayName();
        // Falls back to the extension name when the provider has no display name.
        providers.add(new ReaStepTranslationProvider(provider.getExtensionName(), displayName != null ? displayName : provider.getExtensionName()));
      }
    }
    return providers;
  }

  /**
   * @return the language of the current user interface translation
   */
  public @Nonnull String getSessionLanguage() {
    // Returns the same normalized tag that translate stores under, so the client can look up the
    // fresh translation with it.
    return getTargetLanguage();
  }

  /**
   * @return whether the rea step can be translated
   */
  public boolean hasTextualContent(int stepId) {
    ReaStepTextVO text = TicketManager.getReader().getReaStepText(stepId);
    // Converting to plain text first means a description holding only markup or whitespace counts
    // as having no content.
    return text != null && !HtmlConverter.html2text(text.getText()).trim().isEmpty();
  }

  /**
   * Gets a stored translation for the requested language.
   */
  public ReaStepTextVO get(int stepId, @Nonnull String language) {
    // Normalizing lets "de_DE" and "de-DE" find the same stored row; a blank or unparsable
    // language raises ClientMessageException.
    return dao.get(stepId, normalizeLanguage(language));
  }

  /**
   * Translates a rea step and stores the result in the current ticket list language.
   *
   * @param stepId the rea step id
   * @param providerId the selected translation provider id
   * @return the target language stored for the step
   */
  public @Nonnull String translate(int stepId, @Nonnull String providerId) throws IOException {
    ReaStepTextVO original = TicketManager.getReader().getReaStepText(stepId);
    if (original == null || !hasVisibleText(original)) {
      throw new ClientMessageException("The rea step has no textual content.");
    }

    String targetLanguage = getTargetLanguage();
    // Throws ClientMessageException for an unknown provider id before any language check.
    ExternalTranslationsProvider provider = getProvider(providerId);
    String providerLanguage = getProviderLanguage(provider, targetLanguage);
    if (providerLanguage == null || !provider.isAvailable()) {
      throw new ClientMessageException("The translation provider is not available for the current language.");
    }

    // The provider gets its own spelling of the language, but the result is saved under the
    // session tag; for session "de-DE" and a provider listing "DE", the provider receives "DE" and
    // the row is stored as "de-DE".
    ReaStepTextVO translated = translate(provider, providerLanguage, stepId, original);
    dao.save(stepId, targetLanguage, translated);
    return targetLanguage;
  }

  /**
   * Deletes a stored translation.
   */
  public void delete(int stepId, @Nonnull String language) {
    dao.delete(stepId, normalizeLanguage(language));
  }

  /**
   * Converts the stored step text to inlined HTML for display.
   *
   * @param text the stored rea step description
   * @return the inlined HTML
   */
  public @Nonnull String render(@Nonnull ReaStepTextVO text) {
    String html = text.getText();
    // Plain text is turned into HTML with the default font, and an injected style removes
    // paragraph margins so converted lines do not get extra spacing.
    if (!text.hasHtmlContent()) {
      html = HtmlConverter.text2html(html, TicketTextFunctions.getDefaultFont());
      html = html.replace("<head>", "<head><style>p{margin: 0px;}</style>");
    }
    return TicketTextFunctions.getInlinedHtml(html, true).trim();
  }

  private ReaStepTextVO translate(@Nonnull ExternalTranslationsProvider provider, @Nonnull String providerLanguage, int stepId, @Nonnull ReaStepTextVO original) throws IOException {
    // Plain text is segmented as one string; "auto" leaves source language detection to the
    // provider.
    if (!original.hasHtmlContent()) {
      Map<TranslationKey, TranslationsEntry> translations = new LinkedHashMap<>();
      List<TranslationsEntry> entries = addSegments(translations, providerLanguage, stepId, original.getText());
      provider.doTranslation("auto", providerLanguage, translations);
      return ReaStepTextVO.of(joinTranslations(entries), false);
    }

    // HTML is parsed as a body fragment and only its text nodes are translated, so tags and
    // attributes keep their original form.
    Document document = Jsoup.parseBodyFragment(original.getText());
    List<TextNode> textNodes = new ArrayList<>();
    collectTextNodes(document.body(), textNodes);
    Map<TranslationKey, TranslationsEntry> translations = new LinkedHashMap<>();
    Map<TextNode, List<TranslationsEntry>> nodeEntries = new LinkedHashMap<>();
    for (TextNode textNode : textNodes) {
      // Whitespace-only nodes are left untouched and cost no provider request.
      if (textNode.getWholeText().trim().isEmpty()) {
        continue;
      }
      nodeEntries.put(textNode, addSegments(translations, providerLanguage, stepId, textNode.getWholeText()));
    }
    // One provider call fills every segment of every node; the map it works on is shared across
    // all nodes.
    provider.doTranslation("auto", providerLanguage, translations);
    for (Map.Entry<TextNode, List<TranslationsEntry>> entry : nodeEntries.entrySet()) {
      TextNode textNode = entry.getKey();
      // Setting the node text replaces it with the joined segment translations, which the
      // serializer escapes when writing the body HTML.
      textNode.text(joinTranslations(entry.getValue()));
    }
    return ReaStepTextVO.of(document.body().html(), true);
  }

  private List<TranslationsEntry> addSegments(@Nonnull Map<TranslationKey, TranslationsEntry> translations,
                                              @Nonnull String providerLanguage,
                                              int stepId,
                                              @Nonnull String text) {
    List<TranslationsEntry> entries = new ArrayList<>();
    int start = 0;
    // Empty text never enters the loop and yields an empty list, which joins to an empty string.
    while (start < text.length()) {
      int end = Math.min(text.length(), start + MAX_TRANSLATION_SEGMENT_LENGTH);
      if (end < text.length()) {
        // When more text remains, the cut moves back to the last space or newline at or before the
        // limit, and that character stays in the earlier segment; for 10000 characters with the
        // last space at 3990 the first segment is 0 to 3991.
        int whitespace = text.lastIndexOf(' ', end);
        int newline = text.lastIndexOf('\n', end);
        end = Math.max(whitespace, newline);
        // With no usable break after start, the segment is cut hard at 4000 characters.
        if (end <= start) {
          end = Math.min(text.length(), start + MAX_TRANSLATION_SEGMENT_LENGTH);
        } else {
          end++;
        }
      }
      String segment = text.substring(start, end);
      // The suffix uses the shared map's size, so keys such as step-12-0 and step-12-1 stay unique
      // across all nodes in one call.
      TranslationKey key = new TranslationKey(TRANSLATION_PLUGIN_ID, TRANSLATION_BUNDLE, providerLanguage, "step-" + stepId + "-" + translations.size());
      // The entry holds the source segment with empty translations; the provider writes the
      // translated text into it.
      TranslationsEntry entry = new TranslationsEntry(key.key, segment, "", "");
      translations.put(key, entry);
      entries.add(entry);
      start = end;
    }
    return entries;
  }

  private String joinTranslations(@Nonnull List<TranslationsEntry> entries) {
    StringBuilder result = new StringBuilder();
    for (TranslationsEntry entry : entries) {
      // A custom translation wins over the root translation; if both are null, requireNonNullElse
      // throws NullPointerException.
      result.append(Objects.requireNonNullElse(entry.getCustomTranslation(), entry.getRootTranslation()));
    }
    return result.toString();
  }

  private void collectTextNodes(@Nonnull Node node, @Nonnull List<TextNode> result) {
    // Walks depth first in document order, so text nodes are collected in reading order; nodes
    // with no children add nothing.
    for (Node child : node.childNodes()) {
      if (child instanceof TextNode textNode) {
        result.add(textNode);
      } else {
        collectTextNodes(child, result);
      }
    }
  }

  private ExternalTranslationsProvider getProvider(@Nonnull String providerId) {
    for (ExternalTranslationsProvider provider : ServerPluginManager.getInstance().get(ExternalTranslationsProvider.class)) {
      // Returns the first provider whose extension name equals the id exactly, with case counted.
      if (provider.getExtensionName().equals(providerId)) {
        return provider;
      }
    }
    throw new ClientMessageException("The selected translation provider is not available.");
  }

  private String getProviderLanguage(@Nonnull ExternalTranslationsProvider provider, @Nonnull String language) {
    // The first pass looks for an exact match on the normalized full tag, and the second accepts a
    // match on the base language only; the provider's own spelling is returned, or null when
    // nothing matches.
    for (String providerLanguage : provider.getSupportedLanguages()) {
      if (normalizeLanguage(providerLanguage).equalsIgnoreCase(language)) {
        return providerLanguage;
      }
    }
    Locale locale = Locale.forLanguageTag(language);
    for (String providerLanguage : provider.getSupportedLanguages()) {
      if (Locale.forLanguageTag(normalizeLanguage(providerLanguage)).getLanguage().equalsIgnoreCase(locale.getLanguage())) {
        return providerLanguage;
      }
    }
    return null;
  }

  private boolean hasVisibleText(@Nonnull ReaStepTextVO text) {
    return !HtmlConverter.html2text(text.getText()).trim().isEmpty();
  }

  private String getTargetLanguage() {
    // Uses the thread's client locale as a BCP 47 tag, so the target follows the current request's
    // language.
    return normalizeLanguage(ClientLocale.getThreadLocale().toLanguageTag());
  }

  private String normalizeLanguage(String language) {
    if (language == null || language.isBlank()) {
      throw new ClientMessageException("A translation language is required.");
    }
    // Underscores become hyphens and the tag is rebuilt in canonical case, so "pt_BR" becomes
    // "pt-BR"; input that cannot be parsed comes back as "und" and is rejected below.
    String normalizedLanguage = Locale.forLanguageTag(language.replace('_', '-')).toLanguageTag();
    if ("und".equals(normalizedLanguage)) {
      throw new ClientMessageException("The translation language is invalid.");
    }
    return normalizedLanguage;
  }
}
