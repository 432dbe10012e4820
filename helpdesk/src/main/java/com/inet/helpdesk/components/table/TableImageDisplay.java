package com.inet.helpdesk.components.table;

import javax.swing.Icon;

/**
 * value enthaelt mehrere Informationen, liefert aber jetzt ein Icon.<br>
 * liefert sonst null.
 */
public interface TableImageDisplay
{
      /**
       * liefere ein darzustellendes Icon, wenn das Objekt ein Icon enthaelt
       * 
       * @return Icon
       */
      public Icon getImage();
}
