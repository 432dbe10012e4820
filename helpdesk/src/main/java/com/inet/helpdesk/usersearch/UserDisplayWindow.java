/*
 * Shows a borderless popup window with one user's details (display name, joined e-mail addresses
 * and each non-empty field from a fixed list) beside a list area, plus an arrow strip pointing at
 * a row of that list. showData picks the side with more room, fills the panels and shrinks them to
 * a width limit. On the first show it adds the panel and arrow and packs. It then places the
 * window through doPositioning and shows it. Repeat calls while visible animate the bounds
 * instead, and moveArrow only moves the window. The inner panels write the shared fields
 * fontCorrection and boldFont, and ArrowPanel paints from the shared offset and defaultPosition.
 * While the window is shown, a global mouse listener hides it on presses outside both the invoker
 * and the window.
 */
package com.inet.helpdesk.usersearch;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.model.user.User;

import de.anormalmedia.vividswinganimations.bounds.BoundsAnimation;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import info.clearthought.layout.TableLayout;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A window that displays data about a user.
 *
 */
public class UserDisplayWindow extends JWindow {

  /**
   * Serves as the width of the last table column, the height of the extra last table row and the
   * base of fontCorrection.
   */
  private static final int INSET_GAP = 10;

  private static final int GAP = 5;

  /**
   * Layout columns for the field table: a leading gap, captions in column 1, values in column 2
   * and a trailing inset.
   */
  private static final double[] COLUMNS = new double[]{
      GAP,
      TableLayout.PREFERRED,
      TableLayout.PREFERRED,
      INSET_GAP};

  /**
   * Fields are listed in this order, and UserBottomPanel.showData skips any whose value is null or
   * blank.
   */
  private static final Field[] DISPLAYABLE_FIELDS = new Field[]{
      Field.USERDATA_USERNAME,
      Field.USERDATA_LOCATION_DISPLAYNAME,
      Field.USERDATA_COMPUTERNAME,
      Field.USERDATA_GROUP_DISPLAYNAME,
      Field.USERDATA_DEPARTMENT,
      Field.USERDATA_TELEPHONE,
      Field.USERDATA_COSTCENTRE,
      Field.USERDATA_ROOM,
      Field.USERDATA_USERFIELD1,
      Field.USERDATA_USERFIELD2,
      Field.USERDATA_USERFIELD3,
      Field.USERDATA_USERFIELD4,
      Field.USERDATA_USERFIELD5,
      Field.USERDATA_USERFIELD6};

  /**
   * Assigned at the end of showData; while it is null, moveArrow does nothing.
   */
  private UserPopupHandler.UserData lastLoadedUser = null;

  private static final int ARROW_SIZE = 16;

  private JPanel arrow = new ArrowPanel();

  private UserDisplayPanel displayPanel = new UserDisplayPanel();

  /**
   * Vertical distance from the window top to the arrow tip, computed by doPositioning and read by
   * ArrowPanel when painting.
   */
  private int offset = 0;

  /**
   * True when the window sits right of the list area, with the arrow on its WEST side pointing
   * left; false puts it left of the list with the arrow on the EAST.
   */
  private boolean defaultPosition;

  /**
   * Assigned by the UserBottomPanel constructor, which runs during the earlier displayPanel
   * initializer, so this field must keep no initializer or it would overwrite that value; Row
   * reads it for captions.
   */
  private Font boldFont;

  /**
   * Set by the UserTopPanel constructor during displayPanel's initializer, like boldFont, so it
   * must also keep no initializer.
   */
  private int fontCorrection;

  /**
   * Until the first show, setVisible runs its branch even when the requested state equals the
   * current one.
   */
  private boolean initial = true;

  /**
   * Stored only by setInvokers; the mouse listener is registered only when it is non-null, so the
   * listener never sees it null.
   */
  private Component invoker;

  private DefaultAnimationRunner defaultAnimationExecutor;

