/*
 * Lets the user choose the mail addresses a newly read public key is stored for, then sends that
 * choice to the server. show fills in the key details and the address list, and pre-selects every
 * address. Clicks on list rows toggle addresses in selectedAddresses, which both the cell renderer
 * and the OK handler read. OK sends the armored key text kept in publicKeyStr with the chosen
 * addresses through the remote service. On success it refreshes the owner's public key tab and
 * hides the dialog, so the same instance can be shown again.
 */
package com.inet.helpdesk.plugins.pgp.client;

import com.inet.guilib.LockPane;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.plugins.pgp.client.i18n.Msg;
import com.inet.helpdesk.plugins.pgp.shared.MailAddress;
import com.inet.helpdesk.plugins.pgp.shared.NewKeyInfo;
import com.inet.helpdesk.plugins.pgp.shared.PGPRemoteService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

public class AddPublicKeyDialog extends JDialog
{

    private Msg msg;

    PGPRemoteService remoteService;

    /**
     * Addresses the key will be stored for. This set, not the JList selection, decides what a
     * row's checkbox shows and what OK sends.
     */
    HashSet<MailAddress> selectedAddresses = new HashSet<MailAddress>();

    private KeyInfoPanel keyInfoPanel;
    /**
     * A JList subclass whose instance initializer installs the check box renderer and the click
     * handler below.
     */
    private JList lstMails = new JList()
    {
        {
            setCellRenderer(new CellRenderer());

            addMouseListener(new MouseAdapter()
            {
                @Override
                public void mousePressed( MouseEvent e )
                {
                    // locationToIndex returns -1 only for an empty model; a click below the last
                    // row maps to the nearest row, so it toggles the last address.
                    int index = locationToIndex(e.getPoint());
                    if (index != -1)
                    {
                        MailAddress mailAddr = (MailAddress)getModel().getElementAt(index);
                        toggleSelection(mailAddr);
                        // The model itself does not change on a toggle, so the list must be
                        // repainted for the checkbox to show the new state.
                        repaint();
                    }
                }
            });

            // Single selection only drives the row highlight; which addresses are chosen is kept
            // in selectedAddresses.
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        // One panel, check box and label are reused to paint every row, so each call must set both
        // the label text and the check box state.
        class CellRenderer implements ListCellRenderer
        {

            JCheckBox checkBox = new JCheckBox();
            JLabel label = new JLabel();
            JPanel panel = new JPanel(new BorderLayout());

            {
                panel.add(checkBox, BorderLayout.WEST);
                panel.add(label, BorderLayout.CENTER);
            }

            @Override
            public Component getListCellRendererComponent( JList list,
                                                           Object _mailAddress,
                                                           int index,
                                                           boolean isSelected,
                                                           boolean cellHasFocus )
            {
                MailAddress mailAddress = (MailAddress)_mailAddress;
                if (mailAddress.isAlreadyExisting())
                {
                    // Addresses that already exist get a red overwrite note. The address is
                    // escaped because the label renders HTML. msg is read here at paint time,
                    // after the constructor has set it.
                    label.setText("<html>" + escapeHtml(mailAddress.getAddress()) + "<font color=red><strong> [" + msg.getMsg("addDialogOverwrite") + "]");
                }
                else
                {
                    label.setText(mailAddress.getAddress());
                }

                checkBox.setSelected(selectedAddresses.contains(mailAddress));

                return panel;
            }
        }
    };
    private JButton btnCancel;
    private JButton btnOK;
    /**
     * Armored public key text handed to show and sent by OK.
     */
    String publicKeyStr;
    /**
     * Supplies the MyWorker failure handling and the public key panel that is refreshed after a
     * store.
     */
    KeyManagementDialog owner;

    public AddPublicKeyDialog( KeyManagementDialog owner, PGPRemoteService remoteService, Msg msg )
    {
        super(owner);
        this.owner = owner;
        this.msg = msg;
        this.remoteService = remoteService;

        setTitle(msg.getMsg("addDialogTitle"));
        setName("addDialog");

        this.keyInfoPanel = new KeyInfoPanel(false, msg);

        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 10, 10));
        btnCancel = new JButton(msg.getMsg("cancel"));
        btnCancel.setMargin(new Insets(2, 5, 2, 5));
        btnCancel.setName("btnCancel");
        btnOK = new JButton(msg.getMsg("ok"));
        btnOK.setName("btnOK");
        btnOK.setMargin(new Insets(2, 5, 2, 5));

