/*
 * Hooks the accounting system save. It adds the save validator and clears the stored
 * business-organisation rows of the saved systems at the start of the transaction. At the end of
 * the transaction it initialises local currency configurations that come into use, then clears the
 * currency caches.
 */
package kd.fi.bd.opplugin.accountingsys;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.service.LocalCurrencyQueryService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

/**
 * 核算体系保存
 *
 */
public class AccountingSysSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AccountingSysSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //清除原有主体-经营组织数据
        Set<String> pkIds = Arrays.stream(e.getDataEntities())
            .map(x -> x.getString("id"))
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        // Entities without an id are skipped, and an empty set runs no statement.
        if(!pkIds.isEmpty()){
            DB.execute(DBRoute.of("fi"), "DELETE FROM  t_bd_accountingsys_bizorg WHERE  FID IN (" + String.join(",", pkIds) + ")");
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        List<LocalCurrencyConfigVO> configVOList
            = LocalCurrencyConfigService.getCurrencyConfigByEntityId("bd_accountingsys");
        // Only configurations not yet enabled are candidates for initialisation.
        configVOList = configVOList.stream().filter(configVO -> !configVO.isEnabled()).collect(Collectors.toList());
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<String> localCurrencyNumSet = new HashSet<>(8);
        // For each such configuration, one saved entity with its currency field set is enough; the
        // break stops the inner scan and the set keeps each number once.
        for (LocalCurrencyConfigVO configVO : configVOList) {
            for (DynamicObject dataEntity : dataEntities) {
                if (Objects.nonNull(dataEntity.getDynamicObject(configVO.getCurrencyField()))) {
                    localCurrencyNumSet.add(configVO.getNumber());
                    break;
                }
            }
        }
        for (String localCurrencyNum : localCurrencyNumSet) {
            LocalCurrencyConfigService.initSpecificLocalCur(localCurrencyNum);
        }

        //本位币配置发生了变更，移除缓存
        LocalCurrencyConfigService.removeMulCurConfigCache();
        // Both caches are dropped on every save, whether or not any configuration was initialised
        // above.
        LocalCurrencyQueryService.removeCache();
    }
}
