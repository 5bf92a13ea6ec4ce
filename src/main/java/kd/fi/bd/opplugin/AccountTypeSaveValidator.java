/*
 * Checks each account type before it is saved. Its name must be unique within its account table.
 * Its attribute must match its parent's, or, when it has no parent, be unique at its level in that
 * table. A stored type that account views refer to may not change its attribute or table. validate
 * runs these checks in that order and adds one error per failed check, so one entity can collect
 * several; checkAccountReference does the last check and returns its message for validate to
 * attach.
 */
package kd.fi.bd.opplugin;

import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计科目类别保存校验
 */
public class AccountTypeSaveValidator extends AbstractValidator{
    private static final String ENTITY_NAME = "bd_accounttype";
    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        setEntityKey(ENTITY_NAME);
    }
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {

            // 科目属性
            Object accounttype = dataEntity.getValue("accounttype");
            // 上级
            Object parentId = dataEntity.getValue("parent_id");
            MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_NAME);
            String name = dataEntity.getValue("name").toString();
            DynamicObject typeDy = dataEntity.getDataEntity();
            DynamicObject accounttable = typeDy.getDynamicObject("accounttableid");
            if (accounttable == null){
                continue;
            }
            // 科目表
            QFilter qf = new QFilter("accounttableid", "=", accounttable.getPkValue());
            // A pk of "0" is taken as a record not yet saved; for any other id the record's own
            // row is excluded, so re-saving a record does not find itself as a duplicate.
            Object id = dataEntity.getBillPkId();
            // 执行查重
            if (!id.equals("0")) {
                qf.and(new QFilter("id", "<>", id));
            }

            /**
             * 检查名称是否唯一
             */
            QFilter queryName = new QFilter("name", "=", name).and(qf);
            // The lookup yields either the localized message or an empty string, and only a
            // non-blank value adds an error.
            String errorMessage = QueryServiceHelper.exists(ENTITY_NAME, queryName.toArray()) ?
                    ResManager.loadKDString("该科目表下名称已存在。", "AccountTypeSaveValidator_0", "fi-bd-opplugin") : "";
            if (!StringUtils.isBlank(errorMessage)) {
                addErrorMessage(dataEntity, errorMessage);
            }

            // A parent id of "0" means no parent, and that case goes to the level uniqueness check
            // instead.
            if (!"0".equals(parentId.toString())) {// 选择了上级科目类别
                /**
                 * 检查科目类别与上级科目类别性质相同
                 */
                DynamicObject accountType = BusinessDataReader.loadSingle(parentId, type);
                String parentAccountType = accountType.getString("accountType");
                if (accounttype != null && !accounttype.toString().equals(parentAccountType)) {
                    errorMessage = ResManager.loadKDString("科目属性与上级不符。", "AccountTypeSaveValidator_1", "fi-bd-opplugin");
                    addErrorMessage(dataEntity, errorMessage);
                }
            }
            /**
             * 一级科目下，检查科目属性是否已存在
             */
            else {
                // level is read through its string form, so a non-integer value makes parseInt
                // throw NumberFormatException and aborts validation.
                int level = Integer.parseInt(String.valueOf(dataEntity.getValue("level")));
                // Among other records in the same table at the same level the attribute must be
                // unused; a second level-1 type with the same attribute in one table is rejected.
                QFilter queryType = new QFilter("accounttype", "=", accounttype).and(qf).and(new QFilter("level", "=", level));
                errorMessage = QueryServiceHelper.exists(ENTITY_NAME, queryType.toArray()) ?
                        ResManager.loadKDString("该科目表下科目属性已存在。", "AccountTypeSaveValidator_2", "fi-bd-opplugin") : "";
                if (!StringUtils.isBlank(errorMessage)) {
                    addErrorMessage(dataEntity, errorMessage);
                }
            }
            // 检查是否已关联科目，若关联则不允许修改
            Optional<String> checkRefResult = checkAccountReference(typeDy);
            if (checkRefResult.isPresent()) {
                addErrorMessage(dataEntity, checkRefResult.get());
            }

        }
    }

    /**
     * Returns a message only for a type loaded from the database, referenced by at least one
     * account view, whose in-memory attribute or table differs from the stored row. The attribute
     * is compared first, so a change to both reports only the attribute.
     */
    protected Optional<String> checkAccountReference(DynamicObject accountTypeDy) {
        // A record not loaded from the database returns empty without any query.
        if (!accountTypeDy.getDataEntityState().getFromDatabase()) {
            return Optional.empty();
        }
        long accountTypeId = accountTypeDy.getLong("id");
        // Any bd_accountview row whose accounttype equals this id counts as a reference; with
        // none, the result is empty.
        boolean accExist = QueryServiceHelper.exists("bd_accountview", new QFilter("accounttype", "=", accountTypeId).toArray());
        if (!accExist) {
            return Optional.empty();
        }

        String accountType = accountTypeDy.getString("accounttype");
        long accountTableId = accountTypeDy.getLong("accounttableid_id");

        // 检查本地是否已关联会计科目，若关联则不允许修改科目类型性质、科目表
        QFilter filter = new QFilter("id", "=", accountTypeId);
        // try-with-resources closes the DataSet on every path, including the early returns inside
        // the loop.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "queryAccountTypeInfoById", "bd_accounttype", "id,accounttype,accounttableid", filter.toArray(), null, -1)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String dbAccountType = row.getString("accounttype");
                long dbAccountTableId = row.getLong("accounttableid");
                // Example: stored attribute "1" edited to "2" gives message _4; equal attributes
                // with table ids 10 and 20 reach the next test and give _5, which has the same
                // text.
                if (!accountType.equals(dbAccountType)) {
                    return Optional.of(ResManager.loadKDString("该科目类型已关联会计科目，不允许修改科目属性。",
                            "AccountTypeSaveValidator_4", "fi-bd-opplugin"));

                }
                if (accountTableId != dbAccountTableId) {
                    return Optional.of(ResManager.loadKDString("该科目类型已关联会计科目，不允许修改科目属性。",
                            "AccountTypeSaveValidator_5", "fi-bd-opplugin"));
                }
            }
        }

        return Optional.empty();
    }

}
