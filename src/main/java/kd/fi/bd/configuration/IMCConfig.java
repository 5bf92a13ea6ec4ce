/*
 * Settings of in-memory computing: whether it is on (setting fi.bd.imc.enable, off by default).
 */
package kd.fi.bd.configuration;

public class IMCConfig {
    public static final String ENABLE_MEMORY_CAL = "fi.bd.imc.enable";

    public static boolean isEnableMemoryCal() {
        return Boolean.getBoolean(ENABLE_MEMORY_CAL);
    }
}
