/*
 * Saves a period outline (a year plus its period_entry rows) and mirrors each entry row into
 * bd_period records. Before validation, periodyear1 is filled from periodyear. The validator then
 * blocks two changes on a stored outline when the bd_period rows involved are referenced
 * elsewhere: changing its year, or dropping an entry row. After the save, endOperationTransaction
 * deletes the outline's bd_period rows and writes them again. Both the validator and the rebuild
 * derive bd_period ids with PeriodUtil.getPkId from the period type, year, period number and
 * adjustment flag, so stored rows can be matched to entry rows without a separate link.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.PeriodUtil;

public class PeriodSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Field on bd_period that holds the id of the owning outline; it is used to find an outline's
     * stored periods.
     */
    private final static String PERIODOUTLINE = "periodoutline";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void setDataEntities(ExtendedDataEntity[] dataEntities) {
                super.setDataEntities(dataEntities);
                Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).forEach(dyo -> fillPeriodYear1(dyo));
            }

            @Override
            public void validate() {
                // Both collections are reused across entities and are cleared at the start of each
                // stored one.
                Map<Object, String> periodsMapDB = new HashMap<>();
                List<Object> periodIds = new ArrayList<>();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dyo = dataEntity.getDataEntity();
                    // New outlines have no stored periods to protect, so only entities loaded from
                    // the database are checked.
                    if (dyo.getDataEntityState().getFromDatabase()) {
                        Object pkvalue = dyo.getPkValue();
                        int periodYear = dyo.getInt("periodyear");
                        
                        int periodYearDB = 0;
                        periodsMapDB.clear();
                        DynamicObjectCollection entry = dyo.getDynamicObjectCollection("period_entry");
                        periodIds.clear();
                        long typeId = dyo.getLong("group_id");
                        // These are the ids the current entry rows would get; a stored id absent
                        // from this list belongs to a row being removed.
                        for (DynamicObject row : entry) {
                            // 计算id
                            long pkid = PeriodUtil.getPkId(typeId, periodYear, Integer.parseInt(row.get("periodnumber").toString()), row.getBoolean("isadjustperiod"));
                            periodIds.add(pkid);
                        }
                        // Loads the stored periods of this outline by periodoutline. periodYearDB
                        // ends as the year of the last row read and stays 0 when there are none,
                        // so any nonzero year then takes the year-changed branch with an empty id
                        // list.
                        try (DataSet periodsDB = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id,periodyear,name", new QFilter(PERIODOUTLINE, "=", Long.parseLong(String.valueOf(pkvalue))).toArray(), "id")) {
                            while (periodsDB.hasNext()) {
                                Row row = periodsDB.next();
                                periodYearDB = row.getInteger("periodyear");
                                periodsMapDB.put(row.getLong("id"), row.getString("name"));
                            }
                        }
                        Set<Object> periodIdsDB = periodsMapDB.keySet();
                        // 年度修改
                        if (periodYearDB != periodYear) {
                            String refResult = PeriodUtil.isReferenced(new ArrayList<>(periodIdsDB), "bd_period");
                            if (!refResult.isEmpty()) {
                                // 会计年度“%1$s”年，已被期间“%2$s”引用，无法修改。
                                addMessage(dataEntity, String.format(ResManager.loadKDString("会计年度“%1$s”年，已被期间“%2$s”引用，无法修改。", "PeriodSaveOp_0",
                                    "fi-bd-opplugin"), periodYearDB, refResult), ErrorLevel.Error);
                            }
                        } else {
                            // Same year: only stored periods whose id no longer matches an entry
                            // row are checked, one at a time so each message names its own period.
                            for (Map.Entry<Object, String> periodsEntry : periodsMapDB.entrySet()) {
                                Object periodIdDB = periodsEntry.getKey();
                                String value = periodsEntry.getValue();
                                
                                if (periodIds.contains(periodIdDB)) {
                                    continue;
                                }
                                List<Object> oneList = new ArrayList<>();
                                oneList.add(periodIdDB);
                                String refResult = PeriodUtil.isReferenced(oneList, "bd_period");
                                if (!refResult.isEmpty()) {
                                    // 无法从期间明细分录中删除“%1$s”期，%2$s已被%3$s引用。
                                    addMessage(dataEntity, String.format(ResManager.loadKDString("无法从期间明细分录中删除“%1$s”期，%2$s已被%3$s引用。",
                                        "PeriodSaveOp_2", "fi-bd-opplugin"), value, value, refResult), ErrorLevel.Error);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Copies periodyear into periodyear1 only when periodyear1 is unset (0) and periodyear is not;
     * e.g. 0 and 2024 gives periodyear1 2024, while an existing 2023 is left as is.
     */
    private void fillPeriodYear1(DynamicObject dataEntity) {
        int periodYear1 = dataEntity.getInt("periodyear1");
        int periodYear = dataEntity.getInt("periodyear");
        if (periodYear1 == 0 && periodYear != 0) {
            dataEntity.set("periodyear1", periodYear);
        }
    }

    /**
     * 保存成功后
     *
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //期间明细分录中的期间与期间表中的期间通过期间类型、年度、期间编码关联
        for (DynamicObject dyo : e.getDataEntities()) {
            DynamicObject periodType = dyo.getDynamicObject("group");
            int year = dyo.getInt("periodyear");
            DynamicObjectCollection entry = dyo.getDynamicObjectCollection("period_entry");
            List<DynamicObject> dataEntities = new ArrayList<>(entry.size());
            MainEntityType periodEntityType = EntityMetadataCache.getDataEntityType("bd_period");
            //通过期间类型、年度、期间编码及是否调整期生成id，id生成方式详见 getPkId
            long typeId = (Long) periodType.getPkValue();
            //如果生成方式是自定义并且期间多于一百期, 默认给一千
            int numbersize = "4".equals(periodType.getString("generatetype")) && entry.size() >= 100 ? 1000 : 100;
            for (int i = 0; i < entry.size(); i++) {
                // One new bd_period object is built per entry row, in entry order.
                DynamicObject dynaObj = new DynamicObject(periodEntityType);
                // 计算id
                int periodNum = Integer.parseInt(entry.get(i).get("periodnumber").toString());
                boolean isAdjustPeriod = (boolean) entry.get(i).get("isadjustperiod");
                long pk = PeriodUtil.getPkId(typeId, year, periodNum, isAdjustPeriod);
                // Sets the derived id directly, so a saved period keeps the id the validator
                // computes for the same row on a later save.
                periodEntityType.getPrimaryKey().setValue(dynaObj, pk);
                dynaObj.set(PERIODOUTLINE, dyo.getPkValue());
                dynaObj.set("periodtype", periodType);
                dynaObj.set("periodyear", year);
                dynaObj.set("name", entry.get(i).get("periodname"));
                // The number is year times numbersize plus the period number, with T appended for
                // adjustment periods. Year 2024, period 3 and numbersize 100 give 202403, or the
                // string 202403T. numbersize is 1000 only when generatetype is "4" and the entry
                // has at least 100 rows; then period 120 gives 2024120.
                dynaObj.set("number", isAdjustPeriod ? year * numbersize + periodNum + "T" : year * numbersize + periodNum);
                dynaObj.set("begindate", entry.get(i).get("begindate"));
                dynaObj.set("enddate", entry.get(i).get("enddate"));
                dynaObj.set("periodnumber", entry.get(i).get("periodnumber"));
                dynaObj.set("periodquarter", entry.get(i).get("periodquarter"));
                dynaObj.set("isadjustperiod", isAdjustPeriod);
                dataEntities.add(dynaObj);
            }
            //有期间明细时，删除原有期间表数据后重新保存
            if (!dataEntities.isEmpty()) {
                QFilter qperiodoutline = new QFilter(PERIODOUTLINE, "=", dyo.getPkValue());
                // Deletes all the outline's periods, of any period type, then saves the fresh set,
                // so the stored periods match the entry exactly; with an empty entry nothing is
                // deleted and the old periods stay.
                DeleteServiceHelper.delete("bd_period", new QFilter[] {qperiodoutline});
                SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
            }
        }
    }

}
