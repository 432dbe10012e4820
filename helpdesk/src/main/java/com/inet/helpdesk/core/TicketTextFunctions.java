package com.inet.helpdesk.core;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.html.InetHtmlConfiguration;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.css.CSS;
import com.inet.html.parser.converter.Position;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.StringFunctions;

import java.awt.Font;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;

/**
 * Helper functions for ticket texts.
 */
@InternalApi
public class TicketTextFunctions {

    /**
     * get() is called on every getDefaultFont call rather than once here, so each text built reads
     * the configuration anew.
     */
    private static final ConfigValue<String> DEFAULT_TICKET_FONT_NAME_VALUE = new ConfigValue<>(HDConfigKeys.DEFAULT_TICKET_FONT_NAME);

    private static final ConfigValue<Integer> DEFAULT_TICKET_FONT_SIZE_VALUE = new ConfigValue<>(HDConfigKeys.DEFAULT_TICKET_FONT_SIZE);

    /**
     * Returns the default font for the client.
     * 
     * @return the default font for the client. Is never <code>null</code>
     */
    public static Font getDefaultFont() {
        String fontname = DEFAULT_TICKET_FONT_NAME_VALUE.get();
        int fontsize = DEFAULT_TICKET_FONT_SIZE_VALUE.get();
        // An empty name or a size of zero or less falls back to the defaults declared on the
        // config keys. The size default is parsed, so it must be an integer string.
        if (StringFunctions.isEmpty(fontname)) {
            fontname = HDConfigKeys.DEFAULT_TICKET_FONT_NAME.getDefault();
        }
        if (fontsize <= 0) {
            fontsize = Integer.parseInt(HDConfigKeys.DEFAULT_TICKET_FONT_SIZE.getDefault());
        }
        // Subclassed only to change getFamily; this method always returns a new, non-null font.
        return new Font(fontname, Font.PLAIN, fontsize) {

            /**
             * Returns the font name instead of the fallback family "Dialog".
             */
            @Override
            public String getFamily() {
                String family = super.getFamily();
                // Java reports the logical family "Dialog" when the named font is not installed.
                // Returning the configured name keeps it in the CSS font-family that callers
                // write.
                if ("Dialog".equals(family)) {
                    String local_family = getName();
                    if (!StringFunctions.isEmpty(local_family)) {
                        return local_family;
                    }
                }
                return family;
            }
        };
    }

    /**
     * Wraps the html text in a document with the default font and compacts it.
     * 
     * @param htmltext the original text
     * @return the normalized text
     */
    public static String prepareHtmlTextForSaving(String htmltext) {

        // Empty text is returned without the wrapper, so an empty text stays empty instead of
        // becoming a bare styled body.
        if (htmltext.isEmpty()) {
            return htmltext;
        }

        // p.hddefault paragraphs get zero margin, and images are scaled down to the body width
        // while keeping their aspect ratio.
        String txt = "<html><head><style>p.hddefault{margin:0px;} img {max-width: 100%; height: auto !important;}</style></head><body";
        Font df = TicketTextFunctions.getDefaultFont();
        if (df != null) {
            // The family is put in single quotes inside a double-quoted attribute, so names with
            // spaces work. Example: 'Arial' at 10 gives font-family:'Arial'; font-size: 10pt;
            txt += " style=\"font-family:'" + df.getFamily() + "'; font-size: " + df.getSize() + "pt;\"";
        }
        txt += ">";
        txt += htmltext;
        txt += "</body>";

        txt = HtmlConverter.getCompactHtmlText(txt, null);

        return txt;
    }

    /**
     * Converts html text to a plain text
     * 
     * @param lightHtmlText a light HTML text
     * @return a plain text
     */
    public static String convertToPlainText(String lightHtmlText) {
        return HtmlConverter.html2text(lightHtmlText);
    }

