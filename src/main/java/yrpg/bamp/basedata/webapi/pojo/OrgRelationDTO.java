/*
 * Holds one management-organization relation record for the open API: an organization code, a
 * province with optional city and management dimension, a relation code and a use status. All are
 * Strings behind plain getters and setters, with no checks of their own.
 */
package yrpg.bamp.basedata.webapi.pojo;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class OrgRelationDTO {

    /**
     * Four of the six fields are required by their annotations; city and management_dimension may
     * be left out.
     */
    @ApiParam(value = "管理组织编码",required = true,message = "管理组织编码不能为空")
    private String number;
    @ApiParam(value = "省份",required = true,message = "省份不能为空")
    private String province;
    @ApiParam("城市")
    private String city;
    @ApiParam("管理维度")
    private String management_dimension;
    @ApiParam(value = "管理组织关联信息编码",required = true,message = "管理组织关联信息编码不能为空")
    private String mdm_code;
    @ApiParam(value = "使用状态",required = true,message = "管理组织关联信息使用状态不能为空")
    private String enable;
    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getMdm_code() {
        return mdm_code;
    }

    public void setMdm_code(String mdm_code) {
        this.mdm_code = mdm_code;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getManagement_dimension() {
        return management_dimension;
    }

    public void setManagement_dimension(String management_dimension) {
        this.management_dimension = management_dimension;
    }

    @Override
    public String toString() {
        // Each non-null value is trimmed in the output only, and a null prints as 'null'. City and
        // management_dimension are left out, so two records that differ only there print
        // identically.
        return "OrgRelationDTO{" +
                "number='" + (number != null ? number.trim() : null) + '\'' +
                ", province='" + (province != null ? province.trim() : null) + '\'' +
                ", mdm_code='" + (mdm_code != null ? mdm_code.trim() : null) + '\'' +
                ", enable='" + (enable != null ? enable.trim() : null) + '\'' +
                '}';
    }
}
