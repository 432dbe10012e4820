/*
 * Answers the client's request for one form's editing data: the stored form when an id is given,
 * with any validation message, plus every field, UI element, action and operator the form editor
 * can offer. handle looks up the form through FormsManager, then builds the four field lists once
 * and passes the same lists into both the response and createOperatorMap, so operator keys line up
 * with the listed fields. The standard and UI type lists are cached in static fields on first use
 * and are also exposed publicly. An unknown form id aborts with a client message, while a form
 * that fails validation is still returned together with the error text.
 */
package com.inet.helpdesk.plugins.forms.client.handler.config;

import com.inet.field.Field;
import com.inet.field.fieldtypes.FieldOperator;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeBoolean;
import com.inet.field.fieldtypes.FieldTypeCurrency;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeDouble;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.field.fieldtypes.FieldTypeRating;
import com.inet.field.fieldtypes.FieldTypeSelect_MultiString;
import com.inet.field.fieldtypes.FieldTypeSelect_String;
import com.inet.field.fieldtypes.FieldTypeString;
import com.inet.field.fieldtypes.FieldTypeTime;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.forms.client.data.config.AvailableFieldDescription;
import com.inet.helpdesk.plugins.forms.client.data.config.LoadFormDetailsResponse;
import com.inet.helpdesk.plugins.forms.client.data.config.SingleFormPacket;
import com.inet.helpdesk.plugins.forms.client.data.model.ActionDescription;
import com.inet.helpdesk.plugins.forms.client.data.model.FormDetailsDescription;
import com.inet.helpdesk.plugins.forms.client.handler.AbstractTicketFormsHandler;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Gets the details of a form for editing/creating
 */
public class LoadFormDetails extends AbstractTicketFormsHandler<SingleFormPacket, LoadFormDetailsResponse>
{
	/**
	 * Filled lazily by standardFieldDataTypes on its first call; whether the attachments type is
	 * included is decided at that moment and kept afterwards.
	 */
	private static List<String> FIELD_DATA_TYPES;
	/**
	 * Filled lazily by uiFieldDataTypes with the layout-only element types.
	 */
	private static List<String> FIELD_UI_DATA_TYPES;

	@Override
	public LoadFormDetailsResponse handle( HttpServletRequest req, HttpServletResponse resp, SingleFormPacket payload )
			throws IOException
	{
		FormsManager m = FormsManager.getInstance();

		String formId = payload.getFormId();
		FormDetailsDescription formDetailsDescription = null;

		String error = null;

		// An empty or absent id means a new form is being created, so the form description stays
		// null in the response and no validation runs.
		if( !StringFunctions.isEmpty( formId ) )
		{
			HDForm form = m.getForm( GUID.valueOf( formId ) );

			if( form == null )
			{
				// An id that matches no stored form ends the request here with a localized client
				// message instead of an empty response.
				throw new ClientMessageException( FormsServerPlugin.MSG_CLIENT.getMsg( "ticketForms.noSuchForm", formId ) );
			}

			formDetailsDescription = FormDetailsDescription.createForFormModification( form );

			// Validation failures don't stop loading: the message goes back in the response, so
			// the editor can show the broken form alongside the error.
			try
			{
				form.validate();
			}
			catch( ClientMessageException | IllegalArgumentException ex )
			{
				error = ex.getMessage();
			}
		}

		// Each list is built once and reused for the operator map, so the keys derived there match
		// the entries sent to the client.
		List<AvailableFieldDescription> ticketFields = ticketFields();
		List<AvailableFieldDescription> ticketAttributes = ticketAttributes();
		List<AvailableFieldDescription> standardFields = standardFields();
		List<AvailableFieldDescription> emailFields = emailFields();

		return new LoadFormDetailsResponse( formDetailsDescription, //
				ticketFields, //
				ticketAttributes, //
				standardFields, //
				emailFields, //
				uiFields(), //
				error, //
				getAvailableActions(), //
				createOperatorMap( ticketFields, ticketAttributes, standardFields, emailFields ), //
				createOperatorDisplayNames() //
		);
	}

