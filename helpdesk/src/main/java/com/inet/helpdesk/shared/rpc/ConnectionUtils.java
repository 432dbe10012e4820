package com.inet.helpdesk.shared.rpc;

import com.inet.helpdesk.shared.model.Field;

/**
 * Checks the values that a desktop client sends about itself.
 */
public class ConnectionUtils {

    /**
     * @param computerName the name of the computer of the client, may be null
     * @return the name without surrounding spaces, never null, cut to the length of the computer name of a user
     */
    public static String checkAndCorrectComputerName( String computerName ) {
        if( computerName == null ) {
            return "";
        }
        String name = computerName.trim();
        int max = Field.USERDATA_COMPUTERNAME.getMaxLength();
        return max > 0 && name.length() > max ? name.substring( 0, max ) : name;
    }
}
