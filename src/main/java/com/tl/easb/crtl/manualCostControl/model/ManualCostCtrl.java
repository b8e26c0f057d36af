/*
 * Extends the CostCtrl of package com.tl.easb.crtl.costControl.model, which is a different class
 * from com.tl.easb.crtl.model.CostCtrl. It adds four string command fields, each a bare getter and
 * setter pair that stores the value without any check.
 */
package com.tl.easb.crtl.manualCostControl.model;

import com.tl.easb.crtl.costControl.model.CostCtrl;

/**
 * @Description 手动费控工单: a cost-control order of BR_RCA_CTRLINFO_BATCH with the command
 * fields of a manual send.
 */
public class ManualCostCtrl extends CostCtrl {

    /**
     * Changing this value makes instances serialized before the change fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 4412583907331587652L;

    private String CMD_MODEL_ID;

    private String OBJ_CODE;

    private String COST_NO;

    private String METER_READING;

    public String getCMD_MODEL_ID() {
        return CMD_MODEL_ID;
    }

    public void setCMD_MODEL_ID(String CMD_MODEL_ID) {
        this.CMD_MODEL_ID = CMD_MODEL_ID;
    }

    public String getOBJ_CODE() {
        return OBJ_CODE;
    }

    public void setOBJ_CODE(String OBJ_CODE) {
        this.OBJ_CODE = OBJ_CODE;
    }

    public String getCOST_NO() {
        return COST_NO;
    }

    public void setCOST_NO(String COST_NO) {
        this.COST_NO = COST_NO;
    }

    public String getMETER_READING() {
        return METER_READING;
    }

    public void setMETER_READING(String METER_READING) {
        this.METER_READING = METER_READING;
    }
}