        lstMails.setBorder(new EmptyBorder(4, 4, 0, 2));
        lstMails.setName("lstMails");

        buttonPanel.add(btnOK);
        buttonPanel.add(btnCancel);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(keyInfoPanel, BorderLayout.NORTH);
        mainPanel.add(new JScrollPane(lstMails), BorderLayout.CENTER);
        JPanel p = new JPanel(new FlowLayout());
        p.add(buttonPanel);
        p.setBorder(new EmptyBorder(5, 5, 5, 5));
        mainPanel.add(p, BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        setContentPane(mainPanel);
        wire();

        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(btnOK);
    }

    /**
     * Escapes the HTML special characters of the given text so it is shown literally in an HTML label.
     */
    private static String escapeHtml( String text )
    {
        // String.valueOf turns null into "null". "&" is replaced first so the entities added
        // afterwards are not escaped again, e.g. "a<b&c" becomes "a&lt;b&amp;c".
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void wire()
    {
        btnOK.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // The worker is created as an inner class of the owner, so failures are logged and
                // reported by KeyManagementDialog.MyWorker.onFailure, and this dialog stays open.
                LockPane.callInPool(AddPublicKeyDialog.this, owner.new MyWorker<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        // Only the address strings are sent. With a@x and b@y ticked, the list
                        // holds those two strings in HashSet iteration order, which is
                        // unspecified.
                        List<String> mails = new ArrayList<String>();
                        for (MailAddress mailAddr : selectedAddresses)
                        {
                            mails.add(mailAddr.getAddress());
                        }
                        remoteService.putPublicKey(mails, publicKeyStr);
                        return null;
                    }

                    @Override
                    public void onSuccess( Void t )
                    {
                        owner.getPublicKeyPanel().refresh();
                        // The dialog is hidden rather than disposed, so show can reuse it.
                        setVisible(false);
                    }
                });
            }
        });

        btnCancel.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Cancel hides the dialog without contacting the server, so the key is not stored.
                setVisible(false);
            }
        });

    }

    /**
     * HashSet.remove returns false when the address was absent, so one call both removes and adds.
     * Starting from {a, b}, toggling a leaves {b} and OK stays enabled; toggling b then leaves an
     * empty set and OK is disabled.
     */
    private void toggleSelection( MailAddress mailAddr )
    {
        if (!selectedAddresses.remove(mailAddr))
        {
            selectedAddresses.add(mailAddr);
        }
        btnOK.setEnabled(!selectedAddresses.isEmpty());
    }

    /**
     * newKeyInfo must not be null, since its address list is read directly; it is also passed to
     * the key info panel for display.
     */
    public void show( String publicKeyStr, final NewKeyInfo newKeyInfo )
    {
        this.publicKeyStr = publicKeyStr;
        keyInfoPanel.setKeyInfo(newKeyInfo);

        final List<MailAddress> mailAddresses = newKeyInfo.getMailAddresses();
        selectedAddresses.clear();
        // Every address starts ticked, which replaces any choice left from an earlier showing, and
        // OK is enabled to match.
        selectedAddresses.addAll(mailAddresses);
        btnOK.setEnabled(true);

        // The model serves rows straight from the list newKeyInfo returned, so rows follow that
        // list's order and size.
        lstMails.setModel(new AbstractListModel()
        {
            @Override
            public int getSize()
            {
                return mailAddresses.size();
            }

            @Override
            public MailAddress getElementAt( int i )
            {
                return mailAddresses.get(i);
            }
        });

        // pack sizes the dialog to the new content before it is positioned relative to the owner
        // window.
        pack();
        SizesAndPositionFunctions.setRelativeLocation(getOwner(), this);
        setVisible(true);

    }
}
