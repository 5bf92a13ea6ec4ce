/*
 * Marks the current thread as running an integration: empty unless an integration sets it, and
 * then the account save skips what only interactive saves do.
 */
package kd.fi.bd.account;

import kd.fi.bd.enums.IntegrateSource;

public class IgnoreIntegrationContext {
    public static final ThreadLocal<IgnoreIntegrationContext> instance = new ThreadLocal<>();

    private final IntegrateSource integrateSource;

    public IgnoreIntegrationContext(IntegrateSource integrateSource) {
        this.integrateSource = integrateSource;
    }

    public IntegrateSource getIntegrateSource() {
        return integrateSource;
    }
}
