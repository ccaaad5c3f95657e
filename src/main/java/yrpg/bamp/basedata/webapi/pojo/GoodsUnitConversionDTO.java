/*
 * Carries one goods unit-conversion record through the open API as plain String fields: a
 * conversion code, an assist unit and a smallest unit (each given as code and name), a numerator
 * and denominator pair, and an optional SKU-unit flag. Values go in through the setters and come
 * out through the getters in any order, with no shared state and no checks beyond what the
 * ApiParam annotations declare. toString gives a trimmed, partial view.
 */
package yrpg.bamp.basedata.webapi.pojo;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class GoodsUnitConversionDTO {


    /**
     * Seven of the eight fields are marked required, each with its own message saying the value
     * cannot be empty; only is_sku_unit is optional.
     */
    @ApiParam(value = "单位转换编码",required = true,message = "商品单位转换编码不能为空")
    private String number;
    @ApiParam(value = "辅助计量单位编码",required = true,message = "商品单位转换辅助计量单位编码不能为空")
    private String assist_unit_number;
    @ApiParam(value = "辅助计量单位名称",required = true,message = "商品单位转换辅助计量单位名称不能为空")
    private String assist_unit_name;
    @ApiParam(value = "最小计量单位编码",required = true,message = "商品单位转换最小计量单位编码不能为空")
    private String unit_number;
    @ApiParam(value = "最小计量单位名称",required = true,message = "商品单位转换最小计量单位名称不能为空")
    private String unit_name;
    /**
     * The annotations label these two fields numerator and denominator, yet both are Strings, so a
     * ratio of 12 to 1 arrives as "12" and "1"; nothing in this class parses them or rejects "0".
     */
    @ApiParam(value = "分子",required = true,message = "商品单位转换分子不能为空")
    private String member_number;
    @ApiParam(value = "分母",required = true,message = "商品单位转换分母不能为空")
    private String denominator_number;
    /**
     * Held as text rather than a boolean, so whatever form the sender uses for yes and no passes
     * through unchanged.
     */
    @ApiParam("是否SKU单位")
    private String is_sku_unit;

    public String getNumber() {
        return number;
    }

    public String getAssist_unit_number() {
        return assist_unit_number;
    }

    public String getAssist_unit_name() {
        return assist_unit_name;
    }

    public String getUnit_number() {
        return unit_number;
    }

    public String getUnit_name() {
        return unit_name;
    }

    public String getMember_number() {
        return member_number;
    }

    public String getDenominator_number() {
        return denominator_number;
    }

    public String getIs_sku_unit() {
        return is_sku_unit;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setAssist_unit_number(String assist_unit_number) {
        this.assist_unit_number = assist_unit_number;
    }

    public void setAssist_unit_name(String assist_unit_name) {
        this.assist_unit_name = assist_unit_name;
    }

    public void setUnit_number(String unit_number) {
        this.unit_number = unit_number;
    }

    public void setUnit_name(String unit_name) {
        this.unit_name = unit_name;
    }

    public void setMember_number(String member_number) {
        this.member_number = member_number;
    }

    public void setDenominator_number(String denominator_number) {
        this.denominator_number = denominator_number;
    }

    public void setIs_sku_unit(String is_sku_unit) {
        this.is_sku_unit = is_sku_unit;
    }

    @Override
    public String toString() {
        // Trims only the printed copy, so " A01 " prints as number='A01' while getNumber still
        // returns " A01 ". A null field prints as 'null', the same as the text "null", and
        // is_sku_unit is never printed.
        return "GoodsUnitConversionDTO{" +
                "number='" + (number != null ? number.trim() : null) + '\'' +
                ", assist_unit_number='" + (assist_unit_number != null ? assist_unit_number.trim() : null) + '\'' +
                ", assist_unit_name='" + (assist_unit_name != null ? assist_unit_name.trim() : null) + '\'' +
                ", unit_number='" + (unit_number != null ? unit_number.trim() : null) + '\'' +
                ", unit_name='" + (unit_name != null ? unit_name.trim() : null) + '\'' +
                ", member_number='" + (member_number != null ? member_number.trim() : null) + '\'' +
                ", denominator_number='" + (denominator_number != null ? denominator_number.trim() : null) + '\'' +
                '}';
    }
}
