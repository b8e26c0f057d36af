package com.ls.athena.core;

/**
 * Stand-in for the message platform's message context: the content the host hands to a
 * processor.
 */
public class MessageContext {
	private final Object content;

	public MessageContext(Object content) {
		this.content = content;
	}

	public Object getContent() {
		return content;
	}
}
