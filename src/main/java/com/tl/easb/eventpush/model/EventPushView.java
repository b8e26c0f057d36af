/*
 * Holds one pushed event: where it came from (area code and terminal address), its type code, its
 * time, a list of detail lines and a list of push numbers. The constructor starts both lists empty
 * so the two add methods can append at once. The getters hand out the held lists themselves, so
 * changes through them show up in the object.
 */
package com.tl.easb.eventpush.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventPushView {
	
	/**
	 * Stays null until setAreaCode is called, while the numeric fields start at 0.
	 */
	private String areaCode = null;
	
	/**
	 * 终端地址
	 */
	private int tmnlAddr = 0;
	
	/**
	 * 事件类型编码
	 */
	private int eventTypeCode = 0;

	/**
	 * 事件描述
	 */
	private List<String> eventDetails = null;
	
	/**
	 * 事件发生时间
	 */
	private Date eventTime = null;
	
	/**
	 * 推送编号集合
	 */
	private List<String> etManlist = null;
	
	public EventPushView() {
		eventDetails = new ArrayList<String>();
		etManlist = new ArrayList<String>();
	}
	
	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public int getTmnlAddr() {
		return tmnlAddr;
	}

	public void setTmnlAddr(int tmnlAddr) {
		this.tmnlAddr = tmnlAddr;
	}

	public int getEventTypeCode() {
		return eventTypeCode;
	}

	public void setEventTypeCode(int eventTypeCode) {
		this.eventTypeCode = eventTypeCode;
	}

	public List<String> getEventDetails() {
		return eventDetails;
	}

	public void setEventDetails(List<String> eventDetails) {
		this.eventDetails = eventDetails;
	}
	
	/**
	 * Needs eventDetails to be non-null, which holds unless setEventDetails was given null.
	 */
	public void addEventDetail(String eventDetail) {
		this.eventDetails.add(eventDetail);
	}

	public List<String> getEtManlist() {
		return etManlist;
	}

	public void setEtManlist(List<String> etManlist) {
		this.etManlist = etManlist;
	}
	
	public void addEtManlist(String pushManNo) {
		this.etManlist.add(pushManNo);
	}

	public Date getEventTime() {
		return eventTime;
	}

	public void setEventTime(Date eventTime) {
		this.eventTime = eventTime;
	}

}
