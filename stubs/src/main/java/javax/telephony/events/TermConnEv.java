// Stand-in for the telephony API (JTAPI), which no registry serves: a device interface, written from the program's calls.
package javax.telephony.events;

/** An event of the connection between a call and a terminal. */
public interface TermConnEv extends CallEv {
}
