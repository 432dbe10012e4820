/*
 * Gives a tabbed pane a top tab strip at least as tall as the pane's tool bar and lets the user
 * reorder tabs by dragging. installDefaults and calculateMaxTabHeight set the strip height.
 * fillContentBorder and paintContentBorder paint the strip and the content area from that height.
 * The MyHandler mouse listener records the dragged tab and sets dropR, which paint outlines; on
 * release the tab is removed and reinserted at the target index. The UI only works on a
 * ButtonTabbedPane, because getTabPane casts to it.
 */
package com.inet.helpdesk.components;

import com.inet.looks.plastic.PlasticLookAndFeel;
import com.inet.looks.plastic.PlasticTabbedPaneUI;

import inet.HelpDeskClient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.ComponentUI;

/**
 * Tabbed pane UI with a tool bar sized tab area and tabs that can be moved by dragging.
 */
public class ButtonTabbedPaneUI extends PlasticTabbedPaneUI {

	/**
	 * Bounds of the tab under the mouse during a drag, or null when there is no valid drop target;
	 * set by MyHandler and read by paint.
	 */
	private Rectangle dropR;

	/**
	 * Created lazily by getMyHandler, so install and uninstall use the same instance and the
	 * remove calls detach the listener that was added.
	 */
	private MyHandler handler;

	/**
	 * Create a new instance of this LAF specific UI.
	 * @param c The component for which the UI is created.
	 * @return A newly created UI for this LAF.
	 */
	public static ComponentUI createUI(JComponent c) {
		return new ButtonTabbedPaneUI();
	}


	protected void installListeners()
	{
		super.installListeners();
		tabPane.addMouseListener(getMyHandler());
		tabPane.addMouseMotionListener(getMyHandler());
	}


	/**
	 * A selected tab's icon gets a filled background and a rounded outline of the icon rectangle
	 * before the icon is drawn on top; unselected icons are drawn plain, and a null icon draws
	 * nothing.
	 */
	protected void paintIcon(Graphics g,
				 int    tabPlacement,
				 int    tabIndex,
				 Icon   icon,
				 Rectangle iconRect,
				 boolean  isSelected)

	{

		if(icon != null)
		{
			if(isSelected)
			{
				g.setColor(PlasticLookAndFeel.getMenuItemSelectedBackground());
				g.fillRect(iconRect.x, iconRect.y, iconRect.width, iconRect.height);

				g.setColor(PlasticLookAndFeel.getSecondaryGradientEnd());
				g.drawRoundRect(iconRect.x, iconRect.y, iconRect.width, iconRect.height,5, 5);

				icon.paintIcon(tabPane, g, iconRect.x, iconRect.y);
			}
			else
			{
				icon.paintIcon(tabPane, g, iconRect.x, iconRect.y);
			}
		}

	}


	protected void uninstallListeners()
	{
		super.uninstallListeners();
		tabPane.removeMouseListener(getMyHandler());
		tabPane.removeMouseMotionListener(getMyHandler());
	}

	public void paint( Graphics g, JComponent c)
	{
		super.paint(g, c);
        ImageIcon imageIcon = HelpDeskClient.getKnubbelIcon();
        if (imageIcon != null) {
			final Image image;
            image = imageIcon.getImage();

            g.drawImage(image, 1, 1, tabPane);
        } else {
            resetLogoBorderColor(Color.WHITE);
        }
		// dropR is drawn after super.paint so the outline sits on top of the tabs; it is inset by
		// one pixel on the left and shrunk by two in width and height.
		if( dropR != null )
		{
			g.setColor( Color.WHITE );
			g.drawRect( dropR.x + 1, dropR.y, dropR.width - 2, dropR.height - 2 );
		}
	}

	/**
	 * Empty override: the inherited arrow-key navigation is not run, so the direction is ignored.
	 */
	protected void navigateSelectedTab(int direction)
	{

	}

