/*
 * Defines an ad hoc data view template that adds a table source, named by
 * QRY_ABRECHNUNG_PRO_AUFTRAG, to the ticket-with-user view and joins it to the ticket rows.
 * getFields registers that table source on the engine's DatabaseTables and exposes its four
 * columns as fields. createDataView later looks the table source up by the same name and joins it
 * to TicketAdhoc on ticketid = BunID, so it relies on the table source already being registered on
 * the same engine. The preselected filter, columns and grouping set the initial layout, and
 * getTemplateSpecificConditions restricts rows by status ID.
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
 * A adhoc dataview template containing all tickets data + billing
 */
public class DataView_Tickets_Abrechnung extends DataView_TicketsWithUser {

	/**
	 * Name of the table source used by getFields, by createDataView and as the prefix of every
	 * query column key; all of these must use the same value, or the lookup in createDataView and
	 * the column references will not match.
	 */
	private static final String QRY_ABRECHNUNG_PRO_AUFTRAG = "qryAbrechnungProAuftrag";

	@Override
	public @Nonnull String getExtensionName() {
		return "Tickets_billing"; //$NON-NLS-1$
	}

	@Override
	public @Nullable DataFilter getPreselectedFilter() {
		List<List<DataFilter.DataFilterEntry>> filter = new ArrayList<>();
		// The last-three-months filter on the close date is added only when that field is visible;
		// otherwise an empty DataFilter is returned rather than null.
		if (ticketFieldIsVisible(Tickets.ATTRIBUTE_CLOSE_DATE.getKey())) {
			DataView_Tickets_all.addFilterLastThreeMonths("TicketAdhoc." + Tickets.ATTRIBUTE_CLOSE_DATE.getKey(), //$NON-NLS-1$
					filter);
		}
		return new DataFilter(filter);
	}

	@Override
	protected @Nonnull List<TableColumnData> getPreselectedColumns() {
		List<TableColumnData> preselectedColumns = new ArrayList<>();

		// Ticket columns are included only when visible, while the three query columns below are
		// always added because they come from the joined table source, not from the ticket fields.
		if (ticketFieldIsVisible(Tickets.ATTRIBUTE_TICKET_ID.getKey())) {
			preselectedColumns.add(new TableColumnData(
					"TicketAdhoc." + Tickets.ATTRIBUTE_TICKET_ID.getKey(), AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_INTEGER, List.of())); //$NON-NLS-1$
		}
		if (ticketFieldIsVisible(Tickets.FIELD_SUBJECT.getKey())) {
			preselectedColumns.add(new TableColumnData("TicketAdhoc." + Tickets.FIELD_SUBJECT.getKey())); //$NON-NLS-1$
		}
		if (ticketFieldIsVisible(Tickets.FIELD_CATEGORY_ID.getKey())) {
			preselectedColumns.add(new TableColumnData("TicketAdhoc." + Tickets.FIELD_CATEGORY_ID.getKey())); //$NON-NLS-1$
		}
		if (ticketFieldIsVisible(Tickets.FIELD_OWNER_GUID.getKey())) {
			preselectedColumns.add(new TableColumnData("TicketAdhoc." + Tickets.FIELD_OWNER_GUID.getKey())); //$NON-NLS-1$
		}
		preselectedColumns.add(new TableColumnData(QRY_ABRECHNUNG_PRO_AUFTRAG + ".Startzeit", //$NON-NLS-1$
				AbstractFormatableColumn.ValueFormat.DATETIME_FORMAT_SHORT, List.of()));
		preselectedColumns.add(new TableColumnData(QRY_ABRECHNUNG_PRO_AUFTRAG + ".Endzeit", //$NON-NLS-1$
				AbstractFormatableColumn.ValueFormat.DATETIME_FORMAT_SHORT, List.of()));
		preselectedColumns.add(new TableColumnData(QRY_ABRECHNUNG_PRO_AUFTRAG + ".Kosten", //$NON-NLS-1$
				AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_CURRENCY, List.of()));
		return preselectedColumns;
	}

	@Override
	protected @Nonnull List<GroupData> getPreselectedGrouping() {
		// Groups ascending by resource GUID when that field is visible; otherwise an empty list
		// means no grouping.
		if (ticketFieldIsVisible(Tickets.FIELD_RESOURCE_GUID.getKey())) {
			return List
					.of(new GroupData("TicketAdhoc." + Tickets.FIELD_RESOURCE_GUID.getKey(), SortOrder.ASCENDING)); //$NON-NLS-1$
		}
		return List.of();
	}

