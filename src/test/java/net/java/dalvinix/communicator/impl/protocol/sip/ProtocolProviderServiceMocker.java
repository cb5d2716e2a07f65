package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.javax.sip.address.AddressFactoryImpl;

import javax.sip.SipProvider;

import mockit.Expectations;

/**
 * Makes a SIP provider that was never initialised hand out the given JAIN-SIP
 * provider and address factory (JMockit partial mocking). Neither need be asked.
 */
public class ProtocolProviderServiceMocker
{
    public void setExpectations(final ProtocolProviderServiceSipImpl provider,
                                final SipProvider sipProvider,
                                final AddressFactoryImpl addressFactory)
    {
        new Expectations(provider)
        {{
            provider.getDefaultJainSipProvider(); result = sipProvider; minTimes = 0;
            provider.getAddressFactory(); result = addressFactory; minTimes = 0;
        }};
    }
}
