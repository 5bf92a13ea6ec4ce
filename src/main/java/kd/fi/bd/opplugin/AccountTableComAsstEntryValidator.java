/*
 * Validates the common-dimension entries (comassistentry) of account tables being saved. It first
 * takes a distributed lock for each distinct dimension combination, records it in the
 * dimensionLocks map supplied by the caller, and flags every entity whose combination is already
 * locked. Each entity is then checked: among entries marked for reciprocal accounting, the lowest
 * seq must be 1. When that passes and the table has two or more dimensions, its set of dimension
 * keys is compared with every other account table in the database. An error is raised when the
 * same set appears there in a different order.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <h2>校验包含公共维度是否已经存在</h2>
 *
 */
public class AccountTableComAsstEntryValidator extends AbstractValidator {


    /**
     * Supplied and kept by the caller; keys come from generateLockKey. This validator only adds
     * locks it acquired and never removes or releases any.
     */
    private final Map<String, DLock> dimensionLocks;

    /**
     * 基础资料类型
     */
    private static final String BASE_DATA_TYPE = "1";

    /**
     * 辅助资料类型
     */
    private static final String ASSISTANT_DATA_TYPE = "2";

    /**
     * 辅助资料维度键中的值来源前缀，后接辅助资料分组id
     */
    private static final String ASSISTANT_DATA_PREFIX = "bos_assistantdata_detail_";

    public AccountTableComAsstEntryValidator(Map<String, DLock> dimensionLocks) {
        this.dimensionLocks = dimensionLocks;
        // The operation name is the localized "save" resource.
        setOperationName(ResManager.loadKDString("保存", "AccountTableComAsstEntryValidator_0", "fi-bd-opplugin"));
    }

    @Override
    public void validate() {
        // Locking runs before any check. A lock failure adds an error but does not skip the later
        // checks, so one entity can collect several messages.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 加锁处理
        doLock(dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection comAssistEntry = dataEntity.getDataEntity().getDynamicObjectCollection("comassistentry");
            Optional<String> reciprocalCheckRes = checkReciprocalCommAssist(comAssistEntry);
            // The order comparison against the database runs only when the reciprocal check
            // passes.
            if (reciprocalCheckRes.isPresent()) {
                this.addMessage(dataEntity, reciprocalCheckRes.get(), ErrorLevel.Error);
            } else {
                // 检查公共维度组合顺序是否与已有科目表一致
                Optional<String> checkRes = checkCommAssistGroupExist(dataEntity.getDataEntity());
                if (checkRes.isPresent()) {
                    this.addMessage(dataEntity, checkRes.get(), ErrorLevel.Error);
                }
            }
        }
    }


    /**
     * 校验往来核算顺序
     *
     * @param commAssistEntryDyCollection 辅助核算分录
     */
    protected Optional<String> checkReciprocalCommAssist(DynamicObjectCollection commAssistEntryDyCollection) {
        // An empty collection passes. Otherwise the seqs of entries with accheck set are sorted,
        // and the smallest must be 1. For example, if only the entry with seq 2 is marked, the
        // list is [2] and an error is returned; if seq 1 is marked, the check passes.
        if (CollectionUtils.isEmpty(commAssistEntryDyCollection)) {
            return Optional.empty();
        }
        // 往来核算的维度
        List<Integer> reciprocalCommAssists = commAssistEntryDyCollection.stream()
                .filter(x -> x.getBoolean("accheck"))
                .map(x -> x.getInt("seq")).sorted()
                .collect(Collectors.toList());
        if (reciprocalCommAssists.isEmpty()) {
            return Optional.empty();
        }
        if (reciprocalCommAssists.get(0) > 1) {
            return Optional.of(ResManager.loadKDString("第一个公共维度不是往来核算维度，不允许单独设置第二个公共维度为往来核算。", "AccountTableComAsstEntryValidator_3", "fi-bd-opplugin"));
        }
        return Optional.empty();
    }

