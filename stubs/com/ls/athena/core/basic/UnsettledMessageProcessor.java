package com.ls.athena.core.basic;

import com.ls.athena.core.MessageContext;

/**
 * Stand-in for the message platform's processor base class. The host calls process: the context
 * goes to doCanProcess and, where that accepts it, to doCanFinish.
 */
public abstract class UnsettledMessageProcessor {

	protected abstract boolean doCanProcess(MessageContext context) throws Exception;

	protected boolean doCanFinish(MessageContext context) throws Exception {
		return true;
	}

	public boolean process(MessageContext context) throws Exception {
		return doCanProcess(context) && doCanFinish(context);
	}
}
