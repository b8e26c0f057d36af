/*
 * Holds one cost-control record as a serializable bean with twenty private instance fields, each
 * reached only through a getter that returns it and a setter that assigns it, with no validation
 * or derived values. Only the implicit no-argument constructor exists, so every field starts as
 * null. Apart from the two Date fields, every value is kept as a String, including counts such as
 * RUN_COUNT and PLAN_RUN_COUNT, so callers do any parsing or formatting themselves.
 */
package com.tl.easb.crtl.costControl.model;

import java.io.Serializable;
import java.util.Date;

/**
 * @Description 费控实时表
 */
public class CostCtrl implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after recompiling; changing it makes Java
     * deserialization reject data written with the old value.
     */
    private static final long serialVersionUID = 2985218953214185214L;

    private String CR_ID;

    private String CR_STATUS;

    private String CTR_MODE;

    private String OBJ_TYPE;

    private String TERMINAL_ID;

    private String MPED_ID;

    private String OBJ_NO;

    private String SWITCH_FLAG;

    private String RLT_FLAG;

    private String FAIL_TYPE;

    private String FAIL_MEMO;

    private String METER_ID;

    private String SHARD_NO;

    /**
     * The getter and setter pass this Date object itself rather than a copy, so a caller that
     * mutates the returned Date also changes this record; the same holds for breakTime.
     */
    private Date lastSendTime;

    /**
     * Kept as text like PLAN_RUN_COUNT, so a value such as "3" must be parsed by the caller before
     * any arithmetic, and nothing here checks that it is numeric.
     */
    private String RUN_COUNT;

    private Date breakTime;

    private String MPED_INDEX;

    private String token;

    private String PRI;

    private String PLAN_RUN_COUNT;

    /**
     * Bean introspection keeps a name unchanged when its first two letters are capitals, so getPRI
     * maps to property PRI and getCR_ID to CR_ID, while getToken maps to token; renaming a field
     * or accessor changes the property name that tools see.
     */
    public String getPRI() {
        return PRI;
    }

    public void setPRI(String PRI) {
        this.PRI = PRI;
    }

    public String getPLAN_RUN_COUNT() {
        return PLAN_RUN_COUNT;
    }

    public void setPLAN_RUN_COUNT(String PLAN_RUN_COUNT) {
        this.PLAN_RUN_COUNT = PLAN_RUN_COUNT;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMPED_INDEX() {
        return MPED_INDEX;
    }

    public void setMPED_INDEX(String MPED_INDEX) {
        this.MPED_INDEX = MPED_INDEX;
    }

    public String getCR_ID() {
        return CR_ID;
    }

    public void setCR_ID(String CR_ID) {
        this.CR_ID = CR_ID;
    }

    public String getCR_STATUS() {
        return CR_STATUS;
    }

    public void setCR_STATUS(String CR_STATUS) {
        this.CR_STATUS = CR_STATUS;
    }

    public String getCTR_MODE() {
        return CTR_MODE;
    }

    public void setCTR_MODE(String CTR_MODE) {
        this.CTR_MODE = CTR_MODE;
    }

    public String getOBJ_TYPE() {
        return OBJ_TYPE;
    }

    public void setOBJ_TYPE(String OBJ_TYPE) {
        this.OBJ_TYPE = OBJ_TYPE;
    }

    public String getTERMINAL_ID() {
        return TERMINAL_ID;
    }

    public void setTERMINAL_ID(String TERMINAL_ID) {
        this.TERMINAL_ID = TERMINAL_ID;
    }

    public String getMPED_ID() {
        return MPED_ID;
    }

    public void setMPED_ID(String MPED_ID) {
        this.MPED_ID = MPED_ID;
    }

    public String getOBJ_NO() {
        return OBJ_NO;
    }

    public void setOBJ_NO(String OBJ_NO) {
        this.OBJ_NO = OBJ_NO;
    }

    public String getSWITCH_FLAG() {
        return SWITCH_FLAG;
    }

    public void setSWITCH_FLAG(String SWITCH_FLAG) {
        this.SWITCH_FLAG = SWITCH_FLAG;
    }

    public String getRLT_FLAG() {
        return RLT_FLAG;
    }

    public void setRLT_FLAG(String RLT_FLAG) {
        this.RLT_FLAG = RLT_FLAG;
    }

    public String getFAIL_TYPE() {
        return FAIL_TYPE;
    }

    public void setFAIL_TYPE(String FAIL_TYPE) {
        this.FAIL_TYPE = FAIL_TYPE;
    }

    public String getFAIL_MEMO() {
        return FAIL_MEMO;
    }

    public void setFAIL_MEMO(String FAIL_MEMO) {
        this.FAIL_MEMO = FAIL_MEMO;
    }

    public String getMETER_ID() {
        return METER_ID;
    }

    public void setMETER_ID(String METER_ID) {
        this.METER_ID = METER_ID;
    }

    public String getSHARD_NO() {
        return SHARD_NO;
    }

    public void setSHARD_NO(String SHARD_NO) {
        this.SHARD_NO = SHARD_NO;
    }

    public Date getLastSendTime() {
        return lastSendTime;
    }

    public void setLastSendTime(Date lastSendTime) {
        this.lastSendTime = lastSendTime;
    }

    public String getRUN_COUNT() {
        return RUN_COUNT;
    }

    public void setRUN_COUNT(String RUN_COUNT) {
        this.RUN_COUNT = RUN_COUNT;
    }

    public Date getBreakTime() {
        return breakTime;
    }

    public void setBreakTime(Date breakTime) {
        this.breakTime = breakTime;
    }
}
