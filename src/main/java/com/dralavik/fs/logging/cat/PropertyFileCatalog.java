package com.dralavik.fs.logging.cat;

import java.io.Serializable;

/**
* The PropertyFileCatalog class is used for creating exceptions and logging
* messages whose formats are stored in a message catalog (properties)
* resource file.
* <P>
*
* Its data members are name, id, label and item:
* <ul>
* <li>namespace (via name) : catalog ID</li>
* <li>opcode    (via id)     : message ID within the catalog</li>
* <li>state     (via label)  : optional label</li>
* <li>message   (via item)   : formatted message text</li>
* </ul>
**/

public class PropertyFileCatalog extends Catalog
{
	// Message Item for the exception
	private String item; 

	/**
	* Constructor for message ID 0 of the given catalog.
	* @param  name           (string) namespace of exception
	**/
	public PropertyFileCatalog(String name)
	{
		// Message ID 0 looks up the key "0000".
		this(name, null, 0, (Serializable[]) null);
	}

	/**
	* The constructor takes the following two parameters:
	* @param  name            (string) namespace of exception
	* @param  id             (int)    opcode  of exception
	**/
	public PropertyFileCatalog(String name, int id)
	{
		this(name, null, id, (Serializable[]) null);
	}

	/**
	* The constructor takes the following three parameters:
	* @param  name            (string) namespace of exception
	* @param  label           (String) label of state
	* @param  id             (int)    opcode  of exception
	*
	**/
	public PropertyFileCatalog(String name, String label , int id)
	{
		this(name, label, id, (Serializable[]) null);
	}

	/**
	* The constructor takes the following four parameters:
	* @param  name            (string) namespace of exception
	* @param  label           (String) label of state
	* @param  id             (int)    opcode  of exception
	* @param  args            (Serializable[], optional) allowing dynamic replacement
	*                         of parameters with {n} value in the message
	*
	**/
	public PropertyFileCatalog(String name, String label, int id, Serializable [] args)
	{
	    super(name, id, label);
	    // item is still null here, so getItem() always performs the lookup during construction.
	    item = getItem(id, args);
	}
	
	/**
	* Returns item for the exception/log message
	*
	* @return String -text of message
	**/
	public String getItem()
	{
	    return this.item;
	}

	/**
	* Returns the message associated with this exception.
	*
	* @return (String) message content
	**/
	public String getItem(int id, Serializable[] args)
	{
	    String tempItem = null;
	    // When id equals this.id and item is already set, no lookup happens and null is returned.
	    // getItem() with no arguments gives the stored text.
	    if(((this.id != id)) || (this.item == null))
	    {
	        // Uses the thread context class loader. The result is null when name is not a key of
	        // any loaded name table.
	        LogMsgCatalog instance = LogMsgCatalog.getCat( name );
	        if( instance == null )
	        {
	            tempItem = "Error: LogMsgCatalog is null - check if "+ name + " is defined in PkgNameTable.properties";
	        }
	        else
	        {
	            tempItem = instance.getMsgText( id, args);
	        }
	     }
	     return tempItem;
	  }
	
    public void makeResident()
    {       
   
    }
                                                                               
}
