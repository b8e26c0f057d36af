/*
 * Defines a logger and an entry method whose body is empty, so calling it does nothing.
 */
package com.tl.easb.crtl.costControl;

import org.apache.log4j.Logger;

public class GetTmnlFromSendQueue {
    static final Logger log =  Logger.getLogger(GetTmnlFromSendQueue.class);
    public void getTmnlFromSendQueue(){
    }
}
