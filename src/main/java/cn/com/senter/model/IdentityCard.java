package cn.com.senter.model;

/** 身份证文字信息; 未用的字段为 null */
public class IdentityCard {
    public String name;
    public String enname;
    public String gender;
    public String number;
    public String ehtnic;
    public String address;
    public String birthday;
    public String signedBy;
    public String startDate;
    public String endDate;
    public String version;
    public String type;
    public String passnumber;
    public String numberofissue;
}
