// Stand-in for the Kingdee Cosmic platform (not the platform's code): calls the platform's standard Open APIs of an
// entity on the in-memory store: save (the save operation), unaudit, disable and enable.
package kd.bos.openapi.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDException;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.api.result.BaseFilterResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpenApiSdkUtil {

    /**
     * The entity is the path's second-to-last segment, the operation its last: one containing "save" (any case),
     * or ending with "unaudit", "disable" or "enable".
     */
    public static OpenApiResult invoke(String path, Map<String, Object> body, Map<String, Object> headers) {
        List<String> segments = new ArrayList<>();
        for (String s : (path == null ? "" : path).split("/")) {
            if (!s.trim().isEmpty()) {
                segments.add(s.trim());
            }
        }
        if (segments.size() < 2) {
            throw new KDException("Open API path names no entity and operation: " + path);
        }
        String entity = segments.get(segments.size() - 2);
        String operation = segments.get(segments.size() - 1).toLowerCase();
        JSONObject json = body instanceof JSONObject ? (JSONObject) body
                : body == null ? new JSONObject() : new JSONObject(body);
        if (operation.contains("save")) {
            return new OpenApiResult(save(entity, toArray(json.get("data"))));
        }
        if (operation.endsWith("unaudit")) {
            return new OpenApiResult(setStatus(entity, toObject(json.get("data")), "status", "A"));
        }
        if (operation.endsWith("disable")) {
            return new OpenApiResult(setStatus(entity, toObject(json.get("data")), "enable", "0"));
        }
        if (operation.endsWith("enable")) {
            return new OpenApiResult(setStatus(entity, toObject(json.get("data")), "enable", "1"));
        }
        // The platform's OpenApiSdkUtil can call any Open API path, custom ones included, while
        // this stub handles only save, unaudit, disable and enable. It runs them on the in-memory
        // DataStore instead of through an API request, and throws here for any other operation.
        throw new KDException("unsupported Open API operation: " + path);
    }

    private static ApiSaveResult save(String entity, JSONArray items) {
        DynamicObject[] records = new DynamicObject[items.size()];
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = toObject(items.get(i));
            DynamicObject record = null;
            String number = item.getString("number");
            if (number != null && !number.trim().isEmpty()) {
                List<DynamicObject> found = DataStore.find(entity, new QFilter("number", "=", number).toArray());
                record = found.isEmpty() ? null : found.get(0);
            }
            if (record == null) {
                record = new DynamicObject(entity);
                if (!item.containsKey("enable")) {
                    record.set("enable", "1");
                }
            }
            fill(record, item);
            records[i] = record;
        }

        OperationResult operation = SaveServiceHelper.saveOperate(entity, records, OperateOption.create());
        Map<Integer, Set<String>> errors = new LinkedHashMap<>();
        for (ValidateResult validate : operation.getValidateResult().getValidateErrors()) {
            for (OperateErrorInfo error : validate.getAllErrorInfo()) {
                errors.computeIfAbsent(error.getDataEntityIndex(), k -> new LinkedHashSet<>()).add(error.getMessage());
            }
        }

        ApiSaveResult result = new ApiSaveResult();
        int successCount = 0;
        for (int i = 0; i < records.length; i++) {
            ApiSaveItemData itemData = new ApiSaveItemData();
            Object pk = records[i].getPkValue();
            itemData.setId(pk == null || "".equals(pk) ? null : String.valueOf(pk));
            itemData.setNumber(records[i].getString("number"));
            Map<String, Object> keys = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : toObject(items.get(i)).entrySet()) {
                if (!(e.getValue() instanceof Map) && !(e.getValue() instanceof List)) {
                    keys.put(e.getKey(), e.getValue());
                }
            }
            itemData.setKeys(keys);
            Set<String> messages = errors.get(i);
            if (messages == null) {
                itemData.setBillStatus(true);
                successCount++;
            } else {
                ApiSaveRowErrorData rowError = new ApiSaveRowErrorData();
                rowError.setRowMsg(messages);
                itemData.getErrors().add(rowError);
                itemData.setBillStatus(false);
            }
            result.getResult().add(itemData);
        }
        result.setSuccessCount(successCount);
        result.setFailCount(records.length - successCount);
        return result;
    }

    /** Scalars become fields, arrays of objects entry rows (replacing the old ones), objects nested objects. */
    private static void fill(DynamicObject target, JSONObject item) {
        for (Map.Entry<String, Object> e : item.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) {
                DynamicObject nested = new DynamicObject(e.getKey());
                fill(nested, toObject(v));
                target.set(e.getKey(), nested);
            } else if (v instanceof List && isRows((List<?>) v)) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (Object row : (List<?>) v) {
                    fill(rows.addNew(), toObject(row));
                }
            } else if (v instanceof List) {
                target.set(e.getKey(), new ArrayList<Object>((List<?>) v));
            } else {
                target.set(e.getKey(), v);
            }
        }
    }

    private static boolean isRows(List<?> list) {
        for (Object row : list) {
            if (!(row instanceof Map)) {
                return false;
            }
        }
        return true;
    }

    /** {key: [values]}: each value finds the records whose field key (or key less a final "s") equals it. */
    private static BaseFilterResult setStatus(String entity, JSONObject data, String field, String value) {
        BaseFilterResult result = new BaseFilterResult();
        long successCount = 0;
        long failCount = 0;
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String key = e.getKey();
            for (Object wanted : toArray(e.getValue())) {
                List<DynamicObject> found = DataStore.find(entity, new QFilter(key, "=", wanted).toArray());
                if (found.isEmpty() && key.endsWith("s") && key.length() > 1) {
                    String single = key.substring(0, key.length() - 1);
                    found = DataStore.find(entity, new QFilter(single, "=", wanted).toArray());
                }
                if (found.isEmpty()) {
                    BaseFilterItemData item = new BaseFilterItemData();
                    item.setNumber(wanted == null ? null : String.valueOf(wanted));
                    item.getErrors().add("数据不存在：" + key + " = " + wanted);
                    item.setBillStatus(false);
                    result.getResult().add(item);
                    failCount++;
                    continue;
                }
                for (DynamicObject record : found) {
                    record.set(field, value);
                    DataStore.put(record);
                    BaseFilterItemData item = new BaseFilterItemData();
                    item.setId(String.valueOf(record.getPkValue()));
                    item.setNumber(record.getString("number"));
                    item.setBillStatus(true);
                    result.getResult().add(item);
                    successCount++;
                }
            }
        }
        result.setTotalCount(successCount + failCount);
        result.setSuccessCount(successCount);
        result.setFailCount(failCount);
        return result;
    }

    private static JSONArray toArray(Object value) {
        if (isJsonText(value)) {
            value = JSON.parse((String) value);
        }
        if (value == null) {
            return new JSONArray();
        }
        Object json = JSON.toJSON(value);
        if (json instanceof JSONArray) {
            return (JSONArray) json;
        }
        JSONArray single = new JSONArray();
        single.add(json);
        return single;
    }

    private static JSONObject toObject(Object value) {
        if (isJsonText(value)) {
            value = JSON.parse((String) value);
        }
        Object json = value == null ? new JSONObject() : JSON.toJSON(value);
        if (!(json instanceof JSONObject)) {
            throw new KDException("an Open API body item is not an object: " + value);
        }
        return (JSONObject) json;
    }

    private static boolean isJsonText(Object value) {
        if (!(value instanceof String)) {
            return false;
        }
        String text = ((String) value).trim();
        return text.startsWith("[") || text.startsWith("{");
    }
}
