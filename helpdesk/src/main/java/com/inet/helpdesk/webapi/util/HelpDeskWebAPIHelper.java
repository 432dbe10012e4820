package com.inet.helpdesk.webapi.util;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeBoolean;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.http.upload.AttachmentDescription;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Util methods for helpdesk WebAPI.
 */
@InternalApi
public class HelpDeskWebAPIHelper {

  /**
   * Only the presence of this request attribute matters, never its value.
   */
  public static final String REQUEST_REQUIRES_ENCODED_TICKET_ID = "com.inet.helpdesk.webapi.ticketid.required";

  /**
   * @return true if current request requires an encoded technical ticket id
   */
  public static boolean requestRequiresEncodedTicketId() {
    // Outside a request this is always false.
    HttpServletRequest httpServletRequest = SessionStore.getHttpServletRequest();
    return httpServletRequest != null && null != httpServletRequest.getAttribute(REQUEST_REQUIRES_ENCODED_TICKET_ID);
  }

  /**
   * WebAPI action functions that expect encoded technical ticket ids must call this method to properly handle request
   */
  public static void setRequestRequiresEncodedTicketId() {
    HttpServletRequest httpServletRequest = SessionStore.getHttpServletRequest();
    if (httpServletRequest != null) {
      // Does nothing when no request is available from the SessionStore, so later checks then
      // report false.
      httpServletRequest.setAttribute(REQUEST_REQUIRES_ENCODED_TICKET_ID, new Object());
    }
  }

  /**
   * Check if the object really is a valid object for the helpdesk web api
   *
   * @param value any value the web api could give back
   * @return value if it was valid; null if it was null or otherwise invalid
   */
  @Nullable
  public static Object getValidAPIObject(@Nullable Object value) {
    // Runs before the type checks, so an empty String, and any object whose toString() is empty,
    // counts as invalid and maps to null.
    if (value == null || value.toString().isEmpty()) {
      return null;
    } else if (value instanceof String || value instanceof Boolean || value instanceof Number) {
      return value;
    } else if (value.getClass().getAnnotation(JsonData.class) != null) {
      return value;
    } else if (value instanceof Collection) {
      // An empty collection is treated like an empty value and maps to null.
      if (((Collection<?>)value).isEmpty()) {
        return null;
      }
      // Every element must be a String, Boolean, Number or a @JsonData object. A single null or
      // other element makes the whole collection invalid.
      boolean allValid =
          ((Collection<?>)value).stream()
              .allMatch(v -> v instanceof Number || v instanceof String || v instanceof Boolean || (v != null
                      && v.getClass().getAnnotation(JsonData.class) != null));
      if (allValid) {
        return value;
      }
    }
    // Reached for unsupported types and for collections holding an invalid element. The value is
    // dropped, not converted.
    HelpDeskTicketWebAPIExtension.LOGGER.debug("Object of type '" + value.getClass().toString()
        + "' is not a valid value for the HelpDesk Web API.");
    return null;
  }

  /**
   * @param fields Map with field values that should be updated
   * @return a MutableTicketData which can be used to create or update tickets
   */
  public static MutableTicketData createMutableTicketData(@Nonnull Map<String, String> fields) {
    MutableTicketData mutableTicketData = new MutableTicketData();
    List<TicketFieldDefinition> ticketFieldDefinition = //
        DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
    for (Map.Entry<String, String> entry : fields.entrySet()) {
      // A request key may match either a field key or a display name. The first definition
      // matching either one wins, so a display name that equals another field's key can shadow it.
      Optional<TicketFieldDefinition> field = ticketFieldDefinition.stream().filter(f -> f.getKey().equals(entry.getKey()) //
          || f.getDisplayName().equals(entry.getKey())).findFirst();
      if (!field.isPresent()) {
        HelpDeskTicketWebAPIExtension.LOGGER.debug("The ticket field was not found for the key or label: '"
            + entry.getKey() + "'; The following keys are available: " + String
                .join(", ", ticketFieldDefinition.stream().map(TicketFieldDefinition::getKey).collect(Collectors.toList())));

        throw new ClientMessageException("The ticket field was not found for the key or label: '" + entry.getKey()
            + "'; Check the WebAPI Debug log for available action argument keys.");
      }
      FieldEditDefinition editDefinition = field.get().getEditDefinition();
      // One unknown or non-editable key fails the whole call. Fields already applied to the data
      // object are discarded with it.
      if (editDefinition == null || !editDefinition.isAvailableForSystemComponents()) {
        throw new ClientMessageException("The ticket field '" + entry.getKey() + "' is not editable.");
      } else {
        String value = editDefinition.convertStringValueToRequiredValueFormat(entry.getValue());
        // The value is stored under the edit definition's own field key, not the request key,
        // which may have been a display name.
        editDefinition.updateTicketData(mutableTicketData, Collections.singletonMap(editDefinition.getFieldKey(), value));
      }
    }
    return mutableTicketData;
  }