	/**
	 * Maps every FieldOperator constant to its display name, so the client gets the operator
	 * labels together with the operators.
	 */
	private Map<FieldOperator, String> createOperatorDisplayNames()
	{
		Map<FieldOperator, String> map = new HashMap<>();

		for( FieldOperator op : FieldOperator.values() )
		{
			map.put( op, op.getOperatorDisplayName() );
		}

		return map;
	}

	/**
	 * Creates a Map of operators for every data type and field key
	 */
	private Map<String, List<FieldOperator>> createOperatorMap( List<AvailableFieldDescription> ticketFields,
																List<AvailableFieldDescription> ticketAttributes,
																List<AvailableFieldDescription> standardFields,
																List<AvailableFieldDescription> emailFields )
	{
		// Keys take three shapes: ticket fields and attributes use dataType_key (a field with data
		// type "integer" and key "x" lands under "integer_x"), standard fields use only their data
		// type, and email fields use data types such as "email_subject".
		Map<String, List<FieldOperator>> operators = new HashMap<>();

		for( AvailableFieldDescription ticketField : ticketFields )
		{
			String fieldDataType = ticketField.getFieldDataType();

			if( ticketField.getKey().equals( "special_ticket_text" ) )
			{
				// the ticket text is not a regular ticket field
				continue;
			}

			// A ticket field key may be registered only as an attribute, so the attribute registry
			// is tried second; either result is then used through the common Field type.
			Object fieldByKey = Tickets.getFieldByKey( ticketField.getKey() );
			if( fieldByKey == null )
			{
				fieldByKey = Tickets.getAttributeByKey( ticketField.getKey() );
			}

			// The supported operators are copied into a new list, so each map entry holds its own
			// list.
			operators.put( fieldDataType + "_" + ticketField.getKey(), new ArrayList<>( ((Field)fieldByKey).getFieldType().getSupportedOperators() ) );
		}

		for( AvailableFieldDescription ticketAttribute : ticketAttributes )
		{
			String fieldDataType = ticketAttribute.getFieldDataType();
			TicketAttribute<Object> attribute = Tickets.getAttributeByKey( ticketAttribute.getKey() );
			// Entries without a registered TicketAttribute are skipped and get no operators, for
			// example the definition-only entries that ticketAttributes adds with an empty data
			// type.
			if( attribute != null )
			{
				operators.put( fieldDataType + "_" + ticketAttribute.getKey(),
							   new ArrayList<>( attribute.getFieldType().getSupportedOperators() ) );
			}
		}

		for( AvailableFieldDescription standardField : standardFields )
		{
			String fieldDataType = standardField.getFieldDataType();

			// Only the label is supplied; every type below is built with a null key purely to ask
			// which operators it supports.
			Supplier<String> displayname = () -> standardField.getLabel();
			FieldType<?> fieldType;

			switch( fieldDataType )
			{
				case "boolean" -> {
					// valueOf falls back to a case-insensitive comparison with "true" whenever the
					// parent result isn't true, so "TRUE" yields true, a null input yields false,
					// and the result is never null.
					fieldType = new FieldTypeBoolean( null, displayname )
					{
						@Override
						public Boolean valueOf( String value )
						{
							Boolean valueOf = super.valueOf( value );
							if( valueOf != null && valueOf == true )
							{
								return valueOf;
							}

							return "true".equalsIgnoreCase( value );
						}
					};
				}

				case "currency" -> {
					fieldType = new FieldTypeCurrency( null, displayname );
				}

				case "dateonlyvalue" -> {
					fieldType = new FieldTypeDate( null, displayname, false );
				}

				case "datevalue" -> {
					fieldType = new FieldTypeDate( null, displayname, true );
				}

				case "double" -> {
					fieldType = new FieldTypeDouble( null, displayname );
				}

				case "textarea", "textinput" -> {
					fieldType = new FieldTypeString( null, displayname );
				}

				case "integer" -> {
					fieldType = new FieldTypeInteger( null, displayname );
				}

				case "rating" -> {
					fieldType = new FieldTypeRating( null, displayname );
				}

				case "selecteditable", "select" -> {
					fieldType = new FieldTypeSelect_String( null, displayname, deleted -> Collections.emptyList() );
				}

				case "selectmultieditable", "selectmulti" -> {
					fieldType = new FieldTypeSelect_MultiString( null, displayname, deleted -> Collections.emptyList() );
				}

				case "timeonlyvalue" -> {
					fieldType = new FieldTypeTime( null, displayname );
				}

				// Attachment fields get the operators of an integer type.
				case "attachmentsadd" -> {
					fieldType = new FieldTypeInteger( null, displayname );
				}

				// Rich text only supports the is-not-empty check, so this subclass narrows the
				// string operators to that single one.
				case "htmltext" -> {
					fieldType = new FieldTypeString( null, displayname )
					{
						@Override
						public Set<FieldOperator> getSupportedOperators()
						{
							return Set.of( FieldOperator.IS_NOT_EMPTY );
						}
					};
				}

				// Every data type returned by standardFieldDataTypes needs a case here; a type
				// without one makes the whole request fail with this exception.
				default -> throw new UnsupportedOperationException( fieldDataType );
			}

			operators.put( fieldDataType, new ArrayList<>( fieldType.getSupportedOperators() ) );

			// standardFields filters out "selecteditable" and "selectmulti", and
			// "selectmultieditable" is not a standard type, so only "select" reaches this loop;
			// this block fills in all four select keys so the client still finds operators for
			// each of them.
			if( fieldDataType.equals( "select" ) || fieldDataType.equals( "selecteditable" ) ||
				fieldDataType.equals( "selectmulti" ) || fieldDataType.equals( "selectmultieditable" ) )
			{
				// simply add the same list for all select types
				FieldTypeSelect_String fts = new FieldTypeSelect_String( null, displayname, deleted -> Collections.emptyList() );
				FieldTypeSelect_MultiString ftm = new FieldTypeSelect_MultiString( null, displayname, deleted -> Collections.emptyList() );

				operators.put( "select", new ArrayList<>( fts.getSupportedOperators() ) );
				operators.put( "selecteditable", new ArrayList<>( fts.getSupportedOperators() ) );
				operators.put( "selectmulti", new ArrayList<>( ftm.getSupportedOperators() ) );
				operators.put( "selectmultieditable", new ArrayList<>( ftm.getSupportedOperators() ) );
			}
		}

		for( AvailableFieldDescription emailField : emailFields )
		{
			// To, cc and bcc have no key, so their data type serves as the key of the temporary
			// string type; the map entry itself is always keyed by data type.
			String key = emailField.getKey() == null ? emailField.getFieldDataType() : emailField.getKey();
			FieldTypeString fieldType = new FieldTypeString( key, emailField::getLabel );

			operators.put( emailField.getFieldDataType(), new ArrayList<>( fieldType.getSupportedOperators() ) );
		}

		return operators;
	}

