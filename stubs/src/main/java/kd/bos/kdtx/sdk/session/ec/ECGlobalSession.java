/* Stand-in for the platform's distributed-transaction session: records each registered service call. */
package kd.bos.kdtx.sdk.session.ec;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ECGlobalSession {

    private static volatile String name;

    public static void begin(String txName, DBRoute route, boolean async) {
        name = txName;
    }

    public static void setBusinessType(String businessType) {
    }

    public static void setAsync(boolean async) {
    }

    public static void register(String cloudId, String appId, String serviceName, CommonParam param) {
        DispatchServiceHelper.record(cloudId, appId, serviceName, name, JSON.parse(JSON.toJSONString(param))); // as sent: the caller may change it later
    }
}
