/*
 * Maps a short kind keyword to a fixed set of entity identifiers: the source entity, the target
 * entity it is synced into, a display name, and the names of its code and status fields. All
 * values are set once in the constructor and only read back through getters, so each instance is
 * an unchangeable lookup result.
 */
package yrpg.bamp.basedata.common;

/**
 * @Description: 主数据实体转译
 */
public class BasicDataInsertEntity {
    //来源实体标识
    private final String sourceKey;
    //目标实体标识
    private final String synKey;
    //实体名称
    private final String localName;
    //实体编码字段
    private final String billNoKey;
    //实体状态字段
    private final String statusKey;

    /**
     * The kind must match one of the case labels exactly, including case; a null kind throws
     * NullPointerException from the string switch.
     */
    public BasicDataInsertEntity(String kind) {
        switch (kind) {
            case "doctor"://医生
                this.sourceKey = "rm_med_doctor";
                this.synKey = "yrpg_doctor";
                this.localName = "医生";
                this.billNoKey = "number";
                this.statusKey = "status";
                break;
            case "hospital"://医院
                this.sourceKey = "rm_med_hospital";
                this.synKey = "yrpg_hospital";
                this.localName = "医院";
                this.billNoKey = "number";
                this.statusKey = "status";
                break;
            case "terminal"://终端表
                this.sourceKey = "yrpg_med_terminal";
                this.synKey = "yrpg_base_med_terminal";
                this.localName = "终端表(正式)";
                this.billNoKey = "number";
                this.statusKey = "status";
                break;
			// Unlike the other kinds, this entity keeps its code and status in the fields billno
			// and billstatus.
			case "jurisdiction"://辖区管理
                this.sourceKey = "rm_mkt_sales_area_manage";
                this.synKey = "yrpg_mkt_sales_area_manag";
                this.localName = "辖区管理";
                this.billNoKey = "billno";
                this.statusKey = "billstatus";
                break;
			case "custom"://客户管理
                this.sourceKey = "rm_mkt_custom";
                this.synKey = "yrpg_bd_endcustomer";
                this.localName = "客户管理";
                this.billNoKey = "number";
                this.statusKey = "status";
                break;
		     case "mktUser"://人员档案
                this.sourceKey = "rm_mkt_user";
                this.synKey = "yrpg_mkt_user";
                this.localName = "人员档案";
                this.billNoKey = "number";
                this.statusKey = "status";
                break;
            // An unrecognised kind does not throw here; it yields the literal key unknow in every
            // field, so a misspelled kind surfaces only when that key is used later.
            default:
                this.sourceKey = "unknow";
                this.synKey = "unknow";
                this.localName = "未知";
                this.billNoKey = "unknow";
                this.statusKey = "unknow";
                break;
        }
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public String getSynKey() {
        return synKey;
    }

    public String getLocalName() {
        return localName;
    }

    public String getBillNoKey() {
        return billNoKey;
    }

    public String getStatusKey() {
        return statusKey;
    }
}
