// Stand-in for the telephony API (JTAPI), which no registry serves: a device interface, written from the program's calls.
package javax.telephony;

/** An event of a call, delivered to a CallListener. */
public interface CallEvent {

    /** @return the call */
    Call getCall();
}
