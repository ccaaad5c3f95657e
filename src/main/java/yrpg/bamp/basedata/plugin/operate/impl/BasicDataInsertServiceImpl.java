/*
 * Copies the records of a source entity into a target entity, updating the target record that
 * matches each source record or creating one when none matches. dataInsert reads both field lists
 * from metadata and removes the fields that a given local name must not copy in bulk. It then
 * reads the source ids and hands them out in batches of 2000 to pool threads, each batch running
 * in its own transaction. For each source record, dataProcessing finds the target by bill number
 * (or by source id or doctor code), copies fields whose derived source name exists, and rebuilds
 * or merges entry rows for some local names. It saves records one at a time. The field sets are
 * built once per call and only read by the batch tasks, and dataInsert does not wait for those
 * tasks to finish.
 */
package yrpg.bamp.basedata.plugin.operate.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import yrpg.bamp.basedata.common.BasicDataInsertEntity;
import yrpg.bamp.basedata.plugin.operate.BasicDataInsert;

/**
 * The only state held outside a call is the logger and CAMPUS_KEY. Everything a run needs lives in
 * dataInsert locals that the batch lambdas capture.
 */
public class BasicDataInsertServiceImpl implements BasicDataInsert {
    private static final Log log = LogFactory.getLog(BasicDataInsertServiceImpl.class);
    /**
     * Source-side field names of the '医院' campus entry (rm_med_trd_hospital_detai). dataProcessing
     * checks the derived header keys against this list. The campus entry rows are copied field by
     * field separately, with explicit names.
     */
    private static String[] CAMPUS_KEY = {"branchesid","district_address","district","area","longitude","latitude","master_number","area_code","is_active"};

