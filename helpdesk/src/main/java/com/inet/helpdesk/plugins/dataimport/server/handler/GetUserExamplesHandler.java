/*
 * Builds preview rows for a user import from the source records that the connector returns for the
 * converted configuration. Records with the most keys come first, and at most six are kept. Each
 * record becomes a list of mapping entries. Keys are ordered by their position among the user
 * import fields, with the alternative login in second place. Each key gets a display label, and an
 * image entry is appended last.
 */
package com.inet.helpdesk.plugins.dataimport.server.handler;

import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.dataimport.server.data.DataImportEntry;
import com.inet.helpdesk.plugins.dataimport.server.data.ExamplesResponseData;
import com.inet.helpdesk.plugins.dataimport.server.data.UserImportEntry;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.http.servlet.ClientLocale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Handler to return user example entries.
 *
 */
public class GetUserExamplesHandler extends AbstractDataImportHandler<UserImportEntry, ExamplesResponseData> {

    @Override
    public String getMethodName() {
        return "dataimport_getuserexamples";
    }

    @Override
    public ExamplesResponseData invoke( DataImportConnector importConnector, UserImportEntry data) throws ServerDataException {
        final List<com.inet.helpdesk.shared.model.Field> userFields = Arrays.asList(DataImportConnector.USER_IMPORT_FIELDS);
        ArrayList<ArrayList<DataImportEntry.MappingEntry>> arr = new ArrayList<>();
        ExamplesResponseData response = new ExamplesResponseData();
        UserImportConfigInfo uici = convertUserImport(data);
        List<Map<String, String>> samples = importConnector.getExamples(uici);
        if(samples != null) {
            // Sorts by key count, largest first: a record with 8 keys comes before one with 5, so
            // the fullest records survive the cut to six.
            Collections.sort(samples, new Comparator<Map<String, String>>() {

                @Override
                public int compare( Map<String, String> o1, Map<String, String> o2 ) {
                    return o2.size() - o1.size();
                }
            });
            if(samples.size() > 6) {
                // subList is a view of the sorted list, and only these six records are turned into
                // examples.
                samples = samples.subList(0, 6);
            }
            for(Map<String, String> sample : samples) {
                ArrayList<DataImportEntry.MappingEntry> entry = new ArrayList<>();
                Set< String> sampleKeys = sample.keySet();
                // When two keys share a position they are ordered alphabetically, so distinct keys
                // never compare equal and none is dropped from the set.
                TreeSet<String> keys = new TreeSet<>(new Comparator<String>() {

                    @Override
                    public int compare( String o1, String o2 ) {
                        int index1 = calcIndex(o1);
                        int index2 = calcIndex(o2);
                        return index1 != index2 ? index1 - index2 : o1.compareTo(o2);
                    }

                    // Position 0 keeps the first user import field first, and every later position
                    // is raised by one so that SecondUsername alone takes slot 1. For example,
                    // array indexes 0, 1 and 2 become 0, 2 and 3. Keys that are not user fields
                    // get the array length, also raised by one, so they sort after all known
                    // fields.
                    private int calcIndex( String key ) {
                        if("SecondUsername".equals(key)) {
                            return 1;
                        } else {
                            Field fi = Field.valueOfKey(key, "USERDATA");
                            int index = userFields.indexOf(fi) > -1 ? userFields.indexOf(fi) : DataImportConnector.USER_IMPORT_FIELDS.length;
                            if(index > 0) {
                                index = index + 1;
                            }
                            return index;
                        }
                    }
                });
                keys.addAll(sampleKeys);
                for(String key : keys) {
                    String label = key;
                    Field f = Field.valueOfKey(key, "USERDATA");
                    if(f != null) {
                        // A matching field of the field API supplies the label; otherwise the raw
                        // key stays as the label.
                        com.inet.field.Field apiField = HDFieldLocator.getFieldForOldDbField(f);
                        if(apiField != null) {
                            label = apiField.getLabel();
                        }
                    } else if("Supervisor".equals(key)) {
                        // Supervisor and SecondUsername are not user data fields, so their labels
                        // come from the thread locale: German text when the language is de,
                        // English otherwise.
                        label = "de".equals(ClientLocale.getThreadLocale().getLanguage()) ?"Supervisor von" : "Supervisor of";
                    } else if("SecondUsername".equals(key)) {
                        label = "de".equals(ClientLocale.getThreadLocale().getLanguage()) ?"Alternatives Login" : "Alternative login";
                    }
                    entry.add(new DataImportEntry.MappingEntry(new FieldDescription(key, label), sample.get(key)));
                }
                // Added after the sorted keys for every record; its value is null when the record
                // has no IMAGE key.
                entry.add(new DataImportEntry.MappingEntry(new FieldDescription("IMAGE", "IMAGE"), sample.get("IMAGE")));
                arr.add(entry);
            }
        }
        // Also runs when no samples came back, so the response carries an empty list.
        response.setExamples(arr);
        return response;
    }

}
