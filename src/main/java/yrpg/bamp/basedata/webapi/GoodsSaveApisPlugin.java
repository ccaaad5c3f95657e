/*
 * Exposes two OpenAPI POST endpoints under /goods that create or update goods records of entity
 * yrpg_mkt_goods, matched by their number, together with their unit-conversion rows in
 * yrpg_mkt_goods_unit; the single endpoint can also enable or disable one goods. Both endpoints
 * resolve each measurement unit code in yrpg_sys_assinfo within the group numbered "01", and call
 * createUnit to add the unit when the lookup finds nothing. Goods are saved before their
 * conversions, because a new conversion row points to the goods record reloaded after its save.
 * The single endpoint answers with a plain success or failure. The batch endpoint saves all goods
 * in one call and answers with one row per goods number plus counts, using checkRequiredFields as
 * its pre-check.
 */
package yrpg.bamp.basedata.webapi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.bamp.basedata.webapi.pojo.GoodsDTO;
import yrpg.bamp.basedata.webapi.pojo.GoodsUnitConversionDTO;

/**
 * 商品对外提供的web服务接口
 *
 * */
@ApiController(value = "goods", desc = "商品")
@ApiMapping("/goods")
public class GoodsSaveApisPlugin {

    /**
     * 主数据保存商品信息接口
     *
     * @return 返回结果
     */
    @ApiPostMapping(value = "/saveGoodsInformation", desc = "主数据商品信息")
    public CustomApiResult<Object> saveGoodsInformation(
            @ApiParam(value = "编码", required = true, message = "商品编码不能为空") String number,
            @ApiParam(value = "名称", required = true, message = "商品名称不能为空") String name,
            @ApiParam(value = "产地") String origination,
            @ApiParam(value = "规格组合名", required = true, message = "商品规格组合名不能为空") String goods_specs,
            @ApiParam(value = "剂型") String dosage_form,
            @ApiParam(value = "最小计量单位编码", required = true, message = "商品最小单位编码不能为空") String base_unit_number,
            @ApiParam(value = "最小计量单位名称", required = true, message = "商品最小单位名称不能为空") String base_unit_name,
            @ApiParam(value = "生产厂家") String manufacturer,
            @ApiParam(value = "批准文号") String approval_no,
            @ApiParam(value = "商品条码") String goods_barcode,
            @ApiParam(value = "商品状态") String medicine_status,
            @ApiParam(value = "包装规格") String pack_spec,
            @ApiParam(value = "销售规格") String sales_spec,
            @ApiParam(value = "产品规格") String goods_spec,
            @ApiParam(value = "商品类别1") String goods_category1,
            @ApiParam(value = "商品类别2") String goods_category2,
            @ApiParam(value = "商品类别3") String goods_category3,
            @ApiParam(value = "备注") String notes,
            @ApiParam(value = "有效期") String expiry_char,
            @ApiParam(value = "国家集采品种") String country_variety,
            @ApiParam(value = "JDE编码") String goods_jde_number,
            @ApiParam(value = "单位转换") List<GoodsUnitConversionDTO> unit_conversion,
            @ApiParam(value = "使用状态", required = true, message = "商品使用状态不能为空")String enable,
            @ApiParam(value = "操作类型", required = true, message = "操作类型不能为空")String operationType){

        //根据商品number查询商品是否存在
        DynamicObject goods = BusinessDataServiceHelper.loadSingle("yrpg_mkt_goods", QFilter.of("number = ?",number).toArray());

        //如果操作类型为3或4，则执行禁用或启用操作，否则执行新增或修改操作。
        if (operationType.equals("3") || operationType.equals("4")){
            // Enable and disable only act on a record that already exists; an unknown number goes
            // to the not-found failure below, and this path never creates a record.
            if (goods != null){
                // operationType "3" runs the entity's "enable" operation and any other value
                // reaching here ("4") runs "disable"; e.g. operationType "4" for goods G001
                // executes disable on that one record.
                String ableStatus = operationType.equals("3") ? "enable" : "disable";
                // executeOperate runs the named operation on a one-element array, so the success
                // flag and message of the result describe this single goods record.
                OperationResult result = OperationServiceHelper.executeOperate(ableStatus, "yrpg_mkt_goods", new DynamicObject[]{goods}, OperateOption.create());
                if (!result.isSuccess()) {
                    // The operation's own message is passed through as the failure text, with an
                    // empty code.
                    return CustomApiResult.fail("", result.getMessage());
                }
                return CustomApiResult.success("success");
            }else {
                // The braces around the number make the code that was not found easy to spot in
                // the returned text.
                return CustomApiResult.fail("", "未查询到该商品,商品编码为:{"+number+"}");
            }
         }else {

            //单位转换为可选参数,未传时按无单位转换处理
            if (unit_conversion == null) {
                // Replacing null with an empty list lets both the validation loop and the later
                // conversion save loop run zero times instead of dereferencing null.
                unit_conversion = new ArrayList<>();
            }

            //校验单位转换信息(主数据)
            for (GoodsUnitConversionDTO goodsUnit : unit_conversion) {
                // The checks run in a fixed order and stop at the first blank field of the first
                // incomplete conversion, returning before any unit or goods is saved; trim() makes
                // a value of only spaces count as blank, e.g. a conversion number of "  " fails
                // here.
                if (goodsUnit.getNumber() == null || goodsUnit.getNumber().trim().isEmpty()){
                    return CustomApiResult.fail("", "单位转换中的商品单位转换编码不能为空");
                }else if (goodsUnit.getAssist_unit_number() == null || goodsUnit.getAssist_unit_number().trim().isEmpty()){
                    return CustomApiResult.fail("", "单位转换中的商品单位转换辅助计量单位编码不能为空");
                }else if (goodsUnit.getAssist_unit_name() == null || goodsUnit.getAssist_unit_name().trim().isEmpty()){
                    return CustomApiResult.fail("", "单位转换中的商品单位转换辅助计量单位名称不能为空");
                }else if (goodsUnit.getUnit_number() == null || goodsUnit.getUnit_number().trim().isEmpty()){
                    return CustomApiResult.fail("", "单位转换中的商品单位转换最小计量单位编码不能为空");
                }else if (goodsUnit.getUnit_name() == null || goodsUnit.getUnit_name().trim().isEmpty()){
                    return CustomApiResult.fail("", "单位转换中的商品单位转换最小计量单位名称不能为空");
                }else if (goodsUnit.getMember_number() == null || goodsUnit.getMember_number().trim().isEmpty()){
                    return CustomApiResult.fail("", "单位转换中的商品单位转换分子不能为空");
                }else if (goodsUnit.getDenominator_number() == null || goodsUnit.getDenominator_number().trim().isEmpty()){
                    return CustomApiResult.fail("", "单位转换中的商品单位转换分母不能为空");
                }
            }

            // The caller's user record is loaded once and then used as creator and auditor of a
            // new goods record and as creator of any new conversion row.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");

            //如果基本单位编码不存在，添加基础单位
            DynamicObject unit = BusinessDataServiceHelper.loadSingle("yrpg_sys_assinfo", QFilter.of("group.number=? and number=?", "01", base_unit_number).toArray());

            // A base unit code with no match in group "01" is created on the spot from the
            // supplied code and name, so the goods is saved only with a unit record that already
            // exists in the database.
            if (unit == null) {
                unit = createUnit(base_unit_number, base_unit_name);
            }

            //基本单位添加失败时返回错误信息
            if (unit == null) {
                // Reached only when createUnit got no primary key back from its save; the goods
                // itself is then left unsaved.
                return CustomApiResult.fail("", "计量单位保存失败,单位编码为:{" + base_unit_number + "}");
            }

            // An existing record keeps its number, JDE code, creator and audit fields; only the
            // descriptive fields, base unit and enable flag are overwritten, and an optional
            // parameter passed as null clears the stored value.
            if (goods != null) {
                goods.set("name",name);
                // The alias always receives the same text as the name.
                goods.set("yrpg_goods_alias",name);
                goods.set("yrpg_origination", origination);                               //商品产地
                goods.set("yrpg_goods_specs", goods_specs);                               //规格
                goods.set("yrpg_dosage_form", dosage_form);                               //剂型
                goods.set("yrpg_manufacturer", manufacturer);                             //生产厂家
                goods.set("yrpg_approval_no", approval_no);                               //批准文号
                goods.set("yrpg_goods_category1", goods_category1);                       //商品类别1
                goods.set("yrpg_goods_category2", goods_category2);                       //商品类别2
                goods.set("yrpg_goods_category3", goods_category3);                       //商品类别3
                goods.set("yrpg_goods_barcode", goods_barcode);                           //商品条码
                goods.set("yrpg_medicine_status", medicine_status);                       //商品状态
                goods.set("yrpg_pack_spec", pack_spec);                                   //包装规格
                goods.set("yrpg_sales_spec", sales_spec);                                 //销售规格
                goods.set("yrpg_goods_spec", goods_spec);                                 //产品规格
                goods.set("yrpg_notes", notes);                                           //备注
                goods.set("yrpg_expiry_char", expiry_char);                               //有效期
                goods.set("yrpg_country_variety", country_variety);                       //国家集采品种
                goods.set("yrpg_baseunit", unit);                                         //最小计量单位名称
                // The enable flag is stored as the raw string received in the request.
                goods.set("enable", enable);                                              //使用状态
            } else {
                // A new record additionally gets its number, the JDE code, the caller as creator
                // and auditor, the current time as audit date and status "C"; the update branch
                // touches none of these.
                goods = BusinessDataServiceHelper.newDynamicObject("yrpg_mkt_goods");
                goods.set("number", number);                                              //商品编码
                goods.set("name", name);                                                  //商品名称
                goods.set("yrpg_goods_alias",name);
                goods.set("yrpg_origination", origination);                               //商品产地
                goods.set("yrpg_goods_specs", goods_specs);                               //规格
                goods.set("yrpg_dosage_form", dosage_form);                               //剂型
                goods.set("yrpg_manufacturer", manufacturer);                             //生产厂家
                goods.set("yrpg_approval_no", approval_no);                               //批准文号
                goods.set("yrpg_goods_category1", goods_category1);                       //商品类别1
                goods.set("yrpg_goods_category2", goods_category2);                       //商品类别2
                goods.set("yrpg_goods_category3", goods_category3);                       //商品类别3
                goods.set("yrpg_goods_barcode", goods_barcode);                           //商品条码
                goods.set("yrpg_medicine_status", medicine_status);                       //商品状态
                goods.set("yrpg_pack_spec", pack_spec);                                   //包装规格
                goods.set("yrpg_sales_spec", sales_spec);                                 //销售规格
                goods.set("yrpg_goods_spec", goods_spec);                                 //产品规格
                goods.set("yrpg_notes", notes);                                           //备注
                goods.set("yrpg_expiry_char", expiry_char);                               //有效期
                goods.set("yrpg_country_variety", country_variety);                       //国家集采品种
                goods.set("yrpg_baseunit", unit);                                         //最小计量单位名称
                goods.set("yrpg_goods_jde_number", goods_jde_number);                     //JDE编码
                goods.set("creator", user);
                goods.set("yrpg_auditor", user);
                goods.set("yrpg_auditdate", new Date());
                goods.set("enable", enable);
                goods.set("status", "C");
            }

            //底层批量保存API执行保存
            OperationResult result = SaveServiceHelper.saveOperate("yrpg_mkt_goods", new DynamicObject[]{goods}, OperateOption.create());

            //如果有错误信息不为空,则不能为成功状态
            if (result.isSuccess()) {
                // The saved goods is reloaded by the first success primary key so that new
                // conversion rows can reference the stored record; only one object was in the
                // saved array, so that key belongs to this goods.
                DynamicObject full_goods = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "yrpg_mkt_goods");

                // Conversions are handled one at a time after the goods save; each is looked up by
                // its master-data id, which is the conversion number, not by the goods, so an
                // existing row with that number is updated and keeps its stored yrpg_goods_id
                // link.
                for (GoodsUnitConversionDTO goodsUnit : unit_conversion) {
                    //根据主数据Id查询是否已经存在该单位转换编码
                    DynamicObject unitConversion = BusinessDataServiceHelper.loadSingle("yrpg_mkt_goods_unit", QFilter.of("yrpg_master_data_id = ?", goodsUnit.getNumber()).toArray());
                    DynamicObject assist = BusinessDataServiceHelper.loadSingle("yrpg_sys_assinfo", QFilter.of("group.number=? and number=?", "01", goodsUnit.getAssist_unit_number()).toArray());   //根据编码获取商品辅助计量单位
                    DynamicObject major = BusinessDataServiceHelper.loadSingle("yrpg_sys_assinfo", QFilter.of("group.number=? and number=?", "01", goodsUnit.getUnit_number()).toArray());    //根据编码获取商品主要计量单位

                    // Missing assist and major units are created the same way as the base unit;
                    // when neither code exists, both are created before the null check.
                    if (assist == null) {
                        assist = createUnit(goodsUnit.getAssist_unit_number(), goodsUnit.getAssist_unit_name());
                    }

                    if (major == null) {
                        major = createUnit(goodsUnit.getUnit_number(), goodsUnit.getUnit_name());
                    }

                    if (assist == null || major == null) {
                        // When both creations failed, the message names the assist unit code,
                        // because the assist check is evaluated first.
                        return CustomApiResult.fail("", "计量单位保存失败,单位编码为:{" + (assist == null ? goodsUnit.getAssist_unit_number() : goodsUnit.getUnit_number()) + "}");
                    }

                    // Updating an existing row changes only the numerator, denominator, both units
                    // and the SKU flag; its master-data id, goods link, creator and status stay as
                    // stored.
                    if (unitConversion != null){
                        unitConversion.set("yrpg_member_number", goodsUnit.getMember_number());
                        unitConversion.set("yrpg_denominator_number", goodsUnit.getDenominator_number());
                        unitConversion.set("yrpg_assist_unit", assist);
                        unitConversion.set("yrpg_unit", major);
                        // The raw is_sku_unit value goes through
                        // NewCustomerSaveApiPlugin.handleBooleanFields before it is written to
                        // yrpg_is_sku_unit.
                        unitConversion.set("yrpg_is_sku_unit", NewCustomerSaveApiPlugin.handleBooleanFields(goodsUnit.getIs_sku_unit()));
                    }else {

                        // A new conversion row is tied to the reloaded goods and stamped with the
                        // caller as creator, enable "1" and status "C".
                        unitConversion = BusinessDataServiceHelper.newDynamicObject("yrpg_mkt_goods_unit");
                        unitConversion.set("yrpg_master_data_id", goodsUnit.getNumber());          //主数据Id
                        unitConversion.set("yrpg_goods_id", full_goods);                           //商品
                        unitConversion.set("yrpg_member_number", goodsUnit.getMember_number());    //分子
                        unitConversion.set("yrpg_denominator_number", goodsUnit.getDenominator_number()); //分母
                        unitConversion.set("yrpg_assist_unit", assist);                            //辅助计量单位
                        unitConversion.set("yrpg_unit", major);                                    //主要计量单位
                        unitConversion.set("yrpg_is_sku_unit", NewCustomerSaveApiPlugin.handleBooleanFields(goodsUnit.getIs_sku_unit()));  //是否为库存SKU管理单位
                        unitConversion.set("creator", user);
                        unitConversion.set("enable", "1");
                        unitConversion.set("status", "C");

                    }


                    // Each conversion is saved in its own call and the method returns at the first
                    // failed save, so conversions after it in the list are not processed, while
                    // the goods and earlier conversions have already gone through their own save
                    // calls.
                    OperationResult unitResult = SaveServiceHelper.saveOperate("yrpg_mkt_goods_unit", new DynamicObject[]{unitConversion}, OperateOption.create());
                    if (!unitResult.isSuccess()) {
                        return CustomApiResult.fail("", unitResult.getMessage());
                    }
                }
                // Success is reported only after the goods and every conversion in the list were
                // saved.
                return CustomApiResult.success("success");
            } else {
                // A failed goods save is explained by joining every validator message with no
                // separator, e.g. errors "A" and "B" give "AB"; when validators report nothing,
                // the operation's own message is returned instead.
                List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
                if (!validateErrors.isEmpty()) {
                    // Each ValidateResult can hold several error entries, so they are flattened
                    // into one list before joining.
                    List<OperateErrorInfo> allErrorInfo = validateErrors.stream().flatMap(v -> v.getAllErrorInfo().stream()).collect(Collectors.toList());
                    //单条数据保存失败返回错误信息
                    if (!allErrorInfo.isEmpty()) {
                        StringBuilder message = new StringBuilder();
                        for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                            message.append(operateErrorInfo.getMessage());
                        }
                        return CustomApiResult.fail("", message.toString());
                    } else {
                        return CustomApiResult.fail("", result.getMessage());
                    }
                } else {
                    return CustomApiResult.fail("", result.getMessage());
                }
            }
        }
    }

    /**
     * Batch form of the save: rejects lists over 500 entries, pre-checks conversions, saves all
     * surviving goods in one saveOperate call, then saves their conversions together in a second
     * call. The response map carries successCount, failCount and totalCount as strings and a
     * result list of rows with id, number, billStatus and errors. operationType is not read in the
     * body, so this endpoint only creates or updates and never enables or disables.
     */
    @ApiPostMapping(value = "/batchSaveGoodsInformation", desc = "主数据商品信息")
    public CustomApiResult<Object> batchSaveGoodsInformation(
            @ApiParam(value = "商品数据", required = true, message = "商品数据不能为空") List<GoodsDTO> goodsList,
            @ApiParam(value = "操作类型", required = true, message = "操作类型不能为空")String operationType){

        // The limit lets exactly 500 goods through; 501 are rejected before any lookup or save
        // happens.
        if (goodsList.size() > 500) {
            return CustomApiResult.fail("", "请一次性处理500条以下的数据");
        }

        // map is the response payload and resultList gathers one row per goods outcome: pre-check
        // failures are added first, saved goods after the save call, validator failures last.
        Map<String, Object> map = new HashMap<>();
        ArrayList<Map<String, Object>> resultList = new ArrayList<>();

        // Loaded once for the whole batch and used as creator and auditor of new goods and as
        // creator of new conversion rows.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");

        //保存未通过必填项检验的数据，用于后续统计失败数量及剔除
        ArrayList<GoodsDTO> failedList = new ArrayList<>();
        // list holds the goods objects in input order minus pre-check failures; positions in it
        // are the data indexes that the save result reports errors against.
        ArrayList<DynamicObject> list = new ArrayList<>();

        //当必填字段为空时，将不保存，直接输出错误信息
        goodsLabel:
        for (GoodsDTO goodsDTO : goodsList) {
            // A goods with any incomplete conversion gets one failure row and is skipped entirely,
            // so neither it nor its units are touched; goods without conversions skip this check.
            if (goodsDTO.getUnit_conversion() != null) {
                for (GoodsUnitConversionDTO goodsUnitConversionDTO : goodsDTO.getUnit_conversion()) {
                    if (checkRequiredFields(goodsUnitConversionDTO)) {
                        Map<String, Object> goodsMap = new HashMap<>();
                        goodsMap.put("id", "");
                        goodsMap.put("number", goodsDTO.getNumber());
                        goodsMap.put("billStatus", false);
                        goodsMap.put("errors", "存在未填写完整的单位转换字段");
                        resultList.add(goodsMap);
                        failedList.add(goodsDTO);
                        // The labelled continue leaves the inner conversion loop and moves on to
                        // the next goods, so a goods with two incomplete conversions still yields
                        // only one failure row.
                        continue goodsLabel;
                    }
                }
            }

            DynamicObject goods = BusinessDataServiceHelper.loadSingle("yrpg_mkt_goods", QFilter.of("number = ?", goodsDTO.getNumber()).toArray());
            DynamicObject unit = BusinessDataServiceHelper.loadSingle("yrpg_sys_assinfo", QFilter.of("group.number=? and number=?", "01", goodsDTO.getBase_unit_number()).toArray());

            // Same create-if-missing rule for the base unit as in the single endpoint.
            if (unit == null) {
                unit = createUnit(goodsDTO.getBase_unit_number(), goodsDTO.getBase_unit_name());
            }

            //基本单位添加失败时，该商品不保存，直接输出错误信息
            if (unit == null) {
                // A failed unit creation marks only this goods as failed; the loop carries on with
                // the remaining goods.
                Map<String, Object> goodsMap = new HashMap<>();
                goodsMap.put("id", "");
                goodsMap.put("number", goodsDTO.getNumber());
                goodsMap.put("billStatus", false);
                goodsMap.put("errors", "计量单位保存失败,单位编码为:{" + goodsDTO.getBase_unit_number() + "}");
                resultList.add(goodsMap);
                failedList.add(goodsDTO);
                continue;
            }

            // Update and create mirror the single endpoint, with spec abbreviation and trade code
            // also written; the update branch again leaves number, JDE code, creator and audit
            // fields untouched.
            if (goods != null) {
                goods.set("name",goodsDTO.getName());                                                                   //商品名称
                goods.set("yrpg_goods_alias",goodsDTO.getName());                                                       //商品别名
                goods.set("yrpg_origination", goodsDTO.getOrigination());                                               //商品产地
                goods.set("yrpg_goods_specs", goodsDTO.getGoods_specs());                                               //规格
                goods.set("yrpg_dosage_form", goodsDTO.getDosage_form());                                               //剂型
                goods.set("yrpg_manufacturer", goodsDTO.getManufacturer());                                             //生产厂家
                goods.set("yrpg_approval_no", goodsDTO.getApproval_no());                                               //批准文号
                goods.set("yrpg_goods_category1", goodsDTO.getGoods_category1());                                       //商品类别1
                goods.set("yrpg_goods_category2", goodsDTO.getGoods_category2());                                       //商品类别2
                goods.set("yrpg_goods_category3", goodsDTO.getGoods_category3());                                       //商品类别3
                goods.set("yrpg_goods_barcode", goodsDTO.getGoods_barcode());                                           //商品条码
                goods.set("yrpg_medicine_status", goodsDTO.getMedicine_status());                                       //商品状态
                goods.set("yrpg_pack_spec", goodsDTO.getPack_spec());                                                   //包装规格
                goods.set("yrpg_sales_spec", goodsDTO.getSales_spec());                                                 //销售规格
                goods.set("yrpg_goods_spec", goodsDTO.getGoods_spec());                                                 //产品规格
                goods.set("yrpg_goods_spec_abbr", goodsDTO.getGoods_spec_abbr());                                       //产品规格简称
                goods.set("yrpg_notes", goodsDTO.getNotes());                                                           //备注
                goods.set("yrpg_expiry_char", goodsDTO.getExpiry_char());                                               //有效期
                goods.set("yrpg_country_variety", goodsDTO.getCountry_variety());                                       //国家集采品种
                goods.set("yrpg_trade_code", goodsDTO.getTrade_code());                                                 //交易代码
                goods.set("yrpg_baseunit", unit);                                                                       //最小计量单位名称
                goods.set("enable", goodsDTO.getEnable());                                                               //使用状态
            } else {
                goods = BusinessDataServiceHelper.newDynamicObject("yrpg_mkt_goods");
                goods.set("number", goodsDTO.getNumber());                                                              //商品编码
                goods.set("name", goodsDTO.getName());                                                                  //商品名称
                goods.set("yrpg_goods_alias",goodsDTO.getName());                                                       //商品别名
                goods.set("yrpg_origination", goodsDTO.getOrigination());                                               //商品产地
                goods.set("yrpg_goods_specs", goodsDTO.getGoods_specs());                                               //规格
                goods.set("yrpg_dosage_form", goodsDTO.getDosage_form());                                               //剂型
                goods.set("yrpg_manufacturer", goodsDTO.getManufacturer());                                             //生产厂家
                goods.set("yrpg_approval_no", goodsDTO.getApproval_no());                                               //批准文号
                goods.set("yrpg_goods_category1", goodsDTO.getGoods_category1());                                       //商品类别1
                goods.set("yrpg_goods_category2", goodsDTO.getGoods_category2());                                       //商品类别2
                goods.set("yrpg_goods_category3", goodsDTO.getGoods_category3());                                       //商品类别3
                goods.set("yrpg_goods_barcode", goodsDTO.getGoods_barcode());                                           //商品条码
                goods.set("yrpg_medicine_status", goodsDTO.getMedicine_status());                                       //商品状态
                goods.set("yrpg_pack_spec", goodsDTO.getPack_spec());                                                   //包装规格
                goods.set("yrpg_sales_spec", goodsDTO.getSales_spec());                                                 //销售规格
                goods.set("yrpg_goods_spec", goodsDTO.getGoods_spec());                                                 //产品规格
                goods.set("yrpg_goods_spec_abbr", goodsDTO.getGoods_spec_abbr());                                       //产品规格简称
                goods.set("yrpg_notes", goodsDTO.getNotes());                                                           //备注
                goods.set("yrpg_expiry_char", goodsDTO.getExpiry_char());                                               //有效期
                goods.set("yrpg_country_variety", goodsDTO.getCountry_variety());                                       //国家集采品种
                goods.set("yrpg_baseunit", unit);                                                                       //最小计量单位名称
                goods.set("yrpg_goods_jde_number", goodsDTO.getGoods_jde_number());                                     //JDE编码
                goods.set("yrpg_trade_code", goodsDTO.getTrade_code());                                                 //交易代码
                goods.set("creator", user);
                goods.set("yrpg_auditor", user);
                goods.set("yrpg_auditdate", new Date());
                goods.set("enable", goodsDTO.getEnable());
                goods.set("status", "C");
            }

            // Only goods that passed both checks reach list, so failedList and list together
            // account for every input entry.
            list.add(goods);
        }

        //底层批量保存API执行保存
        OperationResult result = SaveServiceHelper.saveOperate("yrpg_mkt_goods", list.toArray(new DynamicObject[0]), OperateOption.create());

        // A successful result is taken to mean every goods in list was saved; the else branch
        // handles a save where validators rejected some rows while others may still have been
        // saved.
        if (result.isSuccess()) {

            // Saved rows are read back by their primary keys to get id and number for the response
            // and to learn which numbers may receive conversions.
            DynamicObjectCollection successList = QueryServiceHelper.query("yrpg_mkt_goods", "id,number", new QFilter("id", "in", result.getSuccessPkIds()).toArray());
            List<String> numberList = successList.stream().map(row -> row.getString("number")).collect(Collectors.toList());

            for (DynamicObject goods : successList) {
                Map<String, Object> goodsMap = new HashMap<>();
                goodsMap.put("id", goods.get("id"));
                goodsMap.put("number", goods.get("number"));
                goodsMap.put("billStatus", true);
                goodsMap.put("errors", "");
                resultList.add(goodsMap);
            }

            // Counts are strings; the total is saved goods plus pre-check failures, e.g. 10 inputs
            // with 2 failing the pre-check and 8 saved give successCount "8", failCount "2",
            // totalCount "10".
            map.put("successCount", String.valueOf(result.getSuccessPkIds().size()));
            map.put("failCount", String.valueOf(failedList.size()));
            map.put("totalCount", String.valueOf(result.getSuccessPkIds().size() + failedList.size()));
            map.put("result", resultList);

            // removeAll drops the pre-check failures from the caller's goodsList by GoodsDTO
            // equality, leaving the DTOs whose goods went into the save.
            goodsList.removeAll(failedList);

            ArrayList<DynamicObject> unitList = new ArrayList<>();

            for (GoodsDTO goodsDTO : goodsList) {
                // Only goods whose number came back from the save and that carry conversions are
                // processed; each is reloaded by number so that new conversion rows can link to
                // it.
                if (numberList.contains(goodsDTO.getNumber()) && goodsDTO.getUnit_conversion() != null) {
                    DynamicObject full_goods = BusinessDataServiceHelper.loadSingle("yrpg_mkt_goods", QFilter.of("number = ?", goodsDTO.getNumber()).toArray());
                    for (GoodsUnitConversionDTO goodsUnit : goodsDTO.getUnit_conversion()) {
                        DynamicObject unitConversion = BusinessDataServiceHelper.loadSingle("yrpg_mkt_goods_unit", QFilter.of("yrpg_master_data_id = ?", goodsUnit.getNumber()).toArray());
                        DynamicObject assist = BusinessDataServiceHelper.loadSingle("yrpg_sys_assinfo", QFilter.of("group.number=? and number=?", "01", goodsUnit.getAssist_unit_number()).toArray());   //根据编码获取商品辅助计量单位
                        DynamicObject major = BusinessDataServiceHelper.loadSingle("yrpg_sys_assinfo", QFilter.of("group.number=? and number=?", "01", goodsUnit.getUnit_number()).toArray());    //根据编码获取商品主要计量单位

                        if (assist == null) {
                            assist = createUnit(goodsUnit.getAssist_unit_number(), goodsUnit.getAssist_unit_name());
                        }

                        if (major == null) {
                            major = createUnit(goodsUnit.getUnit_number(), goodsUnit.getUnit_name());
                        }

                        if (assist == null || major == null) {
                            // A unit creation failure here returns a plain failure for the whole
                            // call, without the per-goods result map, even though the goods save
                            // has already happened.
                            return CustomApiResult.fail("", "计量单位保存失败,单位编码为:{" + (assist == null ? goodsUnit.getAssist_unit_number() : goodsUnit.getUnit_number()) + "}");
                        }

                        // The update and create rules for conversion rows are the same as in the
                        // single endpoint.
                        if (unitConversion != null) {
                            unitConversion.set("yrpg_member_number", goodsUnit.getMember_number());
                            unitConversion.set("yrpg_denominator_number", goodsUnit.getDenominator_number());
                            unitConversion.set("yrpg_assist_unit", assist);
                            unitConversion.set("yrpg_unit", major);
                            unitConversion.set("yrpg_is_sku_unit", NewCustomerSaveApiPlugin.handleBooleanFields(goodsUnit.getIs_sku_unit()));
                        } else {
                            unitConversion = BusinessDataServiceHelper.newDynamicObject("yrpg_mkt_goods_unit");
                            unitConversion.set("yrpg_master_data_id", goodsUnit.getNumber());                                                  //主数据Id
                            unitConversion.set("yrpg_goods_id", full_goods);                                                                   //商品
                            unitConversion.set("yrpg_member_number", goodsUnit.getMember_number());                                            //分子
                            unitConversion.set("yrpg_denominator_number", goodsUnit.getDenominator_number());                                  //分母
                            unitConversion.set("yrpg_assist_unit", assist);                                                                    //辅助计量单位
                            unitConversion.set("yrpg_unit", major);                                                                            //主要计量单位
                            unitConversion.set("yrpg_is_sku_unit", NewCustomerSaveApiPlugin.handleBooleanFields(goodsUnit.getIs_sku_unit()));  //是否为库存SKU管理单位
                            unitConversion.set("creator", user);
                            unitConversion.set("enable", "1");
                            unitConversion.set("status", "C");
                        }
                        // Conversions are collected instead of saved one by one, so they all go
                        // through the one save call below.
                        unitList.add(unitConversion);
                    }
                }
            }

            // unitList is empty when no saved goods carries conversions; a failed conversion save
            // replaces the whole response with its message.
            OperationResult unitResult = SaveServiceHelper.saveOperate("yrpg_mkt_goods_unit", unitList.toArray(new DynamicObject[0]), OperateOption.create());
            if (!unitResult.isSuccess()) {
                return CustomApiResult.fail("", unitResult.getMessage());
            }

            // The success payload is the map with counts and per-goods rows, not a plain "success"
            // string.
            return CustomApiResult.success(map);

        } else {
            // Partial failure: goods that did save are still reported as successes, read back the
            // same way as in the success branch.
            DynamicObjectCollection successList = QueryServiceHelper.query("yrpg_mkt_goods", "id,number", new QFilter("id", "in", result.getSuccessPkIds()).toArray());
            List<String> numberList = successList.stream().map(row -> row.getString("number")).collect(Collectors.toList());

            for (DynamicObject goods : successList) {
                Map<String, Object> goodsMap = new HashMap<>();
                goodsMap.put("id", goods.get("id"));
                goodsMap.put("number", goods.get("number"));
                goodsMap.put("billStatus", true);
                goodsMap.put("errors", "");
                resultList.add(goodsMap);
            }

            map.put("successCount", String.valueOf(result.getSuccessPkIds().size()));
            // getErrorDataIndexs counts the goods rejected by validators; e.g. 10 inputs with 1
            // pre-check failure, 2 rejected and 7 saved give successCount "7", failCount "3",
            // totalCount "10".
            map.put("failCount", String.valueOf(result.getValidateResult().getErrorDataIndexs().size() + failedList.size()));
            map.put("totalCount", String.valueOf(result.getSuccessPkIds().size() + result.getValidateResult().getErrorDataIndexs().size() + failedList.size()));

            List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
            List<OperateErrorInfo> allErrorInfo = validateErrors.stream().flatMap(v -> v.getAllErrorInfo().stream()).collect(Collectors.toList());
            // With no validator error details, the batch answers with only the operation message
            // and drops the rows built so far.
            if (allErrorInfo.isEmpty()) {
                return CustomApiResult.fail("", result.getMessage());
            }

            // A single error whose message has no full-width colon "：" carries no number in its
            // text, so the number is taken from getBillNos by the error's data index, or "" when
            // there is none.
            if (allErrorInfo.size() == 1 && !allErrorInfo.get(0).getMessage().contains("：")){
                Map<String, Object> goodsMap = new HashMap<>();
                goodsMap.put("id", "");
                goodsMap.put("number", result.getBillNos().getOrDefault(allErrorInfo.get(0).getDataEntityIndex(), ""));
                goodsMap.put("billStatus", false);
                goodsMap.put("errors", allErrorInfo.get(0).getMessage());
                resultList.add(goodsMap);

            }else {
                for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                    Map<String, Object> goodsMap = new HashMap<>();
                    goodsMap.put("id", "");
                    // Messages shaped "number：text" are split on the full-width colon, e.g.
                    // "G001：X" gives number "G001" and errors "X"; without a colon the number
                    // comes from getBillNos by data index and the whole message is kept; only
                    // split[0] and split[1] are read.
                    String[] split = operateErrorInfo.getMessage().split("：");
                    goodsMap.put("number", split.length > 1 ? split[0] : result.getBillNos().getOrDefault(operateErrorInfo.getDataEntityIndex(), ""));
                    goodsMap.put("billStatus", false);
                    goodsMap.put("errors", split.length > 1 ? split[1] : operateErrorInfo.getMessage());
                    resultList.add(goodsMap);

                }

                    // Failure rows are counted per number, including the pre-check failures added
                    // earlier, to find numbers reported more than once, e.g. G001 with two
                    // validator errors counts 2.
                    Map<String, Long> collect = resultList.stream()
                            .filter(row -> row.get("billStatus").equals(false))
                            .map(row -> row.get("number").toString())
                            .collect(Collectors.toList())
                            .stream()
                            .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

                    List<String> duplicates = collect.entrySet().stream()
                            .filter(entry -> entry.getValue() > 1)
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList());

                    // Every failure row of a duplicated number is taken out here and replaced
                    // below by one row whose errors joins their texts in list order with no
                    // separator, e.g. "A" and "B" for G001 become "AB".
                    List<Map<String, Object>> last = resultList.stream()
                            .filter(row -> row.get("billStatus").equals(false))
                            .filter(row -> duplicates.contains(row.get("number").toString()))
                            .collect(Collectors.toList());

                    resultList.removeAll(last);

                    for (String duplicate : duplicates) {
                        StringBuilder msg = new StringBuilder();
                        for (Map<String, Object> err : last) {
                            if (err.get("number").equals(duplicate)){
                                msg.append(err.get("errors"));
                            }
                        }
                        Map<String, Object> goodsMap = new HashMap<>();
                        goodsMap.put("id", "");
                        goodsMap.put("number", duplicate);
                        goodsMap.put("billStatus", false);
                        // The merged error text is stored as the StringBuilder itself, not as a
                        // String.
                        goodsMap.put("errors", msg);
                        resultList.add(goodsMap);
                    }
                }

                // The result list now holds success rows, then failures for numbers reported once,
                // then one merged row per duplicated number.
                map.put("result", resultList);

                // Removing the pre-check failures lines up each remaining DTO's position with its
                // position in the array given to saveOperate, which is what the validator error
                // indexes refer to.
                goodsList.removeAll(failedList);

                ArrayList<DynamicObject> unitList = new ArrayList<>();

                for (GoodsDTO goodsDTO : goodsList) {
                    // A goods gets conversions only when its number was saved, it carries
                    // conversions and its index is not among the rejected data indexes; e.g. with
                    // goodsList [G1, G2, G3] and error index 1, G2 is skipped.
                    if (numberList.contains(goodsDTO.getNumber()) && goodsDTO.getUnit_conversion() != null && !result.getValidateResult().getErrorDataIndexs().contains(goodsList.indexOf(goodsDTO))) {
                        DynamicObject full_goods = BusinessDataServiceHelper.loadSingle("yrpg_mkt_goods", QFilter.of("number = ?", goodsDTO.getNumber()).toArray());
                        for (GoodsUnitConversionDTO goodsUnit : goodsDTO.getUnit_conversion()) {
                            DynamicObject unitConversion = BusinessDataServiceHelper.loadSingle("yrpg_mkt_goods_unit", QFilter.of("yrpg_master_data_id = ?", goodsUnit.getNumber()).toArray());
                            DynamicObject assist = BusinessDataServiceHelper.loadSingle("yrpg_sys_assinfo", QFilter.of("group.number=? and number=?", "01", goodsUnit.getAssist_unit_number()).toArray());   //根据编码获取商品辅助计量单位
                            DynamicObject major = BusinessDataServiceHelper.loadSingle("yrpg_sys_assinfo", QFilter.of("group.number=? and number=?", "01", goodsUnit.getUnit_number()).toArray());    //根据编码获取商品主要计量单位

                            if (assist == null) {
                                assist = createUnit(goodsUnit.getAssist_unit_number(), goodsUnit.getAssist_unit_name());
                            }

                            if (major == null) {
                                major = createUnit(goodsUnit.getUnit_number(), goodsUnit.getUnit_name());
                            }

                            if (assist == null || major == null) {
                                return CustomApiResult.fail("", "计量单位保存失败,单位编码为:{" + (assist == null ? goodsUnit.getAssist_unit_number() : goodsUnit.getUnit_number()) + "}");
                            }

                            if (unitConversion != null) {
                                unitConversion.set("yrpg_member_number", goodsUnit.getMember_number());
                                unitConversion.set("yrpg_denominator_number", goodsUnit.getDenominator_number());
                                unitConversion.set("yrpg_assist_unit", assist);
                                unitConversion.set("yrpg_unit", major);
                                unitConversion.set("yrpg_is_sku_unit", NewCustomerSaveApiPlugin.handleBooleanFields(goodsUnit.getIs_sku_unit()));
                            } else {
                                unitConversion = BusinessDataServiceHelper.newDynamicObject("yrpg_mkt_goods_unit");
                                unitConversion.set("yrpg_master_data_id", goodsUnit.getNumber());                                                 //主数据Id
                                unitConversion.set("yrpg_goods_id", full_goods);                                                                  //商品
                                unitConversion.set("yrpg_member_number", goodsUnit.getMember_number());                                           //分子
                                unitConversion.set("yrpg_denominator_number", goodsUnit.getDenominator_number());                                 //分母
                                unitConversion.set("yrpg_assist_unit", assist);                                                                   //辅助计量单位
                                unitConversion.set("yrpg_unit", major);                                                                           //主要计量单位
                                unitConversion.set("yrpg_is_sku_unit", NewCustomerSaveApiPlugin.handleBooleanFields(goodsUnit.getIs_sku_unit())); //是否为库存SKU管理单位
                                unitConversion.set("creator", user);
                                unitConversion.set("enable", "1");
                                unitConversion.set("status", "C");
                            }

                            unitList.add(unitConversion);
                        }
                    }
                }

                // As in the success branch, all collected conversions are saved in one call and a
                // failure replaces the whole response with its message.
                OperationResult unitResult = SaveServiceHelper.saveOperate("yrpg_mkt_goods_unit", unitList.toArray(new DynamicObject[0]), OperateOption.create());
                if (!unitResult.isSuccess()) {
                    return CustomApiResult.fail("", unitResult.getMessage());
                }

                return CustomApiResult.success(map);
            }
        }

    /**
     * 添加商品计量信息
     *
     * @return 返回结果
     */
    private static DynamicObject createUnit(String number, String name) {
        // Every created unit is put in the group numbered "01", the same group the unit lookups
        // filter on, so a created unit matches later lookups of its code.
        DynamicObject group_one = BusinessDataServiceHelper.loadSingle("yrpg_sys_assinfo_group", QFilter.of("number=?", "01").toArray());
        DynamicObject unit_info = BusinessDataServiceHelper.newDynamicObject("yrpg_sys_assinfo");
        unit_info.set("number", number);       //单位编码
        unit_info.set("name", name);      //单位名称
        unit_info.set("group", group_one);          //所属分组
        // New units are written with enable "1" and status "C", the same values new conversion
        // rows get.
        unit_info.set("enable", "1");
        unit_info.set("status", "C");

        OperationResult result = SaveServiceHelper.saveOperate("yrpg_sys_assinfo", new DynamicObject[]{unit_info}, OperateOption.create());

        // Success is judged by a returned primary key rather than by isSuccess; the unit is
        // reloaded by that key so callers get the stored record, and null tells each caller the
        // save failed, which they turn into a failure response.
        if (result.getSuccessPkIds().size() > 0){
            Object unit_id = result.getSuccessPkIds().get(0);

            return BusinessDataServiceHelper.loadSingle(unit_id, "yrpg_sys_assinfo");

        }else {

            return null;

        }

    }

    /**
     * Marks a conversion as incomplete when its toString text contains "null" or an empty quoted
     * pair ''; the outcome therefore depends on how GoodsUnitConversionDTO renders its fields as
     * text.
     */
    private static Boolean checkRequiredFields(GoodsUnitConversionDTO goodsUnitConversionDTO) {
        return goodsUnitConversionDTO.toString().contains("null") || goodsUnitConversionDTO.toString().contains("''");
    }
}
