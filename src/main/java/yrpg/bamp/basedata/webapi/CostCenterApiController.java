/*
 * Receives a batch of cost center records as a JSON array string and sorts each record by three
 * things: whether its accounting organization exists, whether its number is already stored, and
 * its current enable status. It then forwards the groups to the platform's own cost center OpenAPI
 * endpoints for disabling, enabling and saving. The outcome of each record from those calls is
 * gathered into one mdMappings list, together with success and failure counts. Enabling runs
 * before the save of the same records, so only records that were re-enabled are updated. Records
 * that need no call are reported through AssembleResponseUtil.
 */
package yrpg.bamp.basedata.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.api.result.BaseFilterResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import yrpg.bamp.basedata.common.ApiReqModel;
import yrpg.bamp.basedata.common.AssembleResponseUtil;

/**
 * 成本中心数据调度接口类
 */

@ApiController(value = "CommonBill", desc = "统一url入口")
public class CostCenterApiController {
    @ApiPostMapping("costCenterURLApiHandler")//openapi的接口路由，和controller里接口方法名区分开来
    public CustomApiResult<Object> costCenterApiHandler(@Valid @ApiParam(value = "入口参数")ApiReqModel reqModel) {

        // Collects one JSON result per record from every branch below, and becomes mdMappings in
        // the response.
        List<JSONObject> resultList = new ArrayList<>();                     //返回调度结果
        String reqdata = reqModel.getData();
        // The request data must hold a JSON array string, and each element carries number,
        // isfreeze, accountorg_number and an entryentity array.
        JSONArray dataArray = JSONObject.parseArray(reqdata);                //获取多个成本中心数据集合

        JSONObject saveDataJson = new JSONObject();                          //保存类成本中心数据
        JSONObject freezeDataJson = new JSONObject();                        //冻结类成本中心数据
        JSONObject unfreezeDataJson = new JSONObject();                      //反冻结类成本中心数据
        // Request body for the save that follows re-enabling; it wraps the records that survived
        // the enable step.
        JSONObject unfreezeUpdateDataJson = new JSONObject();

        JSONArray costcenterData = new JSONArray();                       //保存
        JSONArray freezeNums = new JSONArray();                            //冻结
        JSONArray unfreezeNums = new JSONArray();                          //反冻结
        // Full records for the numbers in unfreezeNums, kept so that they can be saved after
        // enabling.
        JSONArray unfreezeData = new JSONArray();                         //反冻结更新

        //冻结/反冻结编号请求体
        JSONObject freezeNumsJson = new JSONObject();
        JSONObject unfreezeNumsJson = new JSONObject();

        List<String> mainids = new ArrayList<>();                        //保存成本中心的mainid
        Map<String, JSONArray> costMap = new HashMap<String, JSONArray>(); //保存成本中心mainid对应的行数据
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject jsonObject = dataArray.getJSONObject(i);       //获取每个成本中心对象
            String number = jsonObject.getString("number");//获取编号
            JSONArray entryentity = jsonObject.getJSONArray("entryentity");//获取子表
            costMap.put(number, entryentity);
            mainids.add(number);
        }

        // Loads every stored cost center with no filter, so the status map below covers all
        // numbers with one query instead of one query per record.
        DynamicObjectCollection costcenters =QueryServiceHelper.query("bos_costcenter","number,yrpg_mainid,enable", new QFilter[]{});
        Map<String, String> costcenterStatusMap = new HashMap<>();   //所有的成本中心状态
        Map<String, String> costcenterNumMap = new HashMap<>();         //所有的成本中心流水号
        for (DynamicObject costcenter:costcenters){
            // The enable value is read as a string, and the classification below treats 1 as
            // enabled and 0 as disabled.
            costcenterStatusMap.put(costcenter.getString("number"),costcenter.getString("enable"));
            costcenterNumMap.put(costcenter.getString("number"),costcenter.getString("yrpg_mainid"));
        }

