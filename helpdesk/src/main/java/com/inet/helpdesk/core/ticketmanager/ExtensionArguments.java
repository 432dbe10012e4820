/*
 * Holds a typed bag of extra arguments that travel with ticket operations, together with the key
 * constants and value classes stored in it. Each key is an ExtArg that names itself, declares its
 * value class, converts values to and from JSON or refuses to, and decides how a value is copied.
 * Callers make a bag with create or ofSingleArg, then put, get and remove values. The generic
 * parameter of ExtArg ties each key to its value type, while the map itself stores plain Objects.
 * copyOf copies every entry through its own key's copyValue, generateForSubOperation builds a
 * reduced bag for nested operations, and getExtArgsForRegistration returns a fixed list of keys.
 */
package com.inet.helpdesk.core.ticketmanager;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.ticketmanager.extension.EmailReceivedArgument;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.id.GUID;
import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ExtensionArguments {

    /**
     * Keys built from JsonizableAndImmutableExtArg serialize their values with Json and let copyOf
     * share values instead of copying them; the key string is what getKey returns and what
     * toString prints.
     */
    public static final ExtArg<TicketDataConnector.MailNotification> EXTARG_AUTO_MAIL =
            new JsonizableAndImmutableExtArg<>("ticketextension.automail", TicketDataConnector.MailNotification.class);
    public static final ExtArg<Boolean> EXTARG_NEW_USER_TICKET_JS_TRIGGER =
            new JsonizableAndImmutableExtArg<>("ticketextension.newuserticketjstrigger", Boolean.class);
    public static final ExtArg<Boolean> EXTARG_NEW_USER_TICKET_JS_SET_SUPPRESS_AUTOMAILS =
            new JsonizableAndImmutableExtArg<>("ticketextension.newuserticketjssetsuppressautomails", Boolean.class);
    public static final ExtArg<EditReastepTextActionExtensionData> EXTARG_CHANGED_REA_STEP =
            new JsonizableAndImmutableExtArg<>("ticketextension.changedreastep", EditReastepTextActionExtensionData.class);
    public static final ExtArg<AdditionalEmailAction> EXTARG_APPLY_ANSWER =
            new JsonizableAndImmutableExtArg<>("ticketextension.applyanswer", AdditionalEmailAction.class);
    public static final ExtArg<Integer> EXTARG_APPLY_ANSWER_REFERENCED_STEP =
            new JsonizableAndImmutableExtArg<>("ticketextension.applyanswer.refstep", Integer.class);
    public static final ExtArg<Long> EXTARG_APPOINTMENT =
            new JsonizableAndImmutableExtArg<>("processingtimeextension.appointment", Long.class);
    public static final ExtArg<ResourceActionExtensionData> EXTARG_RESOURCE_ACTION_EXTENSION_DATA =
            new JsonizableAndImmutableExtArg<>("ticketactionextension.escalate", ResourceActionExtensionData.class);
    /**
     * Ticket data is held only in memory: both JSON methods throw UnsupportedOperationException.
     * copyValue calls copy, so a bag made by copyOf gets its own MutableTicketData instead of
     * sharing the caller's; a null value under this key makes copyOf throw NullPointerException.
     */
    public static final ExtArg<MutableTicketData> EXTARG_TICKET_DATA = new ExtArg<MutableTicketData>() {
        @Override
        public String getKey() {
            return "ticketDataToChange";
        }

        @Override
        public Class<MutableTicketData> getValueType() {
            return MutableTicketData.class;
        }

        @Override
        public String toJson(MutableTicketData value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public MutableTicketData fromJson(String jsonData) {
            throw new UnsupportedOperationException();
        }

        @Override
        public MutableTicketData copyValue(MutableTicketData value) {
            return value.copy();
        }
    };

    /**
     * Held only in memory like EXTARG_TICKET_DATA; copyValue uses copy, whose constructor call
     * copies the lists and map again.
     */
    public static final ExtArg<BundleTicketActionExtensionData> EXTARG_BUNDLE_TICKETS =
            new ExtArg<BundleTicketActionExtensionData>() {

                @Override
                public String getKey() {
                    return "ticketactionextension.bundle";
                }

                @Override
                public Class<BundleTicketActionExtensionData> getValueType() {
                    return BundleTicketActionExtensionData.class;
                }

                @Override
                public String toJson(BundleTicketActionExtensionData value) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public BundleTicketActionExtensionData fromJson(String jsonData) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public BundleTicketActionExtensionData copyValue(BundleTicketActionExtensionData value) {
                    return value.copy();
                }
            };

    public static final ExtArg<DispatchNow> EXTARG_DISPATCH_NOW =
            new JsonizableAndImmutableExtArg<>("ticketextension.dispatchNow", DispatchNow.class);

    /**
     * Immutable holder of a list of slave ticket IDs and a map from an ID to a list of IDs. The
     * constructor copies everything, so later changes to the caller's list or map do not show
     * through the getters.
     */
    public static class BundleTicketActionExtensionData {

        private final List<Integer> slaveTicketIDs;
        private final Map<Integer, List<Integer>> slaveToBundledTicketsMap;

        public BundleTicketActionExtensionData(List<Integer> slaveTicketIDs,
                                               Map<Integer, List<Integer>> slaveToBundledTicketsMap) {
            // new ArrayList copies the input before it is wrapped, so the caller's list can change
            // afterwards with no effect; a null list throws NullPointerException here.
            this.slaveTicketIDs = Collections.unmodifiableList(new ArrayList<>(slaveTicketIDs));
            // Each value list is copied and wrapped on its own, so neither the map nor its lists
            // can be changed through the getter; a null map or a null value list throws
            // NullPointerException.
            Map<Integer, List<Integer>> map = new HashMap<>();
            slaveToBundledTicketsMap.entrySet()
                                    .stream()
                                    .forEach((e) -> map.put(e.getKey(),
                                                            Collections.unmodifiableList(new ArrayList<>(e.getValue()))));
            this.slaveToBundledTicketsMap = Collections.unmodifiableMap(map);
        }

        public List<Integer> getSlaveTicketIDs() {
            return slaveTicketIDs;
        }

        public Map<Integer, List<Integer>> getSlaveToBundledTicketsMap() {
            return slaveToBundledTicketsMap;
        }

        /**
         * Passes the current unmodifiable collections back through the constructor, which copies
         * them again, so the result equals this instance but shares no collection with it.
         */
        public BundleTicketActionExtensionData copy() {
            return new BundleTicketActionExtensionData(this.slaveTicketIDs, this.slaveToBundledTicketsMap);
        }

        /**
         * Folds the two collection hashes as 31 * (31 + listHash) + mapHash; lists and maps hash
         * by content, so equal snapshots hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((slaveTicketIDs == null) ? 0 : slaveTicketIDs.hashCode());
            result = prime * result
                    + ((slaveToBundledTicketsMap == null) ? 0 : slaveToBundledTicketsMap.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            BundleTicketActionExtensionData other = (BundleTicketActionExtensionData) obj;
            if (slaveTicketIDs == null) {
                if (other.slaveTicketIDs != null)
                    return false;
            } else if (!slaveTicketIDs.equals(other.slaveTicketIDs))
                return false;
            if (slaveToBundledTicketsMap == null) {
                if (other.slaveToBundledTicketsMap != null)
                    return false;
            } else if (!slaveToBundledTicketsMap.equals(other.slaveToBundledTicketsMap))
                return false;
            return true;
        }

    }

    /**
     * Typed key for an ExtensionArguments entry; T is the value type that get and put accept for
     * this key. None of the implementations here override equals or hashCode, so a bag finds an
     * entry only through the very same key instance, not through another key with the same string.
     */
    public interface ExtArg<T> {

        /**
         * Each ext-arg is identified by a key.
         *
         * @return the key of this ext-arg
         */
        public String getKey();

        /**
         * Class of the values stored under this key; JsonizableAndImmutableExtArg uses it as the
         * target type in fromJson.
         */
        public Class<T> getValueType();

        /**
         * Converts the ext-arg's value to an inline JSON-String. Not every ext-arg supports this (see
         * <code>NonJsonizableExtArg</code>).
         *
         * @param value
         *                      the ext-arg-value
         * @return an inline JSON representation of the ext-arg-value
         */
        public String toJson(T value);

        /**
         * Inverse of toJson; implementations that cannot serialize throw
         * UnsupportedOperationException here as well.
         */
        public T fromJson(String jsonData);

        /**
         * Returns a copy of the passed value. Immutable values may be returned as they are.
         *
         * @param value
         *                  The value to copy
         * @return the copied value
         */
        public T copyValue(T value);

    }

    /**
     * Returns the list of known ext-args that are registered for task-offloading.
     *
     * @return the ext-args to register
     */
    public static List<ExtArg<?>> getExtArgsForRegistration() {
        // Builds a new list on each call, holding nine keys in a fixed order, so a caller that
        // changes it affects no other caller.
        List<ExtArg<?>> extArgs = new ArrayList<>();
        extArgs.add(EXTARG_AUTO_MAIL);
        extArgs.add(EXTARG_NEW_USER_TICKET_JS_TRIGGER);
        extArgs.add(EXTARG_CHANGED_REA_STEP);
        extArgs.add(EXTARG_APPLY_ANSWER);
        extArgs.add(EXTARG_APPOINTMENT);
        extArgs.add(EXTARG_RESOURCE_ACTION_EXTENSION_DATA);
        extArgs.add(EXTARG_TICKET_DATA);
        extArgs.add(EXTARG_BUNDLE_TICKETS);
        extArgs.add(EXTARG_DISPATCH_NOW);
        return extArgs;
    }

    /**
     * Base for ext-args whose values can't be converted to JSON. Subclasses have to implement copying of values.
     *
     * @param <T> the value type
     */
    public abstract static class NonJsonizableExtArg<T> implements ExtArg<T> {
        private final String key;
        private final Class<T> valueType;

        public NonJsonizableExtArg(@Nonnull String key, @Nonnull Class<T> valueType) {
            this.key = key;
            this.valueType = valueType;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Class<T> getValueType() {
            return valueType;
        }

        /**
         * Both JSON methods always throw UnsupportedOperationException; copyValue stays abstract,
         * so each subclass has to supply it.
         */
        @Override
        public String toJson(T value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public T fromJson(String jsonData) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Key whose values go to and from JSON text through com.inet.lib.json.Json using the declared
     * value type, and which hands values out unchanged when copied.
     */
    public static class JsonizableAndImmutableExtArg<T> implements ExtArg<T> {
        private final String key;
        private final Class<T> valueType;

        public JsonizableAndImmutableExtArg(@Nonnull String key, @Nonnull Class<T> valueType) {
            this.key = key;
            this.valueType = valueType;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Class<T> getValueType() {
            return valueType;
        }

        @Override
        public String toJson(T value) {
            // Uses a new Json instance on each call and returns the inline JSON text of the value.
            return new Json().toJson(value);
        }

        @Override
        public T fromJson(String jsonData) {
            // Parses into getValueType(), so the stored Class decides the result type, for example
            // Boolean.class for EXTARG_NEW_USER_TICKET_JS_TRIGGER.
            return new Json().fromJson(jsonData, getValueType());
        }

        @Override
        public T copyValue(T value) {
            // Returns the same instance, so after copyOf both bags refer to one value object, and
            // a change made to it is seen through both.
            return value;
        }

    }

    /**
     * Each entry is stored under its ExtArg cast to ExtArg<Object>; the generic signatures of put,
     * get and remove keep keys and values matching. Being a HashMap, it accepts null values and
     * has no fixed iteration order.
     */
    private Map<ExtArg<Object>, Object> dataMap;

    /**
     * Mail data is held only in memory: the JSON methods throw, and copyValue returns the same
     * instance, so copies made by copyOf share it.
     */
    public static final ExtArg<EmailReceivedArgument> EXTARG_EMAIL_DATA = new ExtArg<EmailReceivedArgument>() {
        @Override
        public String getKey() {
            return "readMailData";
        }

        @Override
        public Class<EmailReceivedArgument> getValueType() {
            return EmailReceivedArgument.class;
        }

        @Override
        public String toJson(EmailReceivedArgument value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public EmailReceivedArgument fromJson(String jsonData) {
            throw new UnsupportedOperationException();
        }

        @Override
        public EmailReceivedArgument copyValue(EmailReceivedArgument value) {
            return value;
        }
    };

    /**
     * Neither listed by getExtArgsForRegistration nor carried over by generateForSubOperation.
     */
    public static final ExtArg<Boolean> EXTARG_IMPLICIT_AUTO_ACTION = new JsonizableAndImmutableExtArg<>(
                                                                                                         "ticketextension.implicitautoaction",
                                                                                                         Boolean.class);

    /**
     * The primary action; carried over to sub-operations.
     */
    public static final ExtArg<ActionVO> EXTARG_PRIMARY_ACTION = new JsonizableAndImmutableExtArg<>(
                                                                                                    "ticketextension.primaryaction",
                                                                                                    ActionVO.class);

    /**
     * Returns a new empty bag on each call.
     */
    public static ExtensionArguments create() {
        return new ExtensionArguments();
    }

    /**
     * Builds a new bag with the same keys, passing each value through its own key's copyValue:
     * immutable keys share the value, while EXTARG_TICKET_DATA and EXTARG_BUNDLE_TICKETS get fresh
     * copies. For example, a bag holding EXTARG_APPOINTMENT and EXTARG_TICKET_DATA yields the same
     * Long and a new MutableTicketData.
     */
    public static @Nonnull
    ExtensionArguments copyOf(@Nonnull ExtensionArguments original) {
        ExtensionArguments extensionArguments = new ExtensionArguments();

        for (ExtArg<Object> extArg : original.dataMap.keySet()) {
            Object originalValue = original.dataMap.get(extArg);
            // A key whose copyValue calls a method on the value, such as EXTARG_TICKET_DATA,
            // throws NullPointerException here if null was stored under it.
            Object copiedValue = extArg.copyValue(originalValue);
            extensionArguments.dataMap.put(extArg, copiedValue);
        }

        return extensionArguments;
    }

    /**
     * Creates arguments for a sub-operation; only the auto-mail and primary-action args are carried over.
     *
     * @param original the arguments of the parent operation
     * @return the new arguments
     */
    public static ExtensionArguments generateForSubOperation(@Nonnull ExtensionArguments original) {
        ExtensionArguments newArgs = create();
        // containsExtArg is used instead of a null check, so a key stored with a null value is
        // carried over as null. Values are put directly, without copyValue, so the parent and the
        // sub-operation share the same objects.
        if (original.containsExtArg(EXTARG_AUTO_MAIL)) {
            newArgs.put(EXTARG_AUTO_MAIL, original.get(EXTARG_AUTO_MAIL));
        }
        if (original.containsExtArg(EXTARG_PRIMARY_ACTION)) {
            newArgs.put(EXTARG_PRIMARY_ACTION, original.get(EXTARG_PRIMARY_ACTION));
        }
        return newArgs;
    }

    /**
     * create followed by one put; the type parameter forces the value to match the key, for
     * example ofSingleArg(EXTARG_APPOINTMENT, 5000L).
     */
    public static <VALUE> ExtensionArguments ofSingleArg(ExtArg<VALUE> key, VALUE value) {
        ExtensionArguments arguments = ExtensionArguments.create();
        arguments.put(key, value);
        return arguments;
    }

    /**
     * Private, so bags are made through create, copyOf, generateForSubOperation or ofSingleArg.
     */
    private ExtensionArguments() {
        dataMap = new HashMap<>();
    }

    public Set<ExtArg<Object>> getIncludedExtArgs() {
        // Returns a snapshot: adding to it or removing from it leaves this bag unchanged, and
        // later puts do not show in it.
        return new HashSet<>(dataMap.keySet());
    }

    public boolean containsExtArg(ExtArg<?> key) {
        // Also true when the key maps to null, which get alone cannot tell apart from an absent
        // key.
        return dataMap.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public <VALUE> VALUE get(ExtArg<VALUE> key) {
        return (VALUE) dataMap.get(key);
    }

    @SuppressWarnings("unchecked")
    public <VALUE> void put(ExtArg<VALUE> key, VALUE value) {
        dataMap.put((ExtArg<Object>) key, value);
    }

    @SuppressWarnings("unchecked")
    public <VALUE> VALUE remove(ExtArg<VALUE> key) {
        return (VALUE) dataMap.remove(key);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dataMap == null) ? 0 : dataMap.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ExtensionArguments other = (ExtensionArguments) obj;
        if (dataMap == null) {
            if (other.dataMap != null)
                return false;
        } else if (!dataMap.equals(other.dataMap))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ExtensionArgs:[");
        dataMap.entrySet()
               .forEach((e) -> sb.append(e.getKey().getKey()).append("=").append(e.getValue()));
        sb.append("]");
        return sb.toString();
    }

    /**
     * Target resource plus optional slave ticket IDs and a status-change flag, built through the
     * three factory methods or through the private no-argument constructor used by the
     * deserializer.
     */
    @JsonData
    public static class ResourceActionExtensionData {
        private GUID targetResID;
        private List<Integer> slaveTicketIDs;
        private boolean changeTicketStatus;

        /**
         * Constructor for the deserializer.
         */
        private ResourceActionExtensionData() {
        }

        private ResourceActionExtensionData(GUID targetResID,
                                            @Nullable List<Integer> slaveTicketIDs,
                                            boolean changeTicketStatus) {
            // A missing resource is rejected with a localized message from Tickets.MSG; the other
            // two fields get no such check.
            if (targetResID == null) {
                throw new IllegalArgumentException(Tickets.MSG.getMsg("error.noResourceSpecified"));
            }
            this.targetResID = targetResID;

            // Null and empty inputs both end as an immutable empty list, so equals treats them
            // alike; a non-empty list is copied, so changes the caller makes later do not show
            // through.
            if (slaveTicketIDs != null && !slaveTicketIDs.isEmpty()) {
                this.slaveTicketIDs = new ArrayList<>(slaveTicketIDs);
            } else {
                this.slaveTicketIDs = Collections.emptyList();
            }

            this.changeTicketStatus = changeTicketStatus;
        }

        /**
         * Authorization: no slave tickets, and the status always changes.
         */
        public static ResourceActionExtensionData forAuthorizationOfTicket(GUID targetResID) {
            return new ResourceActionExtensionData(targetResID, null, true);
        }

        /**
         * Escalation of a single ticket: no slave tickets, and the caller decides whether the
         * status changes.
         */
        public static ResourceActionExtensionData forEscalationOfActiveTicket(GUID targetResID,
                                                                              boolean changeTicketStatus) {
            return new ResourceActionExtensionData(targetResID, null, changeTicketStatus);
        }

        /**
         * Keeps the given slave IDs and never changes status; null or empty IDs give an empty
         * list.
         */
        public static ResourceActionExtensionData forEscalationOfActivAndInactivTicketsWithoutChangingStatus(GUID targetResID,
                                                                                                             @Nullable List<Integer> slaveTicketIDs) {
            return new ResourceActionExtensionData(targetResID, slaveTicketIDs, false);
        }

        public GUID getTargetResID() {
            return targetResID;
        }

        public List<Integer> getSlaveTicketIDs() {
            // Wraps the list on each call, so callers cannot modify the stored list.
            return Collections.unmodifiableList(slaveTicketIDs);
        }

        public boolean shouldChangeTicketStatus() {
            return changeTicketStatus;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // 1231 and 1237 are the values Boolean.hashCode returns for true and false; the other
            // fields then fold in as 31 * (31 * (31 + flagHash) + listHash) + resourceHash.
            result = prime * result + (changeTicketStatus ? 1231 : 1237);
            result = prime * result + ((slaveTicketIDs == null) ? 0 : slaveTicketIDs.hashCode());
            result = prime * result + ((targetResID == null) ? 0 : targetResID.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ResourceActionExtensionData other = (ResourceActionExtensionData) obj;
            // Compares the flag first, then the ID lists by content and order, then the resource
            // GUIDs through their equals.
            if (changeTicketStatus != other.changeTicketStatus)
                return false;
            if (slaveTicketIDs == null) {
                if (other.slaveTicketIDs != null)
                    return false;
            } else if (!slaveTicketIDs.equals(other.slaveTicketIDs))
                return false;
            if (targetResID == null) {
                if (other.targetResID != null)
                    return false;
            } else if (!targetResID.equals(other.targetResID))
                return false;
            return true;
        }
    }

    /**
     * Identifies a step by its int ID and carries its replacement text; create is the factory, and
     * the no-argument constructor serves the deserializer.
     */
    @JsonData
    public static class EditReastepTextActionExtensionData {
        private int changedReaStepID;
        private ReaStepTextVO changeReaStepContent;

        /**
         * Constructor for the deserializer.
         */
        private EditReastepTextActionExtensionData() {
        }

        private EditReastepTextActionExtensionData(int changedReaStepID, ReaStepTextVO changeReaStepContent) {
            // Null content is refused; the step ID gets no range check.
            if (changeReaStepContent == null) {
                throw new IllegalArgumentException(
                                                   "ChangedReaStepContent cannot be null, use ReaStepTextVO.empty() if you want to clear the text!");
            }
            this.changedReaStepID = changedReaStepID;
            this.changeReaStepContent = changeReaStepContent;
        }

        public static EditReastepTextActionExtensionData create(int changedReaStepID,
                                                                ReaStepTextVO changeReaStepContent) {
            return new EditReastepTextActionExtensionData(changedReaStepID, changeReaStepContent);
        }

        public int getChangedReaStepID() {
            return changedReaStepID;
        }

        public ReaStepTextVO getChangeReaStepContent() {
            return changeReaStepContent;
        }

        @Override
        public int hashCode() {
            // Yields 31 * (31 + contentHash) + stepID; int overflow wraps around, as Java
            // arithmetic does.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((changeReaStepContent == null) ? 0 : changeReaStepContent.hashCode());
            result = prime * result + changedReaStepID;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            EditReastepTextActionExtensionData other = (EditReastepTextActionExtensionData) obj;
            if (changeReaStepContent == null) {
                if (other.changeReaStepContent != null)
                    return false;
            } else if (!changeReaStepContent.equals(other.changeReaStepContent))
                return false;
            if (changedReaStepID != other.changedReaStepID)
                return false;
            return true;
        }
    }

    /**
     * Value type of EXTARG_APPLY_ANSWER.
     */
    public static enum AdditionalEmailAction {
        SEND_ONLY,
        SEND_AND_CLOSE,
        SEND_AND_CLOSE_AFTER_X_DAYS
    }

    /**
     * Value type of EXTARG_DISPATCH_NOW.
     */
    public static enum DispatchNow {
        NOT,
        ALWAYS,
        IF_RESOURCE_AVAILABLE;

        public static DispatchNow ofBooleanFlag(Boolean flag) {
            // The null check comes before unboxing, which would otherwise throw
            // NullPointerException. Only Boolean.TRUE maps to ALWAYS; false and null both give
            // NOT, and IF_RESOURCE_AVAILABLE never comes from a flag.
            if (flag != null && flag) {
                return DispatchNow.ALWAYS;
            } else {
                return DispatchNow.NOT;
            }
        }
    }
}
