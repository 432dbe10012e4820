/*
 * Defines an ad hoc data view template that joins the table tblRealisierung to the ticket rows and
 * shows its StartZeit and Description columns. getFields registers the table source on the engine
 * and exposes both columns as fields. createDataView fetches the table source by the same name,
 * joins it on ticketid = BunID and sets a record selection formula on its AktID column.
 * getTemplateSpecificConditions limits tickets by status ID bounds 100 and 399, and the
 * preselected filter limits StartZeit to the current month and the two before it.
 */
package com.inet.helpdesk.core.reporting.server.dataview;

import com.inet.error.ErrorCode;
import com.inet.helpdesk.core.reporting.server.datasource.ITicketDataSourceConfiguration;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.report.DatabaseField;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.SortOrder;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A adhoc dataview template containing escalations
 */
public class DataView_Tickets_Eskalationen extends DataView_TicketsWithUser {

	/**
	 * Table name used for the table source, the column prefixes and the filter column. The
	 * selection formula in createDataView spells the same name literally, so a change here must
	 * also be made there.
	 */
	private static final String TABLE = "tblRealisierung"; //$NON-NLS-1$

	@Override
	public @Nonnull String getExtensionName() {
		return "Tickets_escalation"; //$NON-NLS-1$
	}

	@Override
	public @Nullable DataFilter getPreselectedFilter() {
		List<List<DataFilter.DataFilterEntry>> filter = new ArrayList<>();
		// Added without a visibility check, because StartZeit belongs to the joined table rather
		// than to the ticket fields.
		DataView_Tickets_all.addFilterLastThreeMonths(TABLE + ".StartZeit", filter); //$NON-NLS-1$
		return new DataFilter(filter);
	}

	@Override
	protected @Nonnull List<TableColumnData> getPreselectedColumns() {
		List<TableColumnData> preselectedColumns = new ArrayList<>();

		// Ticket columns depend on visibility, while StartZeit and Description from the joined
		// table are always added.
		if (ticketFieldIsVisible(Tickets.ATTRIBUTE_TICKET_ID.getKey())) {
			preselectedColumns.add(new TableColumnData(
					"TicketAdhoc." + Tickets.ATTRIBUTE_TICKET_ID.getKey(), AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_INTEGER, List.of())); //$NON-NLS-1$
		}
		if (ticketFieldIsVisible(Tickets.FIELD_SUBJECT.getKey())) {
			preselectedColumns.add(new TableColumnData("TicketAdhoc." + Tickets.FIELD_SUBJECT.getKey())); //$NON-NLS-1$
		}
		if (ticketFieldIsVisible(Tickets.ATTRIBUTE_STATUS_ID.getKey())) {
			preselectedColumns.add(new TableColumnData("TicketAdhoc." + Tickets.ATTRIBUTE_STATUS_ID.getKey())); //$NON-NLS-1$
		}
		preselectedColumns.add(new TableColumnData(TABLE + ".StartZeit", AbstractFormatableColumn.ValueFormat.DATETIME_FORMAT_SHORT, List.of())); //$NON-NLS-1$
		preselectedColumns.add(new TableColumnData(TABLE + ".Description")); //$NON-NLS-1$
		return preselectedColumns;
	}

	@Override
	protected @Nonnull List<GroupData> getPreselectedGrouping() {
		// Groups by resource GUID unconditionally, without checking whether that field is visible.
		return List.of(new GroupData("TicketAdhoc." + Tickets.FIELD_RESOURCE_GUID.getKey(), SortOrder.ASCENDING)); //$NON-NLS-1$
	}

	@Override
	protected @Nonnull List<TemplateDataViewDefaults.@Nonnull Column> getFields(@Nonnull Engine engine) throws ReportException {
		// Extends the inherited fields with the two columns of the joined table.
		List<TemplateDataViewDefaults.@Nonnull Column> fields = super.getFields(engine);
		DatabaseTables dbTables = engine.getDatabaseTables();
		// Creates a datasource bound to the HelpDesk configuration and attaches the table source
		// to it, so that createDataView can later look it up by name.
		Datasource hd = dbTables.createDatasource("HelpDesk"); //$NON-NLS-1$
		hd.setDataSourceConfiguration(DataSourceConfigurationManager.getDataSource("HelpDesk"));
		TableSource qry = hd.createTableSource(TABLE);

		// Each column is registered both as a labelled field and as a table-source column with the
		// same type argument, so that the qualified field name resolves to a real column.
		fields.add(new TemplateDataViewDefaults.Column(TABLE + ".StartZeit", ITicketDataSourceConfiguration.MSG.getMsg("column_escalationtime"), 15)); //$NON-NLS-1$ //$NON-NLS-2$
		qry.addColumn("StartZeit", 15); //$NON-NLS-1$
		fields.add(new TemplateDataViewDefaults.Column(TABLE + ".Description", ITicketDataSourceConfiguration.MSG.getMsg("column_description"), 11)); //$NON-NLS-1$ //$NON-NLS-2$
		qry.addColumn("Description", 11); //$NON-NLS-1$
		return fields;
	}

	@Override
	public @Nonnull DataView createDataView(@Nonnull Engine engine, @Nullable DataFilter filter) {
		// The base view is created first, and the join and selection formula are then applied to
		// the engine.
		DataView dataView = super.createDataView(engine, filter);
		try {
			DatabaseTables dbTables = engine.getDatabaseTables();
			TableSource fromTS = dbTables.getTablesource("TicketAdhoc"); //$NON-NLS-1$
			TableSource tblRea = dbTables.getTablesource(TABLE);
			// Ensures that both join keys exist, adding the column and reading it again when the
			// first lookup returns null.
			DatabaseField fromField = fromTS.getDatabaseField("ticketid"); //$NON-NLS-1$
			if (fromField == null) {
				fromTS.addColumn("ticketid", 6); //$NON-NLS-1$
				fromField = fromTS.getDatabaseField("ticketid"); //$NON-NLS-1$
			}
			DatabaseField toField = tblRea.getDatabaseField("BunID"); //$NON-NLS-1$
			if (toField == null) {
				tblRea.addColumn("BunID", 6); //$NON-NLS-1$
				toField = tblRea.getDatabaseField("BunID"); //$NON-NLS-1$
			}
			dbTables.addJoin(fromTS, fromField, tblRea, toField, 21, 1);
			// AktID is added so that the selection formula on the next line refers to an existing
			// column.
			tblRea.addColumn("AktID", 6); //$NON-NLS-1$
			// Keeps only rows whose AktID is in the listed set; the formula names the table
			// literally rather than through TABLE.
			engine.setSF("{tblRealisierung.AktID} in [6, 8]"); //$NON-NLS-1$
		} catch (ReportException e) {
			// A ReportException is passed to ErrorCode.throwAny, so the method needs no throws
			// clause.
			ErrorCode.throwAny(e);
		}
		return dataView;
	}

	@Override
	protected List<DataFilter.DataFilterEntry> getTemplateSpecificConditions() {
		// A single inrange condition on status ID with bounds 100 and 399, passed as strings.
		return List.of(//
				new DataFilter.DataFilterEntry("TicketAdhoc." + Tickets.ATTRIBUTE_STATUS_ID.getKey(), //$NON-NLS-1$
						DataFilter.Operation.inrange, String.valueOf(100), String.valueOf(399)));
	}
}