        //按照状态进行数据的分类存储
        JSONArray newfreezeData = new JSONArray();       //停用且是新加的（或已停用的）成本中心
        JSONArray orgNumerrData = new JSONArray();       //组织不存在的
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject jsonObject = dataArray.getJSONObject(i);
            String number = jsonObject.getString("number");
            // isfreeze is unboxed to a primitive, so each record must carry it.
            boolean isfreeze = jsonObject.getBoolean("isfreeze");
            String accountorg_number = jsonObject.getString("accountorg_number");

            // The accounting organization is matched on the admin org field yrpg_companynum, not
            // on its number.
            QFilter comFilter = new QFilter("yrpg_companynum", "=", accountorg_number);
            // 编号查询
            DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_adminorg",
                    "id", new QFilter[] { comFilter });

            // Records whose organization is not found are sent to no endpoint and are later
            // reported as failures.
            if (company == null){
                orgNumerrData.add(jsonObject);
            }else{
                // Classification by stored status and requested freeze flag works as follows. A
                // new, frozen record goes to newfreezeData without saving. A new, active record is
                // saved. An enabled, active record is saved as an update. An enabled, frozen
                // record is disabled. A disabled, active record is enabled and then saved. A
                // disabled, frozen record is reported like a new frozen one. An enable value other
                // than 1 or 0 matches no branch, and that record gets no result entry.
                if(costcenterStatusMap.get(number) == null && isfreeze){
                    newfreezeData.add(jsonObject);
                }else if(costcenterStatusMap.get(number) == null){
                    costcenterData.add(jsonObject);
                }else if((!isfreeze) && costcenterStatusMap.get(number).equals("1")){
                    costcenterData.add(jsonObject);
                }else if(costcenterStatusMap.get(number).equals("1") && isfreeze){
                    freezeNums.add(number);
                }else if(costcenterStatusMap.get(number).equals("0") && !isfreeze){
                    unfreezeNums.add(number);
                    unfreezeData.add(jsonObject);
                }else if(costcenterStatusMap.get(number).equals("0") && isfreeze){
                    newfreezeData.add(jsonObject);      //已停用的，同停用新加的一样返回
                }
            }
        }

        // Running totals across all branches, used only in the summary message.
        int falseNum = 0;
        int successNum = 0;
        //冻结流程,不保存调用webapi  /v2/yrpg/basedata/bos_costcenter/costcenterDisable
        if (freezeNums.size() > 0) {
            // The disable endpoint receives only the numbers, under the key yrpg_mainids, wrapped
            // in a data object.
            freezeNumsJson.put("yrpg_mainids",freezeNums);
            freezeDataJson.put("data",freezeNumsJson);
            OpenApiResult adminfreeze = OpenApiSdkUtil.invoke("/v2/yrpg/basedata/bos_costcenter/costcenterDisable", freezeDataJson, new HashMap<>());
            BaseFilterResult data = (BaseFilterResult)adminfreeze.getData();
            List<BaseFilterItemData> result = data.getResult();
            for (BaseFilterItemData item : result) {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put("busiDataId",item.getId());
                jsonResult.put("mdmCode", item.getNumber());
                // Success means the item came back with an empty error list, and only the first
                // error text becomes the message.
                jsonResult.put("success",item.getErrors().size() == 0);
                String errorList;
                if(item.getErrors().size() != 0){
                    errorList = item.getErrors().get(0);
                    jsonResult.put("message",errorList);
                    falseNum++;
                }else{
                    jsonResult.put("message","消费该条数据成功！");
                    successNum++;
                }
                resultList.add(jsonResult);
            }
        }
        //反冻结流程，先调反冻结/v2/yrpg/basedata/bos_costcenter/costcenterEnable 再调保存/v2/yrpg/basedata/bos_costcenter/costcenterSave
        if(unfreezeNums.size() > 0){
            unfreezeNumsJson.put("yrpg_mainids",unfreezeNums);
            unfreezeDataJson.put("data",unfreezeNumsJson);
            OpenApiResult adminenable = OpenApiSdkUtil.invoke("/v2/yrpg/basedata/bos_costcenter/costcenterEnable", unfreezeDataJson, new HashMap<>());
            //反冻结失败的按失败返回，不再保存
            for (BaseFilterItemData item : ((BaseFilterResult)adminenable.getData()).getResult()) {
                if(item.getErrors().size() != 0){
                    JSONObject jsonResult = new JSONObject();
                    jsonResult.put("busiDataId",item.getId());
                    jsonResult.put("mdmCode", item.getNumber());
                    jsonResult.put("success",false);
                    jsonResult.put("message",item.getErrors().get(0));
                    falseNum++;
                    resultList.add(jsonResult);
                    // Drops the failed record from the save list by matching its number against
                    // the item number, so it is reported once as a failure and not saved.
                    unfreezeData.removeIf(o -> ((JSONObject)o).getString("number").equals(item.getNumber()));
                }
            }
            unfreezeUpdateDataJson.put("data",unfreezeData);
            OpenApiResult adminsave = OpenApiSdkUtil.invoke("/v2/yrpg/basedata/bos_costcenter/costcenterSave", unfreezeUpdateDataJson, new HashMap<>());
            ApiSaveResult data = (ApiSaveResult)adminsave.getData();
            List<ApiSaveItemData> result = data.getResult();
            for (ApiSaveItemData item : result) {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put("busiDataId",item.getId());
                // mdmCode comes from the yrpg_mainid key of the saved item rather than from a
                // number field.
                jsonResult.put("mdmCode", item.getKeys().get("yrpg_mainid"));
                jsonResult.put("success",item.getErrors().size() == 0);
                String errorList;
                if(item.getErrors().size() != 0) {
                    errorList = "";
                    for (ApiSaveRowErrorData temp:item.getErrors()){
                        // All row error messages are joined with no separator; for example, two
                        // errors A and B give the message AB.
                        errorList = errorList + temp.getRowMsg().toString();
                    }
                    jsonResult.put("message",errorList);    //错误信息
                    falseNum++;
                }else{
                    jsonResult.put("message","消费该条数据成功！");
                    successNum++;
                }
                resultList.add(jsonResult);
            }
        }

        //保存（更新）
        if (costcenterData.size() > 0) {
            saveDataJson.put("data",costcenterData);
            // Covers both new cost centers and updates of enabled ones, and the save endpoint
            // receives the full records under data.
            OpenApiResult adminsave = OpenApiSdkUtil.invoke("/v2/yrpg/basedata/bos_costcenter/costcenterSave", saveDataJson, new HashMap<>());
            ApiSaveResult data = (ApiSaveResult)adminsave.getData();
            List<ApiSaveItemData> result = data.getResult();
            for (ApiSaveItemData item : result) {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put("busiDataId",item.getId());
                jsonResult.put("mdmCode", item.getKeys().get("yrpg_mainid"));
                jsonResult.put("success",item.getErrors().size() == 0);
                String errorList;
                if(item.getErrors().size() != 0){
                    errorList = "";
                    for (ApiSaveRowErrorData temp:item.getErrors()){
                        errorList = errorList + temp.getRowMsg().toString();
                    }
                    jsonResult.put("message",errorList);
                    falseNum++;
                }else{
                    jsonResult.put("message","消费该条数据成功！");
                    successNum++;
                }

                resultList.add(jsonResult);
            }
        }

        //停用和不新增保存返回结果
        if(newfreezeData.size()>0){
            // Records that need no platform call are handed over with the flag true and counted as
            // successes without any save.
            AssembleResponseUtil.addfreezenewResult(newfreezeData,resultList,true);
            successNum += newfreezeData.size();
        }
        if(orgNumerrData.size()>0){
            // Records with a missing organization use the same helper with the flag false and
            // count as failures.
            AssembleResponseUtil.addfreezenewResult(orgNumerrData,resultList,false);
            falseNum += orgNumerrData.size();
        }

        JSONObject resultJson = new JSONObject();
        resultJson.put("mdMappings",resultList);
        // The top-level success is always true, and the outcome of each record appears only in
        // mdMappings and the counts. For example, 4 saved, 1 failed save and 2 new frozen records
        // give 本次主表装载成功6 条,失败 1 条.
        resultJson.put("success",true);
        resultJson.put("message","本次主表装载成功" + successNum + " 条," + "失败 " + falseNum + " 条");
        return CustomApiResult.success(resultJson);
    }
}
