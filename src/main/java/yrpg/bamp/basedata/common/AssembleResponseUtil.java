package yrpg.bamp.basedata.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.api.result.BaseFilterResult;

public class AssembleResponseUtil {

    /**
     * Turns each saved row of data into a filter item and appends it to responseData's result
     * list, which is never cleared here. When responseNotnull is true, the counts are added to the
     * totals responseData already holds. Otherwise they replace those totals.
     */
    public static void assembleResult(ApiSaveResult data, BaseFilterResult responseData, boolean responseNotnull) {
        List<ApiSaveItemData> result = data.getResult();
        for (ApiSaveItemData item : result) {
            BaseFilterItemData baseFilterItemData = new BaseFilterItemData();
            baseFilterItemData.setNumber(item.getNumber());
            // The key yrpg_mainid must be present in the row keys, and its value must be a String,
            // or the cast fails.
            baseFilterItemData.setNumber((String) item.getKeys().get("yrpg_mainid"));
            baseFilterItemData.setId(item.getId());
            List<ApiSaveRowErrorData> errors = item.getErrors();
            List<String> curerrors = new ArrayList<>();
            // Each row error becomes one string: its messages are joined with no separator, in the
            // set's iteration order.
            for (ApiSaveRowErrorData errer : errors) {
                StringBuffer sb = new StringBuffer();
                Set<String> rowMsg = errer.getRowMsg();
                for (String err : rowMsg) {
                    sb = sb.append(err);
                }
                curerrors.add(sb.toString());
            }
            baseFilterItemData.setErrors(curerrors);
            // A row counts as successful only when it has no errors; an empty error list is still
            // set on it.
            if (errors.size() > 0) {
                baseFilterItemData.setBillStatus(false);
            } else {
                baseFilterItemData.setBillStatus(true);
            }
            responseData.getResult().add(baseFilterItemData);
        }
        long failCount = data.getFailCount();
        long successCount = data.getSuccessCount();
        if (responseNotnull) {
            responseData.setTotalCount(responseData.getTotalCount() + failCount + successCount);
            responseData.setSuccessCount(responseData.getSuccessCount() + successCount);
            responseData.setFailCount(responseData.getFailCount() + failCount);
        } else {
            responseData.setTotalCount(failCount + successCount);
            responseData.setSuccessCount(successCount);
            responseData.setFailCount(failCount);
        }
    }

    /**
     * Appends one item per record, all with the same status taken from flag. Failed items carry
     * the fixed message that the accounting org code does not exist. The total grows by the array
     * size, and that same size goes to the success count or the fail count. An empty array changes
     * nothing.
     */
    public static void addfreezeResult(JSONArray newfreezeData, BaseFilterResult responseData, boolean flag) {
        for (int i = 0; i < newfreezeData.size(); i++) {
            JSONObject item = newfreezeData.getJSONObject(i);
            BaseFilterItemData baseFilterItemData = new BaseFilterItemData();
            baseFilterItemData.setNumber(item.getString("yrpg_mainid"));
            baseFilterItemData.setBillStatus(flag);
            if (!flag) {
                List<String> curerrors = new ArrayList<>();
                curerrors.add("核算组织编码不存在");
                baseFilterItemData.setErrors(curerrors);
                baseFilterItemData.setNumber(item.getString("yrpg_mainid"));
            }
            responseData.getResult().add(baseFilterItemData);
        }
        responseData.setTotalCount(responseData.getTotalCount() + newfreezeData.size());
        if (flag) {
            responseData.setSuccessCount(responseData.getSuccessCount() + newfreezeData.size());
        } else {
            responseData.setFailCount(responseData.getFailCount() + newfreezeData.size());
        }
    }

    /**
     * Adds one result object per record to resultList. busiDataId is always null, and mdmCode is
     * the record's yrpg_mainid. The message defaults to the success text and is replaced when flag
     * is false.
     */
    public static void addfreezenewResult(JSONArray newfreezeData, List<JSONObject> resultList, boolean flag) {
        for (int i = 0; i < newfreezeData.size(); i++) {
            JSONObject item = newfreezeData.getJSONObject(i);
            BaseFilterItemData baseFilterItemData = new BaseFilterItemData();
            baseFilterItemData.setNumber(item.getString("yrpg_mainid"));
            baseFilterItemData.setBillStatus(flag);
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("busiDataId", null);
            jsonResult.put("mdmCode", item.getString("yrpg_mainid"));
            jsonResult.put("success", flag);
            jsonResult.put("message", "消费该条数据成功！");
            if (!flag) {
                jsonResult.put("message", "核算组织编码不存在");
            }
            resultList.add(jsonResult);
        }
    }
}
