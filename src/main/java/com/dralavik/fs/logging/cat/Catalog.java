package com.dralavik.fs.logging.cat;

/**
* The Catalog class is the serializable reference to a catalog message:
* namespace (name), opcode (id), an optional state label and a version.
* Subclasses supply the message text through getItem.
**/

public abstract class Catalog implements ICatalog
{
	protected String name;
	protected int id;
	protected String label;
	protected String version;

	public Catalog(String name, int id, String label)
	{
	    this.name = name;
	    this.id = id;
	    this.label = label;
	}

	public void setName(String name)
	{
	    this.name = name;
	}

	public void setVersion(String version)
	{
	    this.version = version;
	}

	public void setId(int id)
	{
	    this.id = id;
	}

	public String getName()
	{
	    return name;
	}

	public String getVersion()
	{
	    return version;
	}

	public int getId()
	{
	    return id;
	}

	/**
	* The form in which the catalog is persisted: name:id
	**/
	public String toString()
	{
	    return name + ":" + id;
	}
}
