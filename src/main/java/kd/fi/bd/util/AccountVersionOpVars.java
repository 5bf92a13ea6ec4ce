/*
 * The operate-option variables of the account save (all "true"/"false", off when absent), and the
 * per-entity messages the save keeps in the option for callers that read them back.
 */
package kd.fi.bd.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public class AccountVersionOpVars {
    /** 仅执行校验，不保存 */
    private static final String ONLY_VALIDATE = "onlyValidate";
    /** 修改已保存的科目时生成版本 */
    private static final String VERSIONING = "versioning";
    /** 在叶子科目下新增下级时，为上级生成版本 */
    private static final String VERSION_ADD_LEAF = "versionAddLeaf";
    /** 界面保存：不能修改非本组织创建的科目 */
    private static final String VIEW_SAVE = "viewSave";
    /** 版本化后自动分配给下级组织 */
    private static final String AUTO_ASSIGN_CHILD = "autoAssignChild";
    /** 实体消息的变量名前缀，后接科目ID */
    private static final String MESSAGE_PREFIX = "message_";

    public static boolean isOnlyValidatorWork(OperateOption option) {
        return isOn(option, ONLY_VALIDATE);
    }

    public static boolean isVersioning(OperateOption option) {
        return isOn(option, VERSIONING);
    }

    public static boolean isVersionAddLeaf(OperateOption option) {
        return isOn(option, VERSION_ADD_LEAF);
    }

    public static boolean isViewSave(OperateOption option) {
        return isOn(option, VIEW_SAVE);
    }

    public static boolean isAutoAssignChildAfterVersioned(OperateOption option) {
        return isOn(option, AUTO_ASSIGN_CHILD);
    }

    public static void addMessageToOption(OperateOption option, ExtendedDataEntity dataEntity, String message) {
        option.setVariableValue(MESSAGE_PREFIX + dataEntity.getBillPkId(), message);
    }

    private static boolean isOn(OperateOption option, String name) {
        return option != null && Boolean.parseBoolean(option.getVariableValue(name, Boolean.FALSE.toString()));
    }
}