  /**
   *
   * @param arguments arguments that should be used for an action
   * @return the extension arguments used for an action
   */
  public static ExtensionArguments createActionArguments(@Nonnull Map<String, String> arguments) {
    ExtensionArguments args = ExtensionArguments.create();
    List<ExtensionArguments.ExtArg> extensionArguments =
        ServerPluginManager.getInstance().get(ExtensionArguments.ExtArg.class);
    for (Map.Entry<String, String> entry : arguments.entrySet()) {
      Optional<ExtensionArguments.ExtArg> argument =
          extensionArguments.stream().filter(e -> e.getKey().equals(entry.getKey())).findFirst();
      if (!argument.isPresent()) {
        HelpDeskTicketWebAPIExtension.LOGGER.debug("The ticket argument was not found for the key: '" + entry.getKey()
            + "'; The following keys are available: " + String
                .join(", ", extensionArguments.stream().map(ExtensionArguments.ExtArg::getKey).collect(Collectors.toList())));
        throw new ClientMessageException("The ticket argument was not found for the key: '" + entry.getKey()
            + "'; Check the WebAPI Debug log for available action argument keys.");
      }
      ExtensionArguments.ExtArg extArg = argument.get();
      Class valueType = extArg.getValueType();
      try {
        // primitive and String values are parsed directly, everything else as JSON
        Object value = resolvePrimitiveType(valueType, entry.getValue());
        if (value == null) {
          value = extArg.fromJson(entry.getValue());
        }
        args.put(extArg, value);
      } catch (JsonException | ClassCastException e) {
        String possibleValues = "";
        // For enum arguments the error lists the allowed constants, so the client can correct the
        // value.
        if (valueType.isEnum() && valueType.getEnumConstants() != null) {
          possibleValues = ". Possible values are: " + String.join(", ", Arrays.asList(valueType.getEnumConstants()).stream()
                  .map(Object::toString).collect(Collectors.toList()));
        }
        throw new ClientMessageException("The ticket argument value can not be resolved for the key: '" + entry.getKey()
            + "' with the message: " + StringFunctions.getUserFriendlyErrorMessage(e) + possibleValues);
      } catch (IllegalArgumentException e) {
        throw new ClientMessageException("The ticket argument value can not be resolved for the key: '" + entry.getKey()
            + "' with the message: " + StringFunctions.getUserFriendlyErrorMessage(e));
      }
    }
    return args;
  }

  /**
   * Add an attachments field to the given extensionArgs, if attachments argument are available in the
   * HelpDeskExtensionArguments (only if attachments plugin is available).
   *
   * @param extensionArgs the extension to which the attachments should be added
   * @param request       the request that contains the attachments
   * @param attachments   the list of the {@link AttachmentDescription}s for the attachments
   */
  public static void addAttachmentsToActionArguments(ExtensionArguments extensionArgs, HttpServletRequest request,
                                                     List<AttachmentDescription> attachments) {
    // Without the attachments plugin, attachments are silently ignored and no error is raised.
    if (ServerPluginManager.getInstance().isPluginLoaded("attachments")) {
      HelpDeskWebAPIAttachmentsHelper.addAttachmentsToExtensionArguments(extensionArgs, request, attachments);
    }
  }

