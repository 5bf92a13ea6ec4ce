/*
 * Finds the implementation of a service interface that another application provides (registered
 * with java.util.ServiceLoader); null when none is there.
 */
package kd.fi.bd.business;

import java.util.Iterator;
import java.util.ServiceLoader;

public class BDGLServiceFactory {
    public static Object getService(Class<?> serviceClass) {
        Iterator<?> services = ServiceLoader.load(serviceClass).iterator();
        return services.hasNext() ? services.next() : null;
    }
}
