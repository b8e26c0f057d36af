/*
 * Takes manual cost-control orders out of per-terminal Redis lists and hands them on while no
 * cost-control group for that terminal is active. An endless loop on one Jedis connection looks
 * for keys by priority suffix, from 1 to 3. It pops one serialized ManualCostCtrl from each
 * matching list. The order goes to ManualStaticProcessor.send when no FEE:GROUP key for its
 * terminal exists; otherwise it goes back to the tail of its list. The call never returns.
 */
package com.tl.easb.crtl.manualCostControl;

import com.ls.athena.message.redis.utils.BytesCoverUtil;
import com.tl.easb.crtl.manualCostControl.model.ManualCostCtrl;
import com.tl.easb.utils.template.RedisOperation;

import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class GetTmnlFromFeeManualGroup {
    static final Logger log = Logger.getLogger(GetTmnlFromFeeManualGroup.class);
    public void getTmnlFromFeeGroup(){
        RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
            @Override
            public void doWithJedis(Jedis jedis) {
                while (true){
                    Set<String> ksySet = null;
                    // The lowest suffix is checked first, so if any list ending in _1 exists,
                    // lists ending in _2 and _3 are not looked at on this pass.
                    for (int i = 1; i < 4; i++) {
                         ksySet = jedis.keys("FEE:MANAUL:GROUP:*_" + i);
                        if (!ksySet.isEmpty()) {
                            break;
                        }
                    }
                    // When no suffix matched, ksySet holds the empty result of the _3 scan, and
                    // the loop waits a second before scanning again.
                    if (ksySet.isEmpty()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            log.error("getTmnlFromFeeGroup sleep execption ",e);
                        }
                    } else {
                        for (String keyStr : ksySet) {
                            // Each key gives up only one element per pass; a list that was emptied
                            // since the scan yields null and is skipped.
                            Object obj = BytesCoverUtil.coverToValue(jedis.lpop(keyStr.getBytes()));
                            if (obj == null) {
                                continue;
                            }
                            ManualCostCtrl manualCtrl = (ManualCostCtrl) obj;
                            // While any key starting with FEE:GROUP:<terminal> exists, the order
                            // is put back under the key rebuilt from its terminal id and PRI, so
                            // it is tried again on a later pass.
                            if (jedis.keys("FEE:GROUP:" + manualCtrl.getTERMINAL_ID() + "*").isEmpty()) {
                                ManualStaticProcessor.send(manualCtrl);
                            } else {
                                jedis.rpush(("FEE:MANAUL:GROUP:" + manualCtrl.getTERMINAL_ID() + "_" + manualCtrl.getPRI()).getBytes(), BytesCoverUtil.coverToData(manualCtrl));
                            }
                        }
                    }
                }
            }
        });
    }
}
