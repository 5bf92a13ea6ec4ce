/* TODO(owner): placeholder until its job is written. */
package kd.fi.bd.util;

import java.util.Optional;

public class AccountVersionPersonalizeUtil {
    public static Optional<String> autoPersonalizedAccountOnOuterOrg(long accountId) { return Optional.empty(); }
}
