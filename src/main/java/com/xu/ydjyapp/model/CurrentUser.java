package com.xu.ydjyapp.model;

import com.xu.ydjyapp.util.CommonUtils;

/**
 * The signed-in user, held in memory for the life of the process. typeCode is the role:
 * "15" 电力用户, "12" 发电企业, "9" 售电公司, "6" 供电局. fontSizeLevel (0..4) is what
 * BaseActivity.getResources reads on every resource lookup, so it starts at 1 (normal size).
 */
public class CurrentUser {

    /**
     * Role codes and the names home/info sends in "types".
     */
    private static final String[][] TYPES = {
            {"15", "电力用户"},
            {"12", "发电企业"},
            {"9", "售电公司"},
            {"6", "供电局"}
    };

    /**
     * Created eagerly once; every caller shares this instance.
     */
    private static final CurrentUser instance = new CurrentUser();

    /**
     * Fields start as "" so checks work before login. typeCode must not be set to null, since
     * isSalesOrPlant and isSupplyOrUser call equals on it.
     */
    private String loginName = "";
    private String phone = "";
    private String typeCode = "";
    private String companyCode = "";
    private String subtypeCode = "";
    private int fontSizeLevel = 1;

    private CurrentUser() {
    }

    public static CurrentUser getInstance() {
        return instance;
    }

    /**
     * Maps a role name from home/info to its code; an unknown name gives "".
     */
    public static String typeNameToCode(String typeName) {
        // A null or unknown name matches no entry and gives "".
        for (String[] type : TYPES) {
            if (type[1].equals(typeName)) {
                return type[0];
            }
        }
        return "";
    }

    public String getTypeName() {
        // An empty or unknown code, as after clear(), gives "".
        for (String[] type : TYPES) {
            if (type[0].equals(typeCode)) {
                return type[1];
            }
        }
        return "";
    }

    public boolean hasCompanyCode() {
        return !CommonUtils.isBlank(companyCode);
    }

    // 售电公司、发电企业和电力用户，可查交易统计
    public boolean isSalesOrPlant() {
        // "15" and "9" appear in both this group and isSupplyOrUser; "12" only here.
        return typeCode.equals("15") || typeCode.equals("12") || typeCode.equals("9");
    }

    // 供电局、售电公司和电力用户，有委托库
    public boolean isSupplyOrUser() {
        // "6" appears only here, not in isSalesOrPlant.
        return typeCode.equals("15") || typeCode.equals("6") || typeCode.equals("9");
    }

    /**
     * 清除内存缓存. The font size level is a device setting and is kept.
     */
    public void clear() {
        loginName = "";
        phone = "";
        typeCode = "";
        companyCode = "";
        subtypeCode = "";
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public void setSubtypeCode(String subtypeCode) {
        this.subtypeCode = subtypeCode;
    }

    public int getFontSizeLevel() {
        return fontSizeLevel;
    }

    public void setFontSizeLevel(int fontSizeLevel) {
        // Stored as given; callers keep it within 0..4.
        this.fontSizeLevel = fontSizeLevel;
    }
}
