/*
 * Extends the help page with key "configuration.autotext.placeholders" by listing the placeholders
 * that auto texts can use. The processor is registered once via registerHelp and then runs for
 * every help page, ignoring other keys. In help center mode it appends only a warning paragraph.
 * Otherwise it asks CreateOrEditAutoText for the placeholder groups of the AutoTextManager and
 * appends, for each group, a heading followed by a key/value table styled like the surrounding
 * wiki content.
 */
package com.inet.helpdesk.config.autotext;

import com.inet.config.ConfigurationManager;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.helpdesk.config.autotext.data.AutoTextPlaceholder;
import com.inet.helpdesk.config.autotext.data.AutoTextPlaceholderEntry;
import com.inet.helpdesk.config.autotext.handler.CreateOrEditAutoText;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Help Page Processor class that adds the autoText tables to the help page if the key matches.
 */
public class AutoTextHelpPageContentPatcher implements HelpPageContentProcessor
{

    private static final String AUTO_TEXT_PAGE_KEY = "configuration.autotext.placeholders";

    /**
     * Adds a fresh processor instance to the help system's processor registry.
     */
    public static void registerHelp(ServerPluginManager spm)
    {
        HelpPageContentProcessor.register(new AutoTextHelpPageContentPatcher());
    }

    @Override
    public void process(@Nonnull String helpKey, @Nonnull Document helpPage, @Nonnull List<HelpPage> pages,
            @Nonnull Locale locale)
    {
        // Pages with any other help key are left unchanged.
        if (!AUTO_TEXT_PAGE_KEY.equals(helpKey))
        {
            return;
        }
        // Generated content is appended to the first element with class "dokuwiki", the wiki body
        // of the help page.
        Element content = helpPage.getElementsByClass("dokuwiki").get(0);
        if (content == null)
        {
            return;
        }

        // In help center mode no placeholder tables are built; a warning paragraph is shown
        // instead.
        if (ConfigurationManager.isHelpCenterMode())
        {
            content.appendChildren(
                                   List.of(new Element("p").addClass("text-warning").text(Tickets.MSG.getMsg("autotext.placeholders.notAvailable"))));

            return;
        }

        AutoTextManager atm = ServerPluginManager.getInstance().getSingleInstance(AutoTextManager.class);
        // The placeholder groups come from the same helper the auto text editor uses, fed with the
        // registered AutoTextManager.
        List<AutoTextPlaceholder> placeholderList = CreateOrEditAutoText.getPlaceholderList(atm);

        // Headings and tables are collected first and appended in one call after the loop.
        List<Element> elementsToAdd = new ArrayList<>();
        for (AutoTextPlaceholder autoTextPlaceholder : placeholderList)
        {
            Element header = new Element("h3");
            header.text(autoTextPlaceholder.getValue());
            elementsToAdd.add(header);

            Element autoTextContent = new Element("div");
            autoTextContent.addClass("level3");
            elementsToAdd.add(autoTextContent);

            // The row counter restarts for each table, so the header row gets "row0" and body rows
            // follow; a group with three entries yields row0 to row3.
            int rowNumber = 0;
            Element table = autoTextContent.appendElement("div").addClass("table").appendElement("table")
                    .addClass("inline");
            Element headerRow = table.appendElement("thead").appendElement("tr").addClass("row" + rowNumber++);
            headerRow.appendElement("th").addClass("col0")
                    .text(Tickets.MSG.getMsg("autotext.placeholders.table.key"));
            headerRow.appendElement("th").addClass("col1")
                    .text(Tickets.MSG.getMsg("autotext.placeholders.table.value"));

            Element tableBody = table.appendElement("tbody");
            for (AutoTextPlaceholderEntry entry : autoTextPlaceholder.getEntries())
            {
                Element tableRow = tableBody.appendElement("tr").addClass("row" + rowNumber++);
                // Keys are shown wrapped in braces inside a code element; for example, key "name"
                // appears as {name}.
                tableRow.appendElement("td").addClass("col0").appendElement("code")
                        .text(String.format("{%s}", entry.getKey()));
                tableRow.appendElement("td").addClass("col1")
                        .text(entry.getValue());
            }
        }
        content.appendChildren(elementsToAdd);
    }
}
