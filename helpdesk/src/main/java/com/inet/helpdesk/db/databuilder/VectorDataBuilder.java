package com.inet.helpdesk.db.databuilder;

import com.inet.helpdesk.db.DataObject;

import java.util.Vector;

/**
 * Data builder that provides the data of a given vector.
 */
public class VectorDataBuilder implements DataBuilder {
    private Vector<DataObject> dataVector;

    public VectorDataBuilder(Vector<DataObject> dataVector) {
        this.dataVector = dataVector;
    }

    /** {@inheritDoc} */
    @Override
    public Vector<DataObject> getData() {
        // Returns the vector passed to the constructor without copying it, so later changes to it
        // show up here.
        return dataVector;
    }
}
