package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * An {@link AssetField} that supports field-groups. 
 */
public interface AssetFieldWithFieldGroup {

    
    /**
     * Get the name of the field-group. 
     * 
     * @return the name of the field-group.
     */
    @Nullable LocalizedKey getFieldGroup();
    
    /**
     * Get additional fields that should be used to create the information for a
     * hover box.
     * 
     * @param value
     *        the value to get additional fields for (as displayed value)
     * @return the additional details information or <code>null</code> to avoid creation
     *         of a field-group.
     */
    @Nullable List<AdditionalDetailField> getAdditionalFields(String value);

    /**
     * Additional information for a field that needs to be displayed for a 
     * field-group.
     */
    public class AdditionalDetailField extends AssetField_String {

        private String label;
        private String value;
        /**
         * Stays null unless the hyperlink constructor is used.
         */
        private String hyperlink;
        
        
        /**
         * Create a field for the details. 
         * 
         * @param key the key of the field
         * @param sortPrio the default sort prio (higher prio values will affect global ranges more significantly if new values are added)
         * @param multiline if multiline is provided the type will be {@link FieldSettingsType#TYPE_MULTILINE_TEXT}.
         * @param label the (translated) label
         * @param value the (translated) value
         */
        public AdditionalDetailField(String key, int sortPrio, boolean multiline, String label, String value) {
            // The stored default is "". Label and value are fixed here, and the display methods
            // below always return them, whatever value the field holds.
            super(key, "", sortPrio, multiline ? FieldSettingsType.TYPE_MULTILINE_TEXT : FieldSettingsType.TYPE_TEXT, -1);
            this.label = label;
            this.value = value;
        }
        
        /**
         * Create a field for the details with a hyperlink. 
         * 
         * @param key the key of the field
         * @param sortPrio the default sort prio (higher prio values will affect global ranges more significantly if new values are added)
         * @param label the (translated) label
         * @param title the title of the link
         * @param hyperlink the url of the link
         */
        public AdditionalDetailField(String key, int sortPrio, String label, String title, String hyperlink) {
            super(key, "", sortPrio, FieldSettingsType.TYPE_LINK, -1);
            this.label = label;
            this.value = title;
            this.hyperlink = hyperlink;
        }

        @Override
        public String getDescription() {
            // Detail fields have no translated description, so no message lookup happens.
            return null;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public String getDisplayValue(AssetView device) {
            // Returns the fixed value given at construction; the device is ignored.
            return value;
        }
        
        @Override
        public String getDisplayValue(String value) {
            // Ignores the argument and returns the fixed value.
            return this.value;
        }
        
        public String getHyperlink() {
            return hyperlink;
        }
        
        /**
         * Format a time as localized date.
         * 
         * @param timestamp the time in milliseconds. The function is also save for <code>null</code>
         * @return the formatted date or <code>null</code> if the date was <code>null</code>.
         */
        public static String formatAsDate(Long timestamp) {
            // Null passes through as null rather than formatting epoch zero.
            if(timestamp == null) {
                return null;
            }
            // A new DateFormat per call, since DateFormat instances are not thread-safe. The
            // medium style shows the date only. The client time zone decides the day, so timestamp
            // 0 shows 1 January 1970 in UTC but 31 December 1969 in zones behind UTC.
            DateFormat dateTimeInstance = DateFormat.getDateInstance(DateFormat.MEDIUM, ClientLocale.getThreadLocale());
            dateTimeInstance.setTimeZone(ClientTimezone.getTimeZone());
            return dateTimeInstance.format(new Date(timestamp));
        }
        
        
    }
}
