/*
 * Builds and shows a notification window: a modal dialog owned by parentDlg when one is given,
 * otherwise a standalone frame. The message is shown read-only in a SimpleEditor handed to the
 * animation panel, which animates while the window is open and stops when it closes. A bottom row
 * holds the close button and, for a non-empty targetURL, a link; the top holds the title with a
 * group icon loaded from the server. The window takes a quarter of screenSice in each direction,
 * and all of this work runs inside the constructor.
 */
package com.inet.helpdesk.dialogs.notification;

import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.util.UtilSpellAndEditor;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class NotificationDialog
{
  public NotificationDialog(Dimension screenSice,
                            final HelpDeskClient instanz,
                            AnimationPanel animationPanel,
                            String title,
                            String message,
                            String grouping,
                            String groupingKey,
                            String targetURL,
                            boolean html,
                            JDialog parentDlg)
  {
    // The translated suffix is appended before the window is created, so it becomes part of the
    // window title.
    grouping += instanz.getTranslationSig("NotificationLoader.dialogtitle.suffix");

    Container dlgpane;
    final Window wnd;
    // With a parent the window is a modal dialog, so setVisible below blocks until it closes;
    // without one a frame is shown and the constructor returns at once.
    if (parentDlg != null)
    {
      JDialog dlg = new JDialog(parentDlg, grouping, true);
      // DISPOSE_ON_CLOSE makes a system close dispose the window, which fires windowClosed and
      // stops the animation.
      dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      dlgpane = dlg.getContentPane();
      wnd = dlg;
    }
    else
    {
      JFrame frm = new JFrame(grouping);
      frm.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      dlgpane = frm.getContentPane();
      wnd = frm;
    }

    wnd.addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyPressed(KeyEvent e)
      {
        if (e.getKeyCode() == 27)
          wnd.dispose();
      }
    });

    // Every way of closing ends in dispose, so this listener stops the animation started just
    // before the window is shown.
    wnd.addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosed(WindowEvent e)
      {
        animationPanel.setAnimationState(false);
      }
    });

    final SimpleEditor showEditor = new SimpleEditor(instanz, null, null);
    UtilSpellAndEditor.setEditorDefaults(instanz, showEditor);
    showEditor.setTextShowMode();

    // The html flag decides whether the message text is interpreted as HTML.
    showEditor.setText(message, html);

    animationPanel.setInstanz(instanz);
    animationPanel.setEditor(showEditor);

    dlgpane.setLayout(new BorderLayout());
    dlgpane.add("Center", animationPanel);

    JPanel pnlBottom = new JPanel(new BorderLayout());
    pnlBottom.setBorder(new EmptyBorder(10, 0, 0, 0));
    pnlBottom.setOpaque(false);

    JButton btnClose = new JButton(new AbstractAction(instanz.getTranslationSig("BenachrichtiClose"))
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        wnd.dispose();
      }
    });
    ((RootPaneContainer) wnd).getRootPane().registerKeyboardAction(btnClose.getAction(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    pnlBottom.add("East", btnClose);

    // An empty targetURL means no link is shown; the value must not be null.
    if (!targetURL.isEmpty())
    {
      JLabel targetLabel = new JLabel("<html><a href=\"\">" + instanz.getTranslationSig("NotificationLoader.openlink") + "</a></html>");
      targetLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      targetLabel.addMouseListener(new MouseAdapter()
      {
        @Override
        public void mouseClicked(MouseEvent me)
        {
          try
          {
            // The target is resolved against the base URL, so a relative path or an absolute URL
            // both work; a malformed one is only logged.
            instanz.getAppletContext().showDocument(new URL(instanz.getBaseUrl(), targetURL), "_blank");
          }
          catch (MalformedURLException e)
          {
            HelpDeskClient.debugOut(e, e.getMessage(), false);
          }
        }
      });

      pnlBottom.add("West", targetLabel);
    }

    animationPanel.add("South", pnlBottom);

    try
    {
      // The group key is URL-encoded as UTF-8 so it survives as a query parameter; any failure in
      // this block leaves out the whole title label, text included.
      URL imageUrl = new URL(instanz.getBaseUrl(), "?method=notification_getgroupicon&notificationgroupkey=" + URLEncoder.encode(groupingKey, StandardCharsets.UTF_8.toString()));

      ImageIcon icon = new ImageIcon(imageUrl);
      Image image = icon.getImage();
      // The icon is scaled to 32 by 32 pixels whatever size the server returns.
      Image newimg = image.getScaledInstance(32, 32, java.awt.Image.SCALE_SMOOTH);

      icon = new ImageIcon(newimg);
      JLabel titleLabel = new JLabel(title, icon, SwingConstants.LEFT);
      titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 18f));
      titleLabel.setBorder(new EmptyBorder(0, 0, 10, 0));
      titleLabel.setOpaque(false);
      titleLabel.setIconTextGap(10);
      animationPanel.add("North", titleLabel);
    }
    catch (Throwable e)
    {
      HelpDeskClient.debugOut(e, e.getMessage(), false);
    }

    // Example: a 1920 by 1080 screen gives a 480 by 270 window.
    int viertelBreite = screenSice.width / 4;
    int viertelHoehe = screenSice.height / 4;

    Dimension newSize = new Dimension(viertelBreite, viertelHoehe);
    wnd.setSize(newSize);
    wnd.setMinimumSize(newSize);
    wnd.setPreferredSize(newSize);

    // Example: 480 * 3 / 2 = 720 and 270 * 3 / 2 = 405, so the window spans 720 to 1200 and 405 to
    // 675, centred on the screen.
    wnd.setLocation(new Point(viertelBreite * 3 / 2, viertelHoehe * 3 / 2));

    animationPanel.setAnimationState(true);

    ComponentFocusator.assureFocusation(wnd, showEditor);

    if (parentDlg != null)
    {
      wnd.setVisible(true);
    }
    else
    {
      // Only the frame needs an explicit focus request, since for the modal dialog setVisible
      // returns only after the window has closed.
      wnd.setVisible(true);
      wnd.requestFocusInWindow();
    }
  }
}
