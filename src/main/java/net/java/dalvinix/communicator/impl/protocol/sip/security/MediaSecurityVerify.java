package net.java.dalvinix.communicator.impl.protocol.sip.security;

import gov.nist.javax.sip.header.SIPHeaderList;
import gov.nist.javax.sip.header.ims.SecurityVerify;
import gov.nist.javax.sip.message.ListMap;

/**
 * A Security-Verify header written as 3GPP TS 24.229 writes it: the
 * mechanism, ";", then its parameters after a space (none gives a bare ";").
 * Several in one message are written one header a line.
 */
class MediaSecurityVerify
    extends SecurityVerify
{
    private static final long serialVersionUID = 0L;

    static
    {
        ListMap.addListHeader(MediaSecurityVerify.class, MediaSecurityVerifyList.class);
    }

    @Override
    public StringBuilder encodeBody(StringBuilder buffer)
    {
        buffer.append(getSecurityMechanism()).append(';');
        if (!parameters.isEmpty())
            parameters.encode(buffer.append(' '));
        return buffer;
    }

    /**
     * The Security-Verify headers of a message, one a line.
     */
    public static class MediaSecurityVerifyList
        extends SIPHeaderList<MediaSecurityVerify>
    {
        private static final long serialVersionUID = 0L;

        public MediaSecurityVerifyList()
        {
            super(MediaSecurityVerify.class, NAME);
        }

        @Override
        public StringBuilder encode(StringBuilder buffer)
        {
            for (MediaSecurityVerify header : hlist)
                header.encode(buffer);
            return buffer;
        }

        @Override
        public String encode()
        {
            return encode(new StringBuilder()).toString();
        }

        @Override
        public Object clone()
        {
            MediaSecurityVerifyList list = new MediaSecurityVerifyList();
            return list.clonehlist(this.hlist);
        }
    }
}