	/**
	 * The ticket fields that can be edited standalone, plus the ticket text
	 */
	private List<AvailableFieldDescription> ticketFields()
	{
		// A field is offered only when it has a definition with a standalone edit definition that
		// is also available to system components, with the owner field admitted even without that
		// last condition; the edit definition's display type is passed along with it.
		List<AvailableFieldDescription> list = Tickets.getAllTicketFields() //
				.stream() //
				.map( f -> {
					TicketFieldDefinition fieldDefinitionByKey = Tickets.getFieldDefinitionByKey( f.getKey() );
					if( fieldDefinitionByKey != null && fieldDefinitionByKey.getEditDefinition() != null &&
						fieldDefinitionByKey.getEditDefinition().isStandaloneEditDefinition() && //
						( f.getKey().equals( Tickets.FIELD_OWNER_GUID.getKey() ) ||
						  fieldDefinitionByKey.getEditDefinition().isAvailableForSystemComponents() ) )
					{
						return AvailableFieldDescription.forTicketField( f, fieldDefinitionByKey.getEditDefinition().getDisplayType() );
					}
					else
					{
						return null;
					}
				} ) //
				.filter( Objects::nonNull ) //
				.collect( Collectors.toCollection( ArrayList::new ) );

		// add the ticket text
		list.add( new AvailableFieldDescription( FormField.FormFieldType.Ticket,
												 "special_ticket_text",
												 FormsServerPlugin.MSG_CLIENT.getMsg( "ticketforms.configuration.field.tickettext" ),
												 "htmltext",
												 null,
												 Collections.emptyMap() ) );

		return list;
	}

