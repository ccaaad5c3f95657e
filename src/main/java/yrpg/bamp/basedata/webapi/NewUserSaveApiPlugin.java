/*
 * Exposes two POST endpoints under /user that create, update, enable or disable platform users
 * (bos_user) from master-data input, then copy each saved user into a marketing user record
 * (yrpg_mkt_user). saveUserInformation handles one person: operation types 3 and 4 enable or
 * disable an existing user, and any other type saves the user and then its marketing user.
 * batchSaveUserInformation checks each UserDTO, builds all users, saves them in one call and
 * writes per-person result rows into a shared response map. Only persons whose user save succeeded
 * then get marketing users and payee records (er_payeer). markFailed flips rows in that map to
 * failed when one of these follow-up saves leaves an object unsaved, so the map's result list must
 * exist before it runs.
 */
package yrpg.bamp.basedata.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import yrpg.bamp.basedata.webapi.pojo.UserDTO;

@ApiController(value = "user",desc = "人员")
@ApiMapping(value = "/user")
public class NewUserSaveApiPlugin implements IBillWebApiPlugin {

    /**
     * Loaded once when the class initialises and shared by every request; it becomes the create,
     * use and business organisation of each newly built marketing user and payee.
     */
    private static final DynamicObject yzj = BusinessDataServiceHelper.loadSingle(100000L, "bos_org");
    /**
     * Maps employee group codes "1" to "7" to labels. batchSaveUserInformation uses the label as
     * the position when a DTO gives no position, and uses "无" when the group code is not in this
     * map.
     */
    private static final Map<String,String> userStatusMap = new HashMap<>();
    static {
        userStatusMap.put("1","正式员工");
        userStatusMap.put("2","实习员工");
        userStatusMap.put("3","聘用员工");
        userStatusMap.put("4","劳务派遣员工");
        userStatusMap.put("5","离退休员工");
        userStatusMap.put("6","离职员工");
        userStatusMap.put("7","不在岗位员工");
    }
    private static final String secretKey = BusinessDataServiceHelper.loadSingle("yrpg_user_config",new QFilter("number", "=", "UserConfig").toArray()).getString("key");
    private static final String iv = BusinessDataServiceHelper.loadSingle("yrpg_user_config",new QFilter("number", "=", "UserConfig").toArray()).getString("iv");
    private static final String algorithmStr = "AES/CBC/ISO10126Padding";
    private static final String defaultCharset = "UTF-8";

