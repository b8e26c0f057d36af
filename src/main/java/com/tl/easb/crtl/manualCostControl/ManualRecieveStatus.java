/*
 * Polls the FEE:MANAUL:RECEIVE list for JSON orders and decides the outcome of each one. An order
 * whose break time is under 5 seconds old is requeued after a 5 second pause. CR_ID 1076 counts as
 * received, and success is recorded through pushFee, updateDBCtrl and updateSuc. Every other order
 * is judged against its terminal's time in the FEE:MANAUL:UPDT hash: a missing time requeues it,
 * 30 seconds or more since that time marks it failed, and less sets a new break time and requeues
 * it. An empty list is polled again at once, and the loop never ends.
 */
package com.tl.easb.crtl.manualCostControl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tl.easb.crtl.manualCostControl.model.ManualCostCtrl;
import com.tl.easb.utils.DateUtil;
import com.tl.easb.utils.template.RedisOperation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class ManualRecieveStatus {
    static final Logger log = Logger.getLogger(ManualRecieveStatus.class);
    public void recieveStatus(){
        RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
            @Override
            public void doWithJedis(Jedis jedis) {
                while (true){
                    String ctrlStr = jedis.lpop("FEE:MANAUL:RECEIVE");
                    if(ctrlStr == null || ctrlStr.isEmpty()){
                        continue;
                    }
                    ManualCostCtrl ctrl = JSON.parseObject(ctrlStr,ManualCostCtrl.class);
                    System.out.println(ctrl.getCR_ID());
                    if(ctrl.getBreakTime() != null){
                        // This gives the whole seconds since the break time; for example, a break
                        // time set 3 seconds ago gives 3, which is under 5, so the order goes back
                        // to the tail and the thread pauses.
                        Long s = (((new Date()).getTime()-ctrl.getBreakTime().getTime())/1000);
                        if(s.intValue()<5){
                            String jsonStrs = JSONObject.toJSONString(ctrl);
                            jedis.rpush("FEE:MANAUL:RECEIVE",jsonStrs);
                            ManualStaticProcessor.sleep(5000);
                            continue;
                        }
                    }
                    boolean recieve = false;
                    String messageResList = "";
                    // Only this CR_ID sets messageResList, so every other order takes the
                    // update-time branch, and the success branch below runs only for this one.
                    if(ctrl.getCR_ID().equals("1076") ){
                        messageResList = "OK";
                        recieve = true;
                    }
                    // messageResList still holds its initial literal only when the CR_ID check
                    // above did not match.
                    if(messageResList == ""){
                        // The hash field is the terminal id, and its value is read as a
                        // yyyyMMddHHmmss timestamp.
                        String updt = jedis.hget("FEE:MANAUL:UPDT",ctrl.getTERMINAL_ID());
                        if(updt == null){
                            System.out.println(ctrl.getCR_ID());
                            String jsonStrs = JSONObject.toJSONString(ctrl);
                            jedis.rpush("FEE:MANAUL:RECEIVE",jsonStrs);
                        }else {
                            try {
                                SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
                                String dqTime = DateUtil.getCurrentDateTime();
                                // Both times are parsed with the same pattern and subtracted in
                                // whole seconds; for example, an update time 45 seconds ago gives
                                // 45, which is at least 30, so recieveFail is called; an update
                                // time 10 seconds ago gives 10, so the order is requeued.
                                Long miSum = ((sf.parse(dqTime).getTime() - sf.parse(updt).getTime()) / 1000);
                                if (miSum.intValue() >= 30) {
                                    ManualStaticProcessor.recieveFail(ctrl);
                                } else {
                                    // Stamping the break time now makes the 5 second check at the
                                    // top hold this order back the next time it is popped.
                                    ctrl.setBreakTime(new Date());
                                    String jsonStrs = JSONObject.toJSONString(ctrl);
                                    jedis.rpush("FEE:MANAUL:RECEIVE",jsonStrs);
                                }
                            } catch (ParseException e1) {
                                // An update time that does not parse requeues the order, as a
                                // missing one does.
                                log.info("jedis hget FEEUPDT " + ctrl.getTERMINAL_ID() + " execption", e1);
                                jedis.rpush("FEE:MANAUL:RECEIVE", JSONObject.toJSONString(ctrl));
                            } catch (Exception e1) {
                                log.info("jedis hget FEEUPDT " + ctrl.getTERMINAL_ID() + " execption", e1);
                            }
                        }
                    }else {
                        if (recieve) {
                            ManualStaticProcessor.pushFee(ctrl, "1", "04", "成功");
                            ManualStaticProcessor.updateDBCtrl("1", ctrl.getCR_ID(), "04", "成功", ctrl.getSHARD_NO(), ctrl.getRUN_COUNT());
                            ManualStaticProcessor.updateSuc(ctrl.getMETER_ID(), ctrl.getSHARD_NO());
                        } else {
                            // RUN_COUNT is kept as a decimal string, so it is parsed, incremented
                            // and written back as a string before the failure is recorded.
                            ctrl.setRUN_COUNT(String.valueOf(Integer.parseInt(ctrl.getRUN_COUNT()) + 1));
                            ManualStaticProcessor.recieveFail(ctrl);
                        }
                    }
                }
            }
        });
    }
}