  /**
   * Target of the last started bounds animation, used to avoid restarting an identical animation.
   */
  private Rectangle currentTargetBounds;

  private AWTEventListener mouseEventListener = new AWTEventListener() {
    public void eventDispatched(AWTEvent event) {
      if (event instanceof MouseEvent && event.getID() == MouseEvent.MOUSE_PRESSED) {
        if (((MouseEvent) event).getComponent() != null) {
          Point locOnScreen = ((MouseEvent) event).getLocationOnScreen();
          // The screen point is converted into invoker coordinates, so it is tested against a
          // rectangle at the origin with the invoker's size rather than its parent-relative
          // bounds.
          SwingUtilities.convertPointFromScreen(locOnScreen, invoker);
          Rectangle bounds = invoker.getBounds();

          if (new Rectangle(bounds.getSize()).contains(locOnScreen)) {
            return;
          }
          Component originator = ((MouseEvent) event).getComponent();
          // Presses inside this window, for example in its text fields, keep it open; presses on
          // any other component hide it.
          if (!SwingUtilities.isDescendingFrom(originator, UserDisplayWindow.this)) {
            setVisible(false);
          }
        }
      }

    }
  };

  /**
   * Creates a new user display window.
   *
   * @param invoker the component calling the window.
   */
  protected UserDisplayWindow(Component invoker) {
    // The owner is the invoker's window ancestor, not the invoker itself; the constructor does not
    // store the invoker, which setInvokers must supply.
    super(SwingUtilities.getWindowAncestor(invoker));
    setName("UserDisplayWindow");
    // Every pane is made transparent so only the painted box, border, shadow and arrow triangle
    // are visible, not a rectangular window background.
    setBackground(Constants.TRANSPARENT);
    JPanel conti = (JPanel)getContentPane();
    conti.setBackground(Constants.TRANSPARENT);
    conti.setOpaque(false);
    getRootPane().setOpaque(false);
    getRootPane().setBackground(Constants.TRANSPARENT);
    getLayeredPane().setOpaque(false);
    conti.setLayout(new BorderLayout());

    // The window starts non-focusable so showing it does not take focus; setVisible switches this
    // on only after showing.
    setFocusableWindowState(false);

    // allows the window to be closed via Escape key
    JComponent component = getRootPane();
    // This map applies only while a component inside the window has focus, so Escape works once
    // the window has become focusable and focused.
    InputMap inputMap = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
    ActionMap actionMap = component.getActionMap();
    AbstractAction action = new AbstractAction() {
      private static final long serialVersionUID = 0L;

      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    };
    actionMap.put("escape", action);
  }

  protected UserPopupHandler.UserData getLastLoadedUser() {
    return lastLoadedUser;
  }

  protected void setInvokers(Component invoker) {
    this.invoker = invoker;
  }

