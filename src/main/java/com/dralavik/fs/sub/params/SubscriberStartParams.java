/*
 * Carries the listener class name for starting a subscriber, on top of MOMStartParams.
 */
package com.dralavik.fs.sub.params;

import com.dralavik.fs.mom.MOMStartParams;

public class SubscriberStartParams extends MOMStartParams {
	private String listenerClassName;

	public SubscriberStartParams(String className) {
		super();
		listenerClassName = className;
	}
	
    public String getListenerClassName() {
		// Throws NullPointerException if constructed with a null name.
		return listenerClassName.toString();
	}

}
