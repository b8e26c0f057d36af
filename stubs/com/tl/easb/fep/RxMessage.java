package com.tl.easb.fep;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the front-end processor's answer to a call: the user-data messages a terminal sent
 * back.
 */
public class RxMessage {
	private final List<UserMessage> msgs = new ArrayList<UserMessage>();

	public List<UserMessage> getMsgs() {
		return msgs;
	}
}
