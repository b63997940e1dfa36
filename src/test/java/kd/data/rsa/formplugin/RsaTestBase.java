/*
 * Base for these tests. Before each test it empties the in-memory data store and the app cache,
 * then saves a root organization and a superuser and logs in as them. Every test therefore starts
 * from the same data, and cached progress from an earlier test cannot leak in.
 */
package kd.data.rsa.formplugin;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.Host;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试基类：清空内存数据，建立根组织与超级用户并登录
 */
public abstract class RsaTestBase {

    protected long rootOrgId;
    protected long userId;

    @BeforeEach
    void resetPlatform() {
        MemoryStore.clear();
        AppCache.clearAll();
        rootOrgId = save("bos_org", "number", "root", "name", "总部");
        userId = save("bos_user", "number", "admin", "name", "管理员", "issuperuser", true);
        Host.login(userId, rootOrgId);
    }

    /** 按 key/value 对新建并保存一条数据，返回主键 */
    protected static long save(String entity, Object... keyValues) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments alternate field name and value. An odd count fails on the last name, and each
        // name must be a String.
        for (int i = 0; i < keyValues.length; i += 2) {
            dy.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{dy});
        return (Long) dy.getPkValue();
    }

    protected static DynamicObject load(long pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }
}
