/*
 * Exposes two open-API POST endpoints that insert or update sales-area relation records keyed by
 * master data number. An existing record only gets its end date changed. A missing one is built
 * from salesman, account holder, customer, optional goods and region records looked up by code.
 * When the region's marketing office record does not exist yet, both endpoints call
 * createOfficeInfo to create and save it before the relation itself is saved. Save failures become
 * a fail result carrying the validation messages, and the batch endpoint also flags every listed
 * salesman as a sales person after a successful save.
 */
package yrpg.bamp.basedata.webapi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.bamp.basedata.webapi.pojo.RelationDTO;

/**
 * Holds no per-request state; the only shared value is the static organization record used by
 * createOfficeInfo.
 */
@ApiController(value = "relation", desc = "人区客品关系")
@ApiMapping("/relation")
public class NewRelationSaveApiPlugin implements IBillWebApiPlugin {


    /** 云之家组织*/
    private static final DynamicObject yzj = BusinessDataServiceHelper.loadSingle(100000L,"bos_org");

    /**
     * Returns success("success") or a fail result with a message. A lookup failure returns before
     * anything is written, but an office created by createOfficeInfo stays saved even if the
     * relation save later fails.
     */
    @ApiPostMapping(value = "/saveRelationInformation",desc = "主数据人区客品关系")
    public CustomApiResult<Object> saveRelationInformation(
            @ApiParam(value = "编码",required = true,message = "人区客品编码不能为空") String number,
            @ApiParam(value = "业务员编码",required = true,message = "业务员编码不能为空") String salesman,
            @ApiParam(value = "区域编码",required = true,message = "区域编码不能为空") String office,
            @ApiParam(value = "客户编码",required = true,message = "客户编码不能为空") String customer,
            @ApiParam(value = "品种编码") String goods,
            @ApiParam(value = "开始日期",required = true,message = "开始日期不能为空") Date start_date,
            @ApiParam(value = "结束日期",required = true,message = "结束日期不能为空") Date end_date,
            @ApiParam(value = "台账人编码",required = true,message = "台账人编码不能为空") String account_man,
            @ApiParam(value = "操作类型",required = true,message = "操作类型不能为空") String operationType){

        // 查询主数据编码记录
        DynamicObject relation = BusinessDataServiceHelper.loadSingle(
                "yrpg_mkt_sales_area_manag",
                QFilter.of("yrpg_master_data_number = ?",number).toArray());

        // For a record already stored under this number, only the end date is overwritten; every
        // other request value is ignored and no reference lookups run.
        if (relation != null){
            relation.set("yrpg_end_date",end_date);
        }else {
            // 查询区域编码对应的区域基础数据
            DynamicObject org = BusinessDataServiceHelper.loadSingle(
                    "bos_adminorg",
                    QFilter.of("yrpg_mainid = ?",office).toArray());
            // 查询是否存在业务员编码
            DynamicObject sales = BusinessDataServiceHelper.loadSingle(
                    "yrpg_mkt_user",
                    QFilter.of("number = ?",salesman).toArray());
            // 查询是否存在台账人编码
            DynamicObject account = BusinessDataServiceHelper.loadSingle(
                    "yrpg_mkt_user",
                    QFilter.of("number = ?",account_man).toArray());
            // 查询是否存在客户编码
            DynamicObject mktCustomer = BusinessDataServiceHelper.loadSingle(
                    "yrpg_bd_endcustomer",
                    QFilter.of("number = ?",customer).toArray());
            // 查询是否存在品种基础数据
            DynamicObject mktGoods = null;
            // An empty goods code is treated like null, so no lookup runs and mktGoods stays null.
            if (goods != null && !goods.isEmpty()){
                mktGoods = BusinessDataServiceHelper.loadSingle(
                        "yrpg_mkt_goods",
                        QFilter.of("number = ?",goods).toArray());
            }

            // 人员信息
            DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(),"bos_user");


            // The checks run only after all lookups and in a fixed order: region, salesman,
            // account holder, customer, goods. A request with both an unknown region and an
            // unknown customer therefore reports only the region.
            if (org == null){
                return CustomApiResult.fail("","未查询到区域编码对应的区域,区域编码:{"+ office +"}");
            }
            if (sales == null){
                return CustomApiResult.fail("","未查询到业务员编码对应的业务员,业务员编码:{"+ salesman +"}");
            }
            if (account == null){
                return CustomApiResult.fail("","未查询到台账人编码对应的台账人,台账人编码:{"+ account_man +"}");
            }
            if (mktCustomer == null){
                return CustomApiResult.fail("","未查询到客户编码对应的客户,客户编码:{"+ customer +"}");
            }
            // The goods check repeats the blank test so that a request without goods passes with a
            // null goods reference.
            if (goods != null && !goods.isEmpty() && mktGoods == null){
                return CustomApiResult.fail("","未查询到品种编码对应的品种,品种编码:{"+ goods +"}");
            }


            // 区域基础数据
            DynamicObject mktOffice = BusinessDataServiceHelper.loadSingle(
                    "yrpg_mkt_office",
                    QFilter.of("number = ?",office).toArray());
            // The office record is looked up by the same code that matched the region's
            // yrpg_mainid. Because this runs after every code check has passed, a request that
            // fails validation never creates an office.
            if (mktOffice == null){
                try {
                    mktOffice = createOfficeInfo(org, user);
                } catch (KDBizException e) {
                    // The message from a failed office save is passed back unchanged, and no
                    // relation is saved.
                    return CustomApiResult.fail("", e.getMessage());
                }
            }

            // 待插入的数据
            relation = BusinessDataServiceHelper.newDynamicObject("yrpg_mkt_sales_area_manag");
            relation.set("yrpg_master_data_number",number);
            // Both dimension fields get the same fixed value on every new record, whatever the
            // input.
            relation.set("yrpg_customer_dimension","1");
            relation.set("yrpg_goods_dimension","1");
            relation.set("yrpg_org",org);
            relation.set("yrpg_office_id",mktOffice);
            relation.set("yrpg_salesman_id",sales);
            relation.set("yrpg_account_man_id",account);
            relation.set("yrpg_customer_id",mktCustomer);
            // This is null when the request carries no goods code.
            relation.set("yrpg_goods_id",mktGoods);
            relation.set("yrpg_start_date",start_date);
            relation.set("yrpg_end_date",end_date);
            // The current user becomes both creator and auditor with the current time as audit
            // date, and the status is set directly on the new object.
            relation.set("creator",user);
            relation.set("auditor",user);
            relation.set("auditdate",new Date());
            relation.set("billstatus","C");
        }

