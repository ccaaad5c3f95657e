/*
 * Holds one relation record tying a salesman, an area, a customer and optionally a goods code to a
 * main organization over a start and end date, together with an operation type and a master table
 * code. Fields are set and read only through plain accessors. Unlike the other DTOs here, it has
 * no toString, so it prints in Object's default form.
 */
package yrpg.bamp.basedata.webapi.pojo;

import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class RelationDTO {

    /**
     * Nine of the eleven fields are required by their annotations; goods and account_man are
     * optional.
     */
    @ApiParam(value = "人区客品编码",required = true,message = "人区客品编码不能为空")
    private String number;
    @ApiParam(value = "业务员编码",required = true,message = "业务员编码不能为空")
    private String salesman;
    @ApiParam(value = "区域编码",required = true,message = "区域编码不能为空")
    private String office;
    @ApiParam(value = "客户编码",required = true,message = "客户编码不能为空")
    private String customer;
    @ApiParam("品种编码")
    private String goods;
    @ApiParam(value = "主组织编码",required = true,message = "主组织编码不能为空")
    private String org;
    /**
     * The dates are java.util.Date, which is mutable. The getters and setters hand over the same
     * reference, so changing a returned Date changes this record too. Nothing here checks that
     * start_date comes before end_date.
     */
    @ApiParam(value = "开始日期",required = true,message = "开始日期不能为空")
    private Date start_date;
    @ApiParam(value = "结束日期",required = true,message = "结束日期不能为空")
    private Date end_date;
    @ApiParam("台账人编码")
    private String account_man;
    /**
     * A free String: this class accepts any value and keeps no list of allowed operation types.
     */
    @ApiParam(value = "操作类型",required = true,message = "操作类型不能为空")
    private String operationType;
    @ApiParam(value = "主表编码",required = true,message = "主表编码不能为空")
    private String masterTableNumber;

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getMasterTableNumber() {
        return masterTableNumber;
    }

    public void setMasterTableNumber(String masterTableNumber) {
        this.masterTableNumber = masterTableNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSalesman() {
        return salesman;
    }

    public void setSalesman(String salesman) {
        this.salesman = salesman;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getGoods() {
        return goods;
    }

    public void setGoods(String goods) {
        this.goods = goods;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public Date getStart_date() {
        return start_date;
    }

    public void setStart_date(Date start_date) {
        this.start_date = start_date;
    }

    public Date getEnd_date() {
        return end_date;
    }

    public void setEnd_date(Date end_date) {
        this.end_date = end_date;
    }

    public String getAccount_man() {
        return account_man;
    }

    public void setAccount_man(String account_man) {
        this.account_man = account_man;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }
}
