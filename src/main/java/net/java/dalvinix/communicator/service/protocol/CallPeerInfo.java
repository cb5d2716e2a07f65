package net.java.dalvinix.communicator.service.protocol;

/**
 * What a PBX tells about a call peer beyond its address: the numbers on
 * both sides, the PBX's call identifiers and the caller's customer code.
 * External systems (CRM pages, the PBX's own pages) are opened with them.
 */
public interface CallPeerInfo
{
    /**
     * Returns the local party's number for this call.
     *
     * @return the number, or null if the PBX gave none
     */
    String getMyNumber();

    /**
     * Returns the peer's number.
     *
     * @return the number, or null
     */
    String getPeerNumber();

    /**
     * Returns the PBX's identifier of the call.
     *
     * @return the identifier, or null
     */
    String getCallId();

    /**
     * Returns the identifier the PBX gives the call towards outside systems.
     *
     * @return the identifier, or null
     */
    String getExternalCallId();

    /**
     * Returns the number the call arrived on.
     *
     * @return the number, or null
     */
    String getArrivalNumber();

    /**
     * Returns when the call started, as the PBX wrote it.
     *
     * @return the start time, or null
     */
    String getStartTime();

    /**
     * Returns the customer code the PBX holds for the peer.
     *
     * @return the code, or null
     */
    String getUserCode();
}
