/*
 * What the general ledger's UpdateVoucherService receives, as JSON: the organisation, the account
 * table, the accounts' ids and master ids (and master id -> id), and one AccountReplace per account.
 */
package kd.fi.bd.opplugin.accountingsys;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateVoucherParam {
    private long org;
    private long accountTable;
    private Set<Long> accountIdSet;
    private Map<Long, Long> master2Id;
    private Set<Long> accountMasteridSet;
    private List<AccountReplace> accounts;

    public long getOrg() { return org; }
    public void setOrg(long org) { this.org = org; }
    public long getAccountTable() { return accountTable; }
    public void setAccountTable(long accountTable) { this.accountTable = accountTable; }
    public Set<Long> getAccountIdSet() { return accountIdSet; }
    public void setAccountIdSet(Set<Long> accountIdSet) { this.accountIdSet = accountIdSet; }
    public Map<Long, Long> getMaster2Id() { return master2Id; }
    public void setMaster2Id(Map<Long, Long> master2Id) { this.master2Id = master2Id; }
    public Set<Long> getAccountMasteridSet() { return accountMasteridSet; }
    public void setAccountMasteridSet(Set<Long> accountMasteridSet) { this.accountMasteridSet = accountMasteridSet; }
    public List<AccountReplace> getAccounts() { return accounts; }
    public void setAccounts(List<AccountReplace> accounts) { this.accounts = accounts; }
}
