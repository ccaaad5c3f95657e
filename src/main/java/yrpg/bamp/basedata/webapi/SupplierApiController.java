/*
 * Takes a batch of supplier records as a JSON array and compares each record's yrpg_mainid and
 * isfreeze flag against existing bd_supplier rows. Each record is put into one of several groups:
 * create or update, disable only, enable then save, or report-only. Each group is sent to its own
 * platform OpenAPI call. After a successful create or update save, the supplier is assigned to the
 * admin orgs whose yrpg_companynum matches the record's supplier_org codes. Each record's outcome
 * goes into mdMappings with success and failure counts, and the top-level success flag is true
 * whatever the per-record results.
 */
package yrpg.bamp.basedata.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Valid;

import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.AssignService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.basedata.BaseDataResponse;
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

@ApiController(value = "CommonBill", desc = "统一url入口")
public class SupplierApiController {

  @ApiPostMapping("supplierURLApiHandler")
  public CustomApiResult<Object> supplierApiHandler(
      @Valid @ApiParam("入口参数") ApiReqModel reqModel) {
    String reqdata = reqModel.getData();
    JSONArray dataArray = JSONObject.parseArray(reqdata);
    // The size limit is checked before any query or save, so a batch of 501 records is rejected
    // whole and nothing is written.
    if (dataArray.size() > 500) {
      return CustomApiResult.fail("-1", "单次同步的供应商数据超过500条！");
    }
    JSONObject saveDataJson = new JSONObject();
    JSONObject freezeDataJson = new JSONObject();
    JSONObject unfreezeDataJson = new JSONObject();
    JSONObject unfreezeUpdateDataJson = new JSONObject();
    JSONArray supplierData = new JSONArray();
    JSONArray freezeNums = new JSONArray();
    JSONArray unfreezeNums = new JSONArray();
    JSONArray unfreezeData = new JSONArray();
    JSONObject freezeNumsJson = new JSONObject();
    JSONObject unfreezeNumsJson = new JSONObject();
    // Keyed by yrpg_mainid; if two records share a mainid, the later record's supplier_org
    // replaces the earlier one.
    Map<String, JSONArray> supplierOrgMap = new HashMap<>();
    List<String> mainids = new ArrayList<>();
    for (int i = 0; i < dataArray.size(); i++) {
      JSONObject jsonObject = dataArray.getJSONObject(i);
      String number = jsonObject.getString("yrpg_mainid");
      JSONArray supplierOrg = jsonObject.getJSONArray("supplier_org");
      supplierOrgMap.put(number, supplierOrg);
      mainids.add(number);
    }
    // 查询已存在的供应商及其启用状态
    QFilter filter = new QFilter("yrpg_mainid", "in", mainids);
    // enable comes back as a string and is compared to "1" (enabled) and "0" (disabled) in the
    // classification loop below.
    DynamicObjectCollection suppliers =
        QueryServiceHelper.query(
            "bd_supplier",
            "number,yrpg_mainid,enable",
            new QFilter[] {
              filter,
            });
    Map<String, String> supplierStatusMap = new HashMap<>();
    Map<String, String> supplierNumMap = new HashMap<>();
    for (DynamicObject supplier : suppliers) {
      supplierStatusMap.put(supplier.getString("yrpg_mainid"), supplier.getString("enable"));
      // Maps supplier number back to yrpg_mainid, because the disable and enable results identify
      // items by number while callers expect the mainid as mdmCode.
      supplierNumMap.put(supplier.getString("number"), supplier.getString("yrpg_mainid"));
    }
    JSONArray newfreezeData = new JSONArray();
    for (int i = 0; i < dataArray.size(); i++) {
      JSONObject jsonObject = dataArray.getJSONObject(i);
      String number = jsonObject.getString("yrpg_mainid");
      // Every record must carry isfreeze, because the Boolean is unboxed into a primitive here.
      boolean isfreeze = jsonObject.getBoolean("isfreeze");
      // Example: an unknown id with isfreeze true is only reported; unknown with false is created;
      // enabled with false is updated by save; enabled with true is disabled; disabled with false
      // is enabled then saved; disabled with true is only reported. An enable value other than "1"
      // or "0" matches no branch and produces no result entry.
      if (supplierStatusMap.get(number) == null && isfreeze) {
        newfreezeData.add(jsonObject);
      } else if (supplierStatusMap.get(number) == null) {
        supplierData.add(jsonObject);
      } else if (!isfreeze && supplierStatusMap.get(number).equals("1")) {
        supplierData.add(jsonObject);
      } else if (supplierStatusMap.get(number).equals("1") && isfreeze) {
        freezeNums.add(number);
      } else if (supplierStatusMap.get(number).equals("0") && !isfreeze) {
        unfreezeNums.add(number);
        unfreezeData.add(jsonObject);
      } else if (supplierStatusMap.get(number).equals("0") && isfreeze) {
        // 已停用的，同停用新增的一样返回
        newfreezeData.add(jsonObject);
      }
    }
    JSONObject resultJson = new JSONObject();
    List<JSONObject> resultList = new ArrayList<>();
    JSONObject jsonResult = null;
    int falseNum = 0;
    int successNum = 0;
    // Freezing sends only the mainids, so any other field changes in a freeze record are not
    // saved.
    if (freezeNums.size() > 0) {
      freezeNumsJson.put("yrpg_mainids", freezeNums);
      freezeDataJson.put("data", freezeNumsJson);
      OpenApiResult adminfreeze =
          OpenApiSdkUtil.invoke(
              "/v2/yrpg/basedata/bd_supplier/supplierDisable",
              freezeDataJson,
              new HashMap<String, Object>());
      BaseFilterResult data = (BaseFilterResult) adminfreeze.getData();
      List<BaseFilterItemData> result = data.getResult();
      for (BaseFilterItemData item : result) {
        jsonResult = new JSONObject();
        jsonResult.put("busiDataId", item.getId());
        // Falls back to the returned number when it is not in supplierNumMap.
        jsonResult.put("mdmCode", supplierNumMap.getOrDefault(item.getNumber(), item.getNumber()));
        jsonResult.put("success", item.getErrors().size() == 0);
        if (item.getErrors().size() != 0) {
          jsonResult.put("message", StringUtils.join(item.getErrors().toArray(), ","));
          falseNum++;
        } else {
          jsonResult.put("message", "消费该条数据成功！");
          successNum++;
        }
        resultList.add(jsonResult);
      }
    }
    // Re-enabling is done before the save, so the full record, including field changes, is written
    // to an enabled supplier.
    if (unfreezeNums.size() > 0) {
      unfreezeNumsJson.put("yrpg_mainids", unfreezeNums);
      unfreezeDataJson.put("data", unfreezeNumsJson);
      OpenApiResult adminenable =
          OpenApiSdkUtil.invoke(
              "/v2/yrpg/basedata/bd_supplier/supplierEnable",
              unfreezeDataJson,
              new HashMap<String, Object>());
      // 启用失败的按失败返回，不再保存
      for (BaseFilterItemData item : ((BaseFilterResult) adminenable.getData()).getResult()) {
        // Only enable failures are reported here; successful enables get their result entry from
        // the save below.
        if (item.getErrors().size() != 0) {
          String mainid = supplierNumMap.getOrDefault(item.getNumber(), item.getNumber());
          jsonResult = new JSONObject();
          jsonResult.put("busiDataId", item.getId());
          jsonResult.put("mdmCode", mainid);
          jsonResult.put("success", false);
          jsonResult.put("message", StringUtils.join(item.getErrors().toArray(), ","));
          falseNum++;
          resultList.add(jsonResult);
          // Removes the failed record from unfreezeData so it is not saved and counted a second
          // time.
          unfreezeData.removeIf(o -> StringUtils.equals(mainid, ((JSONObject) o).getString("yrpg_mainid")));
        }
      }
      // If every enable failed, unfreezeData is empty and the save is still called with an empty
      // data array.
      unfreezeUpdateDataJson.put("data", unfreezeData);
      OpenApiResult adminsave =
          OpenApiSdkUtil.invoke(
              "/v2/yrpg/basedata/bd_supplier/suppliersave",
              unfreezeUpdateDataJson,
              new HashMap<String, Object>());
      ApiSaveResult data = (ApiSaveResult) adminsave.getData();
      List<ApiSaveItemData> result = data.getResult();
      for (ApiSaveItemData item : result) {
        jsonResult = new JSONObject();
        jsonResult.put("busiDataId", item.getId());
        // Save results identify the record through its keys map rather than the number, so mdmCode
        // is the yrpg_mainid directly.
        jsonResult.put("mdmCode", item.getKeys().get("yrpg_mainid"));
        jsonResult.put("success", item.getErrors().size() == 0);
        if (item.getErrors().size() != 0) {
          // Row messages are joined with commas within one error, but messages from separate
          // errors are concatenated with no separator, e.g. ["a","b"] and ["c"] give "a,bc".
          String errorList = "";
          for (ApiSaveRowErrorData temp : item.getErrors()) {
            if (temp.getRowMsg() != null && temp.getRowMsg().size() > 0) {
              errorList = errorList + StringUtils.join(temp.getRowMsg().toArray(), ",");
            }
          }
          jsonResult.put("message", errorList);
          falseNum++;
        } else {
          jsonResult.put("message", "消费该条数据成功！");
          successNum++;
        }
        resultList.add(jsonResult);
      }
    }
    // New suppliers and updates to enabled suppliers go through the same save, and only this
    // branch performs org assignment.
    if (supplierData.size() > 0) {
      saveDataJson.put("data", supplierData);
      OpenApiResult adminsave =
          OpenApiSdkUtil.invoke(
              "/v2/yrpg/basedata/bd_supplier/suppliersave",
              saveDataJson,
              new HashMap<String, Object>());
      ApiSaveResult data = (ApiSaveResult) adminsave.getData();
      List<ApiSaveItemData> result = data.getResult();
      for (ApiSaveItemData item : result) {
        jsonResult = new JSONObject();
        jsonResult.put("busiDataId", item.getId());
        jsonResult.put("mdmCode", item.getKeys().get("yrpg_mainid"));
        jsonResult.put("success", item.getErrors().size() == 0);
        if (item.getErrors().size() != 0) {
          String errorList = "";
          for (ApiSaveRowErrorData temp : item.getErrors()) {
            if (temp.getRowMsg() != null && temp.getRowMsg().size() > 0) {
              errorList = errorList + StringUtils.join(temp.getRowMsg().toArray(), ",");
            }
          }
          jsonResult.put("message", errorList);
          falseNum++;
        } else {
          jsonResult.put("message", "消费该条数据成功！");
          List<Long> dataIds = new ArrayList<>();
          // The saved id is parsed to a Long for the assignment call; a non-numeric id would throw
          // NumberFormatException.
          dataIds.add(Long.parseLong(item.getId()));
          Set<Long> orgIds = new HashSet<>();
          List<String> codes = new ArrayList<>();
          // Looked up by the mainid the save returned; a record without supplier_org yields no
          // codes and counts as a success without assignment.
          JSONArray supplierOrg = supplierOrgMap.get(item.getKeys().get("yrpg_mainid"));
          for (int n = 0; supplierOrg != null && n < supplierOrg.size(); n++) {
            codes.add(supplierOrg.getJSONObject(n).getString("code"));
          }
          if (codes.size() > 0) {
            // Org codes are matched against yrpg_companynum; codes with no matching bos_adminorg
            // row are silently dropped.
            QFilter filtersup = new QFilter("yrpg_companynum", "in", codes);
            QFilter[] supfilters = new QFilter[] {filtersup};
            DynamicObject[] orgbills =
                BusinessDataServiceHelper.load(
                    "bos_adminorg",
                    "id",
                    supfilters);
            for (DynamicObject orgbill : orgbills) {
              orgIds.add(Long.parseLong(orgbill.getString("id")));
            }
            if (orgIds.size()> 0) {
              String entity = "bd_supplier";
              Long useOrgId = 100000L;
              String appId = "basedata";
              AssignService assignService = new AssignService(entity, false);
              // Set before assign so the base-data control log records the assignment as an
              // interface operation.
              BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
              BaseDataResponse response =
                  assignService.assign(useOrgId, appId, new HashSet<>(dataIds), orgIds, false);
              // A failed assignment turns the record into a failure but keeps its busiDataId, and
              // the supplier already saved above stays saved.
              if (!response.isSuccess()) {
                jsonResult.put("message", "该条分配失败！");
                jsonResult.put("success", false);
                falseNum++;
              }  else {
                successNum++;
              }
            } else {
              successNum++;
            }
          } else {
            successNum++;
          }
        }
        resultList.add(jsonResult);
      }
    }
    // Freeze requests for suppliers that are new or already disabled make no call, get their
    // result entries here, and are all counted as successes.
    AssembleResponseUtil.addfreezenewResult(newfreezeData, resultList, true);
    successNum += newfreezeData.size();
    resultJson.put("mdMappings", resultList);
    resultJson.put("success", true);
    // The counts cover only entries from the branches above; records matching no classification
    // branch appear in neither count.
    resultJson.put("message", "本次主表装载成功" + successNum + " 条,失败 " + falseNum + " 条");
    return CustomApiResult.success(resultJson);
  }
}
