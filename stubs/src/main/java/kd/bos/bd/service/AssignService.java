// Stand-in for the Kingdee Cosmic platform (not the platform's code): assigns base data records of an entity to
// organisations, kept in the store as bd_assign records (entity, dataid, orgid, source).
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class AssignService {

    private final String entity;

    public AssignService(String entity, boolean checkCtrl) {
        this.entity = entity;
    }

    /** Fails naming every data id or org id that is not a record; else records each (data, org) pair once. */
    public BaseDataResponse assign(Long useOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds, boolean async) {
        Set<Long> data = dataIds == null ? Collections.<Long>emptySet() : dataIds;
        Set<Long> orgs = orgIds == null ? Collections.<Long>emptySet() : orgIds;
        List<Long> missingData = new ArrayList<>();
        for (Long id : data) {
            if (id == null || !DataStore.exists(entity, id)) {
                missingData.add(id);
            }
        }
        List<Long> missingOrgs = new ArrayList<>();
        for (Long id : orgs) {
            if (id == null || !DataStore.exists("bos_org", id)) {
                missingOrgs.add(id);
            }
        }
        if (!missingData.isEmpty() || !missingOrgs.isEmpty()) {
            StringBuilder msg = new StringBuilder("分配失败：");
            if (!missingData.isEmpty()) {
                msg.append(entity).append("数据不存在").append(missingData);
            }
            if (!missingOrgs.isEmpty()) {
                msg.append(missingData.isEmpty() ? "" : "；").append("组织不存在").append(missingOrgs);
            }
            return new BaseDataResponse(false, msg.toString());
        }
        BDCtrlOperateSource source = BDCtrlLogHelper.getLogSourceType();
        for (Long dataId : data) {
            for (Long orgId : orgs) {
                QFilter same = new QFilter("entity", "=", entity).and("dataid", "=", dataId).and("orgid", "=", orgId);
                if (!DataStore.find("bd_assign", same.toArray()).isEmpty()) {
                    continue;
                }
                DynamicObject assignment = new DynamicObject("bd_assign");
                assignment.set("entity", entity);
                assignment.set("dataid", dataId);
                assignment.set("orgid", orgId);
                assignment.set("source", source == null ? "" : source.name());
                DataStore.put(assignment);
            }
        }
        return new BaseDataResponse(true, "");
    }
}
