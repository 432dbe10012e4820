/*
 * Shows read-only details of a PGP key in a six-column grid. Key id, primary user id and
 * fingerprint each get a label and a field spanning five columns; when built with statistics, a
 * further row holds last changed, last used and use count. setKeyInfo fills every field from a
 * KeyInfo, or blanks them all for null, and fills the statistics fields even when they are not on
 * screen. A weighted spacer below the rows takes any extra height, so the rows stay at the top.
 */
package com.inet.helpdesk.plugins.pgp.client;

import com.inet.helpdesk.plugins.pgp.client.i18n.Msg;
import com.inet.helpdesk.plugins.pgp.shared.KeyInfo;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class KeyInfoPanel extends JPanel
{

    private JTextField txtKeyId;

    private JTextField txtPrimUserId;

    private JTextField txtFingerprint;

    private JTextField txtLastChanged;

    private JTextField txtLastUsed;

    private JTextField txtUseCounter;

    private Msg msg;

    /**
     * withStats decides only whether the statistics row is added; all six fields are created
     * either way.
     */
    public KeyInfoPanel( boolean withStats, Msg msg )
    {
        this.msg = msg;
        txtPrimUserId = new JTextField();
        txtPrimUserId.setEditable(false);
        txtPrimUserId.setName("txtPrimUserId");
        txtKeyId = new JTextField();
        txtKeyId.setEditable(false);
        txtKeyId.setName("txtKeyId");
        txtFingerprint = new JTextField();
        txtFingerprint.setEditable(false);
        txtFingerprint.setName("txtFingerprint");
        // The column counts 20, 20 and 5 set the preferred widths of the statistics fields, which
        // share one row.
        txtLastChanged = new JTextField(20);
        txtLastChanged.setEditable(false);
        txtLastChanged.setName("txtLastChanged");
        txtLastUsed = new JTextField(20);
        txtLastUsed.setEditable(false);
        txtLastUsed.setName("txtLastUsed");
        txtUseCounter = new JTextField(5);
        txtUseCounter.setEditable(false);
        txtUseCounter.setName("txtUseCounter");

        GridBagLayout gridBagLayout = new GridBagLayout();
        setLayout(gridBagLayout);
        // One constraints object is reused for every add. GridBagLayout stores a copy on each add,
        // so a later change only affects components added after it.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;

        JLabel keyIdLabel = new JLabel(msg.getMsg("keyId") + ":");
        keyIdLabel.setLabelFor(txtKeyId);
        c.gridx = 0;
        c.weightx = 0;
        c.gridwidth = 1;
        // The label keeps 5 px on its right and the field keeps 5 px on its left, which gives 10
        // px between them.
        c.insets = new Insets(5, 0, 5, 5);
        add(keyIdLabel, c);
        c.gridx = 1;
        c.weightx = 1;
        // Spanning five columns lets the field reach the same right edge as the last statistics
        // field in column 5.
        c.gridwidth = 5;
        c.insets = new Insets(5, 5, 5, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        add(txtKeyId, c);
        c.gridy++;

        JLabel primUserIdLabel = new JLabel(msg.getMsg("primaryUserId") + ":");
        primUserIdLabel.setLabelFor(txtPrimUserId);
        c.gridx = 0;
        c.weightx = 0;
        c.gridwidth = 1;
        c.insets = new Insets(5, 0, 5, 5);
        add(primUserIdLabel, c);
        c.gridx = 1;
        c.weightx = 1;
        c.gridwidth = 5;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 0);
        add(txtPrimUserId, c);
        c.gridy++;

        JLabel fingerprintLabel = new JLabel(msg.getMsg("fingerprint") + ":");
        fingerprintLabel.setLabelFor(txtFingerprint);
        c.gridx = 0;
        c.weightx = 0;
        c.gridwidth = 1;
        c.insets = new Insets(5, 0, 5, 5);
        add(fingerprintLabel, c);
        c.gridx = 1;
        c.weightx = 1;
        c.gridwidth = 5;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 0);
        add(txtFingerprint, c);
        c.gridy++;

        if (withStats)
        {
            // The pairs sit in columns 0-1, 2-3 and 4-5. Each field has weight 1 and each label 0,
            // so extra width is split among the three fields.
            c.gridwidth = 1;
            JLabel lastChangedLabel = new JLabel(msg.getMsg("lastChanged") + ":");
            lastChangedLabel.setLabelFor(txtLastChanged);
            c.gridx = 0;
            c.weightx = 0;
            c.insets = new Insets(5, 0, 5, 5);
            add(lastChangedLabel, c);
            c.gridx = 1;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5, 5, 5, 5);
            add(txtLastChanged, c);

            JLabel lastUsedLabel = new JLabel(msg.getMsg("lastUsed") + ":");
            lastUsedLabel.setLabelFor(txtLastUsed);
            c.gridx = 2;
            c.weightx = 0;
            c.insets = new Insets(5, 5, 5, 5);
            add(lastUsedLabel, c);
            c.gridx = 3;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5, 5, 5, 5);
            add(txtLastUsed, c);

            JLabel useCounterLabel = new JLabel(msg.getMsg("useCounter") + ":");
            useCounterLabel.setLabelFor(txtUseCounter);
            c.gridx = 4;
            c.weightx = 0;
            c.insets = new Insets(5, 5, 5, 5);
            add(useCounterLabel, c);
            c.gridx = 5;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            // A right inset of 0 makes the last field end flush with the fields above it.
            c.insets = new Insets(5, 5, 5, 0);
            add(txtUseCounter, c);

            c.gridy++;
        }
        // weighty 1 makes this spacer the only row that grows vertically, so the rows above keep
        // their preferred height at the top. Its gridx is whatever the last add left.
        c.gridwidth = 2; // used to force it to the top
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        JPanel space = new JPanel();
        // A 1x1 size keeps the spacer from adding a visible gap of its own.
        space.setPreferredSize(new Dimension(1, 1));
        space.setMinimumSize(new Dimension(1, 1));
        add(space, c);
    }

    public void setKeyInfo( KeyInfo keyInfo )
    {
        if (keyInfo == null)
        {
            txtPrimUserId.setText("");
            txtKeyId.setText("");
            txtFingerprint.setText("");
            txtLastChanged.setText("");
            txtLastUsed.setText("");
            txtUseCounter.setText("");
        }
        else
        {
            txtPrimUserId.setText(keyInfo.getPrimaryUserId());
            // Only the low 32 bits of the key id are shown, as eight upper-case hex digits;
            // 0x1122334455667788 becomes 0x55667788.
            txtKeyId.setText(String.format("0x%08X", (int)keyInfo.getKeyId()));
            txtFingerprint.setText(formatFingerprint(keyInfo.getFingerprint()));
            // Uses the default locale's date-time format. Timestamps are milliseconds since the
            // epoch, as the Date constructor expects.
            DateFormat dateForm = SimpleDateFormat.getDateTimeInstance();
            txtLastChanged.setText(dateForm.format(new Date(keyInfo.getChangeTimestamp())));
            // A use timestamp of 0 is shown as the translated "never" text instead of the epoch
            // date.
            txtLastUsed.setText(keyInfo.getUseTimestamp() == 0 ? msg.getMsg("never") : dateForm.format(new Date(keyInfo.getUseTimestamp())));
            txtUseCounter.setText(Integer.toString(keyInfo.getUseCounter()));
        }
    }

    /**
     * Prints each byte as two upper-case hex digits and adds a space before every byte at an even
     * index except the first, giving groups of two bytes. Bytes AB CD 01 02 03 give "ABCD 0102
     * 03", and an empty array gives "".
     */
    private String formatFingerprint( byte[] fingerprint )
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fingerprint.length; i++)
        {
            if (i != 0 && i % 2 == 0)
            {
                sb.append(' ');
            }
            sb.append(String.format("%02X", fingerprint[i]));
        }
        return sb.toString();
    }
}