	protected void fillContentBorder( Graphics g, int tabPlacement, int selectedIndex )
	{
		if(UIManager.getBoolean("TabbedPane.contentOpaque") || tabPane.isOpaque())
		{
			Color selColor = UIManager.getColor ( "TabbedPane.selected" );
			g.setColor (selColor);

	        int width = tabPane.getWidth();
	        int height = tabPane.getHeight();
	        Insets areaInsets = getTabAreaInsets(tabPlacement);
	        Insets paneInsets = tabPane.getInsets();
			// Strip height, e.g. tab height 28 + area top inset 5 + pane top inset 0 = 33;
			// everything below it gets the selected colour.
			int h = calculateMaxTabHeight(tabPlacement) + areaInsets.top + paneInsets.top;
			g.fillRect(0, h, width, height - h);
		}
	}

	/**
	 * Fills the strip from y 0 to the same height h with the pane's tab area colour, or the look
	 * and feel default when that colour is null, then outlines the whole pane before the inherited
	 * border is drawn over it.
	 */
	protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex)
	{
		if( selectedIndex >= 0 )
			fillContentBorder( g, tabPlacement, selectedIndex );
        ButtonTabbedPane pane = getTabPane();
        Color c =  pane.getTabAreaColor();
        if (c != null) {
            g.setColor(c);
        } else {
		    g.setColor(PlasticLookAndFeel.getTabBackGround());
        }
        int width = pane.getWidth();
        int height = pane.getHeight();
        Insets areaInsets = getTabAreaInsets(tabPlacement);
        Insets paneInsets = pane.getInsets();
        int h = calculateMaxTabHeight(tabPlacement) + areaInsets.top + paneInsets.top;
        g.fillRect(0, 0, width, h);
        g.setColor(darkShadow);
		g.drawRect(0,0, width-1, height-1);

		super.paintContentBorder(g, tabPlacement, selectedIndex);
	}

	protected void installDefaults()
	{
		super.installDefaults();

        ButtonTabbedPane pane = getTabPane();
        Color defaultBackground = UIManager.getColor("TabbedPane.contentAreaColor");


        pane.setForeground(PlasticLookAndFeel.getTabForeground());
        pane.setFont(pane.getFont().deriveFont(Font.BOLD));
        
        if (defaultBackground != null) {
            pane.setBackground(defaultBackground);
        }
        // Runs after super.installDefaults so these insets replace the ones it installed.
        selectedTabPadInsets.top =0;
        tabAreaInsets = new Insets(5, 2, 0, 6);
        contentBorderInsets = new Insets(4, 2, 2, 2);

	}

	/**
	 * Makes the strip at least as tall as the tool bar, e.g. tabs 22 and tool bar 28 give 28.
	 */
	protected int calculateMaxTabHeight(int tabPlacement)
	{
		int maxHeight = super.calculateMaxTabHeight(tabPlacement);

		ButtonTabbedPane pane = getTabPane();
		Dimension dim = pane.getToolBar().getPreferredSize();

		return Math.max(maxHeight, dim.height);
	}



	protected ButtonTabbedPane getTabPane()
	{
		return (ButtonTabbedPane)tabPane;
	}


	/**
	 * Copies the four values into the existing Insets object, so later changes to the caller's
	 * object have no effect here.
	 */
	public void setContentBorderInsets(Insets insets)
	{
		contentBorderInsets.top = insets.top;
		contentBorderInsets.left = insets.left;
		contentBorderInsets.right = insets.right;
		contentBorderInsets.bottom = insets.bottom;
	}

  private MyHandler getMyHandler()
  {
    if( handler == null )
      handler = new MyHandler();
    return handler;
  }


  private class MyHandler
      extends MouseInputAdapter
  {
    private Cursor cursor;
    private int oldIndex;
    private boolean dragged;
    private Point pressPoint;

    /**
     * A drag is only armed when the press lands on the tab that is already selected; any other
     * press sets oldIndex to -1, which makes mouseDragged and mouseReleased do nothing.
     */
    public void mousePressed( MouseEvent e )
    {
      pressPoint = e.getPoint();
      int tabIndex = tabForCoordinate( ButtonTabbedPaneUI.this.tabPane, pressPoint.x, pressPoint.y );
      if( tabIndex != -1 && ButtonTabbedPaneUI.this.tabPane.getSelectedIndex() == tabIndex )
        oldIndex = tabIndex;
      else
        oldIndex = -1;
    }


    public void mouseDragged( MouseEvent e )
    {
      if( oldIndex != -1 )
      {
        if( !dragged )
        {
          Point p = e.getPoint();
          // The drag starts only after the mouse has moved at least 10 pixels from the press
          // point, so small movements during a click do not move a tab.
          if( pressPoint == null || !( p.distance( pressPoint ) >= 10 ) )
            return;

          dragged = true;
          // The cursor is built once and cached: a custom cursor from the pane's tab move image
          // with its hotspot at 0,0, or the standard move cursor when there is no image or the
          // custom cursor cannot be created.
          if( cursor == null )
          {
            Image image = getTabPane().getTabMoveImage();
            if( image != null )
              cursor = Toolkit.getDefaultToolkit().createCustomCursor( image, new Point( 0, 0 ), "move" );
            if( cursor == null )
              cursor = Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR );
          }
          ButtonTabbedPaneUI.this.tabPane.setCursor( cursor );
        }

        Point p = e.getPoint();
        int tabIndex = tabForCoordinate( ButtonTabbedPaneUI.this.tabPane, p.x, p.y );
        // Hovering the origin tab or empty space clears dropR; the repaint then shows or removes
        // the outline.
        if( tabIndex != -1 && tabIndex != oldIndex )
          dropR = getTabBounds( tabIndex, new Rectangle() );
        else
          dropR = null;
        ButtonTabbedPaneUI.this.tabPane.repaint();
      }
    }


    public void mouseReleased( MouseEvent e )
    {
      try
      {
        if( oldIndex != -1 && dragged )
        {
          Point p = e.getPoint();
          int newIndex = tabForCoordinate( ButtonTabbedPaneUI.this.tabPane, p.x, p.y );
          if( newIndex != -1 && newIndex != oldIndex )
          {
            Component comp = ButtonTabbedPaneUI.this.tabPane.getComponentAt( oldIndex );
            String title = ButtonTabbedPaneUI.this.tabPane.getTitleAt( oldIndex );
            Icon icon = ButtonTabbedPaneUI.this.tabPane.getIconAt( oldIndex );
            String tip = ButtonTabbedPaneUI.this.tabPane.getToolTipTextAt( oldIndex );
            Color bg = ButtonTabbedPaneUI.this.tabPane.getBackgroundAt( oldIndex );

            // newIndex is applied to the list after removal, e.g. with four tabs, dragging 1 onto
            // 3 removes tab 1 and inserts it at 3, which is the last position.
            ButtonTabbedPaneUI.this.tabPane.removeTabAt( oldIndex );
            ButtonTabbedPaneUI.this.tabPane.insertTab( title, icon, comp, tip, newIndex );
            ButtonTabbedPaneUI.this.tabPane.setBackgroundAt( newIndex, bg );
            ButtonTabbedPaneUI.this.tabPane.setSelectedIndex( newIndex );
            // Tells listeners the old and new positions under the property name
            // TAB_POSITION_CHANGE.
            ButtonTabbedPaneUI.this.tabPane.firePropertyChange( "TAB_POSITION_CHANGE", oldIndex, newIndex );
          }
        }
      }
      finally
      {
        // Runs even when the move throws, so the next press starts with no outline, no armed tab
        // and the default cursor.
        dropR = null;
        oldIndex = -1;
        dragged = false;
        ButtonTabbedPaneUI.this.tabPane.setCursor( Cursor.getDefaultCursor() );
      }
    }
  }
}
