package org.jitsi.impl.unittest;

import java.util.HashMap;
import java.util.Map;

/**
 * The services (usually mocks) a unit test hands to the code under test, keyed
 * by the simple name of the type they stand for.
 */
public class ServiceMap
{
    private final Map<String, Object> services = new HashMap<>();

    /**
     * Adds a mock under the simple name of the type it mocks: the mocked
     * interface for a generated mock class, else the object's own class (and
     * the interfaces that class implements, where not held already).
     */
    public void put(Object service)
    {
        Class<?> type = getMockedType(service.getClass());
        services.put(type.getSimpleName(), service);

        // A mocked implementation class (the inline mock maker mocks the class
        // itself) also stands for the service interfaces it implements.
        for (Class<?> iface : type.getInterfaces())
            services.putIfAbsent(iface.getSimpleName(), service);
    }

    /**
     * Adds a service under the given name.
     */
    public void put(String name, Object service)
    {
        services.put(name, service);
    }

    /**
     * @return the service held under the name, or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String name)
    {
        return (T) services.get(name);
    }

    /**
     * Mock libraries make a class of their own for a mocked interface (and
     * for a subclassed class); its name holds a '$'. Such a class stands for
     * its first interface that is not the library's, else its superclass.
     */
    private static Class<?> getMockedType(Class<?> clazz)
    {
        if (!clazz.isSynthetic() && !clazz.getSimpleName().contains("$"))
            return clazz;

        for (Class<?> iface : clazz.getInterfaces())
        {
            String name = iface.getName();
            if (!name.startsWith("org.mockito.") && !name.startsWith("mockit."))
                return iface;
        }
        Class<?> superclass = clazz.getSuperclass();
        return superclass == null || superclass == Object.class ? clazz : superclass;
    }
}
