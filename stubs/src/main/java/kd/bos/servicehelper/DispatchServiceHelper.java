/* Stand-in for the platform's service dispatcher: records calls to other applications and answers from registered stand-in services. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

public class DispatchServiceHelper {

    public static final List<Call> CALLS = Collections.synchronizedList(new ArrayList<>());

    private static final Map<String, Function<Object[], Object>> SERVICES = new ConcurrentHashMap<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        record(cloudId, appId, serviceName, methodName, params);
        Function<Object[], Object> impl = SERVICES.get(serviceName + "." + methodName);
        return impl == null ? null : impl.apply(params);
    }

    /** Makes a stand-in service answer the calls of that service and method. */
    public static void register(String serviceName, String methodName, Function<Object[], Object> impl) {
        SERVICES.put(serviceName + "." + methodName, impl);
    }

    public static void record(String cloud, String app, String service, String method, Object... args) {
        CALLS.add(new Call(cloud, app, service, method, args));
    }

    public static class Call {
        public final String cloud;
        public final String app;
        public final String service;
        public final String method;
        public final Object[] args;

        Call(String cloud, String app, String service, String method, Object[] args) {
            this.cloud = cloud;
            this.app = app;
            this.service = service;
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(cloud + "/" + app + "/" + service + "." + method + "[");
            for (int i = 0; args != null && i < args.length; i++) {
                sb.append(i > 0 ? ", " : "").append(args[i] instanceof String ? args[i] : JSON.toJSONString(args[i]));
            }
            return sb.append("]").toString();
        }
    }
}
