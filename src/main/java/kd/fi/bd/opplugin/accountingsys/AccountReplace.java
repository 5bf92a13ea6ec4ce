/*
 * One account's settings for the vouchers that use it: ids, table, default assist values by
 * flexfield, start date and whether it is reconciled (isReci). Serialised to JSON in
 * UpdateVoucherParam.
 */
package kd.fi.bd.opplugin.accountingsys;

import java.util.Date;
import java.util.Map;

public class AccountReplace {
    private final long id;
    private final long masterId;
    private final long accountTableId;
    private final Map<String, Object> defaultAssgrp;
    private final Date startDate;
    private final boolean isReci;

    public AccountReplace(long id, long masterId, long accountTableId, Map<String, Object> defaultAssgrp, Date startDate, boolean isReci) {
        this.id = id;
        this.masterId = masterId;
        this.accountTableId = accountTableId;
        this.defaultAssgrp = defaultAssgrp;
        this.startDate = startDate;
        this.isReci = isReci;
    }

    public long getId() { return id; }
    public long getMasterId() { return masterId; }
    public long getAccountTableId() { return accountTableId; }
    public Map<String, Object> getDefaultAssgrp() { return defaultAssgrp; }
    public Date getStartDate() { return startDate; }
    public boolean getIsReci() { return isReci; }
}