    /**
     * Loads the user by number first, because every branch needs it. Enable and disable only run
     * the platform operation on that user. A save updates or creates the user, and only after that
     * save succeeds updates or creates the marketing user with the same number. The result is
     * "success" or a fail result whose message comes from whichever step failed.
     */
    @ApiPostMapping(value = "/saveUserInformation", desc = "主数据人员信息")
    public CustomApiResult<Object> saveUserInformation(
            @ApiParam(value = "工号", required = true, message = "人员工号不能为空") String number,
            @ApiParam(value = "姓名", required = true, message = "人员姓名不能为空") String name,
            @ApiParam(value = "手机", required = true, message = "人员手机不能为空") String phone,
            @ApiParam(value = "性别") String gender,
            @ApiParam(value = "邮箱") String email,
            @ApiParam(value = "入职日期") Date entryDate,
            @ApiParam(value = "员工组") String employeeGroup,
            @ApiParam(value = "管理组织") String managementOrg,
            @ApiParam(value = "一级销售队伍") String firstSalesTeam,
            @ApiParam(value = "二级销售队伍") String secondSalesTeam,
            @ApiParam(value = "部门", required = true, message = "人员部门不能为空") String department,
            @ApiParam(value = "职位", required = true, message = "人员职位不能为空") String position,
            @ApiParam(value = "使用状态", required = true, message = "人员使用状态不能为空") String enable,
            @ApiParam(value = "主数据编码", required = true, message = "人员主数据编码不能为空") String masterUserid,
            @ApiParam(value = "操作类型", required = true, message = "操作类型不能为空") String operationType
    ) {



            DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", QFilter.of("number = ?",number).toArray());
            // Codes "3" and "4" only switch the usage state of an existing user; every other code,
            // including unknown ones, falls through to the create-or-update path.
            if (operationType.equals("3") || operationType.equals("4")){
                if (user != null){
                    String ableStatus = operationType.equals("3") ? "enable":"disable";
                    // "3" runs the enable operation and "4" runs disable, on a one-element array
                    // holding the loaded user.
                    OperationResult ableResult = OperationServiceHelper.executeOperate(ableStatus,"bos_user",new DynamicObject[]{user},OperateOption.create());
                    return ableResult.isSuccess() ? CustomApiResult.success("success") : CustomApiResult.fail("", ableResult.getMessage());
                }else {
                    return CustomApiResult.fail("", "未查询到该人员,人员编码为:{" + number +"}");
                }
            }else {
                // Both lookups match the external code against yrpg_mainid. The department also
                // loads its name, which later fills yrpg_dep on the marketing user; a missing
                // management org is simply stored as null.
                DynamicObject dpt = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id,name",QFilter.of("yrpg_mainid = ?",department).toArray());
                DynamicObject morg = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id",QFilter.of("yrpg_mainid = ?",managementOrg).toArray());
                // The department is mandatory, so the method returns before any user data is
                // changed or saved.
                if (dpt == null) {
                    return CustomApiResult.fail("", "未查询到该部门,部门编码为:{" + department +"}");
                }
                if (user != null){
                    user.set("phone",phone);
                    user.set("gender",gender);
                    user.set("email",email);
                    user.set("entrydate",entryDate);
                    user.set("employeegroup",employeeGroup);
                    user.set("masteruserid",masterUserid);
                    user.set("firstsalesteam",firstSalesTeam);
                    user.set("secondsalesteam",secondSalesTeam);
                    user.set("managementorg",morg);
                    // Must run before name is overwritten: setName compares the stored name with
                    // the new one to decide whether username and pinyin need regenerating.
                    setName(user,name);
                    user.set("name",name);

                    // Relies on the existing user having at least one entry row; only that first
                    // row receives the new department and position, and any other rows are left as
                    // they are.
                    DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
                    DynamicObject org = entryentity.get(0);
                    org.set("dpt", dpt);
                    org.set("position", position);
                }else {
                    // New users also get number, enable state, status "C" and one user type row;
                    // existing users keep their number, enable state and types in this endpoint.
                    user = BusinessDataServiceHelper.newDynamicObject("bos_user");
                    user.set("number",number);
                    user.set("name",name);
                    user.set("phone",phone);
                    user.set("gender",gender);
                    user.set("email",email);
                    user.set("entrydate",entryDate);
                    user.set("employeegroup",employeeGroup);
                    user.set("masteruserid",masterUserid);
                    user.set("firstsalesteam",firstSalesTeam);
                    user.set("secondsalesteam",secondSalesTeam);
                    user.set("managementorg",morg);

                    user.set("enable",enable);
                    user.set("status","C");
                    addUserTypes(user);

                    DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
                    DynamicObject org = entryentity.addNew();
                    org.set("dpt", dpt);
                    org.set("position", position);

                }
                // The marketing user is touched only when this save succeeds, so a rejected user
                // never gets a marketing record.
                OperationResult result = SaveServiceHelper.saveOperate("bos_user", new DynamicObject[]{user},
                        OperateOption.create());
                if (result.isSuccess()) {
                    DynamicObject mktUser = BusinessDataServiceHelper.loadSingle("yrpg_mkt_user", QFilter.of("number = ?",number).toArray());
                    if (mktUser != null){
                        mktUser.set("name",name);
                        // Short and long spellings are derived from the new name on every save, so
                        // they stay in step with name.
                        mktUser.set("yrpg_short_name",UserOperationUtils.getFirstSpellByName(name));
                        mktUser.set("yrpg_long_name",UserOperationUtils.getFullSpellByName(name));
                        mktUser.set("yrpg_telephone_number",phone);
                        mktUser.set("yrpg_gender",gender);
                        mktUser.set("yrpg_email",email);
                        mktUser.set("yrpg_entrydate",entryDate);
                        mktUser.set("yrpg_employeegroup",employeeGroup);
                        mktUser.set("yrpg_masteruserid",masterUserid);
                        mktUser.set("yrpg_firstsalesteam",firstSalesTeam);
                        mktUser.set("yrpg_secondsalesteam",secondSalesTeam);
                        mktUser.set("yrpg_managementorg",morg);
                        mktUser.set("yrpg_dep",dpt.getString("name"));
                        mktUser.set("enable",enable);

                    }else {
                        // Fields such as the three organisation fields, source code, status,
                        // yrpg_src and yrpg_usertype are set only when the marketing user is
                        // created; updates leave them unchanged.
                        mktUser = BusinessDataServiceHelper.newDynamicObject("yrpg_mkt_user");
                        mktUser.set("number",number);
                        mktUser.set("name",name);
                        mktUser.set("yrpg_short_name",UserOperationUtils.getFirstSpellByName(name));
                        mktUser.set("yrpg_long_name",UserOperationUtils.getFullSpellByName(name));
                        mktUser.set("yrpg_telephone_number",phone);
                        mktUser.set("yrpg_gender",gender);
                        mktUser.set("yrpg_email",email);
                        mktUser.set("yrpg_entrydate",entryDate);
                        mktUser.set("yrpg_employeegroup",employeeGroup);
                        mktUser.set("yrpg_masteruserid",masterUserid);
                        mktUser.set("yrpg_firstsalesteam",firstSalesTeam);
                        mktUser.set("yrpg_secondsalesteam",secondSalesTeam);
                        mktUser.set("yrpg_managementorg",morg);

                        mktUser.set("createorg",yzj);
                        mktUser.set("useorg",yzj);
                        mktUser.set("org",yzj);
                        mktUser.set("yrpg_dep",dpt.getString("name"));
                        mktUser.set("yrpg_source_code",number);
                        mktUser.set("enable",enable);
                        mktUser.set("status","C");
                        mktUser.set("yrpg_src","2");
                        mktUser.set("yrpg_usertype","1");
                    }

                    OperationResult mktResult = SaveServiceHelper.saveOperate("yrpg_mkt_user", new DynamicObject[]{mktUser},
                            OperateOption.create());
                    return mktResult.isSuccess() ? CustomApiResult.success("success") : CustomApiResult.fail("", mktResult.getMessage());
                } else {
                    // On failure, the messages of the first ValidateResult are joined without a
                    // separator. When there are no validate errors, or the first one holds no
                    // error info, the operation's overall message is returned instead.
                    List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
                    if (!validateErrors.isEmpty()) {
                        List<OperateErrorInfo> allErrorInfo = validateErrors.get(0).getAllErrorInfo();
                        if (!allErrorInfo.isEmpty()) {
                            StringBuilder message = new StringBuilder();
                            for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                                message.append(operateErrorInfo.getMessage());
                            }
                            return CustomApiResult.fail("", message.toString());
                        } else {
                            return CustomApiResult.fail("", result.getMessage());
                        }
                    }
                    return CustomApiResult.fail("", result.getMessage());
                }
            }



    }

    /**
     * Works in phases: check and build every user, save all users in one call, record a result row
     * per person, save marketing users for the saved persons, then save payees. Later phases can
     * only downgrade rows to failed through markFailed. Both the full-success and partial-failure
     * branches return a success wrapper around the map unless no validate errors explain a failed
     * save.
     */
    @ApiPostMapping(value = "/batchSaveUserInformation", desc = "主数据人员信息")
    public CustomApiResult<Object> batchSaveUserInformation(@ApiParam(value = "人员数据", required = true, message = "人员数据不能为空") List<UserDTO> userList,
                                                            @ApiParam(value = "操作类型", required = true, message = "操作类型不能为空") String operationType) throws UnsupportedEncodingException {

        // Exactly 500 entries are accepted and 501 are rejected, before any lookup or change.
        if (userList.size() > 500) {
            return CustomApiResult.fail("", "请一次性处理500条以下的数据");
        }
        // Response body: successCount, failCount and totalCount as strings, plus "result", a list
        // of rows with id, number, billStatus and errors.
        Map<String, Object> map = new HashMap<>();
        List<Map<String, Object>> resultList = new ArrayList<>();
        List<UserDTO> failedList = new ArrayList<>();
        List<DynamicObject> list = new ArrayList<>();
        // The prefix is "HR" only for one specific account id. It is added only to the numbers
        // written into result rows, never to saved data.
        String prefix = RequestContext.get().getAccountId().equals("1862465440106677248") ? "HR" : "";
        // Person number to bos_user id. It is filled for existing users before the save and for
        // saved users after it; markFailed and syncPaybank use it to find the user and its result
        // row.
        Map<String,Object> useridMap = new HashMap<>();
        // Person number to payee error message, filled by checkPayInfo. A saved user whose number
        // appears here is reported as failed even though the user was saved.
        Map<String, String> payErrMap = new HashMap<>();

        for (UserDTO userDTO : userList) {

            // A DTO failing the required-field check is never saved. Its row has an empty id and
            // uses the master user id, not the number, so the caller can identify it.
            if (checkRequiredFields(userDTO)) {
                Map<String, Object> userMap = new HashMap<>();
                userMap.put("id", "");
                userMap.put("number", userDTO.getMasterUserid());
                userMap.put("billStatus", false);
                userMap.put("errors", "存在人员必录字段未填写");
                resultList.add(userMap);
                failedList.add(userDTO);
            } else {
                // Spaces are removed from the name, and that form is used for both the user and
                // the marketing user.
                String name = userDTO.getName().replace(" ", "");
                DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", QFilter.of("number = ?", userDTO.getNumber()).toArray());
                DynamicObject dpt = BusinessDataServiceHelper.loadSingleFromCache("bos_adminorg", "id", QFilter.of("yrpg_mainid = ?", userDTO.getDepartment()).toArray());
                DynamicObject morg = BusinessDataServiceHelper.loadSingleFromCache("bos_adminorg", "id", QFilter.of("yrpg_mainid = ?", userDTO.getManagementOrg()).toArray());
                // Example: blank position with employee group "2" gives the label stored under
                // "2"; blank position with group "9" or null gives "无"; a non-blank position is
                // kept as sent.
                String position = userDTO.getPosition() != null && !userDTO.getPosition().trim().isEmpty()  ? userDTO.getPosition() : (userStatusMap.get(userDTO.getEmployeeGroup()) == null ? "无":userStatusMap.get(userDTO.getEmployeeGroup()));

                 // Payee problems do not stop the user from being saved; they only turn its result
                 // row to failed after the save.
                 checkPayInfo(payErrMap, userDTO);
                if (user != null) {
                    useridMap.put(userDTO.getNumber(), user.getPkValue());
                    user.set("phone", userDTO.getPhone());
                    user.set("gender", userDTO.getGender());
                    user.set("email", userDTO.getEmail());
                    user.set("entrydate", userDTO.getEntryDate());
                    user.set("employeegroup", userDTO.getEmployeeGroup());
                    user.set("masteruserid", userDTO.getMasterUserid());
                    user.set("firstsalesteam", userDTO.getFirstSalesTeam());
                    user.set("secondsalesteam", userDTO.getSecondSalesTeam());
                    user.set("managementorg", morg);
                    user.set("enable", userDTO.getEnable());
                    // The ID card text is Base64-decoded before it is stored. Invalid Base64 makes
                    // the decoder throw IllegalArgumentException, which leaves the method before
                    // the batch save, so no user in the batch is saved.
                    user.set("idcard",Base64.getDecoder().decode(userDTO.getIdcard().getBytes(defaultCharset)));
                    user.set("rank",userDTO.getRank());
                    // Called before the name is set, for the same reason as in
                    // saveUserInformation.
                    setName(user,name);
                    user.set("name", name);

                    // Main rows (ispartjob false) get the department and the position. Part-time
                    // rows are re-pointed at the management org, or removed through the iterator
                    // when there is none; removing through the iterator avoids a
                    // ConcurrentModificationException.
                    DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
                    Iterator<DynamicObject> iterator = entryentity.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject org = iterator.next();
                        if (org.get("ispartjob").equals(false)) {
                            org.set("dpt", dpt);
                            org.set("position", position);
                        } else {
                            if (morg != null) {
                                org.set("dpt", morg);
                                org.set("position", position);
                            } else {
                                iterator.remove();
                            }
                        }
                    }
                    // Example: an existing user with only a main row and a management org given
                    // keeps size 1 after the loop, so a part-time row is added. A user that
                    // already had a part-time row reaches size 2 and gets no new row.
                    if (morg != null && entryentity.size() == 1) {
                        DynamicObject manageOrg = entryentity.addNew();
                        manageOrg.set("dpt", morg);
                        manageOrg.set("ispartjob", true);
                        manageOrg.set("position", position);
                    }
                } else {
                    user = BusinessDataServiceHelper.newDynamicObject("bos_user");
                    user.set("number", userDTO.getNumber());
                    user.set("name", name);
                    user.set("phone", userDTO.getPhone());
                    user.set("gender", userDTO.getGender());
                    user.set("email", userDTO.getEmail());
                    user.set("entrydate", userDTO.getEntryDate());
                    user.set("employeegroup", userDTO.getEmployeeGroup());
                    user.set("masteruserid", userDTO.getMasterUserid());
                    user.set("firstsalesteam", userDTO.getFirstSalesTeam());
                    user.set("secondsalesteam", userDTO.getSecondSalesTeam());
                    user.set("managementorg", morg);
                    user.set("enable", userDTO.getEnable());
                    user.set("idcard",Base64.getDecoder().decode(userDTO.getIdcard().getBytes(defaultCharset)));
                    user.set("rank", userDTO.getRank());
                    user.set("status", "C");
                    addUserTypes(user);

                    DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
                    // A new user always gets one main row for the department, plus one part-time
                    // row for the management org when that org exists.
                    DynamicObject org = entryentity.addNew();
                    org.set("dpt", dpt);
                    org.set("ispartjob", false);
                    org.set("position", position);

                    if (morg != null) {
                        DynamicObject manageOrg = entryentity.addNew();
                        manageOrg.set("dpt", morg);
                        manageOrg.set("ispartjob", true);
                        manageOrg.set("position", position);
                    }

                }
                list.add(user);
            }
        }


        // Counts saved users that carry a payee error; it is subtracted from successCount and
        // added to failCount.
        int payErrCount = 0;
        // One save for the whole list; getSuccessPkIds then tells which users were saved.
        OperationResult result = SaveServiceHelper.saveOperate("bos_user", list.toArray(new DynamicObject[0]), OperateOption.create());

        if (result.isSuccess()) {
            // Re-queries the saved ids to get their numbers. numberList limits the marketing-user
            // phase to persons whose user was actually saved.
            DynamicObjectCollection successList = QueryServiceHelper.query("bos_user", "id,number", new QFilter("id", "in", result.getSuccessPkIds()).toArray());
            List<String> numberList = successList.stream().map(o -> o.getString("number")).collect(Collectors.toList());
            for (DynamicObject user : successList) {
                Map<String, Object> userMap = new HashMap<>();
                userMap.put("id", user.get("id"));
                userMap.put("number", prefix + user.get("number"));
                userMap.put("billStatus", true);
                userMap.put("errors", "");
                if (payErrMap.get(user.get("number")) != null){
                    userMap.put("billStatus", false);
                    userMap.put("errors", payErrMap.get(user.get("number")));
                    payErrCount++;
                }
                resultList.add(userMap);
                useridMap.put(user.getString("number"),user.get("id"));
            }
            // Example: 10 DTOs, 2 failing the required check, 8 saved, 1 of them with a payee
            // error gives successCount 7, failCount 3 and totalCount 10.
            map.put("successCount", String.valueOf(result.getSuccessPkIds().size() - payErrCount));
            map.put("failCount", String.valueOf(failedList.size() + payErrCount));
            map.put("totalCount", String.valueOf(result.getSuccessPkIds().size() + failedList.size()));
            // Must be in the map before markFailed, which casts and walks map.get("result").
            map.put("result", resultList);

            // Drops the DTOs rejected by the required-field check so that no marketing user or
            // payee is built for them.
            userList.removeAll(failedList);

            List<DynamicObject> mktUserList = new ArrayList<>();
            for (UserDTO userDTO : userList) {
                String name = userDTO.getName().replace(" ", "");
                if (numberList.contains(userDTO.getNumber())) {
                    // The marketing user is matched on the same number as the user; the department
                    // is reloaded with its name for yrpg_dep.
                    DynamicObject mktUser = BusinessDataServiceHelper.loadSingle("yrpg_mkt_user", QFilter.of("number = ?", userDTO.getNumber()).toArray());
                    DynamicObject dpt = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id,name", QFilter.of("yrpg_mainid = ?", userDTO.getDepartment()).toArray());
                    DynamicObject morg = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id", QFilter.of("yrpg_mainid = ?", userDTO.getManagementOrg()).toArray());
                    if (mktUser != null) {
                        mktUser.set("name", name);
                        mktUser.set("yrpg_short_name", UserOperationUtils.getFirstSpellByName(name));
                        mktUser.set("yrpg_long_name", UserOperationUtils.getFullSpellByName(name));
                        mktUser.set("yrpg_telephone_number", userDTO.getPhone());
                        mktUser.set("yrpg_gender", userDTO.getGender());
                        mktUser.set("yrpg_email", userDTO.getEmail());
                        mktUser.set("yrpg_entrydate", userDTO.getEntryDate());
                        mktUser.set("yrpg_employeegroup", userDTO.getEmployeeGroup());
                        mktUser.set("yrpg_masteruserid", userDTO.getMasterUserid());
                        mktUser.set("yrpg_firstsalesteam", userDTO.getFirstSalesTeam());
                        mktUser.set("yrpg_secondsalesteam", userDTO.getSecondSalesTeam());
                        mktUser.set("yrpg_managementorg", morg);
                        mktUser.set("yrpg_dep", dpt.getString("name"));
                        mktUser.set("enable", userDTO.getEnable());
                    } else {
                        mktUser = BusinessDataServiceHelper.newDynamicObject("yrpg_mkt_user");
                        mktUser.set("number", userDTO.getNumber());
                        mktUser.set("name", name);
                        mktUser.set("yrpg_short_name", UserOperationUtils.getFirstSpellByName(name));
                        mktUser.set("yrpg_long_name", UserOperationUtils.getFullSpellByName(name));
                        mktUser.set("yrpg_telephone_number", userDTO.getPhone());
                        mktUser.set("yrpg_gender", userDTO.getGender());
                        mktUser.set("yrpg_email", userDTO.getEmail());
                        mktUser.set("yrpg_entrydate", userDTO.getEntryDate());
                        mktUser.set("yrpg_employeegroup", userDTO.getEmployeeGroup());
                        mktUser.set("yrpg_masteruserid", userDTO.getMasterUserid());
                        mktUser.set("yrpg_firstsalesteam", userDTO.getFirstSalesTeam());
                        mktUser.set("yrpg_secondsalesteam", userDTO.getSecondSalesTeam());
                        mktUser.set("yrpg_managementorg", morg);

                        mktUser.set("createorg", yzj);
                        mktUser.set("useorg", yzj);
                        mktUser.set("org", yzj);
                        mktUser.set("yrpg_dep", dpt.getString("name"));
                        mktUser.set("yrpg_source_code", userDTO.getNumber());
                        mktUser.set("enable", userDTO.getEnable());
                        mktUser.set("status", "C");
                        mktUser.set("yrpg_src", "2");
                        mktUser.set("yrpg_usertype", "1");
                    }
                    mktUserList.add(mktUser);
                }
            }
            DynamicObject[] mktUsers = mktUserList.toArray(new DynamicObject[0]);
            // The marketing users go in one save; markFailed compares each object's primary key
            // against the saved ids to find the ones that were not saved.
            markFailed(SaveServiceHelper.saveOperate("yrpg_mkt_user", mktUsers, OperateOption.create()), mktUsers, useridMap, map);

            // Runs after the marketing save, so a person already downgraded there keeps that
            // error, because markFailed only changes rows that are still successful.
            syncPaybank(userList, useridMap, map);

            return CustomApiResult.success(map);
        } else {
            // Partial failure: rows for the saved users are built as in the success branch, then
            // rows are added for the rejected ones.
            DynamicObjectCollection successList = QueryServiceHelper.query("bos_user", "id,number", new QFilter("id", "in", result.getSuccessPkIds()).toArray());
            List<String> numberList = successList.stream().map(o -> o.getString("number")).collect(Collectors.toList());
            for (DynamicObject user : successList) {
                Map<String, Object> userMap = new HashMap<>();
                userMap.put("id", user.get("id"));
                userMap.put("number", prefix + user.get("number"));
                userMap.put("billStatus", true);
                userMap.put("errors", "");
                if (payErrMap.get(user.get("number")) != null){
                    userMap.put("billStatus", false);
                    userMap.put("errors", payErrMap.get(user.get("number")));
                    payErrCount++;
                }
                resultList.add(userMap);
                useridMap.put(user.getString("number"),user.get("id"));
            }
            map.put("successCount", String.valueOf(result.getSuccessPkIds().size() - payErrCount));
            // Rejected rows are counted by the validate result's error data indexes, added to the
            // required-field failures and the payee-error count.
            map.put("failCount", String.valueOf(result.getValidateResult().getErrorDataIndexs().size() + failedList.size() + payErrCount));
            map.put("totalCount", String.valueOf(result.getSuccessPkIds().size() + result.getValidateResult().getErrorDataIndexs().size() + failedList.size()));

            // With no validate errors there is nothing to map to persons, so a fail result with
            // the overall message is returned and the map is discarded.
            if (result.getValidateResult().getValidateErrors().isEmpty()) {
                return CustomApiResult.fail("", result.getMessage());
            }
            List<OperateErrorInfo> allErrorInfo = result.getValidateResult().getValidateErrors().get(0).getAllErrorInfo();
            // A single message without a full-width colon names no person, so the number is taken
            // from the bill numbers instead.
            if (allErrorInfo.size() == 1 && !allErrorInfo.get(0).getMessage().contains("：")) {
                Map<String, Object> userMap = new HashMap<>();
                userMap.put("id", "");
                // Removes "}" from the bill-number text and takes the part after the first "=":
                // for a text such as {0=A1} this yields A1 before the prefix is added.
                userMap.put("number", prefix + result.getBillNos().toString().replace("}", "").split("=")[1]);
                userMap.put("billStatus", false);
                userMap.put("errors", allErrorInfo.get(0).getMessage());
                resultList.add(userMap);
            } else {
                // Each message is split at full-width colons: the part before the first is the
                // person number and the second part is the error. Example: "U1：bad dept" becomes
                // number U1 and error "bad dept"; with no colon the whole message is the error.
                for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                    Map<String, Object> userMap = new HashMap<>();
                    userMap.put("id", "");
                    String[] split = operateErrorInfo.getMessage().split("：");
                    userMap.put("number", prefix + split[0]);
                    userMap.put("billStatus", false);
                    userMap.put("errors", split.length > 1 ? split[1] : operateErrorInfo.getMessage());
                    resultList.add(userMap);
                }

                // Counts failed rows per number; numbers already carry the prefix here, which is
                // why the merged rows below use them unchanged.
                Map<String, Long> collect = resultList.stream().filter(o -> o.get("billStatus").equals(false))
                        .map(o -> o.get("number").toString())
                        .collect(Collectors.toList()).stream()
                        .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
                List<String> duplicates = collect.entrySet().stream()
                        .filter(entry -> entry.getValue() > 1)
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList());

                // Every failed row of a duplicated number is removed and replaced by one row whose
                // errors joins their messages in order. Example: two messages for U1 become one U1
                // row holding both.
                List<Map<String, Object>> last = resultList.stream().filter(o -> o.get("billStatus").equals(false)).filter(o -> duplicates.contains(o.get("number").toString())).collect(Collectors.toList());
                resultList.removeAll(last);
                for (String duplicate : duplicates) {
                    StringBuilder msg = new StringBuilder();
                    for (Map<String, Object> err : last) {
                        if (err.get("number").equals(duplicate)){
                            msg.append(err.get("errors"));
                        }
                    }

                    Map<String, Object> userMap = new HashMap<>();
                    userMap.put("id", "");
                    userMap.put("number", duplicate);
                    userMap.put("billStatus", false);
                    userMap.put("errors", msg);
                    resultList.add(userMap);
                }
            }

            map.put("result", resultList);

            // Drops the required-field failures before the saved-only marketing phase, which
            // repeats the success branch's construction.
            userList.removeAll(failedList);
            // 保存失败的人员不同步营销人员和收款人
            userList.removeAll(result.getValidateResult().getErrorDataIndexs().stream().map(userList::get).collect(Collectors.toList()));

            List<DynamicObject> mktUserList = new ArrayList<>();
            for (UserDTO userDTO : userList) {
                String name = userDTO.getName().replace(" ", "");
                // The numberList test restricts marketing users to persons whose user was saved in
                // this call.
                if (numberList.contains(userDTO.getNumber())) {
                    DynamicObject mktUser = BusinessDataServiceHelper.loadSingle("yrpg_mkt_user", QFilter.of("number = ?", userDTO.getNumber()).toArray());
                    DynamicObject dpt = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id,name", QFilter.of("yrpg_mainid = ?", userDTO.getDepartment()).toArray());
                    DynamicObject morg = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id", QFilter.of("yrpg_mainid = ?", userDTO.getManagementOrg()).toArray());
                    if (mktUser != null) {
                        mktUser.set("name", name);
                        mktUser.set("yrpg_short_name", UserOperationUtils.getFirstSpellByName(name));
                        mktUser.set("yrpg_long_name", UserOperationUtils.getFullSpellByName(name));
                        mktUser.set("yrpg_telephone_number", userDTO.getPhone());
                        mktUser.set("yrpg_gender", userDTO.getGender());
                        mktUser.set("yrpg_email", userDTO.getEmail());
                        mktUser.set("yrpg_entrydate", userDTO.getEntryDate());
                        mktUser.set("yrpg_employeegroup", userDTO.getEmployeeGroup());
                        mktUser.set("yrpg_masteruserid", userDTO.getMasterUserid());
                        mktUser.set("yrpg_firstsalesteam", userDTO.getFirstSalesTeam());
                        mktUser.set("yrpg_secondsalesteam", userDTO.getSecondSalesTeam());
                        mktUser.set("yrpg_managementorg", morg);
                        mktUser.set("yrpg_dep", dpt.getString("name"));
                        mktUser.set("enable", userDTO.getEnable());
                    } else {
                        mktUser = BusinessDataServiceHelper.newDynamicObject("yrpg_mkt_user");
                        mktUser.set("number", userDTO.getNumber());
                        mktUser.set("name", name);
                        mktUser.set("yrpg_short_name", UserOperationUtils.getFirstSpellByName(name));
                        mktUser.set("yrpg_long_name", UserOperationUtils.getFullSpellByName(name));
                        mktUser.set("yrpg_telephone_number", userDTO.getPhone());
                        mktUser.set("yrpg_gender", userDTO.getGender());
                        mktUser.set("yrpg_email", userDTO.getEmail());
                        mktUser.set("yrpg_entrydate", userDTO.getEntryDate());
                        mktUser.set("yrpg_employeegroup", userDTO.getEmployeeGroup());
                        mktUser.set("yrpg_masteruserid", userDTO.getMasterUserid());
                        mktUser.set("yrpg_firstsalesteam", userDTO.getFirstSalesTeam());
                        mktUser.set("yrpg_secondsalesteam", userDTO.getSecondSalesTeam());
                        mktUser.set("yrpg_managementorg", morg);

                        mktUser.set("createorg", yzj);
                        mktUser.set("useorg", yzj);
                        mktUser.set("org", yzj);
                        mktUser.set("yrpg_dep", dpt.getString("name"));
                        mktUser.set("yrpg_source_code", userDTO.getNumber());
                        mktUser.set("enable", userDTO.getEnable());
                        mktUser.set("status", "C");
                        mktUser.set("yrpg_src", "2");
                        mktUser.set("yrpg_usertype", "1");
                    }
                    mktUserList.add(mktUser);
                }
            }
            DynamicObject[] mktUsers = mktUserList.toArray(new DynamicObject[0]);
            // The marketing save and the payee sync run as in the success branch, and failures
            // from either are folded into the same rows and counts.
            markFailed(SaveServiceHelper.saveOperate("yrpg_mkt_user", mktUsers, OperateOption.create()), mktUsers, useridMap, map);

            syncPaybank(userList, useridMap, map);

            return CustomApiResult.success(map);
        }
    }

    /**
     * Reads payerbank as JSON array text and checks only its first element. Null or empty text, or
     * an empty array, records nothing. Otherwise the bank number, the account and whether a bank
     * with that union number exists are checked, and at most one message is kept per person
     * number.
     */
    private void checkPayInfo(Map<String, String> payErrMap,UserDTO userDTO){
        String payerbank = userDTO.getPayerbank();
        String payerbankNumber ="";
        String payeraccount ="";
        if (!StringUtils.isEmpty(payerbank)){
            JSONArray payerbanks = JSONObject.parseArray(payerbank);
            if (payerbanks.size()>0){
                payerbankNumber = payerbanks.getJSONObject(0).getString("payerbankNumber");
                payeraccount = payerbanks.getJSONObject(0).getString("payerbank");
                // put here and putIfAbsent below make the empty-bank-number message win. Example:
                // with both bank number and account empty, "联行号为空！" is kept.
                if (StringUtils.isEmpty(payerbankNumber)){
                    payErrMap.put(userDTO.getNumber(),"联行号为空！");
                }
                if (StringUtils.isEmpty(payeraccount)){
                    payErrMap.putIfAbsent(userDTO.getNumber(),"银行账户为空！");
                }
                // 按联行号查询银行是否存在
                DynamicObject bebank  = BusinessDataServiceHelper.loadSingleFromCache("bd_bebank", "id", QFilter.of("union_number = ?", payerbankNumber).toArray());
                // Recorded only when no earlier message exists for this number; the lookup also
                // runs when the bank number is empty.
                if (bebank == null){
                    payErrMap.putIfAbsent(userDTO.getNumber(), "联行号" + payerbankNumber + "不存在！");
                }
            }
        }
    }

    /**
     * Creates or updates one payee per person that has a bos_user id and a bank number, saves them
     * together and lets markFailed downgrade the rows of payees that were not saved.
     */
    private void syncPaybank(List<UserDTO> userList,Map<String,Object> useridMap,Map<String,Object> map){

        // CNY is looked up once and set as the currency of each newly created payee.
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id", QFilter.of("number = ?", "CNY").toArray());
        Map<Long,String> userNumMap = new HashMap<>();
        List<DynamicObject> payinfos = new ArrayList<>();
        for (UserDTO userDTO : userList) {
            String number = userDTO.getNumber();
            // Persons without a user id in useridMap get no payee.
            if (useridMap.get(number)!=null){
                userNumMap.put((Long) useridMap.get(number) ,number);
                // The payee is matched by a number equal to the person number, which is also the
                // number a new payee receives from the user below.
                DynamicObject payeer = BusinessDataServiceHelper.loadSingle("er_payeer", QFilter.of("number = ?", userDTO.getNumber()).toArray());
                String payerbank = userDTO.getPayerbank();

                String payerbankNumber ="";
                String payeraccount ="";
                if (!StringUtils.isEmpty(payerbank)){
                    JSONArray payerbanks = JSONObject.parseArray(payerbank);
                    if (payerbanks.size()>0){
                        payerbankNumber = payerbanks.getJSONObject(0).getString("payerbankNumber");
                        payeraccount = payerbanks.getJSONObject(0).getString("payerbank");
                    }
                }
                // Without a bank number the person is skipped, so an existing payee keeps its old
                // account and bank.
                if (StringUtils.isEmpty(payerbankNumber)) continue;
                if (payeer == null){
                    // A new payee takes its name, number, payer and account holder from the
                    // bos_user loaded by id, so these follow the user as saved.
                    DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(useridMap.get(number), "bos_user");
                    payeer = BusinessDataServiceHelper.newDynamicObject("er_payeer");
                    payeer.set("status", "C");
                    payeer.set("isemployee", true);
                    payeer.set("isdefault", true);
                    payeer.set("enable", "1");
                    DynamicObject dpt = BusinessDataServiceHelper.loadSingleFromCache("bos_adminorg", "id", QFilter.of("yrpg_mainid = ?", userDTO.getDepartment()).toArray());
                    payeer.set("createorg", yzj); // 创建组织
                    payeer.set("org", yzj); // '业务组织'
                    payeer.set("useorg", yzj); // '使用组织'
                    payeer.set("ctrlstrategy", "5"); // 应用'控制策略'
                    payeer.set("currency", currency); // '币别'
                    // userid is a collection of references; one row points at the user through
                    // fbasedataId.
                    DynamicObjectCollection userid = payeer.getDynamicObjectCollection("userid"); // '所属人员'
                    DynamicObject userObj = new DynamicObject(userid.getDynamicObjectType());
                    userObj.set("fbasedataId", user);
                    userid.add(userObj);
                    payeer.set("userid", userid);
                    payeer.set("payer", user); //收款方
                    payeer.set("payeraccountname", user.get("name")); // 开户人
                    payeer.set("outpayer", user.get("name")); // '付款人名称'
                    payeer.set("name", user.get("name")); // '名称'
                    payeer.set("number", user.get("number")); // '收款方编号
                }
                // Account and bank are written on both new and existing payees.
                payeer.set("payeraccount",payeraccount);

                DynamicObject bebank = BusinessDataServiceHelper.loadSingleFromCache("bd_bebank", "id", QFilter.of("union_number = ?", payerbankNumber).toArray());
                // When no bank has this union number the lookup gives null, and the payee's bank
                // is set to null.
                payeer.set("payerbank",bebank);
                payinfos.add(payeer);
            }
        }


            // The save runs only when at least one payee was built.
            if (payinfos.size() > 0) {
                Map<Long, String> payMap = new HashMap<>();

                    DynamicObject[] payeers = payinfos.toArray(new DynamicObject[0]);
                    markFailed(SaveServiceHelper.saveOperate(
                            "er_payeer",
                            payeers,
                            OperateOption.create()
                    ), payeers, useridMap, map);


            }

    }

    /**
     * 营销人员、收款人未保存成功的,对应人员的结果置为失败
     * @param result 保存结果
     * @param objs 保存的营销人员或收款人
     */
    @SuppressWarnings("unchecked")
    private static void markFailed(OperationResult result, DynamicObject[] objs, Map<String, Object> useridMap, Map<String, Object> map) {
        for (DynamicObject obj : objs) {
            // Saved objects are skipped. Example: of three marketing users with one unsaved, only
            // that one's person row can change.
            if (result.getSuccessPkIds().contains(obj.getPkValue())) continue;
            for (Map<String, Object> userMap : (List<Map<String, Object>>) map.get("result")) {
                // The object's number leads to the user id, which identifies the row. Only rows
                // still marked successful change, so a person failing both the marketing and the
                // payee save is counted once.
                if (userMap.get("id").equals(useridMap.get(obj.getString("number"))) && userMap.get("billStatus").equals(true)) {
                    userMap.put("billStatus", false);
                    userMap.put("errors", result.getMessage());
                    // Counts are kept as strings, so each change parses, adjusts by one and writes
                    // them back.
                    map.put("successCount", String.valueOf(Integer.parseInt(map.get("successCount").toString()) - 1));
                    map.put("failCount", String.valueOf(Integer.parseInt(map.get("failCount").toString()) + 1));
                }
            }
        }
    }

    /**
     * 添加'人员类型'
     * @param user 操作对象
     */
    private static void addUserTypes(DynamicObject user) {
        // Looks up the user type with number PT01.
        DynamicObject userType = BusinessDataServiceHelper.loadSingle("bos_usertype", "id", QFilter.of("number = 'PT01'").toArray());
        DynamicObjectCollection userTypes = user.getDynamicObjectCollection("usertypes");
        // Clearing first leaves exactly one user type row on the user.
        userTypes.clear();
        userTypes.addNew().set("fbasedataid", userType);
    }

    /**
     * Regenerates username and both pinyin forms only when the name changes. The full pinyin
     * becomes the username unless another user already has it; in that case UserOperationUtils
     * derives one from the user's id and the pinyin.
     */
    private static void setName(DynamicObject user,String name) {
        // An unchanged name keeps the existing username and pinyin, which also avoids the username
        // lookup.
        if (user.getString("name").equals(name)) return;

        String fullPinyin = UserOperationUtils.getFullSpellByName(name);
        String simplePinyin = UserOperationUtils.getFirstSpellByName(name);

        // Any bos_user, including this one, holding the full pinyin as username counts as a clash.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_user", "id,username", QFilter.of("username = ?", fullPinyin).toArray());
        if (dynamicObject == null){
            user.set("username", fullPinyin);
        }else {
            user.set("username", UserOperationUtils.getUserNameByFormatedFullPinyin(user.getLong("id"), fullPinyin, null));
        }
        user.set("fullpinyin", fullPinyin);
        user.set("simplepinyin", simplePinyin);
    }

    /**
     * Works on the DTO's text form: it returns true, meaning reject, when that text contains
     * "null" or "''". Its result therefore depends on how UserDTO.toString renders empty fields.
     */
    private static Boolean checkRequiredFields(UserDTO userDTO) {
        return  userDTO.toString().contains("null") || userDTO.toString().contains("''");
    }
}
