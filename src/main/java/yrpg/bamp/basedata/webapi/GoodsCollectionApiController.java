/*
 * Takes a batch of goods-collection records as a JSON array string and matches each record's
 * enable flag against the flag stored for the same yrpg_mdm_code in the yrpg_goods_collection
 * entity. From that comparison, each record goes into a save, enable, disable, skip or
 * missing-code group. Each non-empty group is sent to its own open API operation through
 * OpenApiSdkUtil.invoke, and formatRetValue turns each operation's result into per-record mapping
 * entries and collects the codes that succeeded. Enabled records are saved only after the enable
 * call, and the overall outcome comes from comparing the success count with the batch size.
 */
package yrpg.bamp.basedata.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Valid;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.api.result.BaseFilterResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import yrpg.bamp.basedata.common.ApiReqModel;

/**
* @Description: 归集码接口统一url入口
*/
@ApiController(
value = "GoodsCollectionApi",
desc = "归集码接口统一url入口"
)
public class GoodsCollectionApiController {
    private static final String ENTITYNAME = "yrpg_goods_collection";

    @ApiPostMapping({"batchSyncGoodsCollection"})
    public CustomApiResult<@ApiResponseBody("Body") Map<String, Object>> goodsCollApiHandler(@Valid @ApiParam("入口参数") ApiReqModel reqModel) {

        String reqData = reqModel.getData();
        JSONArray reqList = JSONObject.parseArray(reqData);
        // Only the first non-empty entityCode in the batch is kept, and it is stamped on every
        // mapping that formatRetValue builds, even if later records carry a different value.
        String entityCode = null;
        Map<String,String> enableStatusMap = new HashMap<>();
        // Maps request number to mdm code so enable and disable results, which report only a
        // number, can be translated back; a repeated number keeps the last record's code.
        Map<String,String> numberMdmCodeMap = new HashMap<>();

        //查询系统内所有的归集码
        DynamicObjectCollection systemGoodsCollList = QueryServiceHelper.query(ENTITYNAME,
                "number,yrpg_mdm_code,enable", new QFilter[0]);
        // The query has no filter, so every stored record is loaded; if two stored rows share an
        // mdm code, the last one read decides the status used below.
        for (DynamicObject sysGoodsCollData : systemGoodsCollList) {
            enableStatusMap.put(sysGoodsCollData.getString("yrpg_mdm_code"),sysGoodsCollData.getString("enable"));
        }

        JSONArray saveList = new JSONArray();
        JSONArray enableList =  new JSONArray();
        JSONArray disableList =  new JSONArray();
        JSONArray notTodoList =  new JSONArray();
        JSONArray noNumberList =  new JSONArray();

        // These lists carry only mdm codes, which is the form the enable and disable operations
        // take, while the JSON lists keep whole records.
        List<String> disableIds = new ArrayList<>();
        List<String> enableIds = new ArrayList<>();

        for (int i=0;i < reqList.size();i++){
           JSONObject reqJson = reqList.getJSONObject(i);
           // StringUtils.isEmpty lets later records fill entityCode only while the earlier ones
           // had none.
           if(StringUtils.isEmpty(entityCode)){
               entityCode = reqJson.getString("entityCode");
           }


            String yrpg_mdm_code = reqJson.getString("yrpg_mdm_code");
            String number = reqJson.getString("number");
            // The mapping is recorded before the blank check, so records with no mdm code still
            // put a null value under their number.
            numberMdmCodeMap.put(number,yrpg_mdm_code);

            String enableStatus = reqJson.getString("enable");
            //yrpg_mdm_code不能为空
            if(StringUtils.isBlank(yrpg_mdm_code) || StringUtils.isEmpty(yrpg_mdm_code)){
                noNumberList.add(reqJson);
            }else {
                // Decision table on incoming flag versus stored flag: not stored and incoming
                // anything but "0" (even null) is saved; "1"/"1" is saved; "1"/"0" is enabled then
                // saved; "0"/"1" is disabled; "0"/"0" is skipped. For example, incoming "1" with
                // stored "0" lands in enableList, and a stored record whose incoming flag is null
                // falls to the final else and is skipped.
                if(enableStatusMap.get(yrpg_mdm_code) == null){// 1、系统内不存在：主数据传过来的是禁用的不处理，否则走save
                    if("0".equals(enableStatus)){
                        notTodoList.add(reqJson);
                    }else {
                        saveList.add(reqJson);
                    }
                }else if ("1".equals(enableStatus) && "1".equals(enableStatusMap.get(yrpg_mdm_code))){ // 2、不为空数据且启用状态外部状态为启用 内部状态启用，走save
                    saveList.add(reqJson);
                }else if ("1".equals(enableStatus) && "0".equals(enableStatusMap.get(yrpg_mdm_code))){ // 3、启用   禁用   缓存处理，走启用操作
                    enableList.add(reqJson);
                    enableIds.add(yrpg_mdm_code);
                }else if ("0".equals(enableStatus) && "0".equals(enableStatusMap.get(yrpg_mdm_code))){ // 4、禁用   禁用  不处理
                    notTodoList.add(reqJson);
                }else if ("0".equals(enableStatus) && "1".equals(enableStatusMap.get(yrpg_mdm_code))){ // 5、禁用  启用   缓存处理 禁用操作
                    disableList.add(reqJson);
                    disableIds.add(yrpg_mdm_code);
                }else {
                    notTodoList.add(reqJson); //其他任何操作都引起不处理
                }
            }
        }
        // Holds the mdm code of each record counted as successful; only its size is used, against
        // the batch size, to pick the overall message.
        List successData = new ArrayList<>();
        List<JSONObject> mdMappingsList = new ArrayList<>();
        //走save
        if(saveList.size() > 0){
            JSONObject saveJson = new JSONObject();
            saveJson.put("data",saveList);

            // The save operation takes the full records under "data", unlike enable and disable,
            // which take a map of codes.
            OpenApiResult saveReult = OpenApiSdkUtil.invoke("/v2/yrpg/rm_mkt_md_manage/yrpg_goods_collection/goods_collection_save", saveJson, new HashMap<>());
            formatRetValue(mdMappingsList,saveReult,entityCode,numberMdmCodeMap,"save",successData);
        }

        //走禁用
        if(disableList.size()>0){
            JSONObject disableJson = new JSONObject();
            JSONObject ids = new JSONObject();
            // Payload shape is {"data":{"yrpg_mdm_code":[codes]}}.
            ids.put("yrpg_mdm_code",disableIds);
            disableJson.put("data",ids);

            OpenApiResult disableReult = OpenApiSdkUtil.invoke("/v2/yrpg/rm_mkt_md_manage/yrpg_goods_collection/goods_collection_disable", disableJson, new HashMap<>());
            formatRetValue(mdMappingsList,disableReult,entityCode,numberMdmCodeMap,"disable",successData);
        }

        // 先走启用在走SAVE
        if(enableList.size()>0){
            JSONObject enableJson = new JSONObject();
            JSONObject ids = new JSONObject();
            ids.put("yrpg_mdm_code",enableIds);
            enableJson.put("data",ids);
            OpenApiResult enableReult = OpenApiSdkUtil.invoke("/v2/yrpg/rm_mkt_md_manage/yrpg_goods_collection/goods_collection_enable", enableJson, new HashMap<>());
            //启用失败的按失败返回，不再保存
            List<BaseFilterItemData> enableItems = ((BaseFilterResult)enableReult.getData()).getResult();
            // After this, enableItems holds only the items whose enable did not succeed.
            enableItems.removeIf(BaseFilterItemData::isBillStatus);
            formatRetValue(mdMappingsList,enableReult,entityCode,numberMdmCodeMap,"enable",successData);
            for (BaseFilterItemData item : enableItems) {
                // Drops from enableList every record whose number matches a failed enable item, so
                // the save below only runs on records whose enable did not fail.
                enableList.removeIf(o -> StringUtils.equals(item.getNumber(), ((JSONObject)o).getString("number")));
            }

            // The same request object is reused with the code map replaced by the remaining
            // records; if every enable failed, save is still called with an empty array.
            enableJson.put("data",enableList);
            OpenApiResult saveReult = OpenApiSdkUtil.invoke("/v2/yrpg/rm_mkt_md_manage/yrpg_goods_collection/goods_collection_save", enableJson, new HashMap<>());
            formatRetValue(mdMappingsList,saveReult,entityCode,numberMdmCodeMap,"save",successData);
        }

        // Records that need no action are reported as successful with an empty business id and are
        // counted in successData, so an all-skipped batch is a full success.
        if(notTodoList.size() >0 ){
            for (int i=0;i<notTodoList.size();i++){
                JSONObject reqJson = notTodoList.getJSONObject(i);
                JSONObject json = new JSONObject();
                json.put("mdmCode",reqJson.getString("yrpg_mdm_code"));
                json.put("entityCode",reqJson.getString("entityCode"));
                json.put("busiDataId", "");
                json.put("message","该条主数据消费成功！");
                json.put("success",true);
                mdMappingsList.add(json);
                successData.add(reqJson.getString("yrpg_mdm_code"));
            }
        }

        // Records without an mdm code are reported as failures and are never added to successData.
        for (int i=0;i<noNumberList.size();i++){
            JSONObject reqJson = noNumberList.getJSONObject(i);
            JSONObject json = new JSONObject();
            json.put("mdmCode",reqJson.getString("yrpg_mdm_code"));
            json.put("entityCode",reqJson.getString("entityCode"));
            json.put("busiDataId", "");
            json.put("message","yrpg_mdm_code不能为空");
            json.put("success",false);
            mdMappingsList.add(json);
        }

        Map<String,Object> result = new HashMap<>();
        // Example: 5 incoming records with 3 successes gives partial success; 0 gives all failed;
        // 5 gives success.
        if(successData.size() == 0){
            result.put("success",false);
            result.put("message","消费系统消费这批数据全部失败！");
        }else if(successData.size() == reqList.size()){
            result.put("success",true);
            result.put("message","消费系统消费这批数据成功！");
        }else {
            result.put("success",false);
            result.put("message","消费系统消费这批数据部分成功！");
        }

        result.put("mdMappings",mdMappingsList);

        // The call itself is always reported as successful; the batch outcome travels in the map's
        // own success flag and message.
        return CustomApiResult.success(result);
    }


