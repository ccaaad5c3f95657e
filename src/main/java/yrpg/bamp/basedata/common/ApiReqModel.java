/*
 * Holds the one input of the master-data interfaces: the master data as a single string, read and
 * set through its accessors.
 */
package yrpg.bamp.basedata.common;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 主数据接口统一入参（data 为主数据 JSON 数组字符串）
 */
@ApiModel
public class ApiReqModel {

    @ApiParam("主数据")
    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
