package com.ls.athena.core;

import com.ls.athena.core.basic.UnsettledMessageProcessor;
import com.tl.eas.dataprocess.archiveschg.beans.ArchivesChgObject;
import com.tl.eas.dataprocess.monitor.beans.RTmnlMonitorObject;

import java.util.Date;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Example of the message platform's host part: builds the Spring context, wraps one message in a
 * MessageContext and hands it to a processor, as the platform does.
 * Arguments: processorClass archive '{"TERMINAL_ID":..,"SHARD_NO":..,"APP_NO":..}'
 * or: processorClass monitor terminalId startDelaySeconds endDelaySeconds
 */
public class HostExample {

	public static void main(String[] args) throws Exception {
		ClassPathXmlApplicationContext spring = new ClassPathXmlApplicationContext("classpath:spring/*.xml");
		Object content;
		if ("archive".equals(args[1])) {
			ArchivesChgObject change = new ArchivesChgObject();
			change.setJSONString(args[2]);
			content = change;
		} else {
			RTmnlMonitorObject monitor = new RTmnlMonitorObject();
			monitor.setTerminalId(args[2]);
			monitor.setStartTime(new Date(System.currentTimeMillis() + 1000L * Integer.parseInt(args[3])));
			monitor.setEndTime(new Date(System.currentTimeMillis() + 1000L * Integer.parseInt(args[4])));
			content = monitor;
		}
		UnsettledMessageProcessor processor = (UnsettledMessageProcessor) Class.forName(args[0]).newInstance();
		System.out.println("processed: " + processor.process(new MessageContext(content)));
		spring.close();
	}
}
