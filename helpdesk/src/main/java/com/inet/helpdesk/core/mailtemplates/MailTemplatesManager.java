package com.inet.helpdesk.core.mailtemplates;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.html.InetHtmlConfiguration;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.swing.text.Element;

/**
 * Manager to read and write the content of a mail template.
 */
@InternalApi
public class MailTemplatesManager {

    /**
     * The config value for the currently active template set.
     */
    public static final ConfigValue<String> AUTOMAIL_TEMPLATE_SET = new ConfigValue<>(HDConfigKeys.AUTOMAIL_TEMPLATE_SET);

    /**
     * This is the folder name used for both the fallback set and the fallback language.
     */
    public static final String DEFAULT = "default";

    /**
     * All formats used for mail templates
     */
    public enum ExtType {txt, html, txtgen}

    /**
     * Helper function to list all template file entries of a set and language.
     *
     * @param set the set symbol, if empty set to 'default'
     * @param lang the language symbol, if empty set to 'default'
     * @return a list of persistence entries
     */
    private static List<PersistenceEntry> listTemplatesChilds(String set, String lang) {
        // Empty symbols are mapped to the default folders, so callers may pass null or "".
        if (StringFunctions.isEmpty(set)) {
            set = DEFAULT;
        }
        if (StringFunctions.isEmpty(lang)) {
            lang = DEFAULT;
        }
        Persistence persistence = Persistence.getRecoveryEnabledInstance();

        PersistenceEntry templatesRoot = persistence.resolve("mailtemplates").resolve(set).resolve(lang);

        List<PersistenceEntry> children = templatesRoot.getChildren();
        children.removeIf(c -> {
            // Entries with children are sub-folders, not template files, so they are dropped. The
            // extension check uses the lower-cased name, so "A.HTML" is kept.
            if (!c.getChildren().isEmpty()) {
                return true;
            }
            String name = c.getName().toLowerCase();
            return !name.endsWith("." + ExtType.txt.toString())
                    && !name.endsWith("." + ExtType.html.toString()) &&
                    !name.endsWith("." + ExtType.txtgen.toString());
        });
        return children;
    }

    /**
     * List all template file names of a set and language, without hidden files.
     *
     * @param set the set symbol, if empty set to 'default'
     * @param lang the language symbol, if empty set to 'default'
     * @return a list of file names of templates
     */
    public static ArrayList<String> listTemplates(String set, String lang) {
        List<PersistenceEntry> children = listTemplatesChilds(set, lang);
        ArrayList<String> names = new ArrayList<>();
        children.forEach(c -> {
            // Names starting with a dot are treated as hidden and left out. They are still counted
            // by listTemplatesNames before its own hidden filter.
            if (!c.getName().startsWith(".")) {
                names.add(c.getName());
            }
        });
        return names;
    }

    /**
     * List all names of all templates, no files for html, text, etc. all unique names of all templates.
     *
     * @param set the set symbol, if empty set to 'default'
     * @param lang the language symbol, if empty set to 'default'
     * @return a unique list of names
     */
    public static ArrayList<String> listTemplatesNames(String set, String lang) {
        List<PersistenceEntry> children = listTemplatesChilds(set, lang);
        ArrayList<String> names = new ArrayList<>();
        children.forEach(c -> {
            // The extension filter in listTemplatesChilds guarantees a dot, so the substring never
            // fails. For example, "welcome.txt" and "welcome.html" both become "welcome" and
            // collapse into one entry.
            names.add(c.getName().substring(0, c.getName().lastIndexOf(".")));
        });
        return new ArrayList<>(
                names.stream().distinct().filter(n -> !n.startsWith(".")).collect(Collectors.toList()));
    }

    /**
     * List all template sets.
     *
     * @return a list of set symbols
     */
    public static ArrayList<String> listSets() {
        Persistence persistence = Persistence.getRecoveryEnabledInstance();
        PersistenceEntry templatesRoot = persistence.resolve("mailtemplates");

        ArrayList<String> sets = new ArrayList<>();
        templatesRoot.getChildren().forEach(c -> {
            sets.add(c.getName());
        });
        return sets;
    }

