/*
 * The application's identity, as the resource texts name their module.
 */
package kd.fi.bd.util;

public class FibdApp {
    public static final FibdApp instance = new FibdApp();

    public String oppluginModule() {
        return "fi-bd-opplugin";
    }
}
