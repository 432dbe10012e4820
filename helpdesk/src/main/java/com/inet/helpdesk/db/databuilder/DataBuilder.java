/*
 * Contract for loading a complete list of DataObjects from the database.
 */
package com.inet.helpdesk.db.databuilder;

import com.inet.helpdesk.db.DataObject;

import java.util.Vector;

public interface DataBuilder {
	public Vector<DataObject> getData();
}
