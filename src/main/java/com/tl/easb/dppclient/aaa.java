/*
 * Prints the date that a fixed millisecond timestamp converts to in the default time zone.
 */
package com.tl.easb.dppclient;

import java.util.Calendar;

public class aaa {
	public static void main(String[] args){
		Calendar c=Calendar.getInstance();
		c.setTimeInMillis(5501662262913383679L);
		System.out.println(c.getTime());

	}
}
