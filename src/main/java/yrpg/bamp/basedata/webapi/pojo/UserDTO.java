/*
 * Carries one staff record for the open API: identity, contact, organization, sales-team, payment
 * and status fields, nine of them required by their annotations. It is built in one step through a
 * seventeen-argument constructor and may then be adjusted field by field through setters. Getters
 * return the stored values unchanged, and toString prints a short subset.
 */
package yrpg.bamp.basedata.webapi.pojo;

import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class UserDTO {

    /**
     * The required fields are number, name, phone, department, position, enable, masterUserid,
     * idcard and rank; the other eight, from gender through payerbank, may be absent.
     */
    @ApiParam(value = "工号",required = true,message = "人员工号不能为空")
    private String number;
    @ApiParam(value = "姓名",required = true,message = "人员姓名不能为空")
    private String name;
    @ApiParam(value = "手机",required = true,message = "人员手机不能为空")
    private String phone;
    @ApiParam("性别")
    private String gender;
    @ApiParam("邮箱")
    private String email;
    /**
     * Stored as a mutable java.util.Date reference. The constructor, getter and setter all pass
     * the same object, so later changes to it show up here.
     */
    @ApiParam("入职日期")
    private Date entryDate;
    @ApiParam("员工组")
    private String employeeGroup;
    @ApiParam("管理组织")
    private String managementOrg;
    @ApiParam("一级销售队伍")
    private String firstSalesTeam;
    @ApiParam("二级销售队伍")
    private String secondSalesTeam;
    /**
     * The payment details sit in one String, and nothing here parses or splits them.
     */
    @ApiParam("收款信息")
    private String payerbank;
    @ApiParam(value = "部门",required = true,message = "人员部门不能为空")
    private String department;
    @ApiParam(value = "职位",required = true,message = "人员职位不能为空")
    private String position;
    @ApiParam(value = "使用状态",required = true,message = "人员使用状态不能为空")
    private String enable;
    @ApiParam(value = "主数据编码",required = true,message = "人员主数据编码不能为空")
    private String masterUserid;
    @ApiParam(value = "身份证号",required = true,message = "人员身份证号不能为空")
    private String idcard;
    @ApiParam(value = "职级",required = true,message = "人员职级不能为空")
    private String rank;

    /**
     * Declaring this constructor removes Java's implicit no-argument one, so new UserDTO() does
     * not compile and every creation must supply all seventeen values in this order. Sixteen of
     * them are Strings, many side by side, so swapping two (say phone and gender) still compiles
     * and stores each in the wrong field. Null is accepted for every argument.
     */
    public UserDTO(String number, String name, String phone, String gender, String email, Date entryDate, String employeeGroup, String managementOrg, String firstSalesTeam, String secondSalesTeam, String payerbank, String department, String position, String enable, String masterUserid, String idcard, String rank) {
        this.number = number;
        this.name = name;
        this.phone = phone;
        this.gender = gender;
        this.email = email;
        this.entryDate = entryDate;
        this.employeeGroup = employeeGroup;
        this.managementOrg = managementOrg;
        this.firstSalesTeam = firstSalesTeam;
        this.secondSalesTeam = secondSalesTeam;
        this.payerbank = payerbank;
        this.department = department;
        this.position = position;
        this.enable = enable;
        this.masterUserid = masterUserid;
        this.idcard = idcard;
        this.rank = rank;
    }

    public String getPayerbank() {
        return payerbank;
    }

    public void setPayerbank(String payerbank) {
        this.payerbank = payerbank;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Date getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(Date entryDate) {
        this.entryDate = entryDate;
    }

    public String getEmployeeGroup() {
        return employeeGroup;
    }

    public void setEmployeeGroup(String employeeGroup) {
        this.employeeGroup = employeeGroup;
    }

    public String getManagementOrg() {
        return managementOrg;
    }

    public void setManagementOrg(String managementOrg) {
        this.managementOrg = managementOrg;
    }

    public String getFirstSalesTeam() {
        return firstSalesTeam;
    }

    public void setFirstSalesTeam(String firstSalesTeam) {
        this.firstSalesTeam = firstSalesTeam;
    }

    public String getSecondSalesTeam() {
        return secondSalesTeam;
    }

    public void setSecondSalesTeam(String secondSalesTeam) {
        this.secondSalesTeam = secondSalesTeam;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getMasterUserid() {
        return masterUserid;
    }

    public void setMasterUserid(String masterUserid) {
        this.masterUserid = masterUserid;
    }

    public String getIdcard() {
        return idcard;
    }

    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    @Override
    public String toString() {
        // Only six fields are printed, each trimmed in the output only, with null shown as 'null'.
        // Phone, idcard, email, payerbank and the rest never appear, so a record missing any of
        // them prints the same as a complete one.
        return "UserDTO{" +
            "number='" + (number != null ? number.trim() : null) + '\'' +
            ", name='" + (name != null ? name.trim() : null) + '\'' +
            ", department='" + (department != null ? department.trim() : null) + '\'' +
            ", enable='" + (enable != null ? enable.trim() : null) + '\'' +
            ", masterUserid='" + (masterUserid != null ? masterUserid.trim() : null) + '\'' +
            ", rank='" + (rank != null ? rank.trim() : null) + '\'' +
            '}';
    }
}
