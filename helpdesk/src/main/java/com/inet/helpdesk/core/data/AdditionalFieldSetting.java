package com.inet.helpdesk.core.data;

import java.util.Collections;
import java.util.List;

import com.inet.helpdesk.core.model.general.Localization;

/**
 * The settings of fields that a plugin adds to the program's tables: the images of their values and their
 * names; registered at the server plugin manager.
 */
public interface AdditionalFieldSetting
{
    /**
     * @param fieldId the name of the field
     * @param typeId the type of the image
     * @param id the ID of the value
     * @param stringKey the key of the value as text
     * @return the name of the image, null if the field is not one of this setting's
     */
    String getImageName( String fieldId, int typeId, int id, String stringKey );

    /**
     * @param localization the translations of the field names
     * @return the fields of this setting, with their display names and maximum lengths; can be null
     */
    default List<FieldData> getFieldData( Localization localization )
    {
        return Collections.emptyList();
    }

    /**
     * A field of an additional field setting
     */
    class FieldData
    {
        private final String name;

        private final String displayName;

        private final int    maxLength;

        /**
         * @param name the name
         * @param displayName the display name, can be null
         * @param maxLength the maximum length
         */
        public FieldData( String name, String displayName, int maxLength )
        {
            this.name = name;
            this.displayName = displayName;
            this.maxLength = maxLength;
        }

        /** @return the name */
        public String getName()
        {
            return name;
        }

        /** @return the display name, can be null */
        public String getDisplayName()
        {
            return displayName;
        }

        /** @return the maximum length */
        public int getMaxLength()
        {
            return maxLength;
        }
    }
}
