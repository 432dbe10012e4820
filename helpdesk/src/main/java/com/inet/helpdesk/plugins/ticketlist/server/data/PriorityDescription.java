package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;

@JsonData
public class PriorityDescription
{
  private String displayValue;

  private String colorAsHex;

  /**
   * Create a new PriorityDescription instance from a PriorityVO.
   * 
   * @param prioVO priority view object
   * @param minPrio the minimum priority id
   * @param maxPrio the maximum priority id
   * @return the new description
   */
  public static PriorityDescription create( PriorityVO prioVO, long minPrio, long maxPrio )
  {
    PriorityDescription prio = new PriorityDescription();
    prio.displayValue = prioVO.getDisplayValue();
    // The color depends on where the priority id lies between minPrio and maxPrio, as computed by
    // PriorityManager.getPrioColor.
    prio.colorAsHex = calculatePrioColor( prioVO.getId(), minPrio, maxPrio );
    return prio;
  }

  /**
   * Calculate the color as a web color value for a PriorityVo described by the given ID and the full range of the
   * priority ID's.
   * 
   * @param value the id of the priority VO
   * @param minPrio the smallest priority id
   * @param maxPrio the highest priority id
   * @return Return the color as a web color String like #ff00ff
   */
  private static String calculatePrioColor( long value, long minPrio, long maxPrio )
  {
    int rgb = PriorityManager.getPrioColor( value, minPrio, maxPrio );
    // The mask drops the alpha byte, and the padding then yields exactly six digits. Example:
    // 0x00ff00 gives "ff00", which is padded to "#00ff00".
    String hex = Integer.toHexString( rgb & 0xffffff );
    while( hex.length() < 6 )
    {
      hex = "0" + hex;
    }
    hex = "#" + hex;
    return hex;
  }

}
