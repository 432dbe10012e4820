/*
 * Reads "ItilAll" rows into the shared ItilModel map, and into four-slot DataObjects holding the
 * image name, master flag, raw protection flags and info text. The protectedContent value is
 * stored raw in its slot and decoded into two independent bits on the model. Validity follows only
 * the deleted flag, and no validator check is run.
 */
package com.inet.helpdesk.db.databuilder;

import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.util.CommandHandler;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Specific implementation for {@link ItilModel} data.
 */
public class ItilDataBuilder extends AbstractDataBuilder {

    private static final String ITIL_QUERY = "ItilAll";
    /**
     * Number of objects in a {@link DataObject}.
     */
    private static final int OLD_INTERN_OBJECTS_COUNT = 4;
    /**
     * Array position in itilValues.
     */
    private static final int IMAGENAME_POSITION = 0;
    /**
     * Array position in itilValues.
     */
    private static final int MASTER_TYP_POSITION = 1;
    /**
     * Array position in itilValues.
     */
    private static final int PROTECTED_POSITION = 2;
    /**
     * Array position in itilValues.
     */
    private static final int INFO_POSITION = 3;
    /**
     * Bit in the protectedContent flags marking a protected type.
     */
    private static final int PROTECTION_BIT = 1;
    /**
     * Bit in the protectedContent flags marking automatic finishing of slaves.
     */
    private static final int AUTO_FINISH_BIT = 2;

    private TypespecificIntMap<ItilModel> itilData;

    public ItilDataBuilder(TypespecificIntMap<ItilModel> itilData, CommandHandler commandHandler,
                           HelpDeskClient logger) {
        // true routes getData to the prepared-statement branch, which binds parameter 1 to the
        // session owner's user id only while the query name stays "ItilAll".
        super(ITIL_QUERY, true, commandHandler, logger);
        this.itilData = itilData;
    }

    @Override
    public DataObject readData(ResultSet rs) throws SQLException {
        // Existing models are looked up by ItiID and updated in place; an unknown id creates and
        // registers a new model.
        int itilID = rs.getInt("ItiID");
        String name = DataBuilderUtilities.getNotNullString(rs.getString("ItilBezeichnung"));
        ItilModel itiltype = itilData.get(itilID);
        if (itiltype == null) {
            itiltype = new ItilModel(itilID);
            itilData.put(itilID, itiltype);
        }
        itiltype.setName(name);
        DataObject otherObject = getDataObject(itilID, name, OLD_INTERN_OBJECTS_COUNT);
        // evalString turns a NULL ItiImage into an empty string in both the slot and the model.
        itiltype.setImageName(DataBuilderUtilities.evalString(rs, "ItiImage",
                IMAGENAME_POSITION, otherObject.getObjects()));
        itiltype.setMasterType(DataBuilderUtilities.evalbooleanFlag(rs, "masterTyp",
                MASTER_TYP_POSITION, otherObject.getObjects()));
        // Decoding example: protectedContent 3 sets both protected and finish-slaves, 2 sets only
        // finish-slaves, and 1 sets only protected. Higher bits are kept in the slot but ignored.
        int typeFlags = DataBuilderUtilities.evalInt(rs,
                "protectedContent", PROTECTED_POSITION, otherObject.getObjects());
        itiltype.setProtectedType((typeFlags & PROTECTION_BIT) != 0);
        itiltype.setFinishSlaves((typeFlags & AUTO_FINISH_BIT) != 0);
        itiltype.setInfo(DataBuilderUtilities.evalString(rs, "Info",
                INFO_POSITION, otherObject.getObjects()));
        boolean deleted = rs.getInt(FLAGGED_DELETED) != 0;
        itiltype.setDeleted(deleted);
        otherObject.setValid(!deleted);
        return otherObject;
    }

    @Override
    public void finalDataValidation() {
    }

    @Override
    public void readData(ResultSet rs, HelpDeskClient logger) {
        // Model-only update with the same bit decoding. Exceptions are logged and swallowed, so a
        // failing row may be partly applied.
        try {
            int itilID = rs.getInt("ItiID");
            String name = DataBuilderUtilities.getNotNullString(rs.getString("ItilBezeichnung"));
            ItilModel itiltype = itilData.get(itilID);
            if (itiltype == null) {
                itiltype = new ItilModel(itilID);
                itilData.put(itilID, itiltype);
            }
            itiltype.setName(name);
            itiltype.setImageName(DataBuilderUtilities.getNotNullString(rs.getString("ItiImage")));
            itiltype.setMasterType(rs.getInt("masterTyp") != 0);
            int typeFlags = rs.getInt("protectedContent");
            itiltype.setProtectedType((typeFlags & PROTECTION_BIT) != 0);
            itiltype.setFinishSlaves((typeFlags & AUTO_FINISH_BIT) != 0);
            itiltype.setInfo(DataBuilderUtilities.getNotNullString(rs.getString("Info")));
            itiltype.setDeleted(rs.getInt(FLAGGED_DELETED) != 0);
        } catch (Exception ex) {
            HelpDeskClient.stacktraceOut(ex, "ItilDataBuilder", logger);
        }
    }
}