	@Override
	protected @Nonnull List<TemplateDataViewDefaults.@Nonnull Column> getFields(@Nonnull Engine engine) throws ReportException {
		// Starts from the inherited field list and appends the query columns to it.
		List<TemplateDataViewDefaults.@Nonnull Column> fields = super.getFields(engine);
		DatabaseTables dbTables = engine.getDatabaseTables();
		// Creates a datasource bound to the HelpDesk data source configuration and attaches the
		// query table source to it, so that createDataView can find the table source by name.
		Datasource hd = dbTables.createDatasource("HelpDesk"); //$NON-NLS-1$
		hd.setDataSourceConfiguration(DataSourceConfigurationManager.getDataSource("HelpDesk"));
		TableSource qry = hd.createTableSource(QRY_ABRECHNUNG_PRO_AUFTRAG);

		// Each column is added twice: as a field with a localized label under its qualified name,
		// and as a column of the table source with the same type argument. The two must agree so
		// that the field resolves to a real column.
		fields.add(
				new TemplateDataViewDefaults.Column(QRY_ABRECHNUNG_PRO_AUFTRAG + ".Bearbeitungszeit", //$NON-NLS-1$
						ITicketDataSourceConfiguration.MSG.getMsg("column_processingtime"), 6)); //$NON-NLS-1$
		qry.addColumn("Bearbeitungszeit", 6); //$NON-NLS-1$
		fields.add(
				new TemplateDataViewDefaults.Column(QRY_ABRECHNUNG_PRO_AUFTRAG + ".Kosten", ITicketDataSourceConfiguration.MSG.getMsg("column_totalcosts"), 6)); //$NON-NLS-1$ //$NON-NLS-2$
		qry.addColumn("Kosten", 6); //$NON-NLS-1$
		fields.add(new TemplateDataViewDefaults.Column(QRY_ABRECHNUNG_PRO_AUFTRAG + ".Startzeit", ITicketDataSourceConfiguration.MSG.getMsg("column_starttime"), //$NON-NLS-1$ //$NON-NLS-2$
				15));
		qry.addColumn("Startzeit", 15); //$NON-NLS-1$
		fields.add(new TemplateDataViewDefaults.Column(QRY_ABRECHNUNG_PRO_AUFTRAG + ".Endzeit", ITicketDataSourceConfiguration.MSG.getMsg("column_endtime"), //$NON-NLS-1$ //$NON-NLS-2$
				15));
		qry.addColumn("Endzeit", 15); //$NON-NLS-1$
		return fields;
	}

	@Override
	public @Nonnull DataView createDataView(@Nonnull Engine engine, @Nullable DataFilter filter) {
		// The base view is built first, and the join is then added to the engine's tables.
		DataView dataView = super.createDataView(engine, filter);
		try {
			DatabaseTables dbTables = engine.getDatabaseTables();
			TableSource fromTS = dbTables.getTablesource("TicketAdhoc"); //$NON-NLS-1$
			TableSource qry = dbTables.getTablesource(QRY_ABRECHNUNG_PRO_AUFTRAG);
			// Looks up the join key on each side and adds the column if it is missing, reading it
			// again afterwards so that addJoin never receives the null from the first lookup.
			DatabaseField fromField = fromTS.getDatabaseField("ticketid"); //$NON-NLS-1$
			if (fromField == null) {
				fromTS.addColumn("ticketid", 6); //$NON-NLS-1$
				fromField = fromTS.getDatabaseField("ticketid"); //$NON-NLS-1$
			}
			DatabaseField toField = qry.getDatabaseField("BunID"); //$NON-NLS-1$
			if (toField == null) {
				qry.addColumn("BunID", 6); //$NON-NLS-1$
				toField = qry.getDatabaseField("BunID"); //$NON-NLS-1$
			}
			// Joins TicketAdhoc.ticketid to the query's BunID.
			dbTables.addJoin(fromTS, fromField, qry, toField, 21, 1);

		} catch (ReportException e) {
			// A ReportException is handed to ErrorCode.throwAny, so the method needs no throws
			// clause.
			ErrorCode.throwAny(e);
		}
		return dataView;
	}

	@Override
	protected List<DataFilter.DataFilterEntry> getTemplateSpecificConditions() {
		// Two conditions on status ID: at least 300, and not equal to 400. If both must hold, 300
		// and 401 pass, while 299 and 400 are excluded.
		return List.of( //
				new DataFilter.DataFilterEntry("TicketAdhoc." + Tickets.ATTRIBUTE_STATUS_ID.getKey(), //$NON-NLS-1$
						DataFilter.Operation.greaterthanequals, String.valueOf(300), null),
				new DataFilter.DataFilterEntry("TicketAdhoc." + Tickets.ATTRIBUTE_STATUS_ID.getKey(), //$NON-NLS-1$
						DataFilter.Operation.notequals, String.valueOf(400), null));
	}
}
