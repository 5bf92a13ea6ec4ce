/*
 * Checks between an account and the account that takes its place in another version or table.
 * Currency scope of an account (acctcurrency): "all" = all currencies, "none" or empty = no
 * currency accounting, any other value = the currencies listed in currencyentry.
 */
package kd.fi.bd.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class AccountVersionControlChecker {
    private static final String ALL = "all";
    private static final String NONE = "none";

    /**
     * 目标科目的币种核算范围未包含源科目的币种核算范围时返回true
     */
    public static boolean accountCurrencyControlCheck(DynamicObject source, DynamicObject target) {
        String sourceScope = scope(source);
        String targetScope = scope(target);
        if (NONE.equals(sourceScope) || ALL.equals(targetScope)) {
            return false;
        }
        if (ALL.equals(sourceScope) || NONE.equals(targetScope)) {
            return true;
        }
        return !currencyIds(target).containsAll(currencyIds(source));
    }

    private static String scope(DynamicObject account) {
        String scope = account.getString("acctcurrency");
        return scope == null || scope.trim().isEmpty() ? NONE : scope.trim();
    }

    private static Set<Long> currencyIds(DynamicObject account) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : account.getDynamicObjectCollection("currencyentry")) {
            ids.add(row.getLong("currency_id"));
        }
        return ids;
    }
}
