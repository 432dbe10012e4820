/*
 * Renders an attachment table cell as an icon that is chosen from the file extension in the cell
 * value. A static map from extension to icon is built once, when the class is initialised.
 * getTableCellRendererComponent asks the wrapped DefaultTableCellRenderer for its label and then
 * puts the looked-up icon on it. getIcon can also be called on its own; it falls back to a generic
 * file icon for any extension that is not in the map.
 */
package com.inet.helpdesk.plugins.attachments.client.gui.model;

import com.inet.helpdesk.plugins.attachments.client.util.AttachmentUtils;

import java.awt.Component;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class AttachmentFileTypeRenderer implements TableCellRenderer {

    /**
     * Supplies the label, colours and borders for selection and focus; this class only adds the
     * icon.
     */
    private final DefaultTableCellRenderer tableCellRenderer;
    
    /**
     * Built during static initialisation. initImages also assigns defaultImage as a side effect,
     * so defaultImage must keep having no initializer of its own: static initializers run in
     * textual order, and one placed after this line would overwrite the value.
     */
    private static HashMap<String, ImageIcon> imageMap = initImages();
    
    private static ImageIcon defaultImage;

    public AttachmentFileTypeRenderer(DefaultTableCellRenderer tableCellRenderer) {
        this.tableCellRenderer = tableCellRenderer;
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        if (value != null && value instanceof String) {
            // Passing null instead of the value leaves the label text empty, so the cell shows
            // only the icon. The icon is set on every call, which replaces any icon left on the
            // label from the previously rendered cell.
            final JLabel lab = (JLabel) tableCellRenderer.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
            
            lab.setIcon(getIcon((String)value));
                
                
            return lab;
        }
        // Any value that is not a String ends here, and that includes null.
        throw new IllegalArgumentException("Object is no String " + value);
    }

    /**
     * Keys include the leading dot and are matched exactly, so ".PDF" or "pdf" would not hit
     * ".pdf". Where the image variable is reused, several extensions share one ImageIcon instance;
     * for example, ".rar" and ".gz" get the same one.
     */
    private static HashMap<String, ImageIcon> initImages() {
        HashMap<String, ImageIcon> map = new HashMap<String, ImageIcon>();
        ImageIcon image;
        image = AttachmentUtils.getImageIcon("xls.png");
        map.put(".xls", image);
        map.put(".xlsx", image);
        map.put(".csv", image);
        
        map.put(".doc", AttachmentUtils.getImageIcon("doc.png"));
        map.put(".docx", AttachmentUtils.getImageIcon("doc.png"));
        
        map.put(".dot", AttachmentUtils.getImageIcon("dot.png"));
        //all the image files
        image = AttachmentUtils.getImageIcon("png.png");
        map.put(".jpg", image);
        map.put(".gif", image);
        map.put(".bmp", image);
        map.put(".png", image);
        map.put(".jpeg", image);
        map.put(".tif", image);
        map.put(".tiff", image);
        
        image = AttachmentUtils.getImageIcon("txt.png");
        map.put(".txt", image);
        map.put(".log", image);
        
        image = AttachmentUtils.getImageIcon("conf.png");
        map.put(".ini", image);
        map.put(".conf", image);
        map.put(".properties", image);
        
        map.put(".css", AttachmentUtils.getImageIcon("css.png"));
        
        image = AttachmentUtils.getImageIcon("html.png");
        map.put(".htm", image);
        map.put(".html", image);
        
        map.put(".jar", AttachmentUtils.getImageIcon("jar.png"));
        map.put(".java", AttachmentUtils.getImageIcon("java.png"));
        map.put(".js", AttachmentUtils.getImageIcon("js.png"));
        
        map.put(".mim", AttachmentUtils.getImageIcon("mim.png"));
        //same as mim
        map.put(".calendar", AttachmentUtils.getImageIcon("mim.png"));
        map.put(".pdf", AttachmentUtils.getImageIcon("pdf.png"));
        map.put(".php", AttachmentUtils.getImageIcon("php.png"));
        map.put(".pl", AttachmentUtils.getImageIcon("pl.png"));
        map.put(".ppt", AttachmentUtils.getImageIcon("ppt.png"));
        
        map.put(".ps", AttachmentUtils.getImageIcon("ps.png"));
        
        image = AttachmentUtils.getImageIcon("rar.png");
        map.put(".rar", image);
        map.put(".gz", image);
        
        map.put(".rpt", AttachmentUtils.getImageIcon("rpt.png"));
        map.put(".rtf", AttachmentUtils.getImageIcon("rtf.png"));
        map.put(".tar", AttachmentUtils.getImageIcon("tar.png"));
        map.put(".tex", AttachmentUtils.getImageIcon("tex.png"));
        map.put(".tgz", AttachmentUtils.getImageIcon("tgz.png"));
        map.put(".xml", AttachmentUtils.getImageIcon("xml.png"));
        map.put(".zip", AttachmentUtils.getImageIcon("zip.png"));
        
        map.put(".vcf", AttachmentUtils.getImageIcon("vcf.png"));
        
        
        // Assigned here rather than at its declaration; see imageMap.
        defaultImage = AttachmentUtils.getImageIcon("file.png");
        return map;
        
    }
    
    /**
     * Returns the mapped icon, or defaultImage when there is no match. For example, ".docx" gives
     * the doc icon, while ".exe" gives the generic file icon.
     */
    public static ImageIcon getIcon(String fileExtension){
        ImageIcon icon = imageMap.get(fileExtension);
        if(icon != null){
            return icon;
        }
        return defaultImage;
    }

}
