package com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.config.ConfigList;

/**
 * Information about sql queries used by the old freifelder implementation.
 * 
 * @see FreifeldSetting
 */
@JsonData
public class FreifeldSettingList extends ConfigList<FreifeldSetting>
{

    /**
     * Constructs an instance based on the string value.
     * 
     * @param str The string value.
     * @return the instance of the FreifeldSettingList
     */
    public static FreifeldSettingList valueOf(String str)
    {
        // The cast relies on ConfigList.valueOf returning an instance of the class passed in.
        return (FreifeldSettingList)ConfigList.valueOf(str, FreifeldSettingList.class);
    }
}
