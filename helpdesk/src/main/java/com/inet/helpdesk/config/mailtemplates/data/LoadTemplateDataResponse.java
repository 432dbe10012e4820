package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A {@link LoadTemplateDataResponse} is used for sending the data of newly opened empty (blank) properties window form to the
 * js client.
 */
@JsonData
public class LoadTemplateDataResponse {
    /**
     * The map passed to the constructor is stored by reference and not copied.
     */
    private HashMap<String, ArrayList<LocalizedKey>> list;

    public LoadTemplateDataResponse(HashMap<String,ArrayList<LocalizedKey>> templateStructure) {
        list = templateStructure;
    }
}