    /**
     * Adds one mapping per result item to mdMappingsList and adds the mdm code of each successful
     * item to successData. "save" results are read as ApiSaveResult and keyed by the item's
     * yrpg_mdm_code key; any other operation type is read as BaseFilterResult, and its number is
     * translated through numberMdmCodeMap.
     */
    private void formatRetValue(List<JSONObject> mdMappingsList,OpenApiResult result,String entityCode,Map<String,String> numberMdmCodeMap,String operateType,List successData){

        if("save".equals(operateType)){
            ApiSaveResult data = (ApiSaveResult)result.getData();
            List<ApiSaveItemData> saveItemList = data.getResult();
            for (ApiSaveItemData item : saveItemList) {
                String mdmCode = (String) item.getKeys().get("yrpg_mdm_code");
                // Save items without an mdm code key produce no mapping and are not counted, which
                // lowers the success total.
                if(StringUtils.isEmpty(mdmCode)){
                    continue;
                }
                JSONObject jsonNew = new JSONObject();
                jsonNew.put("mdmCode",mdmCode);
                jsonNew.put("entityCode",entityCode);
                jsonNew.put("success",item.isBillStatus());
                if(item.isBillStatus()){
                    successData.add(mdmCode);
                    jsonNew.put("busiDataId",item.getId());
                    jsonNew.put("message","该条主数据消费成功！");
                    mdMappingsList.add(jsonNew);
                }else {
                    // All row messages from all errors are joined with no separator.
                    StringBuffer errmsg = new StringBuffer();
                    for (ApiSaveRowErrorData errer : item.getErrors()){
                        Set<String> rowMsg = errer.getRowMsg();
                        for (String err : rowMsg){
                            errmsg.append(err);
                        }
                    }
                    // Failed saves report a null business id, while skipped records use an empty
                    // string.
                    jsonNew.put("busiDataId",null);
                    jsonNew.put("message",errmsg.toString());
                    mdMappingsList.add(jsonNew);
                }
            }
        }else {
            BaseFilterResult data = (BaseFilterResult)result.getData();
            List<BaseFilterItemData> itemList = data.getResult();
            for (BaseFilterItemData item : itemList) {
                JSONObject json = new JSONObject();
                String number = item.getNumber();
                // A number that is not in the request map yields a null mdmCode, and on success a
                // null is counted in successData.
                json.put("mdmCode",numberMdmCodeMap.get(number));
                json.put("entityCode",entityCode);
                json.put("busiDataId", item.getId());
                json.put("success",item.isBillStatus());
                if(item.isBillStatus()){
                    successData.add(numberMdmCodeMap.get(number));
                    json.put("message","该条主数据消费成功！");
                }else {
                    StringBuffer errmsg = new StringBuffer();
                    List<String> errors = item.getErrors();
                    // Error texts are concatenated with no separator into one message.
                    for (String err : errors){
                        errmsg.append(err);
                    }
                    json.put("message",errmsg.toString());
                }
                mdMappingsList.add(json);
            }
        }

    }
}
