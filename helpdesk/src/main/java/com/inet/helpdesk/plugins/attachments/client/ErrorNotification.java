package com.inet.helpdesk.plugins.attachments.client;

import com.inet.helpdesk.plugins.attachments.client.i18n.Msg;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A class coolecting errors to present them as a list to the user.
 *
 */
public class ErrorNotification {

    /**
     * A list of errors that has occured.
     */
    private Map<String, Object> attachmentErrors = new LinkedHashMap<>();

    /**
     * Adds an error text and stack trace of the error for the displayed bundle of errors
     * 
     * @param fileName
     *            is shown in the list of errors to identify the file that caused the error
     * @param error
     *            happened with the given file. Its stack trace will be shown in the details list
     */
    public void addErrorNotification(String fileName, Throwable error) {
        // The cast to Object selects the private overload; without it this call would resolve to
        // this same method and recurse forever.
        addErrorNotification(fileName, (Object)error);
    }

    /**
     * Adds an error text for the displayed bundle of errors
     * 
     * @param fileName
     *            is shown in the list of errors to identify the file that caused the error
     * @param error
     *            happened with the given file. Its more detailed version can be shown in the details list
     */
    public void addErrorNotification(String fileName, String error) {
        addErrorNotification(fileName, (Object)error);
    }

    /**
     * Keys are file names; a repeated name gets a counter suffix, e.g. a second "a.png" becomes
     * "a.png (2)" and a third "a.png (3)". The LinkedHashMap keeps the order in which errors were
     * added.
     */
    private void addErrorNotification(String fileName, Object error) {
        int counter = 2;
        String addName = fileName;
        while (attachmentErrors.containsKey(addName)) {
            addName = fileName + " (" + counter++ + ")";
        }
        attachmentErrors.put(addName, error);
    }

    /**
     * @see ErrorNotification#addErrorNotification(String, Throwable)
     */
    public void addErrorNotification(AttachmentDescription attDesc, Throwable error) {
        addErrorNotification(attDesc.getFileName(), error);
    }

    /**
     * @see ErrorNotification#addErrorNotification(String, String)
     */
    public void addErrorNotification(AttachmentDescription attDesc, String error) {
        addErrorNotification(attDesc.getFileName(), error);
    }

    /**
     * Shows a list of errors that happened with attachments something went wrong with.
     * 
     * @param parent
     *            to show the dialog on (null if no dialog should be shown)
     * @param languageResources
     *            localized texts
     * @return true if there were errors, false if not
     */
    public boolean checkAndShowNotification(JComponent parent, Msg languageResources) {
        // The result reflects the errors before clearing. They are cleared even when no dialog is
        // shown (null parent), so each error is reported only once.
        boolean hadErrors = attachmentErrors.size() > 0;
        if (hadErrors && parent != null) {
            JDialog dialog = createErrorDialog(parent, languageResources);
            // The dialog is modal, so this blocks until it is closed; the errors must still be
            // present while it is open because the details text is built only when "Details..." is
            // clicked.
            dialog.setVisible(true);
        }
        attachmentErrors.clear();
        return hadErrors;
    }


