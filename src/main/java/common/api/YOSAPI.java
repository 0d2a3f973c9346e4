/*
 * Registry of interface methods, built by scanning Controller subclasses under restcontroller for
 * @API methods whose apiversion class is named like R$ID<digits>$v<n>. Each match becomes an
 * immutable entry indexed twice, by an "id-version" string and by the version class itself. Both
 * lookups share the class lock with initialize and trigger a scan while the id map is empty, so
 * the first caller pays for it. Calling initialize again clears and rebuilds both maps together.
 */
package common.api;

import common.Controller;
import common.YosException;
import common.annotation.API;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.reflections.Reflections;

/**
 * 接口注册表，接口id及版本取自apiversion类名，如 restcontroller.R$ID10012301$v1
 */
public class YOSAPI {
    private static final HashMap<String, YOSAPI> apiMap = new HashMap<>();
    private static final HashMap<Class, YOSAPI> apiversionMap = new HashMap<>();

    private final long id;
    private final int version;
    private final Method method;
    private final Class clazz;
    private final API api;

    private YOSAPI(long id, int version, Method method, Class clazz) {
        this.id = id;
        this.version = version;
        this.method = method;
        this.clazz = clazz;
        this.api = method.getAnnotation(API.class);
    }

    public static synchronized void initialize() {
        apiMap.clear();
        apiversionMap.clear();
        for (Class<? extends Controller> clazz : new Reflections("restcontroller").getSubTypesOf(Controller.class)) {
            for (Method method : clazz.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(API.class)) {
                    continue;
                }
                Class apiversionClass = method.getAnnotation(API.class).apiversion();
                String apiversion = apiversionClass.getName().toLowerCase();
                if (apiversion.startsWith("restcontroller.r$id") && apiversion.contains("$v")) {
                    // Example: restcontroller.R$ID10012301$v1 has simple name v1, giving version
                    // 1; its lowercased name minus the prefix and "$v1" leaves 10012301 as the id,
                    // keyed as "10012301-1".
                    int version = Integer.parseInt(apiversionClass.getSimpleName().replace("v", ""));
                    long id = Long.parseLong(apiversion.replace("restcontroller.r$id", "").replace("$v" + version, ""));
                    YOSAPI yosapi = new YOSAPI(id, version, method, clazz);
                    // A later method declaring the same version class replaces the earlier entry
                    // in both maps.
                    apiMap.put(id + "-" + version, yosapi);
                    apiversionMap.put(apiversionClass, yosapi);
                }
            }
        }
    }

    public static synchronized YOSAPI getApi(Class apiversion) throws YosException {
        // If the scan finds no matching method, the map stays empty and each lookup scans again.
        if (apiMap.isEmpty()) {
            initialize();
        }
        return apiversionMap.get(apiversion);
    }

    public static synchronized YOSAPI getApi(long id, int version) throws YosException {
        if (apiMap.isEmpty()) {
            initialize();
        }
        return apiMap.get(id + "-" + version);
    }

    public long getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public Method getMethod() {
        return method;
    }

    public Class getClazz() {
        return clazz;
    }

    public API getApi() {
        return api;
    }
}
