/*
 * Puts a mock bundle context in the activator's static field, then calls doDismissAction with each
 * dismiss option under a static mock of ServiceUtils and checks which shutdown call each option
 * makes. The finally block clears the static field so later tests do not see the mock.
 */
package net.java.dalvinix.communicator.plugin.desktoputil;

import net.java.dalvinix.communicator.util.ServiceUtils;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.osgi.framework.BundleContext;

/**
 * Checks what dismissing an error dialog does: a forced exit quits the
 * program, a forced log-out logs out, a plain one only closes.
 */
public class TestErrorDialog
{
    @Test
    public void testDismissActions()
    {
        BundleContext context = Mockito.mock(BundleContext.class);
        DesktopUtilActivator.bundleContext = context;

        try (MockedStatic<ServiceUtils> serviceUtils = Mockito.mockStatic(ServiceUtils.class))
        {
            ErrorDialog.doDismissAction(ErrorDialog.OnDismiss.DO_NOTHING, "plain");
            // DO_NOTHING must reach no ServiceUtils method at all.
            serviceUtils.verifyNoInteractions();

            ErrorDialog.doDismissAction(ErrorDialog.OnDismiss.FORCE_EXIT, "exit");
            serviceUtils.verify(() -> ServiceUtils.shutdownAll(context));

            ErrorDialog.doDismissAction(ErrorDialog.OnDismiss.FORCE_LOGOUT_RESTART, "logout");
            serviceUtils.verify(() -> ServiceUtils.shutdownAll(context, true, false));
            // Confirms that the exit and log-out actions each made only the one verified call,
            // with no extra shutdown.
            serviceUtils.verifyNoMoreInteractions();
        }
        finally
        {
            DesktopUtilActivator.bundleContext = null;
        }
    }
}
