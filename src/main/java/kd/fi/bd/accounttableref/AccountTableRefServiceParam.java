/*
 * What the account-reference service needs to move one organisation's references within one account
 * table: the old -> new account ids and the date from which the new accounts apply.
 */
package kd.fi.bd.accounttableref;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AccountTableRefServiceParam {
    private final long orgId;
    private final long accountTableId;
    private Date startDate;
    /** 原科目ID -> 新科目ID */
    private final Map<Long, Long> accountIdMap = new HashMap<>();

    public AccountTableRefServiceParam(long orgId, long accountTableId) {
        this.orgId = orgId;
        this.accountTableId = accountTableId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Map<Long, Long> getAccountIdMap() {
        return accountIdMap;
    }
}