    /**
     * Create a light html string from a plain text.
     *
     * @param plainText the plain text
     * @return the light html string
     */
    public static String getLightHtmlFromPlainText(String plainText) {
        if (StringFunctions.isEmpty(plainText)) {
            return "<div></div>";
        }

        // Escaping must come first; otherwise the '&' of the numeric entities built below would be
        // escaped again.
        plainText = StringFunctions.encodeHTML(plainText, false);
        // non ascii-characters and umlauts

        StringBuilder htmlEntitiesConverted = new StringBuilder();
        for (int i = 0; i < plainText.length(); i++) {
            final char ch = plainText.charAt(i);
            // Every char above 127 becomes a decimal entity, so the result is pure ASCII. Example:
            // 'ä' (228) becomes "&#228;".
            if (ch > 127) {
                htmlEntitiesConverted.append("&#");
                htmlEntitiesConverted.append(String.valueOf((int)ch));
                htmlEntitiesConverted.append(';');
            } else {
                htmlEntitiesConverted.append(ch);
            }
        }

        // convert new lines and tabs
        return "<div>" + htmlEntitiesConverted.toString().replace("\n", "<br>").replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;").replace("  ", "&nbsp;&nbsp;") + "</div>";
    }

    /**
     * Converts the given HTML to inlined HTML.
     * 
     * @param htmlText the HTML as String
     * @param wrapWithDefaultFont whether the result is wrapped in a div with the default font
     * @return the converted HTML as String
     */
    public static String getInlinedHtml(@Nonnull final String htmlText, boolean wrapWithDefaultFont) {
        InetHtmlDocument doc = new InetHtmlDocument();
        doc.setDocumentProperty(InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getMailEditorConfig());
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);

        String helpedHtmlText = htmlText;
        // The margin rule is injected only when the text holds the exact lowercase tag "<head>"; a
        // head with attributes or other casing gets none.
        helpedHtmlText = helpedHtmlText.replace("<head>", "<head><style>p.hddefault { margin-top:0px; margin-bottom:0px; }</style>");
        try {
            // A parse failure is only logged; writing goes on with whatever the document holds.
            doc.parse(new StringReader(helpedHtmlText), 0);
        } catch (Exception exc) {
            Logger.error(exc);
        }
        doc.setDocumentProperty(InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getMailEditorConfig());
        doc.putProperty(InetHtmlDocument.PROPERTY_INDENT_SPACE, 0);
        StringWriter out = new StringWriter();
        // Without a body element nothing is written, the result stays empty and the font wrapper
        // below is skipped, so "" is returned.
        Element element = ElementUtils.getBodyElement(doc);
        if (element != null) {
            InetHtmlWriter writer = new InetHtmlWriter(out, element);
            // Inline mode writes styles onto the elements themselves, and only the body subtree is
            // written.
            writer.setInlineMode(true);
            writer.setAllowStyleSpan(false);
            writer.setEmptyBlockFiller("<br>");
            writer.setWriteSelectedElementOnly(true);
            writer.registerAttributeFilter(new InetHtmlWriter.AttributeFilter() {

                /**
                 * Replaces fixed, absolute and sticky positions with the static position.
                 */
                @Override
                public Object filterAttributeValue(Object elementName, Object key, Object value, AttributeSet elementAttributes, Element element) {
                    // Only the position attribute is rewritten; every value, changed or not, still
                    // passes through the default filter.
                    if (key == CSS.Attribute.POSITION && value instanceof Position) {
                        Position position = (Position)value;
                        if (position.getPosition() == 2 || position.getPosition() == 3 || position.toString() != null
                                && "sticky".equalsIgnoreCase(position.toString())) {
                            value = Position.getPosition((byte)0);
                        }
                    }
                    return InetHtmlWriter.AttributeFilter.super.filterAttributeValue(elementName, key, value, elementAttributes, element);
                }
            });
            try {
                // On a write error the StringWriter keeps whatever was written before the failure,
                // and that partial text is returned.
                writer.write();
            } catch (Exception exc) {
                Logger.error(exc);
            }
        }
        String textContent = out.toString();

