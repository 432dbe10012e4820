package com.inet.helpdesk.config;

import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;

/**
 * A concrete subclass, so deserializing into this class yields ItilVO elements.
 */
public class ItilList extends ConfigList<ItilVO>
{

    /**
     * @param name the serialized list
     * @return a new Instance of {@link ItilList} created from the given string
     */
    public static ItilList valueOf( String name )
    {
        return ConfigList.valueOf(name, ItilList.class);
    }

}
