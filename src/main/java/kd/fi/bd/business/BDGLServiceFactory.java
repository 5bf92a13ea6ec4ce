/*
 * Finds the implementation of a service interface that another application provides (registered
 * with java.util.ServiceLoader); null when none is there.
 */
package kd.fi.bd.business;

import java.util.ServiceLoader;

public class BDGLServiceFactory {
    public static Object getService(Class<?> serviceClass) {
        return ServiceLoader.load(serviceClass).findFirst().orElse(null);
    }
}
