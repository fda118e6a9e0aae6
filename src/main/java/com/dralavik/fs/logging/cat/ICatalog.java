/*
 * Declares a serializable catalog with a name, a version and an int id, plus two item getters.
 */
package com.dralavik.fs.logging.cat;

import java.io.Serializable;

public interface ICatalog extends Serializable
{
	void setName(String name);
	void setVersion(String version);
	void setId(int id);
	
	String getName();
	String getVersion();
	int getId();
	
	String getItem();
	String getItem(int id, Serializable[] subs);
}
