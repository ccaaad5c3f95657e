// Stand-in for the Kingdee Cosmic platform (not the platform's code): the host that loads seed data, starts one plug-in
// the way the platform would (task, operation plug-in, form plug-in or Open API class) and prints what it did.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.DataStore;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;

public class CosmicHost {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: host.CosmicHost <seed.json> <call.json>");
            System.exit(2);
        }
        JSONObject out = run(args[0], readJson(args[1]));
        System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect));
    }

    /** Resets the store, loads the seed, runs the call and returns {"result" | "error", "saved"}. */
    public static JSONObject run(String seedPath, JSONObject call) throws IOException {
        loadSeed(readJson(seedPath));
        JSONObject out = new JSONObject(true);
        try {
            out.put("result", toJson(call(call)));
        } catch (Throwable e) {
            Throwable cause = e.getCause() != null && e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            out.put("error", cause.getClass().getSimpleName() + ": " + cause.getMessage());
        } finally {
            ThreadPools.awaitAll();
        }
        out.put("saved", toJson(DataStore.changed()));
        return out;
    }

    static JSONObject readJson(String path) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    static void loadSeed(JSONObject seed) {
        DataStore.reset();
        JSONObject context = seed.getJSONObject("context");
        RequestContext.get().setCurrUserId(context == null ? 0L : context.getLongValue("userId"));
        RequestContext.get().setAccountId(context == null ? "" : context.getString("accountId"));
        for (Map.Entry<String, Object> e : seed.entrySet()) {
            if (!"context".equals(e.getKey())) {
                for (Object record : (JSONArray) e.getValue()) {
                    DataStore.put(toDynamicObject(e.getKey(), (JSONObject) record));
                }
            }
        }
        DataStore.clearChanged();
    }

    private static Object call(JSONObject call) throws Exception {
        Class<?> cls = pluginClass(call.getString("class"));
        Object plugin = cls.getDeclaredConstructor().newInstance();
        if (plugin instanceof AbstractTask) {
            JSONObject params = call.getJSONObject("params");
            ((AbstractTask) plugin).execute(RequestContext.get(), params == null ? new JSONObject() : params);
            return "done";
        }
        if (plugin instanceof AbstractOperationServicePlugIn) {
            return operate((AbstractOperationServicePlugIn) plugin, call);
        }
        if (plugin instanceof AbstractFormPlugin) {
            return FormRunner.run(cls, call);
        }
        return ApiRunner.run(cls, call.getString("method"), call.getJSONObject("body"));
    }

    private static Class<?> pluginClass(String name) throws ClassNotFoundException {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return Class.forName("yrpg.bamp.basedata." + name);
        }
    }

    /** Loads the records, runs the plug-in's events around the operation; an exception is the operation's failure. */
    private static JSONObject operate(AbstractOperationServicePlugIn plugin, JSONObject call) {
        String operation = call.getString("operation");
        String entity = call.getString("entity");
        List<DynamicObject> records = new ArrayList<>();
        for (Object id : call.getJSONArray("ids")) {
            DynamicObject record = DataStore.get(entity, id);
            if (record == null) {
                throw new IllegalArgumentException(entity + " has no record " + id);
            }
            records.add(record);
        }
        DynamicObject[] dataEntities = records.toArray(new DynamicObject[0]);
        JSONObject result = new JSONObject(true);
        try {
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(operation, dataEntities));
            OperationResult done = OperationServiceHelper.executeOperate(operation.startsWith("save") ? "save" : operation,
                    entity, dataEntities);
            result.put("success", done.isSuccess());
            result.put("message", done.getMessage());
            if (done.isSuccess()) {
                plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operation, dataEntities));
            }
        } catch (RuntimeException e) {
            result.put("success", false);
            result.put("message", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return result;
    }

    /** A record from JSON: nested objects are references, arrays entry rows. */
    public static DynamicObject toDynamicObject(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(entity);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                v = toDynamicObject(e.getKey(), (JSONObject) v);
            } else if (v instanceof JSONArray) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(e.getKey()));
                for (Object row : (JSONArray) v) {
                    rows.add(toDynamicObject(e.getKey(), (JSONObject) row));
                }
                v = rows;
            } else if (v instanceof Integer) {
                v = ((Integer) v).longValue();
            }
            obj.set(e.getKey(), v);
        }
        return obj;
    }

    /** DynamicObjects, collections, maps and dates as JSON values; other objects as fastjson sees them. */
    public static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            return toJson(((DynamicObject) value).getValues());
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return json;
        }
        if (value instanceof Iterable) {
            JSONArray array = new JSONArray();
            for (Object item : (Iterable<?>) value) {
                array.add(toJson(item));
            }
            return array;
        }
        if (value instanceof Object[]) {
            return toJson(java.util.Arrays.asList((Object[]) value));
        }
        if (value instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Enum || value instanceof Character) {
            return value;
        }
        Object json = JSON.toJSON(value);
        return json == value ? value.toString() : toJson(json);
    }
}
