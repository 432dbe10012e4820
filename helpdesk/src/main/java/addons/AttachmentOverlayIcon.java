/*
 * Icon that paints a base icon shifted down one pixel, with the "Attach.png" resource drawn over
 * its top right corner. Without a base icon, it paints only that resource and reports a fixed size
 * of 7 by 16.
 */
package addons;

import com.inet.helpdesk.core.provider.ResourceCache;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class AttachmentOverlayIcon implements Icon {

    private Icon subIcon = ResourceCache.getResourceImage("Attach.png");

    private static final int DEFAULT_ICON_HEIGHT = 16;
    private int DEFAULT_ICON_WIDTH  = 7;
    
    private static final int OFFSET = 1;
    private int widthIcon;
    private int heightIcon;
    private Icon icon;
    
    public AttachmentOverlayIcon(Icon icon) {
        this.icon = icon;
        if (icon == null) {
        	this.heightIcon = DEFAULT_ICON_HEIGHT;
        	this.widthIcon = DEFAULT_ICON_WIDTH;
        }
        else {
        	this.heightIcon = icon.getIconHeight() + OFFSET;
        	this.widthIcon = icon.getIconWidth() + OFFSET;
        }
    }
    
    @Override
    public int getIconHeight() {
        return this.heightIcon;
    }
 
    @Override
    public int getIconWidth() {
        return this.widthIcon;
    }
 
    
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (icon != null) {
        	icon.paintIcon(c, g, x, y + OFFSET);
            // The attachment image is right-aligned within the reported width. Example: a 16-pixel
            // base gives width 17, so a 7-pixel image starts at x+10.
            final int middleX = x + (this.widthIcon - subIcon.getIconWidth());
            subIcon.paintIcon(c, g, middleX, y);
        }
        else {
        	subIcon.paintIcon(c, g, x, y);
        }
    }
}
