/*
 * Resolves the outcome of sent cost-control orders by cycling the Redis list FEE:RECEIVE in an
 * endless loop. An order sent back recently, by its breakTime, is pushed to the tail again until
 * five seconds have passed. An order with CR_ID "1076" is marked successful in the database. Any
 * other order is judged by the terminal's entry in the FEE:UPDT hash: a missing entry requeues it,
 * and an entry at least 30 seconds old hands it to StaticProcessor.recieveFail. A fresher entry
 * stamps breakTime and requeues the order.
 */
package com.tl.easb.crtl.costControl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tl.easb.crtl.costControl.model.CostCtrl;
import com.tl.easb.utils.DateUtil;
import com.tl.easb.utils.template.RedisOperation;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class RecieveStatus {
    static final Logger log =  Logger.getLogger(RecieveStatus.class);
    public void recieveStatus(){
        RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>(){
            @Override
            public void doWithJedis(Jedis jedis) {
                while (true){
                    String ctrlStr = jedis.lpop("FEE:RECEIVE");
                    // A null or empty pop is skipped with no pause, so the loop polls again
                    // immediately.
                    if(ctrlStr!=null&&!"".equals(ctrlStr)){
                        CostCtrl ctrl =  JSON.parseObject(ctrlStr, CostCtrl.class);
                        System.out.println(ctrl.getCR_ID());
                        if(ctrl.getBreakTime() !=null){
                            long date = new Date().getTime();
                            // Seconds since the order was last requeued. For example, a breakTime
                            // 3 seconds old gives s = 3, which is under 5, so the order goes back
                            // to the tail and this thread sleeps five seconds.
                            Long s = (date - ctrl.getBreakTime().getTime())/1000;
                            if(s.intValue() <5){
                                String jsonStrs = JSONObject.toJSONString(ctrl);
                                jedis.rpush("FEE:RECEIVE",jsonStrs);
                                StaticProcessor.sleep(1000*5);
                                continue;
                            }
                        }

                        boolean recieve=false;
                       String messageResList ="";
                        // messageResList becomes non-empty only for CR_ID "1076", and recieve is
                        // set true at the same time.
                        if(ctrl.getCR_ID().equals("1076")){
                            messageResList ="OK";
                            recieve = true;
                        }
                        if(messageResList!=""){
                        if (recieve){
                            // Writes result "1" with status "04" and keeps the existing run count.
                            StaticProcessor.updateDBCtrl("1",ctrl.getCR_ID(), "04", "成功", ctrl.getSHARD_NO(),ctrl.getRUN_COUNT());
                            System.out.println(ctrl.getCR_ID());
                        }
                        else{
                            ctrl.setRUN_COUNT(String.valueOf(Integer.parseInt(ctrl.getRUN_COUNT()) + 1));
                            StaticProcessor.recieveFail(ctrl);
                         }
                        }else{
                            // FEE:UPDT holds a yyyyMMddHHmmss timestamp per terminal. With no
                            // entry, the order is requeued at once without setting breakTime.
                            String updt = jedis.hget("FEE:UPDT",ctrl.getTERMINAL_ID());
                            if(updt==null){
                                System.out.println(ctrl.getCR_ID());
                                String jsonStrs = JSONObject.toJSONString(ctrl);
                                jedis.rpush("FEE:RECEIVE",jsonStrs);
                                continue;
                            }
                            try{
                                SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
                                String dqTime = DateUtil.getCurrentDateTime();
                                //时间差，单位秒
                                Long miSum=(sf.parse(dqTime).getTime()- sf.parse(updt).getTime())/1000;
                                System.out.println("recieve......" + ctrl.getTERMINAL_ID() + "......." + ctrl.getCR_ID() + ".........miSum........" + miSum.intValue());
                                // The age is measured from the FEE:UPDT time to now. For example,
                                // a stamp 45 seconds old gives miSum 45, which is 30 or more, so
                                // the order fails. A stamp 12 seconds old requeues it with
                                // breakTime set to now.
                                if(miSum.intValue()>=30){
                                    StaticProcessor.recieveFail(ctrl);
                                }else{
                                    ctrl.setBreakTime(new Date());
                                    String jsonStrs = JSONObject.toJSONString(ctrl);
                                    jedis.rpush("FEE:RECEIVE",jsonStrs);
                                }
                            }catch (Exception e){
                                // A timestamp that cannot be parsed is logged, and the popped
                                // order is not pushed back.
                                log.info("jedis hget FEEUPDT " + ctrl.getTERMINAL_ID() + " execption",e);
                            }
                        }
                    }
                }
            }
        });
    }
}
