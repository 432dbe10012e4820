package com.inet.helpdesk.core.ticketmanager.fields.devicetype;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

/**
 * A device type (a row of tblGeraeteTypen)
 */
@JsonData
public class DeviceTypeVO extends FieldVO
{
    private String Bezeichnung;

    private String Symbol;

    private DeviceTypeVO()
    {
    }

    @Override
    public String getDisplayValue()
    {
        return Bezeichnung;
    }

    /**
     * @return the name of the symbol image, can be null
     */
    public String getSymbol()
    {
        return Symbol;
    }
}
