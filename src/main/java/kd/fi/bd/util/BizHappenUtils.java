/*
 * Whether an account has business: general-ledger vouchers (gl_voucher) of the given organisations
 * whose entries use an account of the same master.
 */
package kd.fi.bd.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizHappenUtils {
    private static final String ACCOUNT = "bd_accountview";

    /**
     * 组织的凭证是否使用了该科目（同一主科目的任一版本）
     */
    public static boolean exist(Long accountId, Set<Long> orgIds) {
        // An unknown account gives false without querying any vouchers.
        DynamicObject account = QueryServiceHelper.queryOne(ACCOUNT, "masterid", new QFilter("id", "=", accountId).toArray());
        return account != null && exists(account.getLong("masterid"), orgIds, null);
    }

    /**
     * 组织及其下级组织的凭证是否使用了该主科目的科目（accountIds 不为空时只看这些科目）
     */
    public static boolean existsOnOrgDomain(long masterId, long orgId, Set<Long> accountIds) {
        // The organisation and all its subordinates are searched.
        return exists(masterId, BDUtil.listAllChildOrgs(orgId, true), accountIds);
    }

    private static boolean exists(long masterId, Set<Long> orgIds, Set<Long> accountIds) {
        // Non-empty accountIds limits the search to those accounts. Null or empty falls back to
        // every account of the master, which is what exist always uses.
        Object ids = accountIds != null && !accountIds.isEmpty() ? accountIds
                : QueryServiceHelper.queryPrimaryKeys(ACCOUNT, new QFilter("masterid", "=", masterId).toArray(), null, -1);
        return QueryServiceHelper.exists("gl_voucher",
                new QFilter("org", "in", orgIds).and("entries.account", "in", ids).toArray());
    }
}