    private JDialog createErrorDialog( JComponent parent,
                                       Msg msg) {
        // The window ancestor becomes the owner only if it is showing; otherwise the dialog has no
        // owner.
        Window window = SwingUtilities.getWindowAncestor(parent);
        if (!window.isShowing()) {
            window = null;
        }
        JDialog dlg = new JDialog(window, msg.getMsg("Upload.Error.Title"));
        dlg.setMinimumSize(new Dimension(500, 100));
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        Font defaultFont = new JLabel().getFont();
        JTextArea messagePane = new JTextArea();
        messagePane.setText(msg.getMsg("Upload.Error.List"));
        messagePane.setOpaque(false);
        messagePane.setFont(defaultFont);
        content.add(messagePane, BorderLayout.NORTH);
        JTextArea detailsPaneShort = new JTextArea();
        detailsPaneShort.setOpaque(false);
        detailsPaneShort.setFont(defaultFont);
        detailsPaneShort.setLineWrap(true);
        detailsPaneShort.setWrapStyleWord(true);
        detailsPaneShort.setText(attachmentErrors.keySet().stream().collect(Collectors.joining(",\n")));
        content.add(detailsPaneShort, BorderLayout.CENTER);
        JPanel footer = new JPanel(new BorderLayout(10, 10));
        JLabel lblDetails = new JLabel("Details...");
        Font font = lblDetails.getFont();
        @SuppressWarnings("unchecked")
        Map<TextAttribute, Object> attributes = (Map<TextAttribute, Object>)font.getAttributes();
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        lblDetails.setFont(font.deriveFont(attributes));
        lblDetails.setForeground(Color.BLUE);
        lblDetails.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblDetails.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent event) {
                // Replaces the short list of names with a scrollable HTML table that includes
                // stack traces, and raises the minimum height from 100 to 300.
                content.remove(detailsPaneShort);
                JEditorPane detailsPane = new JEditorPane("text/html", createDetailsText(msg));
                JScrollPane p = new JScrollPane(detailsPane);
                content.add(p, BorderLayout.CENTER);
                detailsPane.setMaximumSize(new Dimension(10000, 100000));
                detailsPane.setOpaque(true);
                lblDetails.setVisible(false);
                dlg.setMinimumSize(new Dimension(500, 300));
                content.revalidate();
            }
        });
        footer.add(lblDetails, BorderLayout.CENTER);
        footer.add(new JButton(new AbstractAction("OK") {

            @Override
            public void actionPerformed(ActionEvent event) {
                dlg.setVisible(false);
            }
        }), BorderLayout.EAST);
        footer.setBorder(BorderFactory.createEmptyBorder(0, messagePane.getInsets().left, 0, 0));
        content.add(footer, BorderLayout.SOUTH);
        Dimension pref = messagePane.getPreferredSize();
        messagePane.setMinimumSize(pref);

        dlg.setLayout(new BorderLayout());
        dlg.add(content, BorderLayout.CENTER);
        dlg.pack();
        dlg.setModal(true);
        // Centers the dialog on the visible part of the parent. Example: with an 800x600 visible
        // area and a 500x200 dialog, the offset from the visible origin is (400-250, 300-100) =
        // (150, 200).
        Point locationOnScreen = parent.getLocationOnScreen();
        Rectangle bounds = parent.getBounds();
        Rectangle visibleRect = parent.getVisibleRect();
        locationOnScreen.x += visibleRect.x;
        locationOnScreen.y += visibleRect.y;
        // Falls back to the full width when nothing is visible; the height is always taken from
        // the visible rectangle.
        bounds.width = visibleRect.width > 0 ? visibleRect.width : bounds.width;
        bounds.height = visibleRect.height;
        dlg.setLocation(locationOnScreen.x + bounds.width / 2 - dlg.getWidth() / 2, locationOnScreen.y + bounds.height
                / 2 - dlg.getHeight() / 2);
        return dlg;
    }


    /**
     * Names and messages are escaped because they are rendered as HTML; throwables show their full
     * stack trace with newlines turned into line breaks, and strings are shown as they are.
     */
    private String createDetailsText( Msg msg) {
        StringBuilder b = new StringBuilder();
        b.append("<HTML><BODY><TABLE><tr><th align=left><font face=\"Arial\" size=2>");
        b.append(msg.getMsg("Upload.Error.AttName"));
        b.append("</th><th align=left><font face=\"Arial\" size=2>");
        b.append(msg.getMsg("Upload.Error.Stack"));
        b.append("</th></tr>");
        for (Map.Entry<String, Object> error : attachmentErrors.entrySet()) {
            b.append("<tr><td valign=\"top\"><font face=\"Arial\" size=2>");
            b.append(escapeHtml(String.valueOf(error.getKey())));
            b.append("</td><td><font face=\"Arial\" size=2>");
            Object message = error.getValue();
            if (message instanceof Throwable) {
                Throwable th = (Throwable)message;
                StringWriter sw = new StringWriter();
                PrintWriter s = new PrintWriter(sw);
                th.printStackTrace(s);
                String stack = escapeHtml(sw.toString()).replace("\n", "<br>\n");
                b.append(stack);
            } else {
                b.append(escapeHtml(message.toString()));
            }
            b.append("</td></tr>");
        }
        b.append("</table></font>");
        return b.toString();
    }

    /**
     * Masks the characters that have a special meaning in HTML so the text is shown literally.
     */
    private static String escapeHtml( String text) {
        // "&" is replaced first so the entities produced by the later replacements are not escaped
        // again; e.g. "<a&b>" becomes "&lt;a&amp;b&gt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
