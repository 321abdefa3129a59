/*
 * Holds the details of one house-purchase payment as plain strings: amounts, contract and
 * application numbers, the supervised account, the bank serial, and the property's location, area
 * and owner. Every field has a plain getter and setter with no parsing, trimming or checks. Any
 * value, null included, is stored and returned unchanged, and callers may fill and read the fields
 * in any order.
 */
package com.braletec.cashier.bean;

import java.io.Serializable;

/**
 * Declares no constructor and has only String fields, so every field starts null until its setter
 * is called. Being Serializable, a filled instance can be written whole with Java serialization.
 */
public class HEBHouseBean implements Serializable {
    /**
     * Amounts are kept as text, not numbers; no method here parses them, so their format and units
     * are whatever the caller stores.
     */
    private String payAmount;//付款金额
    private String transCode;//提前还款代码
    private String searchNum;//查询编号
    private String netContractNum;//网签合同号
    private String sellerCode;//售房方代码
    private String fundAccount;//监管账号
    private String bankTrace;//银行流水
    private String branchApplyNum;//分行申请编号
    private String loanType;//贷款类型
    private String loanContractNum;//贷款合同号
    private String address;//地址
    private String houseName;//楼盘名称
    private String buildingNum;//楼号
    private String unitNum;//单元号
    private String roomNum;//房间号
    /**
     * Area and unit price are plain text too, and the class computes no total or product from
     * them.
     */
    private String buildingArea;//建筑面积
    private String buildingprice;//建筑单价
    /**
     * Nothing in this class ties havePayAmount and unpayAmount to payAmount or to each other; any
     * consistency between them must be kept by the code that sets them.
     */
    private String havePayAmount;//已付金额
    private String unpayAmount;//未付金额
    private String developer;//开发商
    private String houseNum;//房源编号
    private String houseOwner;//房主

    public String getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }

    public String getTransCode() {
        return transCode;
    }

    public void setTransCode(String transCode) {
        this.transCode = transCode;
    }

    public String getSearchNum() {
        return searchNum;
    }

    public void setSearchNum(String searchNum) {
        this.searchNum = searchNum;
    }

    public String getNetContractNum() {
        return netContractNum;
    }

    public void setNetContractNum(String netContractNum) {
        this.netContractNum = netContractNum;
    }

    public String getSellerCode() {
        return sellerCode;
    }

    public void setSellerCode(String sellerCode) {
        this.sellerCode = sellerCode;
    }

    public String getFundAccount() {
        return fundAccount;
    }

    public void setFundAccount(String fundAccount) {
        this.fundAccount = fundAccount;
    }

    public String getBankTrace() {
        return bankTrace;
    }

    public void setBankTrace(String bankTrace) {
        this.bankTrace = bankTrace;
    }

    public String getBranchApplyNum() {
        return branchApplyNum;
    }

    public void setBranchApplyNum(String branchApplyNum) {
        this.branchApplyNum = branchApplyNum;
    }

    public String getLoanType() {
        return loanType;
    }

    public void setLoanType(String loanType) {
        this.loanType = loanType;
    }

    public String getLoanContractNum() {
        return loanContractNum;
    }

    public void setLoanContractNum(String loanContractNum) {
        this.loanContractNum = loanContractNum;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getHouseName() {
        return houseName;
    }

    public void setHouseName(String houseName) {
        this.houseName = houseName;
    }

    public String getBuildingNum() {
        return buildingNum;
    }

    public void setBuildingNum(String buildingNum) {
        this.buildingNum = buildingNum;
    }

    public String getUnitNum() {
        return unitNum;
    }

    public void setUnitNum(String unitNum) {
        this.unitNum = unitNum;
    }

    public String getRoomNum() {
        return roomNum;
    }

    public void setRoomNum(String roomNum) {
        this.roomNum = roomNum;
    }

    public String getBuildingArea() {
        return buildingArea;
    }

    public void setBuildingArea(String buildingArea) {
        this.buildingArea = buildingArea;
    }

    /**
     * The accessor names keep the lower-case 'p' of buildingprice, so JavaBeans introspection and
     * name-based mappers see a property called buildingprice, not buildingPrice.
     */
    public String getBuildingprice() {
        return buildingprice;
    }

    public void setBuildingprice(String buildingprice) {
        this.buildingprice = buildingprice;
    }

    public String getHavePayAmount() {
        return havePayAmount;
    }

    public void setHavePayAmount(String havePayAmount) {
        this.havePayAmount = havePayAmount;
    }

    public String getUnpayAmount() {
        return unpayAmount;
    }

    public void setUnpayAmount(String unpayAmount) {
        this.unpayAmount = unpayAmount;
    }

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public String getHouseNum() {
        return houseNum;
    }

    public void setHouseNum(String houseNum) {
        this.houseNum = houseNum;
    }

    public String getHouseOwner() {
        return houseOwner;
    }

    public void setHouseOwner(String houseOwner) {
        this.houseOwner = houseOwner;
    }
}