        // make relative attachment links absolute with the server root url
        String rootURL = SessionStore.getRootURL();
        if (rootURL != null) {
            // Only double-quoted src and href values starting with "Attachment" are matched. The
            // root URL is joined without a separator. correctAttachmentPathesForServer reverses
            // this.
            if (textContent.indexOf("src=\"Attachment") != -1) {
                textContent = textContent.replace("src=\"Attachment", "src=\"" + rootURL + "Attachment");
            }
            if (textContent.indexOf("href=\"Attachment") != -1) {
                textContent = textContent.replace("href=\"Attachment", "href=\"" + rootURL + "Attachment");
            }
        }

        if (wrapWithDefaultFont && !textContent.isEmpty()) {
            Font df = TicketTextFunctions.getDefaultFont();
            if (df != null) {
                textContent = "<div style=\"font-family:'" + df.getFamily() + "'; font-size: " + df.getSize() + "pt;\">" + textContent + "</div>";
            }
        }
        return textContent;
    }

    /**
     * Removes the server root url from the attachment links in the html.
     * 
     * @param textContent html to change
     * @return the changed html
     */
    public static String correctAttachmentPathesForServer(String textContent) {
        String rootURL = SessionStore.getRootURL();
        // Null root URL or empty text returns the text unchanged.
        if (rootURL != null && !StringFunctions.isEmpty(textContent)) {
            // Only matches when the root URL is the same as when getInlinedHtml made the links
            // absolute.
            if (textContent.indexOf("src=\"" + rootURL + "Attachment") != -1) {
                textContent = textContent.replace("src=\"" + rootURL + "Attachment", "src=\"Attachment");
            }
            if (textContent.indexOf("href=\"" + rootURL + "Attachment") != -1) {
                textContent = textContent.replace("href=\"" + rootURL + "Attachment", "href=\"Attachment");
            }
        }
        return textContent;
    }

    /**
     * Creates a header with sender, date, receivers, cc and subject of the given step.
     * 
     * @param stepId of the reaStep with the email source or reaStep for editing
     * @param ticket the currently edited ticket (can be null)
     * @param locale the Locale to format the date
     * @param isHtml whether an HTML or a plain text header is created
     * @return The response Header Text
     */
    public static String getEmailResponseHeader(Integer stepId, TicketVO ticket, Locale locale, boolean isHtml) {
        // No step, or a step missing its text or its record, gives an empty header rather than an
        // error.
        if (stepId == null) {
            return "";
        }
        ReaStepTextVO reaStepText = TicketManager.getReader().getReaStepText(stepId);
        ReaStepVO reaStep = TicketManager.getReader().getReaStep(stepId);
        if (reaStepText == null || reaStep == null) {
            return "";
        }

        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        // The start date is taken as epoch milliseconds and shown with medium date and time style
        // in the given locale.
        String date = dateFormat.format(new Date(reaStep.getStartDate()));

        String fromDisplayName = reaStep.getDisplayName();
        String fromEmail = StringFunctions.isEmpty(reaStep.getEmailSenderAddress()) ? "" : "<" + reaStep.getEmailSenderAddress() + ">";
        // Example: name N and address X give "N <X>"; a blank name leaves "<X>" alone, and no
        // address leaves "N " with a trailing space.
        String fromValue = (fromDisplayName == null || fromDisplayName.trim().isEmpty() ? "" : fromDisplayName + " ") + fromEmail;
        String toValue = reaStep.getEmailReceiverAddresses();
        String ccValue = reaStep.getEmailCCAdresses();
        String subjectValue = ticket != null && ticket.getSubject() != null ? ticket.getSubject()
                : "";
        // A blank ticket subject, or no ticket at all, falls back to the step description.
        if (subjectValue.trim().isEmpty()) {
            subjectValue = reaStep.getDescription() != null ? reaStep.getDescription() : "";
        }

        if (isHtml) {
            StringBuilder headerText = new StringBuilder();
            headerText.append("<br>");
            headerText.append("<div>");

            String styleAttribute = "style=\"margin-bottom:4px;\"";

            // From, To, Cc and Subject lines are left out when empty; the Sent line is always
            // written. Values are HTML-encoded here but written raw in the plain branch.
            if (!StringFunctions.isEmpty(fromValue)) {
                headerText.append("<div ").append(styleAttribute).append("><strong>")
                        .append(Tickets.MSG.getMsg("autotext.emailinfo.from")).append("</strong> ").append(StringFunctions.encodeHTML(fromValue))
                        .append("</div>");
            }
            headerText.append("<div ").append(styleAttribute).append("><strong>").append(Tickets.MSG.getMsg("autotext.emailinfo.sent"))
                    .append("</strong> ").append(StringFunctions.encodeHTML(date)).append("</div>");
            if (!StringFunctions.isEmpty(toValue)) {
                headerText.append("<div ").append(styleAttribute).append("><strong>").append(Tickets.MSG.getMsg("autotext.emailinfo.to"))
                        .append("</strong> ").append(StringFunctions.encodeHTML(toValue)).append("</div>");
            }
            if (!StringFunctions.isEmpty(ccValue)) {
                headerText.append("<div ").append(styleAttribute).append("><strong>").append(Tickets.MSG.getMsg("autotext.emailinfo.cc"))
                        .append("</strong> ").append(StringFunctions.encodeHTML(ccValue)).append("</div>");
            }
            if (!StringFunctions.isEmpty(subjectValue)) {
                headerText.append("<div ").append(styleAttribute).append("><strong>")
                        .append(Tickets.MSG.getMsg("autotext.emailinfo.subject")).append("</strong> ").append(StringFunctions.encodeHTML(subjectValue))
                        .append("</div>");
            }

            headerText.append("</div>"); // Close the Infobox for the mail
            headerText.append("<br>"); // a Separator line between mail info and text.

            return headerText.toString();
        } else {
            // The plain header starts with a newline and ends with a blank line only when a
            // subject is written.
            StringBuilder headerText = new StringBuilder("\n");
            if (!StringFunctions.isEmpty(fromValue)) {
                headerText.append(Tickets.MSG.getMsg("autotext.emailinfo.from")).append(" ").append(fromValue).append("\n");
            }
            headerText.append(Tickets.MSG.getMsg("autotext.emailinfo.sent")).append(" ").append(date).append("\n");
            if (!StringFunctions.isEmpty(toValue)) {
                headerText.append(Tickets.MSG.getMsg("autotext.emailinfo.to")).append(" ").append(toValue).append("\n");
            }
            if (!StringFunctions.isEmpty(ccValue)) {
                headerText.append(Tickets.MSG.getMsg("autotext.emailinfo.cc")).append(" ").append(ccValue).append("\n");
            }
            if (!StringFunctions.isEmpty(subjectValue)) {
                headerText.append(Tickets.MSG.getMsg("autotext.emailinfo.subject")).append(" ").append(subjectValue).append("\n\n");
            }
            return headerText.toString();
        }
    }

    /**
     * Quotes the text. Plain text lines get a leading "> ", HTML text is inlined and wrapped in a div with a left border.
     * 
     * @param text the text to quote
     * @param isHtml whether the text is HTML
     * @return the quoted text
     */
    public static String quoteText(String text, boolean isHtml) {
        String replacer = "";
        if (isHtml) {
            // The HTML is inlined and wrapped with the default font first, so the quote carries
            // its own styles.
            text = TicketTextFunctions.getInlinedHtml(text, true);
            replacer += "<div style=\"border-top-style:none;border-right-style:none;border-bottom-style:none;border-left-style:solid;";
            replacer +=
                    "border-left-color:blue;border-left-width:1.5pt;padding-top:0cm;padding-right:0cm;padding-bottom:0cm;padding-left:4pt;color:rgb(0,0,0);\">";
            replacer += text;
            replacer += "</div>";
        } else {
            // Delimiters are returned as tokens, so empty lines stay bare "\n" without a prefix.
            // Example: "a\n\nb" becomes "> a\n\n> b".
            StringTokenizer t = new StringTokenizer(text, "\n", true);
            while (t.hasMoreTokens()) {
                String nextToken = t.nextToken();
                if ("\n".equals(nextToken)) {
                    replacer += nextToken;
                } else {
                    replacer += "> " + nextToken;
                }
            }
        }
        return replacer;
    }
}
