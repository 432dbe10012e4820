// Stand-in for the telephony API (JTAPI), which no registry serves: a device interface, written from the program's calls.
package javax.telephony;

/** One end of a call. */
public interface Connection {

    /** @return the number of this end */
    Address getAddress();
}
