/*
 * Panel holding a transparent, non-floating toolbar, with its own background painted behind it: a
 * tab-colored fill, an optional corner icon from the client, a dark border, and an optional logo
 * at the right edge framed by two-tone lines. The toolbar is painted last, so its buttons sit on
 * top of all this.
 */
package com.inet.helpdesk.components;

import com.inet.looks.plastic.PlasticLookAndFeel;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class AuftragsToolbarBackground extends JPanel {

	private static final long serialVersionUID = 1L;

	private JToolBar tb;

	private int logoW = 0;

	private Image logo;

	private Color darkShadow;
	
	public AuftragsToolbarBackground(Image logoImage) {
		super(new BorderLayout());
		logo = logoImage;
		if (logo != null) {
			// The logo width is taken once here. Image.getWidth gives -1 while the width is still
			// unknown, and that value is then kept.
			logoW = logo.getWidth(this);
		}
		tb = new JToolBar();
		tb.setBorder(new EmptyBorder(5, 2, 3, 4));
		tb.setBorderPainted(false);
		tb.setRollover(true);
		tb.setFloatable(false);
		tb.setOpaque(false);		
		darkShadow = UIManager.getColor("TabbedPane.darkShadow");
		add(tb, BorderLayout.CENTER);
		setOpaque(false);
	}

	public JToolBar getToolBar() {
		return tb;
	}

	@Override
	public void paint(Graphics g) {
        g.setColor(PlasticLookAndFeel.getTabBackGround());
		int width = getWidth();
		g.fillRect(0, 0, width, getHeight());
		
		Image image;
		Color left;
		Color right;
		// The logo frame colors depend on the corner icon: shadow and brighter shadow when it
		// exists, plain white when it does not.
		ImageIcon imageIcon = HelpDeskClient.getKnubbelIcon();
		if(imageIcon != null){
			image = imageIcon.getImage();
			g.drawImage(image, 1, 1, this);
			left = darkShadow;
			right = darkShadow.brighter();
		} else {
			left = right = Color.white;
		}
		g.setColor(darkShadow);
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		if (logo != null) {
			// The logo's right edge sits 10 pixels from the panel's edge. For a 400-pixel panel
			// and a 60-pixel logo, x is 330.
			paintLogo(this, g, width - 10 - logoW, 2, logo, left, right);
		}
		super.paint(g);
	}

	/**
	 * Draws the logo, then a left, bottom and right frame one pixel outside it in the left color.
	 * A second frame two pixels out follows in the right color, with its corners left open.
	 */
	protected void paintLogo(Component c, Graphics g, int x, int y,	Image logo, Color left, Color right) {
		int w = logo.getWidth(c);
		int h = logo.getHeight(c);
		g.drawImage(logo, x, y, c);
		// draw shadow and highlight
        g.setColor(left);
        g.drawLine(x - 1, y, x - 1, y + h);
        g.drawLine(x - 1, y + h, x + w, y + h);
        g.drawLine(x + w, y + h, x + w, y);
        g.setColor(right);
        g.drawLine(x - 2, y, x - 2, y + h - 1);
        g.drawLine(x , y + h + 1, x + w - 1 , y + h + 1 );
        g.drawLine(x + w + 1, y + h - 1, x + w + 1, y);
    }
}
