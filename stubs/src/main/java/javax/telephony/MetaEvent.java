// Stand-in for the telephony API (JTAPI), which no registry serves: a device interface, written from the program's calls.
package javax.telephony;

/** An event that brackets a group of call events. */
public interface MetaEvent {

    /** The provider lacks the resources for the events. */
    int CAUSE_RESOURCES_NOT_AVAILABLE = 110;

    /** @return why the event came */
    int getCause();

    /** @return the kind of event */
    int getID();
}
