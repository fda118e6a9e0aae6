/*
 * Holds subscriber setup values: destination and connection factory names pass to MOMInitParams,
 * while subscriber name and message selector stay here, read-only after construction.
 */
package com.dralavik.fs.sub.params;

import com.dralavik.fs.mom.MOMInitParams;

public class SubscriberInitParams extends MOMInitParams {
	private String subscriberName;
	private String messageSelector;
	
	
	
	public SubscriberInitParams(String destinName, String connFactName, String subscrName,
			String messageSelector) {
		super(destinName, connFactName);
		subscriberName = subscrName;
		this.messageSelector = messageSelector;
	}

	public String getSubscriberName() {
		return subscriberName;
	}
	
	public String getMessageSelector() {
		return messageSelector;
	}

}