        // 直接使用操作的形式进行保存
        OperationResult result = OperationServiceHelper.executeOperate("save", "yrpg_mkt_sales_area_manag", new DynamicObject[]{relation});

        if (result.isSuccess()) {
            return CustomApiResult.success("success");
        } else {
            // Only the first ValidateResult is read. Its messages are joined with no separator, so
            // errors "A" and "B" come back as "AB".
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
                    // The operation's general message is the fallback when the first validation
                    // result holds no error details.
                    return CustomApiResult.fail("", result.getMessage());
                }
            }

            return CustomApiResult.fail("",result.getMessage());

        }
    }


    /**
     * Any entry that fails a check returns a fail result before the single batch save, so none of
     * the relations are stored. Offices already created for earlier entries in the loop remain
     * saved.
     */
    @ApiPostMapping(value = "/batchSaveRelationInformation",desc = "主数据人区客品关系")
    public CustomApiResult<Object> batchSaveRelationInformation(
            @ApiParam(value = "人区客品数据",required = true,message = "人区客品数据不能为空") List<RelationDTO> relationList){
        // A list of exactly 1000 entries is accepted; 1001 is rejected before any lookup.
        if (relationList.size() > 1000){
            return CustomApiResult.fail("","请一次性处理1000条以下的数据");
        }

        // Collects updated and new relation objects in input order so they can go to one save
        // call.
        ArrayList<DynamicObject> list = new ArrayList<>();


        // 人员信息
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(),"bos_user");

        // The master table number is required but appears only in error messages; the relation
        // lookup uses getNumber.
        for (RelationDTO relationDTO : relationList) {
            // 判空
            if (relationDTO.getMasterTableNumber() == null || relationDTO.getMasterTableNumber().isEmpty()){
                return CustomApiResult.fail("","存在主表编码为空的数据");
            }
            if (relationDTO.getNumber() == null || relationDTO.getNumber().isEmpty()){
                return CustomApiResult.fail("","存在人区客品编码为空的数据");
            }
            if (relationDTO.getSalesman() == null || relationDTO.getSalesman().isEmpty()){
                return CustomApiResult.fail("","存在业务员编码为空的数据,主表编码为:{"+ relationDTO.getMasterTableNumber() +"}");
            }
            if (relationDTO.getOffice() == null || relationDTO.getOffice().isEmpty()){
                return CustomApiResult.fail("","存在区域编码为空的数据,主表编码为:{"+ relationDTO.getMasterTableNumber() +"}");
            }
            if (relationDTO.getCustomer() == null || relationDTO.getCustomer().isEmpty()){
                return CustomApiResult.fail("","存在客户编码为空的数据,主表编码为:{"+ relationDTO.getMasterTableNumber() +"}");
            }
            if (relationDTO.getStart_date() == null || relationDTO.getStart_date().toString().isEmpty()){
                return CustomApiResult.fail("","存在开始日期为空的数据,主表编码为:{"+ relationDTO.getMasterTableNumber() +"}");
            }
            if (relationDTO.getEnd_date() == null || relationDTO.getEnd_date().toString().isEmpty()){
                return CustomApiResult.fail("","存在结束日期为空的数据,主表编码为:{"+ relationDTO.getMasterTableNumber() +"}");
            }
            // 查询主数据编码记录
            DynamicObject relation = BusinessDataServiceHelper.loadSingle(
                    "yrpg_mkt_sales_area_manag",
                    QFilter.of("yrpg_master_data_number = ?",relationDTO.getNumber()).toArray());

            // Existing records only take the new end date. Lookups read stored data only, so two
            // entries with the same unsaved number each produce a separate new object.
            if (relation != null){
                relation.set("yrpg_end_date",relationDTO.getEnd_date());
            }else {
                // 查询区域编码对应的区域基础数据
                DynamicObject org = BusinessDataServiceHelper.loadSingle(
                        "bos_adminorg",
                        QFilter.of("yrpg_mainid = ?",relationDTO.getOffice()).toArray());
                // 查询是否存在业务员编码
                DynamicObject sales = BusinessDataServiceHelper.loadSingle(
                        "yrpg_mkt_user",
                        QFilter.of("number = ?",relationDTO.getSalesman()).toArray());
                // 查询是否存在台账人编码
                DynamicObject account = BusinessDataServiceHelper.loadSingle(
                        "yrpg_mkt_user",
                        QFilter.of("number = ?",relationDTO.getAccount_man()).toArray());
                //查询是否存在客户编码
                DynamicObject mktCustomer = BusinessDataServiceHelper.loadSingle(
                        "yrpg_bd_endcustomer",
                        QFilter.of("number = ?",relationDTO.getCustomer()).toArray());
                // 查询是否存在品种基础数据
                DynamicObject mktGoods = null;
                if (relationDTO.getGoods() != null && !relationDTO.getGoods().isEmpty()){
                    mktGoods = BusinessDataServiceHelper.loadSingle(
                            "yrpg_mkt_goods",
                            QFilter.of("number = ?",relationDTO.getGoods()).toArray());
                }

                // Checks run in the order region, salesman, customer, goods, and the first failure
                // ends the whole batch.
                if (org == null){
                    return CustomApiResult.fail("","未查询到区域编码对应的区域,区域编码:{"+ relationDTO.getOffice() +"}");
                }
                if (sales == null){
                    return CustomApiResult.fail("","未查询到业务员编码对应的业务员,业务员编码:{"+ relationDTO.getSalesman() +"}");
                }
                if (mktCustomer == null){
                    return CustomApiResult.fail("","未查询到客户编码对应的客户,客户编码:{"+ relationDTO.getCustomer() +"}");
                }
                if (relationDTO.getGoods() != null && !relationDTO.getGoods().isEmpty() && mktGoods == null){
                    return CustomApiResult.fail("","未查询到品种编码对应的品种,品种编码:{"+ relationDTO.getGoods() +"}");
                }

                // 区域基础数据
                DynamicObject mktOffice = BusinessDataServiceHelper.loadSingle(
                        "yrpg_mkt_office",
                        QFilter.of("number = ?",relationDTO.getOffice()).toArray());
                // A created office is saved at once, so a later entry with the same region code
                // finds it through the lookup above instead of creating it again.
                if (mktOffice == null){
                    try {
                        mktOffice = createOfficeInfo(org, user);
                    } catch (KDBizException e) {
                        return CustomApiResult.fail("", e.getMessage());
                    }
                }

                // 待插入的数据
                relation = BusinessDataServiceHelper.newDynamicObject("yrpg_mkt_sales_area_manag");
                relation.set("yrpg_master_data_number",relationDTO.getNumber());
                relation.set("yrpg_customer_dimension","1");
                relation.set("yrpg_goods_dimension","1");
                relation.set("yrpg_org",org);
                relation.set("yrpg_office_id",mktOffice);
                relation.set("yrpg_salesman_id",sales);
                relation.set("yrpg_account_man_id",account);
                relation.set("yrpg_customer_id",mktCustomer);
                relation.set("yrpg_goods_id",mktGoods);
                relation.set("yrpg_start_date",relationDTO.getStart_date());
                relation.set("yrpg_end_date",relationDTO.getEnd_date());
                relation.set("creator",user);
                relation.set("auditor",user);
                relation.set("auditdate",new Date());
                relation.set("billstatus","C");
            }

            // Both updated and newly built objects are added to the list.
            list.add(relation);
        }

        // 直接使用操作的形式进行保存
        OperationResult result = SaveServiceHelper.saveOperate("yrpg_mkt_sales_area_manag",list.toArray(new DynamicObject[0]), OperateOption.create());

        // The flag is updated only after the relation save succeeds.
        if (result.isSuccess()) {
            // Salesman codes are taken from every entry, including those whose relation only had
            // its end date updated. Duplicate codes do not matter for the "in" filter.
            ArrayList<String> salesman = new ArrayList<>();
            for (RelationDTO relationDTO : relationList) {
                salesman.add(relationDTO.getSalesman());
            }
            // Only id and the flag are loaded, so the save that follows writes just this field on
            // the matched users.
            DynamicObject[] load = BusinessDataServiceHelper.load("yrpg_mkt_user", "id,yrpg_is_sales_person", new QFilter("number","in",salesman).toArray());
            for (DynamicObject dynamicObject : load) {
                dynamicObject.set("yrpg_is_sales_person",true);
            }
            SaveServiceHelper.save(load);

            return CustomApiResult.success("success");
        } else {
            // Error handling matches the single endpoint: the first validation result's messages
            // are joined, and otherwise the operation message is used.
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

            return CustomApiResult.fail("",result.getMessage());

        }
    }


    /**
     * Requires a non-null org carrying yrpg_mainid and name. It saves a new office record, throws
     * KDBizException with the operation message on failure, and otherwise returns the stored
     * record.
     */
    public static DynamicObject createOfficeInfo(DynamicObject org,DynamicObject user){
        DynamicObject mktOffice;// 基础数据不存在则同步过来
        mktOffice = BusinessDataServiceHelper.newDynamicObject("yrpg_mkt_office");
        // The number is copied from the region's yrpg_mainid. For region code A01, the org was
        // found by yrpg_mainid A01, so the office is saved as A01 and later lookups by number A01
        // find it.
        mktOffice.set("number",org.getString("yrpg_mainid"));
        mktOffice.set("name",org.getString("name"));
        mktOffice.set("yrpg_office",org);
        mktOffice.set("yrpg_is_self","0");
        mktOffice.set("yrpg_office_type","1");
        // yzj is a static record loaded once, when the class is initialized, by a fixed id. Every
        // created office shares it as its creating, using and owning organization.
        mktOffice.set("createorg",yzj);
        mktOffice.set("useorg",yzj);
        mktOffice.set("org",yzj);
        mktOffice.set("creator",user);
        mktOffice.set("enable","1");
        mktOffice.set("status","C");
        // 保存基础数据
        // 直接使用操作的形式进行保存
        OperationResult result = SaveServiceHelper.saveOperate("yrpg_mkt_office", new DynamicObject[]{mktOffice}, OperateOption.create());

        // Throwing lets both endpoints turn a failed save into a fail result with this message.
        if (!result.isSuccess()){
            throw new KDBizException(result.getMessage());
        }
        // The record is reloaded by the first successful primary key, so callers get the stored
        // office to reference from the relation.
        mktOffice = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0),"yrpg_mkt_office");
        return mktOffice;
    }
}
