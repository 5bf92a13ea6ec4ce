/* TODO(owner): placeholder until its job is written. */
package kd.fi.bd.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public class AccountVersionOpVars {
    public static boolean isOnlyValidatorWork(OperateOption option) { return false; }
    public static boolean isVersioning(OperateOption option) { return false; }
    public static boolean isVersionAddLeaf(OperateOption option) { return false; }
    public static boolean isViewSave(OperateOption option) { return false; }
    public static boolean isAutoAssignChildAfterVersioned(OperateOption option) { return false; }
    public static void addMessageToOption(OperateOption option, ExtendedDataEntity dataEntity, String message) { }
}
