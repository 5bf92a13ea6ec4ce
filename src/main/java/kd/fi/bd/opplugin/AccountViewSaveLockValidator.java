/*
 * Takes a network mutex for each account being saved, keyed by use org, account table and number,
 * and reports an error on each entity whose key could not be locked. validate calls doLock once
 * for the batch. doLock builds one request per entity, requests all locks in one batch call and
 * copies every result into the constructor's map. It turns each failure into a message naming the
 * holder when known. generateLockKey is used both to request and to match results back, so the
 * keys agree.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>会计科目-保存校验</p>
 * 同一组织、同一科目表下的同一科目编码，不能同时保存
 */
public class AccountViewSaveLockValidator extends AbstractValidator {
    /**
     * Supplied by the caller and filled with every lock key and whether it was acquired, so the
     * caller sees the outcome after validation.
     */
    private final Map<String, Boolean> networkMutexLocks;

    public AccountViewSaveLockValidator(Map<String, Boolean> dimensionLocks) {
        networkMutexLocks = dimensionLocks;
        setOperationName(ResManager.loadKDString("保存", "AccountViewSaveLockValidator_0", "fi-bd-opplugin"));
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        //加锁维度
        Map<String, String> failLockMsg = doLock(dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject account = dataEntity.getDataEntity();
            // The key is built the same way as in getLockGroupInfo; entities sharing a key get the
            // same message.
            String lockKey = generateLockKey(account);
            //加锁未成功
            String lockMsg = failLockMsg.get(lockKey);
            if (lockMsg != null) {
                addMessage(dataEntity, lockMsg, ErrorLevel.Error);
            }
        }
    }

    /**
     * 校验加锁做分组加锁
     *
     * @param dataEntities 数据包
     * @return 加锁失败的锁键及提示信息
     */
    private Map<String, String> doLock(ExtendedDataEntity[] dataEntities) {
        List<Map<String, Object>> mutexRequireList = getLockGroupInfo(dataEntities);

        //请求后加锁结果
        Map<String, String> failLockMsg = new HashMap<>(8);
        Map<Long, String> userMap = new HashMap<>(4);

        //请求加锁
        try (DataMutex dataMutex = DataMutex.create()) {
            //请求加锁
            Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
            // All results, successes included, go into the caller's map before failures are
            // examined.
            networkMutexLocks.putAll(mutexResult);
            for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                String objId = mutexItem.getKey();
                //加锁结果
                Boolean ret = mutexItem.getValue();
                if (!ret) {
                    // For a failed key the holder's details are read from the same group and
                    // entity used in the request.
                    Map<String, String> lockInfo = dataMutex.getLockInfo(objId, "default_netctrl", "bd_accountview");
                    StringBuilder sb = new StringBuilder();
                    if (lockInfo != null) {
                        Long userid = Long.valueOf(lockInfo.get("userid"));
                        // userMap keeps names already looked up in this call, so several keys held
                        // by one user load that user only once.
                        if(Objects.isNull(userMap.get(userid))){
                            DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userid, "bos_user", "name");
                            if(userObj != null){
                                userMap.put(userid,userObj.getString("name"));
                            }
                        }
                        sb.append(userMap.get(userid) + ResManager.loadKDString("正在操作当前数据，请稍后再试。", "AccountViewSaveLockValidator_1", "fi-bd-opplugin"));
                    } else {
                        // Without lock information the message names no one.
                        sb.append(ResManager.loadKDString("当前数据正在被操作，请稍后再试。", "AccountViewSaveLockValidator_2", "fi-bd-opplugin"));
                    }
                    failLockMsg.put(objId, sb.toString());
                }
            }
        } catch (Exception e) {
            // Any exception while requesting locks or building messages is rethrown as a
            // KDException with code MUTEX_REQUIRE_ERROR and the cause's message, ending validation
            // for the whole batch.
            throw new KDException(e, new ErrorCode("MUTEX_REQUIRE_ERROR", ResManager.loadKDString("申请数据对象互斥锁出错：%s。", "AccountViewSaveLockValidator_3", "fi-bd-opplugin", e.getMessage())));
        }

        return failLockMsg;
    }

    /**
     * 根据组织+科目表+科目生成锁的颗粒度，通过request的方式提高并发性
     *
     * @param dataEntities 数据包
     * @return 加锁请求参数
     */
    private List<Map<String, Object>> getLockGroupInfo(ExtendedDataEntity[] dataEntities) {
        //加锁请求参数
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject account = dataEntity.getDataEntity();
            String lockKey = generateLockKey(account);
            Map<String, Object> requireParam = new HashMap<>(8);
            requireParam.put("dataObjId", lockKey);
            // Every request uses group default_netctrl, entity bd_accountview, operation save and
            // strict mode; only dataObjId varies.
            requireParam.put("groupId", "default_netctrl");
            requireParam.put("entityKey", "bd_accountview");
            requireParam.put("operationKey", "save");
            requireParam.put("isStrict", true);
            mutexRequireList.add(requireParam);
        }
        return mutexRequireList;
    }

    private String generateLockKey(DynamicObject account) {
        // Example: useorg 100, table 200 and number 1001 give AccountViewSave_100_200_1001; the
        // use org, not the creating org, is part of the key.
        long useOrgId = account.getLong("useorg_id");
        String number = account.getString("number");
        long accountTableId = account.getLong("accounttable_id");
        return "AccountViewSave" + "_" + useOrgId + "_" + accountTableId + "_" + number;
    }
}