  /**
   * @param fields Map with field values that should be updated
   * @return a MutableReaStepData which can be used to create ReaSteps
   */
  public static MutableReaStepData createMutableReaStepData(Map<String, String> fields) {
    MutableReaStepData reaStepData = new MutableReaStepData();
    List<ReaStepField> fieldsReaStep = ServerPluginManager.getInstance().get(ReaStepField.class);
    for (Map.Entry<String, String> entry : fields.entrySet()) {
      Optional<ReaStepField> field = fieldsReaStep.stream().filter(f -> f.getKey().equals(entry.getKey())).findFirst();
      if (!field.isPresent()) {
        throw new ClientMessageException("The ticket step field was not found for the key: '" + entry.getKey() + "'");
      }
      try {
        Class valueType = field.get().getValueType();
        Object value = resolvePrimitiveType(valueType, entry.getValue());
        if (value == null) {
          // Step values are parsed with a plain Json instance for the field's value type, not
          // through the field itself as action arguments are.
          value = new Json().fromJson(entry.getValue(), valueType);
        }
        // Validation runs before the value is stored in the step data.
        field.get().validate(value);
        //noinspection unchecked
        reaStepData.put(field.get(), value);
      } catch (JsonException | ClassCastException e) {
        throw new ClientMessageException("The ticket step value can not be resolved for the key: '" + entry.getKey()
                + "' with the message: " + StringFunctions.getUserFriendlyErrorMessage(e));
      }
    }
    return reaStepData;
  }

  /**
   * Find a property editor for a primitive type or String and use it to parse the given String to an instance of the given type.
   *
   * @param clazz the type of the value
   * @param value the string value
   * @return the value of type clazz, parsed from value by an editor for the type. Null if no
   * editor was found or the given class is neither primitive nor assignable from String.
   */
  private static <T> T resolvePrimitiveType(Class<T> clazz, String value) {
    // isAssignableFrom(String.class) is also true for supertypes such as Object or CharSequence. A
    // null result then means "no editor", and the caller tries JSON instead.
    if (clazz.isPrimitive() || clazz.isAssignableFrom(String.class)) {
      PropertyEditor editor = PropertyEditorManager.findEditor(clazz);
      if (editor != null) {
        editor.setAsText(value);
        return (T)editor.getValue();
      }
    }
    return null;
  }

  /**
   * Get the requested fields from the fields parameter.
   *
   * @param request                the current servlet request
   * @param allowAllFieldsConsumer a consumer which will be executed when no field are requested and all fields should be
   *                               returned, either to the fieldList passed to the consumer or to a fields list in the
   *                               servlet request.
   * @return the fields which should be returned
   */
  public static List<String> getRequestedFields(HttpServletRequest request, Consumer<List<String>> allowAllFieldsConsumer) {
    List<String> requestedFields = new ArrayList<>();
    String[] fields = request.getParameterValues("fields");
    if (fields != null) {
      // A single parameter value is split on commas, so "fields=a, b" yields [a, b]. Repeated
      // parameters are taken as they are, so "fields=a,b&fields=c" yields ["a,b", "c"].
      if (fields.length == 1) {
        fields = fields[0].split(",");
      }
      // Arrays.asList gives a fixed-size list backed by the array, so trimming in place works but
      // callers must not add to or remove from the returned list when "fields" was given.
      requestedFields = Arrays.asList(fields);
      requestedFields.replaceAll(String::trim);
    } else {
      // Without a "fields" parameter the consumer runs only for a logged-in account other than the
      // privileged one. Otherwise the empty list is returned.
      UserManager userManager = UserManager.getInstance();
      UserAccount currentUserAccount = userManager.getCurrentUserAccount();
      if (currentUserAccount != null && !currentUserAccount.getID().equals(UserManager.PRIVILEGED_ACCOUNT_ID)) {
        allowAllFieldsConsumer.accept(requestedFields);
      }
    }
    return requestedFields;
  }

