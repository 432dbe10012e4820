package com.inet.helpdesk.dialogs.email;

import com.inet.helpdesk.components.TextButtonField;
import com.inet.helpdesk.db.DatabaseColumnDefinitions;
import com.inet.helpdesk.db.FieldPopupHandler;
import com.inet.helpdesk.db.FixLengthDocument;
import com.inet.helpdesk.dialogs.HelpDeskDialog;

import inet.HelpDeskClient;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * The combination of a subject text field and a chooser button, which creates a pull down menu with three options: the
 * plain subject or the subject prefixed for a reply or a forward.
 */
public class SubjectChooser
{
    /**
     * These type strings are also the menu item names and the values getSubjectType returns, so
     * renaming them changes what callers receive.
     */
    private static final String PLAIN_SUBJECT = "plainSubject";
    private static final String RE_SUBJECT = "awSubject";
    private static final String FW_SUBJECT = "wgSubject";

    private final JTextField subjectField;
    private final TextButtonField tbf;
    private String initialSubject;

    // currently selected subject type
    private String subjectType = PLAIN_SUBJECT;

    /**
     * The popup is static, so all instances share it; it is rebuilt on every button click.
     */
    private static JPopupMenu popup;
    private JLabel lblDesc;

    /**
     * Default constructor method.
     */
    public SubjectChooser()
    {
        // The document is sized from the database length of the subject column.
        subjectField = new JTextField(new FixLengthDocument(DatabaseColumnDefinitions.getMaxLength(HelpDeskDialog.TBLAUF_SUBJ)), null, 0);
        subjectField.setName("subjectTextField");
        subjectField.addMouseListener(new FieldPopupHandler(null, subjectField, null, true));
        tbf = new TextButtonField(subjectField, null);
        tbf.getButton().setName("SubjectChooserButton");
        tbf.getButton().addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent arg)
            {
                showSubjectList();
            }
        });
    }

    /**
     * Returns the note and information on the purpose of this text field
     */
    public Component getDescriptionComponent()
    {
        if (lblDesc == null)
            lblDesc = new JLabel(HelpDeskClient.getTranslation("DerBetreff") + ':');
        return lblDesc;
    }

    /**
     * Returns the visual representation of this chooser.
     */
    public Component getValueComponent()
    {
        return tbf;
    }

    /**
     * Sets the given subject with the prefix of the given subject type. A <code>null</code> type keeps the current
     * subject type.
     * 
     * @param subjectStr String
     * @param type String subject type prefix
     */
    public void setSubject(String subjectStr, String type)
    {
        // The unprefixed subject is kept so that switching the type later prefixes the original
        // text, rather than stacking prefixes like "Re: Fw: ...".
        initialSubject = subjectStr;
        if (type != null)
            subjectType = type;
        subjectField.setText(getSubject(subjectType));
    }

    /**
     * Returns the subject text box string
     * 
     * @return String
     */
    public String getSubject()
    {
        return subjectField.getText();
    }

    /**
     * Returns the currently selected subject type. See {@link #setSubject(String, String)}
     * 
     * @return String
     */
    public String getSubjectType()
    {
        return subjectType;
    }

    /**
     * Generates the complete subject string for a given subject type
     * 
     * @param type String subject type
     * @return complete formatted subject
     */
    private String getSubject(String type)
    {
        if (RE_SUBJECT.equals(type))
            return HelpDeskClient.getTranslation("MailAW") + initialSubject;
        else if (FW_SUBJECT.equals(type))
            return HelpDeskClient.getTranslation("MailWG") + initialSubject;
        else
            return initialSubject;
    }

    /**
     * Creates and displays the subject prefix selection list.
     */
    private void showSubjectList()
    {
        // The menu is built fresh each time so its labels reflect the current initial subject.
        popup = new JPopupMenu();
        popup.add(getMenuItem(PLAIN_SUBJECT));
        popup.add(getMenuItem(RE_SUBJECT));
        popup.add(getMenuItem(FW_SUBJECT));

        // This places the popup directly below the field with the right edges aligned. For
        // example, a field 200 wide and a popup 120 wide give x = 80 and y = the field height.
        Point loc = new Point(0, tbf.getHeight());
        Dimension size = tbf.getSize();
        Dimension popSize = popup.getPreferredSize();
        popup.show(tbf, loc.x + (size.width - popSize.width), loc.y);
    }

    /**
     * Returns a menu item for the given subject type.
     * 
     * @param text The subject display and type text represented by the parameter.
     * @return JMenuItem
     */
    private JMenuItem getMenuItem(final String text)
    {
        // The label shows the full resulting subject, while the item name carries the type string.
        JMenuItem menuItem = new JMenuItem(getSubject(text));
        menuItem.setName(text);
        menuItem.setIconTextGap(0);
        menuItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // Choosing an item replaces the whole text, so manual edits to the subject are
                // discarded.
                subjectField.setText(getSubject(text));
                SubjectChooser.this.subjectType = text;
            }
        });
        return menuItem;
    }
}
