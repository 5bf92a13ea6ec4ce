/*
 * Conversions used by the account-table mapping checks: an account shown as text in messages.
 */
package kd.fi.bd.accounttableref;

import kd.bos.dataentity.entity.DynamicObject;

public class AccountTableRefCastUtils {
    /**
     * 科目信息：编码 名称
     */
    public static String getAccountInfo(DynamicObject account) {
        return account.getString("number") + " " + account.getString("name");
    }
}
