/*
 * Before an account is versioned by its creating organisation, each other organisation that uses it
 * through assignment gets a customised copy with the current values (a save of the account as that
 * organisation's use), so the version change stays with the creator.
 */
package kd.fi.bd.util;

import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class AccountVersionPersonalizeUtil {
    private static final String ENTITY = "bd_accountview";

    /**
     * 外部组织自动个性化；不能完成时返回提示
     */
    public static Optional<String> autoPersonalizedAccountOnOuterOrg(long accountId) {
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, ENTITY);
        if (account == null) {
            return Optional.empty();
        }
        QFilter assigned = new QFilter("entity", "=", ENTITY).and("dataid", "=", accountId)
                .and("excluded", "=", false).and("org", "!=", account.getLong("createorg_id"));
        for (DynamicObject row : QueryServiceHelper.query("bos_basedata_userange", "org", assigned.toArray())) {
            DynamicObject outer = BusinessDataServiceHelper.loadSingle(accountId, ENTITY);
            outer.set("useorg", row.getLong("org"));
            OperationResult result = OperationServiceHelper.executeOperate("save", ENTITY,
                    new DynamicObject[]{outer}, OperateOption.create());
            if (!result.isSuccess()) {
                return Optional.of(ResManager.loadKDString("科目“%1$s”在组织%2$s个性化失败：%3$s",
                        "AccountVersionPersonalizeUtil_0", "fi-bd-opplugin", account.getString("number"),
                        row.getLong("org"), result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining(" "))));
            }
        }
        return Optional.empty();
    }
}
