/*
 * Draws a filled triangle pointing left, right, down or up on a JButton. The three corners are
 * recomputed from the current size on each paint, inset horizontally by deltax pixels and four
 * pixels tall.
 */
package com.inet.helpdesk.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JButton;

public class ArrowButton extends JButton {
	private static final long serialVersionUID = 1L;
	
	public static final int ARROW_LEFT = 1;
    public static final int ARROW_RIGHT = 2;
    public static final int ARROW_DOWN = 3;
    public static final int ARROW_UP = 4;

	private int arrowtype;

	private int deltax;
	
	private int[] xcoords = new int[3];
	private int[] ycoords = new int[3];

	public ArrowButton() {
		this(ARROW_UP, 16,0);
	}
	
	public ArrowButton(int type) {
		this(type,16,0);
	}

	/**
	 * A width or height of zero or less falls back to the current size, which for a freshly built
	 * button is 0. The shorter constructors pass 16 wide and 0 high.
	 */
	public ArrowButton(int type, int realwidth, int realheight) {
		arrowtype = type;
		deltax = 3;
        if(realwidth <= 0){
        	realwidth = getWidth();
        }
        if(realheight <= 0){
        	realheight = getHeight();
        }
        this.setMinimumSize(new Dimension(realwidth, realheight));
        this.setPreferredSize(new Dimension(realwidth, realheight));
        this.setSize(new Dimension(realwidth, realheight));
	}
	
	public void setDeltaX(int newdeltax){
		deltax = newdeltax;
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int width = getWidth()-1;
		final int height = 4;
		
		// With height 4 and a 20-pixel-high button, top is 8 and bottom 12, so the triangle spans
		// rows 8 to 12 around middle row 10.
		int top = getHeight() / 2 - height / 2;
		int bottom = getHeight() / 2 + height / 2;
		// A type outside the four constants leaves the previous coordinates, all zero at first.
		switch(arrowtype){
		case ARROW_LEFT: 
			xcoords[0] = deltax;
			ycoords[0] = getHeight() / 2;
			xcoords[1] = width-deltax;
			ycoords[1] = top;
			xcoords[2] = width-deltax;
			ycoords[2] = bottom;
			break;
		case ARROW_RIGHT: 
			xcoords[0] = deltax;
			ycoords[0] = top;
			xcoords[1] = deltax;
			ycoords[1] = bottom;
			xcoords[2] = width-deltax;
			ycoords[2] = getHeight() / 2;
			break;
		case ARROW_DOWN:
			xcoords[0] = deltax;
			ycoords[0] = top;
			xcoords[1] = width - deltax;
			ycoords[1] = top;
			xcoords[2] = width / 2;
			ycoords[2] = bottom;
			break;
		case ARROW_UP:
			xcoords[0] = deltax;
			ycoords[0] = bottom;
			xcoords[1] = width - deltax;
			ycoords[1] = bottom;
			xcoords[2] = width / 2;
			ycoords[2] = top;
			break;
		}
		if(isEnabled() == true){
			g.setColor(getForeground());
		} else {
			// Disabled buttons draw the arrow in a darkened light gray instead of the foreground
			// color.
			g.setColor(Color.lightGray.darker());
		}
		g.fillPolygon(xcoords,ycoords,xcoords.length);
	}
}