  /**
   * Check if a ticket id was given and the current user has read access to the corresponding ticket
   *
   * @param ticketId the ticket id of the ticket on which access is checked
   * @return the non-null ticketId
   * @throws AccessDeniedException
   */
  @Nonnull
  public static Integer checkTicketReadAccessOrThrow(@Nullable Integer ticketId, HttpServletResponse response) {
    // A missing id is a client error with a message, not an access error.
    if (ticketId == null) {
      throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.ticket.ticketIdNotGiven"));
    }
    // The 403 status is written before the exception is thrown, so the response already carries it
    // when the exception leaves the action.
    if (!TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket(ticketId)) {
      ResponseWriter.forbidden(response);
      throw new AccessDeniedException(HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.ticket.accessDenied"));
    }
    return ticketId;
  }

  /**
   * Check if a ticket id was given and the current user has write access to the corresponding ticket
   *
   * @param ticketId the ticket id of the ticket on which access is checked
   * @return the non-null ticketId
   * @throws AccessDeniedException
   */
  @Nonnull
  public static Integer checkTicketWriteAccessOrThrow(@Nullable Integer ticketId, HttpServletResponse response) {
    if (ticketId == null) {
      throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.ticket.ticketIdNotGiven"));
    }
    if (!TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket(ticketId)) {
      ResponseWriter.forbidden(response);
      throw new AccessDeniedException(HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.ticket.accessDenied"));
    }
    return ticketId;
  }

  /**
   * Check if a reaStep id was given and the current user has read access to the corresponding reaStep (and ticket).
   *
   * @param reaStepId the reaStep id of the ticket step on which access is checked
   * @return the non-null reaStepId
   * @throws AccessDeniedException
   */
  @Nonnull
  public static Integer checkReaStepReadAccessOrThrow(@Nullable Integer reaStepId, HttpServletResponse response) {
    if (reaStepId == null) {
      throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.ticket.step.notGiven"));
    }
    if (!TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadReaStep(reaStepId)) {
      ResponseWriter.forbidden(response);
      throw new AccessDeniedException(HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.ticket.step.accessDenied"));
    }
    return reaStepId;
  }

  /**
   * Add key_display to attributes if fieldType exists, getDisplayValue exists and it differs from currentValue
   * @param fieldType field type to get display value
   * @param attributes attributes map to which the display value is added
   * @param key key used for the attributes map and for the display_key
   * @param currentValue current value of field
   * @param rawValue raw value of field
   */
  public static void addDisplayValueToAttributes(@Nullable FieldType<Object> fieldType,
                                                @Nonnull Map<String, Object> attributes,
                                                @Nonnull String key,
                                                @Nonnull Object currentValue,
                                                @Nullable Object rawValue) {
    if (fieldType == null) return;
    // Boolean fields never get a "_display" attribute.
    if (FieldTypeBoolean.class.isAssignableFrom(fieldType.getClass())) return; // boolean fields get no display value
    String displayValue = fieldType.getDisplayValue(rawValue);
    // A display value is added only when it is non-empty and differs from the shown value, as
    // defined by fieldValueEquals.
    if (displayValue != null && !StringFunctions.isEmpty(displayValue) && !fieldValueEquals(displayValue, currentValue.toString())) {
      attributes.put(key + "_display", displayValue);
    }
  }

  private static boolean fieldValueEquals(@Nonnull String a, @Nonnull String b) {
    try {
      // Numeric strings are compared by value, so "10.0" equals "10" and "1e1" equals "10". "NaN"
      // never equals itself, so such a display value is always added.
      return Double.parseDouble(a) == Double.parseDouble(b); // 10.0 == 10 and likewise
    } catch (NumberFormatException ex) {
      // not a number, compare as strings
      return a.equals(b);
    }
  }
}
