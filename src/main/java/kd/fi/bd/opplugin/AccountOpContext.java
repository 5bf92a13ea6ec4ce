/* TODO(owner): placeholder until its job is written. */
package kd.fi.bd.opplugin;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.accounttableref.AccountTableRefServiceParam;

public class AccountOpContext {
    public static AccountOpContext getContext() { return new AccountOpContext(); }
    public static void setContext(AccountOpContext ctx) { }
    public Map<Object, DynamicObject> getDbDyos() { return new HashMap<>(); }
    public Map<Object, DynamicObject> getParentAccounts() { return new HashMap<>(); }
    public List<DynamicObject> getUpdateAccounts() { return new ArrayList<>(); }
    public List<DynamicObject> getUpdFullNameAccounts() { return new ArrayList<>(); }
    public List<DynamicObject> getCustVersAccounts() { return new ArrayList<>(); }
    public Map<Long, DynamicObject> getCustAccountMap() { return new HashMap<>(); }
    public Map<Long, Long> getAccCreateOrgIds() { return new HashMap<>(); }
    public Map<Long, Long> getNewAcctOldAcctId() { return new HashMap<>(); }
    public Set<String> getNewLeafParentNum() { return new HashSet<>(); }
    public List<Object[]> getUseRegParams() { return new ArrayList<>(); }
    public List<Object[]> getExcParams() { return new ArrayList<>(); }
    public Map<String, AccountTableRefServiceParam> getRefServiceParam() { return new HashMap<>(); }
    public Set<Long> getClearCacheOrgs() { return new HashSet<>(); }
    public void setClearCacheOrgs(Set<Long> orgs) { }
    public DynamicObject getCustAccount(DynamicObject src, long useOrgId, Date startDate, boolean isExitBiz, DynamicObject dbObj) { return src; }
    public DynamicObject getVersAccount(DynamicObject account, long useOrgId, Date startDate, long oldId) { return account; }
    public void custVersAccount(DynamicObject parent, long useOrgId, DynamicObject account, Date startDate, boolean isVersionAddLeaf) { }
    public void prepareServiceParam(long orgId, long tableId, Date startDate, long newId, long oldId) { }
}
