/*
 * Holds one card's fields as strings that handleCardJson fills and sendIdCardInfo reads; every
 * field starts as "" so unset values read empty. Several accessors reach fields with other names:
 * the name is kept in extra, getPassNo and setPassNo use passNo2, and getExtra and setExtra use
 * passNo.
 */
package com.ai.ced.bluetooth.reader2;

public class IdCardInfo {
    // 姓名
    public String extra = "";
    // 英文名
    public String englishName = "";
    /**
     * Reached only through getExtra and setExtra; the pass number from the reader lands in
     * passNo2.
     */
    public String passNo = "";
    // 民族标签
    public String nationLabel = "";
    // 地址标签
    public String addressLabel = "";
    // 民族
    public String nationName = "";
    // 地址
    public String address = "";
    // 性别
    public String sex = "";
    // 出生
    public String birth = "";
    // 卡号
    public String cardNo = "";
    public String authority = "";
    /**
     * sendIdCardInfo splits this on "-" into start and end dates.
     */
    public String validPeriod = "";
    /**
     * Set from IdcardUtils.bitmapToBase64 on the decoded photo.
     */
    public String photo = "";
    public String passNo2 = "";
    public String issueNo = "";
    /**
     * Empty marks a type the plugin answers with "9999"; handleCardJson sets "0" or "5" for the
     * supported types.
     */
    public String cardType = "";

    /**
     * Returns passNo, not extra; the name is read with getName.
     */
    public String getExtra() {
        return passNo;
    }
    public void setExtra(String extra) {
        this.passNo= extra;
    }
    public String getCardType() {
        return cardType;
    }
    public void setCardType(String cardType) {
        this.cardType = cardType;
    }
    public String getPassNo() {
        return passNo2;
    }
    public void setPassNo(String passNo) {
        this.passNo2 = passNo;
    }
    public String getIssueNo() {
        return issueNo;
    }
    public void setIssueNo(String issueNo) {
        this.issueNo = issueNo;
    }
    public String getPhoto() {
        return photo;
    }
    public void setPhoto(String photo) {
        this.photo = photo;
    }
    /**
     * The name lives in extra, the field under the 姓名 comment.
     */
    public String getName()
    {
        return extra;
    }
    public void setName(String name)
    {
        this.extra = name;
    }

    public String getNationLabel()
    {
        return nationLabel;
    }
    public void setEnglishName(String name)
    {
        this.englishName = name;
    }
    // 民族
    public String getNationName() {
        return nationName;
    }
    /**
     * Stores its argument in nationLabel whatever the parameter is called.
     */
    public void setNationLabel(String address)
    {
        this.nationLabel = address;
    }

    public String getAddress() {
        return address;
    }
    public void setAddressLabel(String address)
    {
        this.addressLabel = address;
    }
    // 性别
    public String getSex() {
        return sex;
    }
    public void setNationName(String nationName)
    {
        this.nationName = nationName;
    }

    public String getBirth()
    {
        return birth;
    }
    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getCardNo()
    {
        return cardNo;
    }
    public void setSex(String sex)
    {
        this.sex = sex;
    }

    public String getAuthority()
    {
        return authority;
    }
    public void setBirth(String birth)
    {
        this.birth = birth;
    }

    public String getValidPeriod()
    {
        return validPeriod;
    }
    public void setCardNo(String cardNo)
    {
        this.cardNo = cardNo;
    }
    public void setAuthority(String authority)
    {
        this.authority = authority;
    }
    /**
     * Takes the period string and stores it as validPeriod.
     */
    public void setValidPeriod(String effectField)
    {
        this.validPeriod = effectField;
    }

}