    /**
     * Looks for another account table with the same set of dimensions but a different order.
     * Tables with fewer than two entries return empty straight away.
     */
    private Optional<String> checkCommAssistGroupExist(DynamicObject accountTableDy) {
        long accountTableId = accountTableDy.getLong("id");
        DynamicObjectCollection commAssistEntryDyCollection = accountTableDy.getDynamicObjectCollection("comassistentry");
        // 少于两个公共维度时无需校验顺序
        if (commAssistEntryDyCollection.isEmpty() || commAssistEntryDyCollection.size() == 1) {
            return Optional.empty();
        }
        // 统计本账簿的公共维度, key: 公共维度_资料, value: seq
        Map<String, Integer> commAssistIdToSeqMap = new HashMap<>(8);
        for (DynamicObject dynamicObject : commAssistEntryDyCollection) {
            String comassistnumber = dynamicObject.getString("comassistnumber");
            String valueSourceType = dynamicObject.getString("valuesourcetype");

            String entityId = "";
            // Base-data dimensions use the value source number, and assistant-data dimensions use
            // bos_assistantdata_detail_ plus the group id. Any other type leaves entityId empty.
            // Duplicate keys keep the last seq.
            if (BASE_DATA_TYPE.equals(valueSourceType)) {
                entityId = dynamicObject.getString("valuesource.number");
            } else if (ASSISTANT_DATA_TYPE.equals(valueSourceType)) {
                long groupId = dynamicObject.getLong("assistantvaluesource.id");
                entityId = ASSISTANT_DATA_PREFIX + groupId;
            }
            int seq = dynamicObject.getInt("seq");
            commAssistIdToSeqMap.put(comassistnumber + "_" + entityId, seq);
        }

        // 查询数据库账簿的公共维度，key:科目表id, value: (key:辅助属性id, value:顺序)
        Map<Long, Map<String, Integer>> groupEntryInfoMap = getDBTableComAssistInfo(accountTableId);
        // Sorting the keys before joining them with commas gives a signature that ignores order.
        // For example, keys B_x and A_y both give "A_y,B_x".
        List<String> comAssistIds = new ArrayList<>(commAssistIdToSeqMap.keySet());
        // 按comAssistid排序后拼接成一个字符串，用于后续比较排序是否一致
        comAssistIds.sort((a, b) -> a.compareTo(b));
        String entryItems = comAssistIds.stream().map(Object::toString).collect(Collectors.joining(","));

        for (Map.Entry<Long, Map<String, Integer>> entryInfo : groupEntryInfoMap.entrySet()) {
            // key是辅助属性id，value是顺序
            Map<String, Integer> existGroupIds = entryInfo.getValue();
            // 当前表中只有主键没有分录，这种不用比较顺序
            List<String> dbComAsstIds = new ArrayList<>(existGroupIds.keySet());
            // Tables with no dimension rows in the query result are skipped.
            if (CollectionUtils.isEmpty(dbComAsstIds)) {
                continue;
            }
            // 按comAssistid排序后拼接成一个字符串
            dbComAsstIds.sort((a, b) -> a.compareTo(b));
            String dbEntryItems = dbComAsstIds.stream().map(Object::toString).collect(Collectors.joining(","));
            // 公共维度的组合相同，但是顺序不同，则提示校验
            if (dbEntryItems.equals(entryItems)) {
                for (Map.Entry<String, Integer> existCommAssistInfo : existGroupIds.entrySet()) {
                    // 库里查出来的id和seq，和界面输入的相同公共维度进行比较顺序是否一致
                    String comAssistId = existCommAssistInfo.getKey();
                    int seq = existCommAssistInfo.getValue();

                    // Because both key sets are equal, the lookup always finds a value. The first
                    // seq mismatch returns an error naming that table, and the remaining tables
                    // are not checked.
                    if (commAssistIdToSeqMap.get(comAssistId) != seq) {
                        // 库里查出来的组，其中有一个公共维度顺序不同，则提示
                        String tableNumber = accountTableDy.getString("number");
                        return buildErrMessage(tableNumber, commAssistEntryDyCollection, entryInfo.getKey());
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Loads the conflicting table's number from the cache by its id, then formats the message with
     * both tables' numbers and the two name orders.
     */
    private Optional<String> buildErrMessage(String tableNumber, DynamicObjectCollection commAssistEntryDyCollection, long accountTableId) {

        String[] comAssistName = getComAssistName(commAssistEntryDyCollection);

        DynamicObject dbAccountTable = BusinessDataServiceHelper.loadSingleFromCache(accountTableId,
                "bd_accounttable", "number");
        String errMessage = ResManager.loadKDString("科目表“%1$s”的公共维度组合顺序“%2$s”与已有科目表“%3$s”的顺序“%4$s”不同，请调整为一致顺序后保存。",
                "AccountTableComAsstEntryValidator_1", "fi-bd-opplugin",
                tableNumber, comAssistName[0], dbAccountTable.getString("number"), comAssistName[1]);

        return Optional.of(errMessage);

    }

    /**
     * Reads only the first two entries, so at least two are required; checkCommAssistGroupExist
     * ensures this. Each name comes from valuesource, or from assistantvaluesource.name when
     * valuesource is null. The method returns "first+second" and "second+first".
     */
    protected String[] getComAssistName(DynamicObjectCollection commAssistEntryDyCollection) {
        DynamicObject comassistEntry1 = commAssistEntryDyCollection.get(0);
        DynamicObject valuesource1 = comassistEntry1.getDynamicObject("valuesource");
        String comAssistName1 = valuesource1 == null ?
                comassistEntry1.getString("assistantvaluesource.name") : valuesource1.getString("name");
        DynamicObject comassistEntry2 = commAssistEntryDyCollection.get(1);
        DynamicObject valuesource2 = comassistEntry2.getDynamicObject("valuesource");
        String comAssistName2 = valuesource2 == null ?
                comassistEntry2.getString("assistantvaluesource.name") : valuesource2.getString("name");
        String comAssistNameGroup1 = comAssistName1 + "+" + comAssistName2;
        String comAssistNameGroup2 = comAssistName2 + "+" + comAssistName1;
        return new String[]{comAssistNameGroup1, comAssistNameGroup2};
    }

    /**
     * Self-joins the entry table on fid, excluding the table being saved, and reads the columns
     * from alias a. Rows are grouped by fid into a map of key to seq. Because of the join, each
     * row of a appears once for every row of b with the same fid; the repeats write the same key
     * and seq again, so each table ends up with one map entry per dimension.
     */
    private Map<Long, Map<String, Integer>> getDBTableComAssistInfo(long accountTableId) {

        SqlBuilder sql = new SqlBuilder();
        // 校验的是a表的数据
        sql.append("select a.fid,a.fcomassistnumber,a.fvaluesourceid, a.fassistanttypeid,a.fseq ");
        sql.append(" from t_bd_comassistentry a inner join t_bd_comassistentry b ");
        // 取 a 的公共维度
        sql.append("on a.fid = b.fid where b.fid != ? ", accountTableId);

        Map<Long, Map<String, Integer>> groupEntryInfoMap = new HashMap<>(8);
        // The query is routed to the fi database, and try-with-resources closes the DataSet.
        try (DataSet dataSet = DB.queryDataSet("getDBTableComAssistInfo", DBRoute.of("fi"), sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long id = row.getLong("fid");
                String comAssistNumber = row.getString("fcomassistnumber");
                String valueSource = row.getString("fvaluesourceid");
                if (StringUtils.isBlank(valueSource)) {
                    // When the value source id is blank, the assistant type id is used in the key
                    // instead, with the prefix the saved record's key has.
                    valueSource = ASSISTANT_DATA_PREFIX + row.getLong("fassistanttypeid");
                }
                // 这里以部门为例，部门可能是基础资料也可能是辅助资料，所以要加上valueSource，不然分不清
                String groupKey = comAssistNumber + "_" + valueSource;
                groupEntryInfoMap.computeIfAbsent(id, x -> new HashMap<>(8)).put(groupKey, row.getInteger("fseq"));
            }
        }
        return groupEntryInfoMap;

    }

    /**
     * <h2>对保存相同的公共维度组合做加锁操作</h2>
     *
     * @param dataEntities 数据实体
     */
    protected void doLock(ExtendedDataEntity[] dataEntities) {
        // 相同公共维度组合对应的数据实体
        Map<String, Set<ExtendedDataEntity>> comAssGroupToDataEntityMap = new HashMap<>(8);
        // Entities with no common-dimension entries are skipped and never locked. The others are
        // grouped by lock key, so entities in one batch that share a combination share one lock
        // and do not flag each other.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject accountTableDy = dataEntity.getDataEntity();
            DynamicObjectCollection comAssistEntry = accountTableDy.getDynamicObjectCollection("comassistentry");
            if (comAssistEntry.isEmpty()) {
                continue;
            }
            String lockKey = generateLockKey(comAssistEntry);
            comAssGroupToDataEntityMap.computeIfAbsent(lockKey, x -> new HashSet<>(8)).add(dataEntity);
        }
        for (Map.Entry<String, Set<ExtendedDataEntity>> entry : comAssGroupToDataEntityMap.entrySet()) {
            String key = entry.getKey();
            // If the key is not in the shared map, a fast-mode tryLock is tried; on success the
            // lock is stored. On failure, or when the key is already in the map from an earlier
            // call, every entity in the group is flagged.
            if (!dimensionLocks.containsKey(key)) {
                DLock lock = DLock.create(key).fastMode();
                if (lock.tryLock()) {
                    dimensionLocks.put(key, lock);
                } else {
                    buildErrMess(entry, lock.getLockUserId());
                }
            } else {
                buildErrMess(entry, RequestContext.get().getCurrUserId());
            }
        }
    }

    private void buildErrMess(Map.Entry<String, Set<ExtendedDataEntity>> entry, Long userId) {
        // The placeholder is filled with the name of the user holding the lock.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "name");
        String errMess = ResManager.loadKDString("“%s”正在保存相同公共维度的组合，请稍后再试。",
                "AccountTableComAsstEntryValidator_2", "fi-bd-opplugin", user == null ? String.valueOf(userId) : user.getString("name"));
        entry.getValue().forEach(x -> this.addMessage(x, errMess, ErrorLevel.Error));
    }

    /**
     * Builds a lock key from each entry as comassistnumber_valuesource, sorted and joined with "_",
     * so the same dimensions in a different order give the same key. The
     * assistantvaluesource id is used when the value source number is null. For example, entries
     * (D1, number a) and (D2, id 5) give D1_a_D2_5.
     */
    private String generateLockKey(DynamicObjectCollection entries) {

        List<String> comAsstinfos = new ArrayList<>(1);
        for (DynamicObject dynamicObject : entries) {
            String comassistnumber = dynamicObject.getString("comassistnumber");
            String valuesource = dynamicObject.getString("valuesource.number");
            if (valuesource == null) {
                valuesource = String.valueOf(dynamicObject.getLong("assistantvaluesource.id"));
            }
            comAsstinfos.add(comassistnumber + "_" + valuesource);
        }

        comAsstinfos.sort(null);
        return String.join("_", comAsstinfos);
    }
}
