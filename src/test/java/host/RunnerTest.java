/*
 * Base of the tests: each test starts on an empty database as the current user 1, and drives the
 * plug-ins the way host.Runner does (JSON steps; fastjson reads single quotes).
 */
package host;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Storage;
import kd.bos.servicehelper.DispatchServiceHelper;

public abstract class RunnerTest {
    @BeforeEach
    void emptyPlatform() {
        Storage.reset();
        DispatchServiceHelper.CALLS.clear();
        RequestContext.login(1L, "Admin");
    }

    /** Stores records with no plug-in, e.g. "{'bos_org': [{'id': 100, 'number': '100'}]}". */
    protected static void seed(String data) {
        Runner.seed(JSON.parseObject(data));
    }

    /** Runs an op step, e.g. "{'op': 'save', 'entity': 'bd_comassist', 'data': [{...}]}". */
    protected static OperationResult op(String step) {
        return Runner.operate(JSON.parseObject(step));
    }

    protected static DynamicObject load(String entity, Object id) {
        return Storage.loadById(EntityMetadataCache.getDataEntityType(entity), id);
    }
}