    /**
     * Rejects an unresolved target key, builds the target and source field sets once, then submits
     * the source ids to pool threads in batches of 2000. It returns as soon as every batch is
     * submitted, so a batch's outcome, including failures, only shows in the log.
     */
    @Override
    public void dataInsert(BasicDataInsertEntity basicEntity) {

        // The UUID makes the pool name unique for each call. Each batch appends its end index to
        // this tag to name its transaction.
        String tag = basicEntity.getLocalName() + "需更新表数据处理" + UUID.randomUUID().toString().replace("-", "");
        String localName = basicEntity.getLocalName();
        String synKey =  basicEntity.getSynKey();
        String sourceKey = basicEntity.getSourceKey();
        String statusKey = basicEntity.getStatusKey();
        // A target key equal to "unknow" is rejected with an exception before any metadata lookup,
        // query or thread is started.
        if (StringUtils.equals("unknow", synKey)) {
            throw new RuntimeException(localName + "需更新表数据处理失败：未获取到正确的结果表标识。");
        }
        // Holds the target field names from metadata, minus the creator, modifier, createtime and
        // modifytime fields. The set is narrowed below and afterwards only read by every batch
        // thread.
        Set<String> fieldset = getFieldKey(basicEntity.getSynKey());
        // Each branch removes the status field, yrpg_sourcebillid and yrpg_soumodifytime, which
        // dataProcessing writes explicitly. It also removes fields that, for that local name, come
        // from entry rows, are set separately or are not synchronized, so the generic header copy
        // leaves them alone.
        if(localName.equals("医院")){
            fieldset.removeIf(field -> StringUtils.equals(field, statusKey) || StringUtils.equals(field, "yrpg_sourcebillid")||StringUtils.equals(field, "yrpg_branchesid")
                    ||StringUtils.equals(field, "yrpg_district_address")||StringUtils.equals(field, "yrpg_district")||StringUtils.equals(field, "yrpg_area")
                    ||StringUtils.equals(field, "yrpg_longitude")||StringUtils.equals(field, "yrpg_latitude")||StringUtils.equals(field, "yrpg_master_number")
                    ||StringUtils.equals(field, "yrpg_area_code")||StringUtils.equals(field, "yrpg_is_active")||StringUtils.equals(field, "yrpg_soumodifytime"));
        }else if(localName.equals("客户管理")){
            fieldset.removeIf(field -> StringUtils.equals(field, statusKey) || StringUtils.equals(field, "yrpg_sourcebillid")||StringUtils.equals(field, "yrpg_src_sys_code")
                    ||StringUtils.equals(field, "yrpg_address")||StringUtils.equals(field, "yrpg_default_address")||StringUtils.equals(field, "yrpg_link_man")
                    ||StringUtils.equals(field, "yrpg_contact_address")||StringUtils.equals(field, "yrpg_contact_phone")||StringUtils.equals(field, "yrpg_contact_telephone")
                    ||StringUtils.equals(field, "yrpg_contact_email")||StringUtils.equals(field, "yrpg_orgid")||StringUtils.equals(field, "yrpg_office_id")
                    ||StringUtils.equals(field, "yrpg_office_name")||StringUtils.equals(field, "yrpg_sales_id")||StringUtils.equals(field, "yrpg_goods_group_id")
                    ||StringUtils.equals(field, "yrpg_start_date")||StringUtils.equals(field, "yrpg_end_date")||StringUtils.equals(field, "yrpg_goods_id")
                    ||StringUtils.equals(field, "yrpg_goods_name")||StringUtils.equals(field, "yrpg_soumodifytime"));
        }else if(localName.equals("辖区管理")){
            fieldset.removeIf(field -> StringUtils.equals(field, statusKey) || StringUtils.equals(field, "yrpg_sourcebillid") || StringUtils.equals(field, "modifierfield")
                    || StringUtils.equals(field, "modifydatefield") || StringUtils.equals(field, "yrpg_soumodifytime"));
        }else if(localName.equals("人员档案")){
            fieldset.removeIf(field -> StringUtils.equals(field, statusKey) || StringUtils.equals(field, "yrpg_sourcebillid")||StringUtils.equals(field, "yrpg_firstsalesteam")
                    ||StringUtils.equals(field, "yrpg_secondsalesteam")||StringUtils.equals(field, "yrpg_auditor")||StringUtils.equals(field, "yrpg_auditdate")
                    ||StringUtils.equals(field, "yrpg_sourcefid") || StringUtils.equals(field, "yrpg_soumodifytime"));
        }else {
            fieldset.removeIf(field -> StringUtils.equals(field, statusKey) || StringUtils.equals(field, "yrpg_sourcebillid") || StringUtils.equals(field, "yrpg_soumodifytime"));
        }
        // Holds the source field names. A target field is copied only when its derived source name
        // appears in this set.
        Set<String> sourceAllKey = getFieldKey(basicEntity.getSourceKey());

        DynamicObjectCollection queryResult = null;
        // Only '医生' source records with status "C" are synchronized. For every other local name,
        // all source records are read.
        if(localName.equals("医生")){
            queryResult = QueryServiceHelper.query(sourceKey,"id", new QFilter[]{new QFilter("status", "=", "C")});
        }else{
            queryResult = QueryServiceHelper.query(sourceKey,"id", null);
        }

        // Only ids are read here. Each batch reloads its own full objects, so full source objects
        // are held at most 2000 per batch.
        Object[] ids = queryResult.stream().map(row -> row.getLong("id")).toArray();

        // Pool named by the per-call tag, with 0 and 10 as its size arguments. All batch tasks are
        // submitted to it.
        ThreadPool threadPool = ThreadPools.newCachedThreadPool(tag, 0, 10);
        final int totalSize = ids.length;
        final int batachSize = 2000;
        // With totalSize 4500, the batches are [0,2000), [2000,4000) and [4000,4500). At i=3, 6000
        // ≥ 4500 and the loop stops. With zero ids it stops at once and nothing is submitted.
        for (int i = 0; ; i++) {
            if (i * batachSize >= totalSize) {
                break;
            }
            final int fromIndex = i * batachSize;
            final int currentIndex = Math.min((i + 1) * batachSize, totalSize);
            // Each slice is a subList view over a fixed-size list wrapping ids. A task only reads
            // its own slice.
            final List<Object> idList = Arrays.asList(ids).subList(fromIndex, currentIndex);
            threadPool.submit(() -> {

                // For example, the second batch of 4500 ids is named "<tag>-4000".
                String threadTag = tag + "-" + currentIndex;
                if (idList.isEmpty()) {
                    return null;
                }
                // 初始化事务
                TXHandle h = TX.required(threadTag);
                // Work in this try runs under the transaction opened above. A Throwable from any
                // record stops the rest of this batch and marks the transaction for rollback.
                // Other batches are not affected, since each has its own transaction.
                try {

                    // Loads full source objects for this slice, using the source entity's metadata
                    // type.
                    DynamicObject[] subList = BusinessDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType(sourceKey));
                    List<Object> billId = dataProcessing(subList,basicEntity,fieldset,sourceAllKey);
                    //更新人员主档id到销售线档案
                    if(billId.size()>0&&localName.equals("人员档案")) {
                        // Runs only when '人员档案' records were created in this batch. It copies
                        // column fk_yrpg_sourcefid into fid for every row whose
                        // fk_yrpg_sourcebillid is one of the returned source ids.
                        SqlBuilder sqlBuilder = new SqlBuilder();
                        sqlBuilder.append("UPDATE tk_yrpg_mkt_user SET fid = fk_yrpg_sourcefid where");
                        sqlBuilder.appendIn("fk_yrpg_sourcebillid", billId);
                        boolean execute = DB.execute(DBRoute.basedata, sqlBuilder);
                        System.out.println(execute);
                    }
                } catch (Throwable ex) {
                    // Only the message is logged, not the stack trace. The task still returns
                    // null, so the pool sees no failure.
                    log.error(ex.getMessage());
                    // 异常捕获,标记事务回滚标记 markRollback
                    h.markRollback();
                } finally {
                    // 事务关闭
                    h.close();
                }
                return null;
            });
        }
    }
    /**
     * Upserts each source object into the target entity. It returns the source ids, as strings, of
     * the '人员档案' records it newly created; for every other local name the list stays empty. A
     * source object whose lookup finds more than one target record is skipped without any log.
     */
    private List<Object> dataProcessing(DynamicObject[] subList, BasicDataInsertEntity basicEntity, Set<String> fieldset, Set<String> sourceAllKey) {

        String localName = basicEntity.getLocalName();
        String statusKey = basicEntity.getStatusKey();
        String billNoKey= basicEntity.getBillNoKey();
        List<Object> sourceBillId = new ArrayList<>();

        // Both tables are rebuilt for each batch: name corrections for source fields, and the
        // large-text fields whose _tag companion is copied along with them.
        Map<String, String> billKey = getBillKey(localName);
        List<String> largeTextKey = getLargeTextKey(localName);
        DynamicObject basicData = null;
        for (DynamicObject data : subList) {
            // The default match is an equal bill number in target and source, read through the
            // same billNoKey.
            String billNo = data.getString(billNoKey);
            QFilter filter = new QFilter(billNoKey, "=", billNo);
            // '人员档案' also requires the target's yrpg_sourcebillid to equal the source id. This
            // way, source records sharing a bill number map to separate targets.
            if(localName.equals("人员档案")){
                filter.and("yrpg_sourcebillid", "=", data.getString("id"));
            } else if (localName.equals("医生")) {
                String doctorCode = data.getString("doctor_code");
                filter = new QFilter("yrpg_doctor_code", "=", doctorCode);
            }
            DynamicObject basicDataResult = null;
            // Only the id is loaded here, to count matches. The full target object is loaded
            // later, in the update branch.
            DynamicObject[] dataResult = BusinessDataServiceHelper.load(basicEntity.getSynKey(),"id",filter.toArray());
            // One match is updated, zero matches lead to a new record, and more than one match
            // skips this source object.
            if (dataResult.length == 1){
                basicDataResult = dataResult[0];
            } else if (dataResult.length > 1){
                continue;
            }

            if (null != basicDataResult) {
                // Reloads the matched target in full so that every field and entry collection can
                // be set before saving.
                basicData = BusinessDataServiceHelper.loadSingle(basicDataResult.getPkValue(),basicEntity.getSynKey());
                for (String mapKey : fieldset) {
                    String filedKey;
                    // The source name is whatever follows the first "yrpg_". For example,
                    // "yrpg_area_code" gives "area_code". A name without "yrpg_" is used
                    // unchanged.
                    if (mapKey.contains("yrpg_")) {
                        int index = mapKey.indexOf("yrpg_") + 5;
                        filedKey = mapKey.substring(index);
                    }else{
                        filedKey = mapKey;
                    }
                    // Replaces a derived name with the source name it stands for. For '医院',
                    // "yrpg_organization_real_ca" gives "organization_real_ca", then
                    // "organization_real_capital".
                    if (billKey.containsKey(filedKey)) {
                        filedKey = billKey.get(filedKey);
                    }
                    // A target field whose derived name has no source field keeps its current
                    // value.
                    if (sourceAllKey.contains(filedKey)) {
                        if(localName.equals("医院") && !(Arrays.asList(CAMPUS_KEY).contains(filedKey))){
                            basicData.set(mapKey, data.get(filedKey));
                            if(largeTextKey.contains(mapKey)){
                                basicData.set(mapKey+"_tag",data.get(filedKey+"_tag"));
                            }
                            continue;
                        }
                        // Copies the value and, for large-text fields, the _tag companion. For
                        // '医生', "yrpg_primary_practice_hos" also copies
                        // primary_practice_hospital_tag into yrpg_primary_practice_hos_tag.
                        basicData.set(mapKey, data.get(filedKey));
                        if(largeTextKey.contains(mapKey)){
                            basicData.set(mapKey+"_tag",data.get(filedKey+"_tag"));
                        }
                    }
                }
                // Merges campus rows by branch id. Every target row with the same branchesid is
                // overwritten, and a source row with no match becomes a new target row. Target
                // rows with no counterpart in the source are kept.
                if(localName.equals("医院")){
                    DynamicObjectCollection basicHospital = basicData.getDynamicObjectCollection("yrpg_rm_med_trd_hospital");
                    DynamicObjectCollection hospitalEntry = data.getDynamicObjectCollection("rm_med_trd_hospital_detai");
                    for (DynamicObject row : hospitalEntry) {
                        String branchesId = row.getString("branchesid");
                        // Matches by calling equals on the target row's yrpg_branchesid against
                        // the source row's branchesid string.
                        List<DynamicObject> collect = basicHospital.stream().filter(item -> item.getString("yrpg_branchesid").equals(branchesId)).collect(Collectors.toList());
                        if(collect.size()>0){
                            for (DynamicObject rowList : collect) {
                                rowList.set("yrpg_branchesid",row.get("branchesid"));
                                rowList.set("yrpg_district_address",row.get("district_address"));
                                rowList.set("yrpg_district_address_tag",row.get("district_address_tag"));
                                rowList.set("yrpg_district",row.get("district"));
                                rowList.set("yrpg_area",row.get("area"));
                                rowList.set("yrpg_longitude",row.get("longitude"));
                                rowList.set("yrpg_latitude",row.get("latitude"));
                                rowList.set("yrpg_master_number",row.get("master_number"));
                                rowList.set("yrpg_area_code",row.get("area_code"));
                                rowList.set("yrpg_is_active",row.get("is_active"));
                            }
                            continue;
                        }
                        DynamicObject newEntryRow = basicHospital.addNew();
                        newEntryRow.set("yrpg_branchesid",row.get("branchesid"));
                        newEntryRow.set("yrpg_district_address",row.get("district_address"));
                        newEntryRow.set("yrpg_district_address_tag",row.get("district_address_tag"));
                        newEntryRow.set("yrpg_district",row.get("district"));
                        newEntryRow.set("yrpg_area",row.get("area"));
                        newEntryRow.set("yrpg_longitude",row.get("longitude"));
                        newEntryRow.set("yrpg_latitude",row.get("latitude"));
                        newEntryRow.set("yrpg_master_number",row.get("master_number"));
                        newEntryRow.set("yrpg_area_code",row.get("area_code"));
                        newEntryRow.set("yrpg_is_active",row.get("is_active"));
                    }
                } else if(localName.equals("医生")){
                    // An updated '医生' record is always marked with data source "B".
                    basicData.set("yrpg_datasource","B");
                } else if(localName.equals("客户管理")){
                    DynamicObjectCollection oldSrcSys = data.getDynamicObjectCollection("customer_src_sys");
                    DynamicObjectCollection newSrcSys = basicData.getDynamicObjectCollection("yrpg_customer_src_sys");
                    // The customer entries are rebuilt, not merged. Each of the three target
                    // collections is cleared and refilled from its source collection, so rows
                    // removed at the source also disappear from the target.
                    newSrcSys.clear();
                    for(DynamicObject row : oldSrcSys){
                        DynamicObject newEntryRow = newSrcSys.addNew();
                        newEntryRow.set("yrpg_src_sys_code",row.get("src_sys_code"));
                    }
                    DynamicObjectCollection oldAddress = data.getDynamicObjectCollection("customer_address");
                    DynamicObjectCollection newAddress = basicData.getDynamicObjectCollection("yrpg_customer_address");
                    newAddress.clear();
                    for(DynamicObject row : oldAddress){
                        DynamicObject newEntryRow = newAddress.addNew();
                        newEntryRow.set("yrpg_address",row.get("address"));
                        newEntryRow.set("yrpg_default_address",row.get("default_address"));
                    }
                    DynamicObjectCollection oldManner = data.getDynamicObjectCollection("contact_manner");
                    DynamicObjectCollection newManner = basicData.getDynamicObjectCollection("yrpg_contact_manner");
                    newManner.clear();
                    for(DynamicObject row : oldManner){
                        DynamicObject newEntryRow = newManner.addNew();
                        newEntryRow.set("yrpg_link_man",row.get("link_man"));
                        newEntryRow.set("yrpg_contact_address",row.get("contact_address"));
                        newEntryRow.set("yrpg_contact_phone",row.get("contact_phone"));
                        newEntryRow.set("yrpg_contact_telephone",row.get("contact_telephone"));
                        newEntryRow.set("yrpg_contact_email",row.get("contact_email"));
                    }
                }
                // Every update points the target back at this source record and sets the status to
                // "C". Creator, createtime and yrpg_soumodifytime are written only when a record
                // is created.
                basicData.set("yrpg_sourcebillid", data.getString("id"));
                basicData.set(statusKey,"C");
                // Saves one record per call, right after it is filled, before the next source
                // object is looked up.
                SaveServiceHelper.save(new DynamicObject[]{basicData});
            } else {
                // No target matched, so a new target record is filled using the same field-copy
                // rules as the update branch.
                DynamicObject newData = BusinessDataServiceHelper.newDynamicObject(basicEntity.getSynKey());
                for (String mapKey : fieldset) {
                    String filedKey;
                    if (mapKey.contains("yrpg_")) {
                        int index = mapKey.indexOf("yrpg_") + 5;
                        filedKey = mapKey.substring(index);
                    }else{
                        filedKey = mapKey;
                    }
                    if (billKey.containsKey(filedKey)) {
                        filedKey = billKey.get(filedKey);
                    }
                    if (sourceAllKey.contains(filedKey)) {
                        if(localName.equals("医院") && !(Arrays.asList(CAMPUS_KEY).contains(filedKey))){
                            newData.set(mapKey, data.get(filedKey));
                            if(largeTextKey.contains(mapKey)){
                                newData.set(mapKey+"_tag",data.get(filedKey+"_tag"));
                            }
                            continue;
                        }
                        newData.set(mapKey, data.get(filedKey));
                        if(largeTextKey.contains(mapKey)){
                            newData.set(mapKey+"_tag",data.get(filedKey+"_tag"));
                        }
                    }
                }
                if(localName.equals("医生")){
                    newData.set(statusKey,"C");
                    newData.set("yrpg_datasource","B");
                }else {
                    newData.set(statusKey,"C");
                    // Generic auditor and auditdate are set only for names outside this list.
                    // '客户管理' and '人员档案' set their own yrpg_auditor and yrpg_auditdate below.
                    // '终端表(正式)', '医院' and '医生' get no auditor.
                    if (!(localName.equals("客户管理") || localName.equals("人员档案") || localName.equals("终端表(正式)") || localName.equals("医院"))){
                        newData.set("auditor", RequestContext.get().getCurrUserId());
                        newData.set("auditdate",new Date());
                    }

                    // A new hospital receives every source campus row as it stands, with no
                    // matching by branch id.
                    if(localName.equals("医院")){
                        DynamicObjectCollection newTrdHospital = newData.getDynamicObjectCollection("yrpg_rm_med_trd_hospital");
                        DynamicObjectCollection hospitalEntry = data.getDynamicObjectCollection("rm_med_trd_hospital_detai");
                        for (DynamicObject row : hospitalEntry) {
                            DynamicObject newEntryRow = newTrdHospital.addNew();
                            newEntryRow.set("yrpg_branchesid",row.get("branchesid"));
                            newEntryRow.set("yrpg_district_address",row.get("district_address"));
                            newEntryRow.set("yrpg_district_address_tag",row.get("district_address_tag"));
                            newEntryRow.set("yrpg_district",row.get("district"));
                            newEntryRow.set("yrpg_area",row.get("area"));
                            newEntryRow.set("yrpg_longitude",row.get("longitude"));
                            newEntryRow.set("yrpg_latitude",row.get("latitude"));
                            newEntryRow.set("yrpg_master_number",row.get("master_number"));
                            newEntryRow.set("yrpg_area_code",row.get("area_code"));
                            newEntryRow.set("yrpg_is_active",row.get("is_active"));
                        }
                    }else if(localName.equals("客户管理")){
                        // The customer collections start empty on a new record, so they are filled
                        // without the clear used in the update branch.
                        newData.set("yrpg_auditor", RequestContext.get().getCurrUserId());
                        newData.set("yrpg_auditdate",new Date());
                        DynamicObjectCollection oldSrcSys = data.getDynamicObjectCollection("customer_src_sys");
                        DynamicObjectCollection newSrcSys = newData.getDynamicObjectCollection("yrpg_customer_src_sys");
                        for(DynamicObject row : oldSrcSys){
                            DynamicObject newEntryRow = newSrcSys.addNew();
                            newEntryRow.set("yrpg_src_sys_code",row.get("src_sys_code"));
                        }
                        DynamicObjectCollection oldAddress = data.getDynamicObjectCollection("customer_address");
                        DynamicObjectCollection newAddress = newData.getDynamicObjectCollection("yrpg_customer_address");
                        for(DynamicObject row : oldAddress){
                            DynamicObject newEntryRow = newAddress.addNew();
                            newEntryRow.set("yrpg_address",row.get("address"));
                            newEntryRow.set("yrpg_default_address",row.get("default_address"));
                        }
                        DynamicObjectCollection oldManner = data.getDynamicObjectCollection("contact_manner");
                        DynamicObjectCollection newManner = newData.getDynamicObjectCollection("yrpg_contact_manner");
                        for(DynamicObject row : oldManner){
                            DynamicObject newEntryRow = newManner.addNew();
                            newEntryRow.set("yrpg_link_man",row.get("link_man"));
                            newEntryRow.set("yrpg_contact_address",row.get("contact_address"));
                            newEntryRow.set("yrpg_contact_phone",row.get("contact_phone"));
                            newEntryRow.set("yrpg_contact_telephone",row.get("contact_telephone"));
                            newEntryRow.set("yrpg_contact_email",row.get("contact_email"));
                        }
                    }else if(localName.equals("人员档案")){
                        newData.set("yrpg_auditor", RequestContext.get().getCurrUserId());
                        newData.set("yrpg_auditdate",new Date());
                        // The source id is stored as a long in yrpg_sourcefid. The same id, as a
                        // string, is collected for the fid update that dataInsert runs after this
                        // batch.
                        newData.set("yrpg_sourcefid",data.getLong("id"));
                        sourceBillId.add(data.getString("id"));
                    }
                }
                // Creator and create time come from the source record. The source's modifytime is
                // kept in yrpg_soumodifytime.
                newData.set("yrpg_sourcebillid", data.getString("id"));
                newData.set("creator",data.get("creator"));
                newData.set("createtime",data.get("createtime"));
                newData.set("yrpg_soumodifytime",data.get("modifytime"));
                SaveServiceHelper.save(new DynamicObject[]{newData});
            }
        }
        // Holds only ids from the create branch for '人员档案'. Updated records are never added, so
        // the fid update covers new records only.
        return sourceBillId;
    }


    /**
     * Reads every field of the entity's metadata, keyed by property name, and drops the four audit
     * fields. The display names stored as values are never read. Callers get the key-set view of a
     * fresh map, which supports removal, so removeIf in dataInsert edits only this map.
     */
    private static Set<String> getFieldKey(String number) {
        //  dataEntityType  实体类型
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        HashMap<String, String> map = new HashMap<>(allFields.size());
        // 业务字段循环存入map中.
        for (String item : allFields.keySet()) {
            IDataEntityProperty iDataEntityProperty = allFields.get(item);
            String name = iDataEntityProperty.getName();
            String localeValue = iDataEntityProperty.getDisplayName().getLocaleValue();
            map.put(name, localeValue);
        }
        // 不需要进行同步字段,如创建人、创建时间、修改人、修改时间的key与value全部删除.
        map.remove("creator");
        map.remove("modifier");
        map.remove("createtime");
        map.remove("modifytime");
        // 获得key
        return map.keySet();
    }

    /**
     * For each local name, maps a target field name (with "yrpg_" stripped) to the source field
     * name it stands for. For example, for '医院', "tax_registration_num" maps to
     * "tax_registration_number". Any other name, such as '辖区管理', gets an empty map, and fields
     * then match by the stripped name alone.
     */
    private static Map<String, String> getBillKey(String localName) {
        Map<String, String> map = new HashMap<>();
        switch (localName) {
            case "医院":
                map.put("organization_real_ca", "organization_real_capital");
                map.put("operation_started_da", "operation_started_date");
                map.put("secondary_category_n", "secondary_category_name");
                map.put("primary_category_nam", "primary_category_name");
                map.put("tertiary_category_na", "tertiary_category_name");
                map.put("government_organizat", "government_organization");
                map.put("unified_social_credi", "unified_social_credit_cod");
                map.put("business_license_num", "business_license_number");
                map.put("tax_registration_num", "tax_registration_number");
                map.put("organization_reg_cap", "organization_reg_capital");
                break;
            case "医生":
                map.put("government_organizat", "government_organization");
                map.put("primary_practice_hos", "primary_practice_hospital");
                map.put("standard_department_", "standard_department_name");
                break;
            case "终端表(正式)":
                map.put("secondary_category_n", "secondary_category_name");
                map.put("storeheadquartersnam", "storeheadquartersname");
                map.put("tertiary_category_na", "tertiary_category_name");
                map.put("ismedicaldoublechann", "ismedicaldoublechannel");
                map.put("storeheadquarterscod", "storeheadquarterscode");
                map.put("primary_category_nam", "primary_category_name");
                break;
            case "客户管理":
                map.put("is_private_medicalgr", "is_private_medicalgroup");
                map.put("business_distinct_ty", "business_distinct_type");
                map.put("general_hospital_nam", "general_hospital_name");
                map.put("general_hospital_num", "general_hospital_number");
                map.put("flow_customer_type_i", "flow_customer_type_id");
                break;
            case "人员档案":
                map.put("firstsalesteam1", "firstsalesteam");
                map.put("secondsalesteam1", "secondsalesteam");
                break;
        }
///old key:new key
        return map;
    }
    /**
     * Lists target fields that carry a companion "<name>_tag" field. dataProcessing fills that
     * companion from the source's "<derived name>_tag". Local names not listed get an empty list,
     * so no companion is copied for them.
     */
    private List<String> getLargeTextKey(String localName){
        List<String> list = new ArrayList<>();
        switch (localName){
            case "终端表(正式)":
                list.add("yrpg_previous_names");
                list.add("yrpg_organization_scope");
                list.add("yrpg_key_departments");
                break;
            case "医生":
                list.add("yrpg_primary_practice_hos");
                list.add("yrpg_multiple_sites");
                list.add("yrpg_personal_profile");
                list.add("yrpg_expertise_area");
                break;
            case "医院":
                list.add("yrpg_previous_names");
                list.add("yrpg_organization_scope");
                list.add("yrpg_key_departments");
                list.add("yrpg_medical_projects");
                break;
        }
        return list;
    }
}