  public void setVisible(boolean b) {
    boolean state = isVisible();
    // The state check keeps the global listener from being added twice for repeated show calls.
    if (b != state || initial) {
      if (b) {
        initial = false;
        if (invoker != null) {
          Toolkit.getDefaultToolkit().addAWTEventListener(mouseEventListener, AWTEvent.MOUSE_EVENT_MASK);
        }
        super.setVisible(true);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // Run in a later event so the window is already shown, unfocusable, before it becomes
            // able to take focus.
            setFocusableWindowState(true);
          }
        });
      }
      else {
        super.setVisible(false);
        if (invoker != null) {
          Toolkit.getDefaultToolkit().removeAWTEventListener(mouseEventListener);
        }
        // Reset so that the next show again starts non-focusable.
        setFocusableWindowState(false);
      }
    }
  }

  protected void showData(UserPopupHandler.UserData loadedUser, FieldInformation fieldInfos, int offset, ListContainer listContainer) {

    Dimension listAreaSize = listContainer.getListAreaSize();
    Rectangle screenBounds = SizesAndPositionFunctions.getAvailableBounds((Component)listContainer);
    Point topLeftListWindow = listContainer.getListAreaPosition();
    int left = topLeftListWindow.x;
    // Free space between the list's right edge and the screen's right edge. For example, screen
    // maxX 1920, list x 1000 and width 400 give right = 520 and left = 1000.
    int right = (int)screenBounds.getMaxX() - left - listAreaSize.width;

    int maxWidth;
    // With those numbers right (520) exceeds the list width (400) and left (1000) is below 2 ×
    // 520, so the window goes right with maxWidth 504. Otherwise the right side is used only when
    // it has more room than the left.
    if ((right > listAreaSize.width && left < right * 2) || (right > left)) {
      defaultPosition = true;
      maxWidth = right - ARROW_SIZE;
    }
    else {
      defaultPosition = false;
      maxWidth = left - ARROW_SIZE;
    }
    // Caps the width at half of the available screen width, whichever side was chosen.
    if (maxWidth > screenBounds.width / 2) {
      maxWidth = screenBounds.width / 2;
    }

    displayPanel.showData(loadedUser, fieldInfos);
    Dimension preSize = displayPanel.getPreferredSize();
    if (preSize.width > maxWidth) {
      // Shrinks only when needed, then re-reads the size so the arrow height and positioning use
      // the reduced size.
      displayPanel.sizeToFit(maxWidth);
      preSize = displayPanel.getPreferredSize();
    }

    arrow.setPreferredSize(new Dimension(ARROW_SIZE, preSize.height));

    Dimension dim = null;
    // Panel and arrow are attached, oriented and packed only while hidden; a visible window keeps
    // its current side and orientation, and its new preferred size becomes the animation target.
    if (!isVisible()) {
      displayPanel.setOrientation(defaultPosition);
      getContentPane().add(BorderLayout.CENTER, displayPanel);
      getContentPane().add(defaultPosition ? BorderLayout.WEST : BorderLayout.EAST, arrow);
      pack();
    }
    else {
      dim = getPreferredSize();
    }
    doPositioning(offset, preSize, topLeftListWindow, listAreaSize, screenBounds, dim);

    setVisible(true);
    lastLoadedUser = loadedUser;
  }

  public void moveArrow(int offset, ListContainer listContainer) {
    if (lastLoadedUser != null && isShowing()) {
      Rectangle screenBounds = SizesAndPositionFunctions.getAvailableBounds((Component)listContainer);
      doPositioning(offset, displayPanel.getPreferredSize(), listContainer.getListAreaPosition(),
          listContainer.getListAreaSize(), screenBounds, null);
    }
  }

  private void doPositioning(int offset, Dimension preSize, Point topLeftListWindow, Dimension listWindowSize,
                             Rectangle screenBounds, Dimension dim) {
    Point topLeftPosition = new Point();
    // Left edge of the window: list x 1000 and width 400 give 1400 on the right side; on the left
    // side with a panel width of 300 it is 1000 − 300 − 16 = 684.
    topLeftPosition.x = topLeftListWindow.x + (defaultPosition ? listWindowSize.width : -preSize.width - ARROW_SIZE);
    if (offset < 0) {
      offset = 0;
    }
    else if (offset > listWindowSize.height) {
      // An offset past the list height is pulled back to 4 pixels above the list's bottom edge.
      offset = listWindowSize.height - 4;
    }

    // If the panel fits below the pointed row, the window is raised by fontCorrection so the arrow
    // lands near the name line; otherwise it is aligned to the screen bottom.
    if (topLeftListWindow.y + offset + preSize.height < screenBounds.getMaxY()) {
      topLeftPosition.y = topLeftListWindow.y + offset - fontCorrection;
    }
    else {
      topLeftPosition.y = (int)screenBounds.getMaxY() - preSize.height;
    }
    // Arrow tip relative to the window top. In the first case this always equals fontCorrection.
    // In the second, list y 800, offset 100, panel height 300 and screen maxY 1040 give y 740 and
    // an arrow offset of 100 − (740 − 800) = 160.
    this.offset = offset - (topLeftPosition.y - topLeftListWindow.y);

    // Only a showData call on a visible window passes dim, so only that case animates; moveArrow
    // and first shows jump with setLocation.
    if (isShowing() && dim != null) {
      Rectangle targetBounds = new Rectangle(topLeftPosition, dim);
      if (currentTargetBounds != null && targetBounds.equals(currentTargetBounds)) {
        return;
      }
      currentTargetBounds = targetBounds;
      if (defaultAnimationExecutor != null) {
        // The previous runner is cancelled so two bounds animations do not drive the window at
        // once.
        defaultAnimationExecutor.cancel();
      }
      defaultAnimationExecutor = new DefaultAnimationRunner();
      BoundsAnimation ba = new BoundsAnimation(this, targetBounds);
      ba.setDuration(150);
      defaultAnimationExecutor.addAnimation(ba);
      defaultAnimationExecutor.start();
    }
    else {
      setLocation(topLeftPosition);
    }
  }

  private class ArrowPanel extends JPanel {

    @Override
    protected void paintComponent(Graphics g) {
      int borderWidth = 4;
      // The drawing height is the component height minus 3, matching the 3 pixels
      // UserDisplayPanel.paintBorder reserves for its bottom shadow, so both borders line up.
      int height = getSize().height - 1 - borderWidth / 2;
      int half = ARROW_SIZE / 2;
      int startFill = defaultPosition ? ARROW_SIZE - borderWidth : 0;
      int fullLinePosition = defaultPosition ? ARROW_SIZE - borderWidth - 1 : borderWidth;
      int innerLinePosition = defaultPosition ? ARROW_SIZE - 1 : 0;
      int startHorizontalLine = defaultPosition ? ARROW_SIZE - borderWidth - 1 : 0;

      // fill
      g.setColor(Constants.BACKGROUND_COLOR);
      // A 4-pixel strip next to the panel continues its double border on the side where the
      // panel's own border is left open.
      g.fillRect(startFill, 0, borderWidth, height);

      // draw left shadow for non-default orientation
      if (!defaultPosition) {
        g.setColor(Constants.BORDER_COLOR_SHADOW_DARK);
        g.drawLine(fullLinePosition + 1, 2, fullLinePosition + 1, height);
        g.setColor(Constants.BORDER_COLOR_SHADOW_BRIGHT);
        g.drawLine(fullLinePosition + 2, borderWidth, fullLinePosition + 2, height);
      }

      g.setColor(Constants.BORDER_COLOR);
      // left border
      g.drawLine(fullLinePosition, 0, fullLinePosition, height);
      // small middle border
      g.drawLine(innerLinePosition, borderWidth, innerLinePosition, height - borderWidth);
      // horizontal borders top and bottom
      g.drawLine(startHorizontalLine, 0, startHorizontalLine + borderWidth, 0);
      g.drawLine(startHorizontalLine, height, startHorizontalLine + borderWidth, height);

      int[] yPos;
      // If the tip would come within 12 pixels (border plus half the arrow) of the top, a right
      // triangle flush at y 4 to 20 is drawn instead of a centred one.
      if ((offset - borderWidth - half) <= 0) {
        yPos = new int[]{borderWidth, borderWidth, ARROW_SIZE + borderWidth};
      }
      else if ((offset + borderWidth + half + 2) >= displayPanel.getHeight()) {
        int maxY = displayPanel.getHeight() - borderWidth - 3;
        yPos = new int[]{
            maxY,
            displayPanel.getHeight() - ARROW_SIZE - borderWidth - 3,
            maxY};
      }
      else {
        // Normal case: tip at offset and a 16-pixel base centred on it, for example offset 40
        // gives y 40, 32 and 48.
        yPos = new int[]{
            offset,
            offset - half,
            offset + half};
      }
      // The tip lies on the outer edge facing the list: x 0 when the window is right of the list,
      // x 16 when it is left of it.
      int[] xPos = defaultPosition ? new int[]{0, ARROW_SIZE, ARROW_SIZE} : new int[]{ARROW_SIZE, 0, 0};

      g.setColor(Constants.BACKGROUND_COLOR);
      g.fillPolygon(xPos, yPos, 3);
      g.setColor(Constants.BORDER_COLOR);
      // Only the two sides running from the tip are outlined; the base stays open so the triangle
      // merges into the border strip.
      g.drawLine(xPos[0], yPos[0], xPos[1], yPos[1]);
      g.drawLine(xPos[0], yPos[0], xPos[2], yPos[2]);

      // draw bottom shadow line
      g.setColor(Constants.BORDER_COLOR_SHADOW_BRIGHT);
      if (defaultPosition) {
        g.drawLine(startHorizontalLine + 2, height + 1, startHorizontalLine + borderWidth, height + 1);
      }
      else {
        g.drawLine(0, height + 1, startHorizontalLine + borderWidth + 2, height + 1);
        g.drawLine(xPos[0], yPos[0] + 1, xPos[2], yPos[2] + 1);
      }
    }
  }

  /**
   * Gets the position in the string where it can be cut,
   * so that it is displayed in a user friendly way.
   *
   * @param text the text to cut
   * @return the position of the cut or -1 if the text is too short to be cut
   */
  private static int getCutPosition(String text) {
    // Texts of at most 20 characters return -1, which stops the trimming loop in sizeToFit.
    if (text.length() <= 20) {
      return -1;
    }
    // Scans from the end down to index 21 for a character matching the range test. For
    // "abcdefghijklmnopqrstuvw xyz" the space at index 23 is found, leaving 23 characters; with no
    // match the last two characters are dropped.
    for (int pos = text.length() - 1; pos > 20; pos--) {
      char ch = text.charAt(pos);
      if (ch < '0' || ch > '9' && ch < '@' || ch > 'Z' && ch < 'C' || ch > 'z') {
        return pos;
      }
    }
    return text.length() - 2;
  }

  public class UserTopPanel extends JPanel {

    private CopyTextField displayName = new CopyTextField("", "Name");

    private FontMetrics metricsDisplayName;

    private CopyTextField email = new CopyTextField("", "E-Mail");

    public UserTopPanel() {
      setOpaque(false);
      // One content column (TableLayout FILL) between 5-pixel margins, and two preferred-height
      // rows for name and e-mail.
      TableLayout tl = new TableLayout(new double[]{5, -1, 5}, new double[]{5, -2, -2, 5});
      tl.setHGap(GAP);
      tl.setVGap(GAP);
      setLayout(tl);

      // The name font is 1.5 times the default size, truncated to a whole number, and then bolded.
      int newSize = (int)(displayName.getFont().getSize2D() * 1.5);
      Font bigFont = displayName.getFont().deriveFont((float)newSize);
      displayName.setFont(bigFont.deriveFont(Font.BOLD));
      metricsDisplayName = getFontMetrics(displayName.getFont());
      displayName.setFontMetrics(metricsDisplayName);

      add(displayName, "1,1");
      add(email, "1,2");

      // For example, a name line height of 24 gives 10 + 24 × 3 / 4 = 28; doPositioning raises the
      // window by this amount.
      fontCorrection = INSET_GAP + metricsDisplayName.getHeight() * 3 / 4;
    }

    protected void setText(String display, String mail) {
      displayName.setText(display);
      email.setText(mail);
    }

    private void sizeToFit(int maxWidth) {
      sizeToFit(maxWidth, displayName, metricsDisplayName);
      Dimension size = email.getPreferredSize();
      if (size.width > maxWidth) {
        // The e-mail field is narrowed to 30 pixels under the limit instead of having its text
        // cut.
        size.width = maxWidth - 30;
        email.setPreferredSize(size);
      }
    }

    private void sizeToFit(int maxWidth, CopyTextField lab, FontMetrics metrics) {
      Dimension size = lab.getPreferredSize();
      if (size.width > maxWidth) {
        String text = lab.getText();
        // Each pass shortens the text, so the loop ends; when the text drops to 20 characters or
        // fewer it stops even if still too wide, and the ellipsis is appended in every case.
        while (metrics.stringWidth(text + "...") > maxWidth) {
          int cutPos = getCutPosition(text);
          if (cutPos == -1) {
            break;
          }
          text = text.substring(0, cutPos);
        }
        lab.setText(text + "...");
      }
    }
  }

  private class UserBottomPanel extends JPanel {

    private TableLayout tl;

    ArrayList<Row> rows = new ArrayList<Row>();

    private int baseWidth;

    private FontMetrics labelMetrics;

    private UserBottomPanel() {
      // Rows are left empty here; showData sets them for each user.
      tl = new TableLayout(COLUMNS, new double[]{});
      tl.setHGap(GAP);
      tl.setVGap(GAP);
      setLayout(tl);
      setOpaque(false);
      JLabel label = new JLabel();
      Font font = label.getFont();
      labelMetrics = getFontMetrics(font);
      boldFont = font.deriveFont(Font.BOLD);
    }

    protected void showData(UserPopupHandler.UserData loadedUser, FieldInformation fieldInfos) {
      User u = loadedUser.getUser();
      // create rows
      rows.clear();
      // Each field value is read as the field's own class type and shown through toString().
      for (Field field : DISPLAYABLE_FIELDS) {
        Object value = u.getValue(field, field.getClassType());
        String strValue = value != null ? value.toString() : "";
        if (strValue.trim().length() > 0) {
          Row row = new Row(field.getKey(), fieldInfos.getFieldDisplayName(field.name()), strValue);
          rows.add(row);
        }
      }

      // layout the rows
      removeAll();
      // One preferred-height row for each shown field plus a final INSET_GAP row; with no
      // non-empty fields only the gap row remains.
      double[] rowLayout = new double[rows.size() + 1];
      Arrays.fill(rowLayout, TableLayout.PREFERRED);
      rowLayout[rows.size()] = INSET_GAP;
      tl.setRow(rowLayout);
      baseWidth = 0;
      for (int i = 0; i < rows.size(); i++) {
        Row row = rows.get(i);
        row.rowNumber = i;
        add(row.captionLabel, "1," + row.rowNumber);
        // Records the widest caption so sizeToFit can keep the caption column's space.
        baseWidth = Math.max(baseWidth, row.captionLabel.getPreferredSize().width);
        add(row.valueField, "2," + row.rowNumber);
      }
    }

    private void sizeToFit(int maxWidth) {
      // Space left for values. For example, maxWidth 400 and baseWidth 90 leave 270; wider value
      // fields get that preferred width, and narrower ones are untouched.
      maxWidth -= 40 + baseWidth;
      for (Row row : rows) {
        Dimension size = row.valueField.getPreferredSize();
        if (size.width > maxWidth) {
          size.width = maxWidth;
          row.valueField.setPreferredSize(size);
        }
      }
    }
  }

  private class Row {

    private JLabel captionLabel;

    private CopyTextField valueField;

    int rowNumber;

    private Row(String fieldKey, String caption, String value) {
      captionLabel = new JLabel(caption + ':');
      // Top alignment keeps a caption level with the first line of a taller value field.
      captionLabel.setVerticalAlignment(JLabel.TOP);
      captionLabel.setFont(boldFont);
      valueField = new CopyTextField(value, caption);
      valueField.setName("Field" + fieldKey);
    }
  }

  public class UserDisplayPanel extends JPanel {

    private UserTopPanel namePanel;

    private UserBottomPanel userFieldsPanel;

    private boolean defaultBorderOrientation;

    protected UserDisplayPanel() {
      super(true);
      setLayout(new BorderLayout());
      namePanel = new UserTopPanel();
      add(namePanel, BorderLayout.NORTH);
      userFieldsPanel = new UserBottomPanel();
      add(userFieldsPanel, BorderLayout.CENTER);

      resetBorder();
      setOpaque(false);
    }

    private void resetBorder() {
      // The extra 2 pixels on the right in default orientation leave room for the right-hand
      // shadow painted outside the 3-pixel reduced size.
      Insets ins = defaultBorderOrientation ? new Insets(4, 4, 6, 6) : new Insets(4, 4, 6, 4);
      setBorder(new EmptyBorder(ins));
    }

    public void setOrientation(boolean defaultOrientation) {
      // Orientation starts false, so the constructor's resetBorder already applied the non-default
      // insets.
      if (defaultBorderOrientation != defaultOrientation) {
        defaultBorderOrientation = defaultOrientation;
        resetBorder();
      }
    }

    @Override
    protected void paintBorder(Graphics g) {
      // The 3 pixels cut from the bottom, and from the right in default orientation, hold the
      // shadow lines drawn below.
      Dimension dim = getSize();
      dim.height -= 3;
      if (defaultBorderOrientation) {
        dim.width -= 3;
      }
      // fill
      g.setColor(Constants.BACKGROUND_COLOR);
      g.fillRect(0, 0, dim.width, dim.height);

      g.setColor(Constants.BORDER_COLOR);
      // horizontal border
      g.drawLine(0, 0, dim.width, 0);
      g.drawLine(0, dim.height, dim.width, dim.height);
      // vertical out border
      int outerVerticalBorder = defaultBorderOrientation ? dim.width : 0;
      g.drawLine(outerVerticalBorder, 0, outerVerticalBorder, dim.height);
      // vertical in border
      int innerVerticalBorder = defaultBorderOrientation ? dim.width - 4 : 4;
      g.drawLine(innerVerticalBorder, 4, innerVerticalBorder, dim.height - 4);
      // horizontal in border
      if (defaultBorderOrientation) {
        g.drawLine(0, 4, dim.width - 4, 4);
        g.drawLine(0, dim.height - 4, dim.width - 4, dim.height - 4);
      }
      else {
        g.drawLine(4, 4, dim.width, 4);
        g.drawLine(4, dim.height - 4, dim.width, dim.height - 4);
      }
      // shadow
      g.setColor(Constants.BORDER_COLOR_SHADOW_BRIGHT);
      g.drawLine(0, dim.height + 1, dim.width + 1, dim.height + 1);

      // In default orientation the right side gets the shadow; in the other orientation ArrowPanel
      // draws it on its own outer edge.
      if (defaultBorderOrientation) {
        g.drawLine(dim.width + 2, 4, dim.width + 2, dim.height + 1);
        g.setColor(Constants.BORDER_COLOR_SHADOW_DARK);
        g.drawLine(dim.width + 1, 2, dim.width + 1, dim.height);
      }
    }

    protected void showData(UserPopupHandler.UserData loadedUser, FieldInformation fieldInfos) {
      User user = loadedUser.getUser();
      String[] emails = user.getValue(Field.USERDATA_EMAIL, String[].class);
      // Addresses are joined with ';', for example two addresses become "a;b"; with none, a single
      // space is used.
      String mail = emails != null && emails.length > 0 ? emails[0] : " ";
      int read = 1;
      while (emails != null && emails.length > read) {
        mail = mail + ';' + emails[read++];
      }

      namePanel.setText(user.getDisplayName(), mail);
      userFieldsPanel.showData(loadedUser, fieldInfos);
    }

    private void sizeToFit(int maxWidth) {
      // Both panels are limited to the same width; the field panel subtracts its caption width and
      // margin itself.
      namePanel.sizeToFit(maxWidth);
      userFieldsPanel.sizeToFit(maxWidth);
    }
  }
}
