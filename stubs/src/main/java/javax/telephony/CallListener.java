// Stand-in for the telephony API (JTAPI), which no registry serves: a device interface, written from the program's calls.
package javax.telephony;

/** Receives the events of the calls of a terminal. */
public interface CallListener {

    void callActive( CallEvent event );

    void callInvalid( CallEvent event );

    void callEventTransmissionEnded( CallEvent event );

    void singleCallMetaProgressStarted( MetaEvent event );

    void singleCallMetaProgressEnded( MetaEvent event );

    void singleCallMetaSnapshotStarted( MetaEvent event );

    void singleCallMetaSnapshotEnded( MetaEvent event );

    void multiCallMetaMergeStarted( MetaEvent event );

    void multiCallMetaMergeEnded( MetaEvent event );

    void multiCallMetaTransferStarted( MetaEvent event );

    void multiCallMetaTransferEnded( MetaEvent event );
}