	/**
	 * The ticket attributes and the remaining ticket field definitions
	 */
	private List<AvailableFieldDescription> ticketAttributes()
	{
		List<AvailableFieldDescription> list = new ArrayList<>();
		// First pass: every registered attribute that also has a field definition; its key is
		// remembered so the second pass won't add it again.
		List<TicketAttribute<?>> allAttributes = ServerPluginManager.getInstance().get( TicketAttribute.class );
		Set<String> attributeKeys = new HashSet<>();

		for( TicketAttribute<?> attribute : allAttributes )
		{
			TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey( attribute.getKey() );
			if( definition != null )
			{
				String fieldDataType = FormField.mapFieldTypeToFieldDataType( attribute.getFieldType() );
				list.add( new AvailableFieldDescription( FormField.FormFieldType.TicketAttribute,
														 attribute.getKey(), // the TicketAttribute uses the same key in the form instead of the original TicketField one
														 definition.getLabel(),
														 fieldDataType,
														 null,
														 Collections.emptyMap() ) );
				attributeKeys.add( attribute.getKey() );
			}
		}

		// add the rest, that has neither a TicketAttribute nor a TicketField
		List<TicketFieldDefinition> allDefinitions = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
		// A definition is added here only when its key neither matched an attribute above nor
		// names a ticket field; a key that has an attribute but no field was already listed by the
		// first pass and is skipped.
		for( TicketFieldDefinition definition : allDefinitions )
		{
			String key = definition.getKey();
			boolean hasAttribute = attributeKeys.contains( key );

			TicketField<?> ticketField = Tickets.getFieldByKey( key );
			boolean hasTicketField = ticketField != null;

			if( !hasAttribute && !hasTicketField )
			{
				// these have no data type
				list.add( new AvailableFieldDescription( FormField.FormFieldType.TicketAttribute,
														 key,
														 definition.getLabel(),
														 "",
														 null,
														 Collections.emptyMap() ) );
			}
		}

		return list;
	}

	/**
	 * Offers the standard types except "selecteditable" and "selectmulti", each labelled through
	 * FormField and kept in the order of standardFieldDataTypes.
	 */
	private List<AvailableFieldDescription> standardFields()
	{
		Function<String, AvailableFieldDescription> converter = //
				fieldDataType -> AvailableFieldDescription.forStandardField( fieldDataType, FormField.getFieldDataTypeLabel( fieldDataType ) );

		return standardFieldDataTypes().stream()
									   .filter( t -> !t.equals( "selecteditable" ) &&
													 !t.equals( "selectmulti" ) )
									   .map( converter )
									   .collect( Collectors.toList() );
	}

	/**
	 * Subject and sender carry special keys, while to, cc and bcc have a null key and are told
	 * apart only by their data type.
	 */
	private List<AvailableFieldDescription> emailFields()
	{
		List<AvailableFieldDescription> fields = new ArrayList<>();

		fields.add( AvailableFieldDescription.forEmailField( "special_email_subject",
															 "email_subject",
															 FormField.getFieldDataTypeLabel( "email_subject" ) ) );
		fields.add( AvailableFieldDescription.forEmailField( "special_email_from",
															 "email_from",
															 FormField.getFieldDataTypeLabel( "email_from" ) ) );
		fields.add( AvailableFieldDescription.forEmailField( null,
															 "email_to",
															 FormField.getFieldDataTypeLabel( "email_to" ) ) );
		fields.add( AvailableFieldDescription.forEmailField( null,
															 "email_cc",
															 FormField.getFieldDataTypeLabel( "email_cc" ) ) );
		fields.add( AvailableFieldDescription.forEmailField( null,
															 "email_bcc",
															 FormField.getFieldDataTypeLabel( "email_bcc" ) ) );
		return fields;
	}

