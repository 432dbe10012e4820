package com.inet.helpdesk.components.table;

/**
 * Interface fuer Datenobjekte, welche mehrere Informationen enthalten koennen und daher ein bestimmtes
 * Attribut besitzen koennen, das der einzelnen Zelle zugeordnet werden soll.
 */

public interface TypeSpecificImages
{
      /**
       * liefere das Bildattribut
       * 
       * @return int
       */
      public int getImageKey();
}
