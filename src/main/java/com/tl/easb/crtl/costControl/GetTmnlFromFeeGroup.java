/*
 * Drains per-terminal priority lists named FEE:GROUP:<terminal>_<n> from Redis and hands each
 * order to StaticProcessor. A single endless loop runs inside one Jedis session and checks key
 * suffixes 1, 2 and 3 in that order. It then pops one entry from every matching list per pass.
 * Priority-2 orders whose CR_ID is in the FEE:STOP hash are recorded as failed instead of being
 * sent.
 */
package com.tl.easb.crtl.costControl;

import com.ls.athena.message.redis.utils.BytesCoverUtil;
import com.tl.easb.crtl.costControl.model.CostCtrl;
import com.tl.easb.utils.template.RedisOperation;

import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class GetTmnlFromFeeGroup {
    static final Logger log =  Logger.getLogger(GetTmnlFromFeeGroup.class);
    public void getTmnlFromFeeGroup(){
        RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
            @Override
            public void doWithJedis(Jedis jedis) {
                while(true){
                    Set<String> ksySet = null;
                    // Only the first non-empty suffix is served in a pass. While any _1 list
                    // exists, _2 and _3 lists wait. For example, if keys end _2 and _3 only, the
                    // _2 keys are handled first.
                    for(int i=1;i<4;i++){
                        ksySet = jedis.keys("FEE:GROUP:*_" + i);
                        if(!ksySet.isEmpty()){
                            break;
                        }
                    }
                    // When no key matches any of the three suffixes, the loop pauses one second
                    // before scanning again.
                    if(ksySet.isEmpty()){
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            log.error("getTmnlFromFeeGroup sleep execption ",e);
                        }
                    }else{
                        for(String keyStr : ksySet){
                            // Takes one entry per key per pass, decoded from bytes back into an
                            // object. A list emptied since the keys() scan yields null and is
                            // skipped.
                            Object obj  = BytesCoverUtil.coverToValue(jedis.lpop(keyStr.getBytes()));
                            if(obj == null){
                                continue;
                            }
                            CostCtrl ctrl =(CostCtrl)obj;
                            // Priority "2" orders go through a FEE:STOP check. There, a hit writes
                            // status "03" with the current run count instead of sending.
                            if(ctrl.getPRI().equals("2")){
                                boolean b = jedis.hexists("FEE:STOP",ctrl.getCR_ID());
                                System.out.println(b);
                                if(b){
                                    StaticProcessor.updateDBCtrl("0", ctrl.getCR_ID(), "03", "业务处理机执行失败", ctrl.getSHARD_NO(),ctrl.getRUN_COUNT());
                                }else{
                                    StaticProcessor.send(ctrl);
                                }
                             }else{
                                StaticProcessor.send(ctrl);
                            }
                        }
                    }
                }
            }
        });
        }
}