    /**
     * List all language symbols of a template set.
     *
     * @param sSet the set symbol, if empty set to 'default'
     * @return a list of language symbols
     */
    public static ArrayList<String> listLanguages(String sSet) {
        // An empty set symbol is mapped to the default set. All children are returned, with no
        // filtering.
        if (StringFunctions.isEmpty(sSet)) {
            sSet = DEFAULT;
        }
        Persistence persistence = Persistence.getRecoveryEnabledInstance();
        PersistenceEntry templatesRoot = persistence.resolve("mailtemplates").resolve(sSet);

        ArrayList<String> sets = new ArrayList<>();
        templatesRoot.getChildren().forEach(c -> {
            sets.add(c.getName());
        });
        return sets;
    }

    /**
     * Get the content of a template.
     *
     * @param name the name of the template
     * @param set  the symbol of the template set
     * @param lang the language symbol of the template
     * @return the template data
     */
    public static MailTemplateData getTemplate(String name, String set, String lang) {
        if (StringFunctions.isEmpty(set)) {
            set = DEFAULT;
        }
        if (StringFunctions.isEmpty(lang)) {
            lang = DEFAULT;
        }
        if (StringFunctions.isEmpty(name)) {
            throw new ClientMessageException("no name");
        }
        MailTemplateData data = new MailTemplateData(name);
        data.setLang(lang);
        data.setSet(set);

        Persistence persistence = Persistence.getRecoveryEnabledInstance();

        // Unlike resolveTemplate, this reads only the exact set and language with no fallback.
        // Missing files leave the matching fields unset.
        PersistenceEntry text = persistence.resolve("mailtemplates").resolve(set)
                .resolve(lang).resolve(name + "." + ExtType.txt);
        PersistenceEntry textGenerated = persistence.resolve("mailtemplates").resolve(set)
                .resolve(lang).resolve(name + "." + ExtType.txtgen);
        PersistenceEntry html = persistence.resolve("mailtemplates").resolve(set)
                .resolve(lang).resolve(name + "." + ExtType.html);

        if (text.exists()) {
            try (InputStream inputStream = text.getInputStream()) {
                data.setTextData(IOFunctions.readString(inputStream, StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Read failures are turned into a client message carrying the IO error text.
                throw new ClientMessageException(e.getLocalizedMessage());
            }
        }

        if (textGenerated.exists()) {
            try (InputStream inputStream = textGenerated.getInputStream()) {
                // This file is read after the .txt file, so when both exist the generated text
                // replaces the plain text and the template is flagged as generated.
                data.setTextGenerated(true);
                data.setTextData(IOFunctions.readString(inputStream, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new ClientMessageException(e.getLocalizedMessage());
            }
        }

        if (html.exists()) {
            try (InputStream inputStream = html.getInputStream()) {
                data.setHtmlData(IOFunctions.readString(inputStream, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new ClientMessageException(e.getLocalizedMessage());
            }
        }
        return data;
    }

    /**
     * Resolve a template. Each format is searched in this order:
     * 1. requested set and language
     * 2. requested set with default language
     * 3. default set with requested language
     * 4. default set with default language
     *
     * @param name the name of the template
     * @param set  the symbol of the template set
     * @param lang the language symbol of the template
     * @return the template data
     */
    public static MailTemplateData resolveTemplate(String name, String set, String lang) {
        if (StringFunctions.isEmpty(set)) {
            set = DEFAULT;
        }
        if (StringFunctions.isEmpty(lang)) {
            lang = DEFAULT;
        }
        if (StringFunctions.isEmpty(name)) {
            throw new ClientMessageException("no template name provided");
        }
        MailTemplateData data = new MailTemplateData(name);
        data.setLang(lang);
        data.setSet(set);
        Persistence persistence = Persistence.getRecoveryEnabledInstance();

        PersistenceEntry text = persistence.resolve("mailtemplates").resolve(set)
                .resolve(lang).resolve(name + "." + ExtType.txt);

        // Fallback steps are skipped when the requested symbol already is default, since they
        // would resolve to the same entry.
        if (!text.exists() && !lang.equals(DEFAULT)) {
            text = persistence.resolve("mailtemplates").resolve(set)
                    .resolve(DEFAULT).resolve(name + "." + ExtType.txt);
        }
        if (!text.exists() && !set.equals(DEFAULT)) {
            text = persistence.resolve("mailtemplates").resolve(DEFAULT)
                    .resolve(lang).resolve(name + "." + ExtType.txt);
        }
        // This step is reached only when neither symbol is default. If only one is default, an
        // earlier step has already tried default/default. For example, set "a" with lang "default"
        // tries a/default and then default/default.
        if (!text.exists() && !set.equals(DEFAULT) && !lang.equals(DEFAULT)) {
            text = persistence.resolve("mailtemplates").resolve(DEFAULT)
                    .resolve(DEFAULT).resolve(name + "." + ExtType.txt);
        }

        if (text.exists()) {
            try (InputStream inputStream = text.getInputStream()) {
                data.setTextData(IOFunctions.readString(inputStream, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new ClientMessageException(e.getLocalizedMessage());
            }
        }

        PersistenceEntry textGenerated = persistence.resolve("mailtemplates").resolve(set)
                .resolve(lang).resolve(name + "." + ExtType.txtgen);

        if (!textGenerated.exists() && !lang.equals(DEFAULT)) {
            textGenerated = persistence.resolve("mailtemplates").resolve(set)
                    .resolve(DEFAULT).resolve(name + "." + ExtType.txtgen);
        }
        if (!textGenerated.exists() && !set.equals(DEFAULT)) {
            textGenerated = persistence.resolve("mailtemplates").resolve(DEFAULT)
                    .resolve(lang).resolve(name + "." + ExtType.txtgen);
        }
        if (!textGenerated.exists() && !set.equals(DEFAULT) && !lang.equals(DEFAULT)) {
            textGenerated = persistence.resolve("mailtemplates").resolve(DEFAULT)
                    .resolve(DEFAULT).resolve(name + "." + ExtType.txtgen);
        }

        // Each format is resolved on its own, so a .txtgen found at any fallback level overrides a
        // .txt found at a more specific level. The HTML may also come from a different set or
        // language than the text.
        if (textGenerated.exists()) {
            data.setTextGenerated(true);
            try (InputStream inputStream = textGenerated.getInputStream()) {
                data.setTextData(IOFunctions.readString(inputStream, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new ClientMessageException(e.getLocalizedMessage());
            }
        }

        PersistenceEntry html = persistence.resolve("mailtemplates").resolve(set)
                .resolve(lang).resolve(name + "." + ExtType.html);

        if (!html.exists() && !lang.equals(DEFAULT)) {
            html = persistence.resolve("mailtemplates").resolve(set)
                    .resolve(DEFAULT).resolve(name + "." + ExtType.html);
        }
        if (!html.exists() && !set.equals(DEFAULT)) {
            html = persistence.resolve("mailtemplates").resolve(DEFAULT)
                    .resolve(lang).resolve(name + "." + ExtType.html);
        }
        if (!html.exists() && !set.equals(DEFAULT) && !lang.equals(DEFAULT)) {
            html = persistence.resolve("mailtemplates").resolve(DEFAULT)
                    .resolve(DEFAULT).resolve(name + "." + ExtType.html);
        }

        if (html.exists()) {
            try (InputStream inputStream = html.getInputStream()) {
                data.setHtmlData(IOFunctions.readString(inputStream, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new ClientMessageException(e.getLocalizedMessage());
            }
        }
        return data;
    }

    /**
     * Create or update a template. So the value of Text, Html or TextGenerated is written in the file with the name of
     * the template name, the set symbol and the language symbol.
     */
    public static void createOrUpdateTemplate(MailTemplateData data) {
        Persistence persistence = Persistence.getRecoveryEnabledInstance();

        MailTemplateData oldData = new MailTemplateData(data.getName());
        oldData.setSet(data.getSet());
        oldData.setLang(data.getLang());

        PersistenceEntry textGeneratedEntry = persistence.resolve("mailtemplates").resolve(data.getSet())
                .resolve(data.getLang())
                .resolve(data.getName() + "." + ExtType.txtgen);
        PersistenceEntry textEntry = persistence.resolve("mailtemplates").resolve(data.getSet())
                .resolve(data.getLang())
                .resolve(data.getName() + "." + ExtType.txt);
        // The .txt and .txtgen files are kept mutually exclusive: writing one kind deletes the
        // other. The old content is captured before the overwrite so that logChanges can compare
        // it with the new data.
        if (data.isTextGenerated()) {
            if (textGeneratedEntry.exists()) {
                oldData.setTextData(textGeneratedEntry.getString());
            }
            // An empty or null text deletes the file instead of storing an empty entry.
            if (!StringFunctions.isEmpty(data.getTextData())) {
                textGeneratedEntry.setString(data.getTextData());
            } else {
                // delete the file if the text is empty
                textGeneratedEntry.deleteTree();
            }
            if (textEntry.exists()) {
                textEntry.deleteTree();
            }
        } else {
            if (textEntry.exists()) {
                oldData.setTextData(textEntry.getString());
            }
            if (!StringFunctions.isEmpty(data.getTextData())) {
                textEntry.setString(data.getTextData());
            } else {
                // delete the file if the text is empty
                textEntry.deleteTree();
            }
            if (textGeneratedEntry.exists()) {
                textGeneratedEntry.deleteTree();
            }
        }

        PersistenceEntry htmlEntry = persistence.resolve("mailtemplates").resolve(data.getSet())
                .resolve(data.getLang())
                .resolve(data.getName() + "." + ExtType.html);
        if (htmlEntry.exists()) {
            oldData.setHtmlData(htmlEntry.getString());
        }
        if (!StringFunctions.isEmpty(data.getHtmlData())) {
            htmlEntry.setString(data.getHtmlData());
        } else {
            // delete the file if the html is empty
            htmlEntry.deleteTree();
        }
        MailTemplateEventLog.logChanges(data, oldData);
    }

    /**
     * Delete a template. So all file with the template name, the set symbol and the language symbol will be deleted.
     */
    public static void deleteTemplates(String name, String set, String lang) {
        Persistence persistence = Persistence.getRecoveryEnabledInstance();
        // Set and language are used as given here, without mapping empty values to default.
        PersistenceEntry templateHtml = persistence.resolve("mailtemplates").resolve(set)
                .resolve(lang).resolve(name + "." + ExtType.html);
        PersistenceEntry templateTextGenerated = persistence.resolve("mailtemplates").resolve(set)
                .resolve(lang).resolve(name + "." + ExtType.txtgen);
        PersistenceEntry templateText = persistence.resolve("mailtemplates").resolve(set)
                .resolve(lang).resolve(name + "." + ExtType.txt);

        MailTemplateData oldTmp = new MailTemplateData(name);
        oldTmp.setSet(set);
        oldTmp.setLang(lang);

        if (templateHtml.exists()) {
            oldTmp.setHtmlData(templateHtml.getString());
            templateHtml.deleteTree();
        }
        if (templateText.exists()) {
            oldTmp.setTextData(templateText.getString());
            templateText.deleteTree();
        }
        // This runs after the .txt check, so if both files existed, the generated text is what is
        // logged as the old text.
        if (templateTextGenerated.exists()) {
            oldTmp.setTextData(templateTextGenerated.getString());
            templateTextGenerated.deleteTree();
        }
        // An empty template with the same name, set and language is logged as the new state, so
        // the change is recorded as a removal.
        MailTemplateData tmp = new MailTemplateData(name);
        tmp.setSet(set);
        tmp.setLang(lang);
        MailTemplateEventLog.logChanges(tmp, oldTmp);
    }

    /**
     * Create a directory with the given language symbol, if not already exists.
     *
     * @param sLang the language symbol.
     */
    public static void addLanguage(@Nonnull String set, @Nonnull String sLang) {
        Persistence persistence = Persistence.getRecoveryEnabledInstance();
        PersistenceEntry setFolder = persistence.resolve("mailtemplates").resolve(set);
        // If the entry exists, the method returns early, so no duplicate add event is logged.
        if (setFolder.resolve(sLang).exists()) {
            return;
        }
        // The entry is created by storing the language symbol as its content.
        setFolder.resolve(sLang).setString(sLang);
        MailTemplateEventLog.MailTemplateLangAdded.logLang(set, sLang);
    }

    /**
     * Remove a directory with the given language symbol, but not default.
     *
     * @param sLang the language symbol.
     */
    public static void removeLanguage(@Nonnull String set, @Nonnull String sLang) {
        // Empty symbols and the default language are ignored, whatever their case, so the fallback
        // target of resolveTemplate cannot be removed.
        if (StringFunctions.isEmpty(sLang) || DEFAULT.equalsIgnoreCase(sLang)) {
            return;
        }
        Persistence persistence = Persistence.getRecoveryEnabledInstance();
        PersistenceEntry language = persistence.resolve("mailtemplates").resolve(set).resolve(sLang);
        language.deleteTree();
        MailTemplateEventLog.MailTemplateLangDeleted.logLang(set, sLang);
    }

    /**
     * Create a directory with the given set symbol, if not already exists.
     *
     * @param sSet the set symbol.
     */
    public static void addSet(@Nonnull String sSet) {
        Persistence persistence = Persistence.getRecoveryEnabledInstance();
        PersistenceEntry topFolder = persistence.resolve("mailtemplates");
        if (topFolder.resolve(sSet).exists()) {
            return;
        }
        // The entry is created by storing the set symbol as its content. An existing set is left
        // untouched and not logged.
        topFolder.resolve(sSet).setString(sSet);
        MailTemplateEventLog.MailTemplateSetAdded.logSet(sSet);
    }

    /**
     * Remove a directory with the given set symbol, but not default.
     *
     * @param sSet the set symbol.
     */
    public static void removeSet(@Nonnull String sSet) {
        // Empty symbols and the default set are ignored, whatever their case, so the fallback
        // target of resolveTemplate cannot be removed.
        if (StringFunctions.isEmpty(sSet) || DEFAULT.equalsIgnoreCase(sSet)) {
            return;
        }
        Persistence persistence = Persistence.getRecoveryEnabledInstance();
        PersistenceEntry pack = persistence.resolve("mailtemplates").resolve(sSet);
        pack.deleteTree();
        MailTemplateEventLog.MailTemplateSetDeleted.logSet(sSet);
    }

    /**
     * Converts a plain TEXT in simple HTML. E.g. new lines are converted to a 'br' tag.
     *
     * @param pPlainText the plain text
     * @return a simple HTML
     */
    public static String getLightHtmlFromPlainText(String pPlainText) {
        if (StringFunctions.isEmpty(pPlainText)) {
            return "<div></div>";
        }
        // Encoding happens before the numeric entities and tags below are added, so the inserted
        // "&#", "<br>" and "&nbsp;" are not escaped again.
        pPlainText = StringFunctions.encodeHTML(pPlainText, false);

        StringBuilder htmlEntitiesConverted = new StringBuilder();
        for (int i = 0; i < pPlainText.length(); i++) {
            char ch = pPlainText.charAt(i);
            // Every char above 127 becomes a decimal entity, so the output stays ASCII. For
            // example, 'ä' (228) becomes "&#228;".
            if (ch > 127) {
                htmlEntitiesConverted.append("&#");
                htmlEntitiesConverted.append(String.valueOf((int)ch));
                htmlEntitiesConverted.append(';');
            } else {
                htmlEntitiesConverted.append(ch);
            }
        }
        // A tab becomes four non-breaking spaces. Space pairs are replaced without overlap, so
        // three spaces become "&nbsp;&nbsp; " and one ordinary space stays.
        return "<div>" + htmlEntitiesConverted.toString().replace("\n", "<br>")
                .replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;")
                .replace("  ", "&nbsp;&nbsp;")
                + "</div>";
    }

    /**
     * Converts a HTML with css into inline-css
     *
     * @param htmlText html with css
     * @return html with inline-css only
     */
    public static String getInlinedHtml(String htmlText) {
        InetHtmlDocument doc = new InetHtmlDocument();
        doc.setDocumentProperty(InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getMailEditorConfig());
        // The input is already a decoded String, so a charset declaration inside the HTML is
        // ignored.
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);

        // The rule is injected only when the literal "<head>" tag is present. It zeroes the
        // margins of hddefault paragraphs so the inliner copies them onto each paragraph.
        htmlText = htmlText.replace("<head>", "<head><style>"
                + "p.hddefault { margin-top:0px; margin-bottom:0px; }"
                + "</style>");

        try {
            // Parse errors are only logged. Writing then continues with whatever was parsed,
            // possibly an empty document.
            doc.parse(new StringReader(htmlText), 0);
        } catch (Exception e) {
            Logger.error(e);
        }

        doc.setDocumentProperty(InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getMailEditorConfig());

        StringWriter out = new StringWriter();
        // Only the body element is written, so the head, including the injected style block, is
        // not part of the result once its rules are inlined.
        Element element = ElementUtils.getBodyElement(doc);
        InetHtmlWriter writer = new InetHtmlWriter(out, element);
        writer.setInlineMode(true);
        writer.setAllowStyleSpan(false);
        // Empty blocks get a line break so they keep their height in mail clients.
        writer.setEmptyBlockFiller("<br>");
        writer.setWriteSelectedElementOnly(true);

        try {
            writer.write();
        } catch (Exception e) {
            Logger.error(e);
        }

        return out.toString();
    }

    /**
     * Converts a HTML to text
     */
    public static String convertToPlainText(String lightHtmlText) {
        return HtmlConverter.html2text(lightHtmlText);
    }

}