	/**
	 * Builds the list once and returns the same cached instance on every later call, so all
	 * callers share it.
	 */
	public static List<String> standardFieldDataTypes()
	{
		if( FIELD_DATA_TYPES == null )
		{
			List<String> list = new ArrayList<>();
			list.add( "boolean" );
			list.add( "currency" );
			list.add( "dateonlyvalue" );
			list.add( "datevalue" );
			list.add( "double" );
			list.add( "textarea" );
			list.add( "integer" );
			list.add( "rating" );
			list.add( "select" );
			list.add( "selecteditable" );
			list.add( "selectmulti" );
			list.add( "textinput" );
			list.add( "timeonlyvalue" );
			list.add( "htmltext" );

			// The plugin check runs only while the list is first built; a plugin loaded later does
			// not change the cached list.
			if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
			{
				// only available if the plugin is present
				list.add( "attachmentsadd" );
			}

			FIELD_DATA_TYPES = list;
		}

		return FIELD_DATA_TYPES;
	}

	private List<AvailableFieldDescription> uiFields()
	{
		Function<String, AvailableFieldDescription> converter = //
				fieldDataType -> AvailableFieldDescription.forUiField( fieldDataType,
																	   FormField.getFieldDataTypeLabel( fieldDataType ) );

		return uiFieldDataTypes().stream().map( converter ).collect( Collectors.toList() );
	}

	/**
	 * Same lazy caching as standardFieldDataTypes, for the layout elements that hold no data.
	 */
	public static List<String> uiFieldDataTypes()
	{
		if( FIELD_UI_DATA_TYPES == null )
		{
			List<String> list = new ArrayList<>();
			list.add( "line" );
			list.add( "link" );
			list.add( "text" );
			list.add( "emptyline" );
			list.add( "image" );

			FIELD_UI_DATA_TYPES = list;
		}

		return FIELD_UI_DATA_TYPES;
	}

	/**
	 * The name under which the client invokes this handler.
	 */
	public String getMethodName()
	{
		return "ticketforms.loadformdetails";
	}

	/**
	 * Offers every action from getAll(true) except the listed ids and internal ones, sorted by
	 * name, with the apply-form action placed first.
	 */
	private List<ActionDescription> getAvailableActions()
	{
		List<Integer> notAllowedActions = Arrays.asList( new Integer[]{ //
												 Actions.ACTION_APPLY_FORM, //
												 -33, //
												 -19, //
												 -3, //
												 10, //
												 -25, //
												 -37, //
												 -1, //
												 -13, //
												 -214, //
		} );

		List<ActionDescription> result = new ArrayList<>();
		ActionManager actionManager = ActionManager.getInstance();
		List<ActionVO> all = actionManager.getAll( true );

		for( ActionVO actionVO : all )
		{
			// internal actions are skipped, except -40
			if( !notAllowedActions.contains( actionVO.getId() ) && //
				!( actionVO.isInternal() && actionVO.getId() != Actions.ACTION_APPLY_TICKET_RATING ) )
			{
				result.add( new ActionDescription( actionVO.getId(), actionVO.getDisplayValue(), actionVO.getStatusID() ) );
			}
		}

		// Sorting happens before the apply-form entry is inserted, so that entry stays at the top
		// whatever its name; it was excluded above, so it appears exactly once.
		result.sort( ( a, b ) -> a.getName().compareTo( b.getName() ) );

		// The apply-form action is looked up directly, because the listed ids exclude it from the
		// loop.
		ActionVO applyForm = actionManager.get( Actions.ACTION_APPLY_FORM );
		result.add( 0, new ActionDescription( Actions.ACTION_APPLY_FORM, applyForm.getDisplayValue(), applyForm.getStatusID() ) );
		return result;
	}
}
