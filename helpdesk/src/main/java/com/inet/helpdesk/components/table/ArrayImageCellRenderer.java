package com.inet.helpdesk.components.table;

import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.looks.common.PlasticTableCellRenderer;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;

/**
 * A renderer for any Array Image object
 */
public class ArrayImageCellRenderer extends PlasticTableCellRenderer implements CopyStringRenderer {

	/**
	 * Indexed by image key. Entries stay null where the name was null, so those keys render
	 * without an icon.
	 */
	private ImageIcon[] allImages;
	/**
	 * Creates a renderer with a lot of images,
	 * the images will be loaded from ResourceCache
	 * @param imageNames
	 */
	public ArrayImageCellRenderer(String[] imageNames) {
		super();
		allImages= new ImageIcon[imageNames.length];
		for (int i = 0; i < imageNames.length; i++) {
			if(imageNames[i]!=null)
			allImages[i]=ResourceCache.getResourceImage(imageNames[i]);
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Null is passed up so the base renderer sets no text, and the cell shows only the icon.
		super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
      
		Icon icon = null;
		int imageKey=-1;
		if(value!=null)
		imageKey=((TypeSpecificImages)value).getImageKey();
		
      // Non-null values must be TypeSpecificImages. Null values (key -1) and keys outside
      // 0..length-1 clear the icon. For example, with three names, key 3 shows nothing.
      if(imageKey>-1 && imageKey<allImages.length)
          icon = allImages[imageKey];
      setIcon(icon);
		return this;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.DefaultTableCellRenderer#setValue(java.lang.Object)
	 */
	protected void setValue(Object value) {
		
	}
	
	/**
	 * Copies the image key as a number, since the icon has no text form.
	 */
	public String getSimpleFormattedValue(Object value) {
		if(value!=null)
			return String.valueOf(((TypeSpecificImages)value).getImageKey());
		return "";
	}
   
}
