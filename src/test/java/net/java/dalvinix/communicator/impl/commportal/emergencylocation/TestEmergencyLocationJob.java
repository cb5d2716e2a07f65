package net.java.dalvinix.communicator.impl.commportal.emergencylocation;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import net.java.dalvinix.communicator.impl.commportal.CommPortalActivator;
import net.java.dalvinix.communicator.impl.commportal.InternalCommPortalService;
import net.java.dalvinix.communicator.impl.credentialsstorage.CredentialsStorageActivator;
import net.java.dalvinix.communicator.impl.netaddr.NetaddrActivator;
import net.java.dalvinix.communicator.impl.threading.ThreadingActivator;
import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.protocol.emergencylocation.EmergencyCallContext;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.junit.After;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The emergency location job, run by the program's activators against the
 * CommPortal stand-in: the business group's location for the public address
 * the server sees (127.0.0.1) and this machine's subnet is found on a machine
 * with no Wi-Fi.
 */
public class TestEmergencyLocationJob
{
    /**
     * Null until the test creates it, and Assume can skip the test before that point, so stop
     * checks for null.
     */
    private JobFramework mJobs;

    @After
    public void stop() throws Exception
    {
        if (mJobs != null)
        {
            mJobs.stop();
        }
    }

    @Test
    public void testMappedLocationFound() throws Exception
    {
        String subnet = null;
        for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces()))
        {
            for (InterfaceAddress address : iface.getInterfaceAddresses())
            {
                if (subnet == null && iface.isUp() && !iface.isLoopback()
                    && address.getAddress() instanceof Inet4Address)
                {
                    subnet = address.getAddress().getHostAddress() + "/"
                             + address.getNetworkPrefixLength();
                }
            }
        }
        // With no such interface the test is skipped rather than failed, since the mapping would
        // have no local subnet to match.
        Assume.assumeNotNull(subnet);

        mJobs = new JobFramework("emergency-location");
        mJobs.startCommPortal();
        mJobs.admin("data?dn=" + JobFramework.DN + "&si=Msph_BusinessGroup_EmergencyLocations",
                    "{\"EmergencyLocation\":[{\"PublicIP\":\"127.0.0.1\",\"InternalSubnet\":\""
                    + subnet + "\",\"CivicAddress\":{\"country\":\"GB\",\"RD\":\"High Street\"}}]}");
        BundleContext context = mJobs.start(mJobs.core(), new UtilActivator(),
            new ThreadingActivator(), new CredentialsStorageActivator(), new NetaddrActivator(),
            new CommPortalActivator());
        CommPortalService commPortal = ServiceUtils.getService(context, CommPortalService.class);

        // Both conditions become true only after the activators have started, so the test polls
        // rather than reading them once.
        JobFramework.waitFor("mapping and public address", () ->
            commPortal.isEmergencyLocationSupportNeeded()
            && "127.0.0.1".equals(EmergencyLocation.getPublicIpAddress()));
        // The cast reaches getLatestLocationMapping, which the CommPortalService interface used
        // elsewhere here does not offer.
        EmergencyCallContext call = EmergencyLocation.determineEmergencyCallContext(
            "location", ((InternalCommPortalService) commPortal).getLatestLocationMapping(),
            commPortal);
        Assert.assertNotNull(call);
        Assert.assertEquals("High Street", call.getLocationAddress().getElements().get("RD"));
        Assert.assertFalse(commPortal.isMissingEmergencyLocationInformation());
    }
}
