/*
 * Lets parts register state dumpers with the DiagnosticsService whether or not it has been found
 * yet. Dumpers registered early wait in a static set; the ServiceUtils callback keeps the service
 * and hands it every waiting dumper, after which registrations go straight to it. The lock on the
 * set guards both fields.
 */
package net.java.dalvinix.communicator.service.diagnostics;

import java.util.*;

import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.BundleContext;

/**
 * Hands state dumpers to the DiagnosticsService once it is registered, so a
 * part may register its dumper before the error-report bundle has started.
 */
public final class DiagnosticsServiceRegistrar
{
    private static final Set<StateDumper> sPending = new HashSet<>();

    private static DiagnosticsService sDiagnostics;

    private DiagnosticsServiceRegistrar()
    {
    }

    public static void registerStateDumper(final StateDumper dumper,
                                           BundleContext context)
    {
        synchronized (sPending)
        {
            if (sDiagnostics != null)
            {
                sDiagnostics.addStateDumper(dumper);
                return;
            }
            sPending.add(dumper);
        }

        ServiceUtils.getService(context, DiagnosticsService.class,
            new ServiceUtils.ServiceCallback<DiagnosticsService>()
            {
                @Override
                public void onServiceRegistered(DiagnosticsService service)
                {
                    synchronized (sPending)
                    {
                        // Setting the service and flushing the set under one lock means a
                        // concurrent registration either lands in the set before the flush or sees
                        // the service, never neither.
                        sDiagnostics = service;
                        for (StateDumper pending : sPending)
                            service.addStateDumper(pending);
                        sPending.clear();
                    }
                }
            });
    }

    public static void unregisterStateDumper(StateDumper dumper)
    {
        synchronized (sPending)
        {
            // Removing from both the set and the service covers a dumper dropped before or after
            // the service arrived.
            sPending.remove(dumper);
            if (sDiagnostics != null)
                sDiagnostics.removeStateDumper(dumper);
        }
    }
}
