/*
 * Reads "KlassenAll" rows into the shared ClassificationModel map and into one-slot DataObjects
 * that hold the image name. Both readData variants go through getClassification, so each id maps
 * to one model whose name is refreshed on every row. In the DataObject path, deleted
 * classifications get the delete_16.gif image.
 */
package com.inet.helpdesk.db.databuilder;

import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.orderdata.model.ClassificationModel;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.util.CommandHandler;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Specific implementation for {@link ClassificationModel} data.
 */
public class ClassificationDataBuilder extends AbstractDataBuilder {

	private static final String CLASSIFICATION_QUERY = "KlassenAll";
	private static final String CLASSIFICATION_KEY = "KlaID";
	private static final String CLASSIFICATION_CAPTION = "KlassenName";
	private static final String CLASSIFICATION_IMAGE = "KlaImage";
	/**
	 * Number of objects in a {@link DataObject}.
	 */
	private static final int OLD_INTERN_OBJECTS_COUNT = 1;
	/**
	 * Array position in 'values'.
	 */
	private static final int IMAGENAME_POSITION = 0;

	/**
	 * This is the caller's map, and the builder inserts into it whenever a new id appears.
	 */
	private TypespecificIntMap<ClassificationModel> classifications;

	public ClassificationDataBuilder(TypespecificIntMap<ClassificationModel> data, CommandHandler commandHandler,
									 HelpDeskClient logger) {
		super(CLASSIFICATION_QUERY, false, commandHandler, logger);
		classifications = data;
	}

	@Override
	public DataObject readData(ResultSet rs) throws SQLException {
		int classificationId = rs.getInt(CLASSIFICATION_KEY);
		String name = DataBuilderUtilities.getNotNullString(rs
				.getString(CLASSIFICATION_CAPTION));
		ClassificationModel classification = getClassification(classificationId, name);
		DataObject otherObject = getDataObject(classificationId, name,
				OLD_INTERN_OBJECTS_COUNT);
		boolean deleted = rs.getInt(FLAGGED_DELETED) != 0;
		classification.setDeleted(deleted);
		otherObject.setValid(!deleted);
		// Deleted rows show the delete icon in both the slot and the model. Other rows take
		// KlaImage, and evalString turns an SQL NULL into an empty string.
		if (!otherObject.isValid()) {
			otherObject.getObjects()[IMAGENAME_POSITION] = "delete_16.gif";
			classification.setImageName("delete_16.gif");
		} else {
			classification.setImageName(DataBuilderUtilities.evalString(
					rs, CLASSIFICATION_IMAGE, IMAGENAME_POSITION,
					otherObject.getObjects()));
		}
		return otherObject;
	}

	@Override
	public void finalDataValidation() {
	}

	@Override
	public void readData(ResultSet rs, HelpDeskClient logger) {
		// Exceptions are logged and swallowed, so any partial updates to the model stay in place.
		try {
			int classificationId = rs.getInt(CLASSIFICATION_KEY);
			String name = DataBuilderUtilities.getNotNullString(rs
					.getString(CLASSIFICATION_CAPTION));
			ClassificationModel classification = getClassification(classificationId, name);
			// Here the image comes from the column even for deleted rows, and no DataObject is
			// touched.
			classification.setImageName(DataBuilderUtilities
					.getNotNullString(rs.getString(CLASSIFICATION_IMAGE)));
			classification.setDeleted(rs.getInt(FLAGGED_DELETED) != 0);
		} catch (Exception ex) {
			HelpDeskClient.stacktraceOut(ex, "ClassificationDataBuilder", logger);
		}
	}

	/**
	 * Looks up the model by id, and creates and registers one the first time an id is seen. It
	 * sets the name on every call, so renamed rows update models that already exist.
	 */
	private ClassificationModel getClassification(int classificationId, String name) {
		ClassificationModel classification = classifications
				.get(classificationId);
		if (classification == null) {
			classification = new ClassificationModel(classificationId);
			classifications.put(classificationId, classification);
		}
		classification.setName(name);
		return classification;
	}

}
