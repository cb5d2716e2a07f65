package net.java.dalvinix.communicator.impl.unittest;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.withSettings;

import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.mockito.MockedStatic;
import org.mockito.quality.Strictness;

/**
 * Mocks ServiceUtils statically (Mockito) so that its service lookups answer
 * from a ServiceMap, keyed by the simple name of the class asked for; a
 * callback lookup is answered at once where the map holds the service. None of the lookups has to happen.
 * The caller closes the mock.
 */
public class PrepareServiceUtils
{
    @SuppressWarnings("unchecked")
    public static MockedStatic<ServiceUtils> prepareMocks(final ServiceMap serviceMap)
    {
        MockedStatic<ServiceUtils> mock = mockStatic(ServiceUtils.class,
            withSettings().strictness(Strictness.LENIENT));

        mock.when(() -> ServiceUtils.getService(any(), any(Class.class)))
            .thenAnswer(invocation -> serviceMap.get(
                invocation.<Class<?>>getArgument(1).getSimpleName()));

        mock.when(() -> ServiceUtils.getService(any(), any(Class.class),
                                                any(ServiceUtils.ServiceCallback.class)))
            .thenAnswer(invocation ->
            {
                Object service = serviceMap.get(
                    invocation.<Class<?>>getArgument(1).getSimpleName());
                if (service != null)
                    invocation.<ServiceUtils.ServiceCallback<Object>>getArgument(2)
                        .onServiceRegistered(service);
                return null;
            });

        return mock;
    }
}
