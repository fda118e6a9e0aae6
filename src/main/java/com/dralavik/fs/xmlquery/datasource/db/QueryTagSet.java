package com.dralavik.fs.xmlquery.datasource.db;

import com.dralavik.fs.xmlquery.definitionresolver.SimpleDOM;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class takes the simpleDOM and extracts the information under
 * the Query tags( includes parameter Tags, and table Tags )
 * This class loads these tags into memory, and exposes methods to
 * access these tags.
 */
public class QueryTagSet {
	
	private SimpleDOM simpleDom = null;
	private String queryName    = null;
	
	private NodeList queryList  = null;
	
	
	private  ArrayList parameterList = null;
	private  ArrayList tableList = null;
	
	public QueryTagSet(SimpleDOM simpleDom, String queryName) throws Exception {
		
		if(simpleDom==null)
			throw new IllegalArgumentException("SimpleDOM is null");
		if(queryName==null)
			throw new IllegalArgumentException("Query name is null");
		
		this.simpleDom = simpleDom;
		this.queryName = queryName;
		
		// These are the live child nodes of the first query element whose name attribute matches,
		// or null when none matches.
		queryList = getQueryList();
		
		if(queryList==null)
			throw new NullPointerException("The query: "+this.queryName + " : could not be found");
		
		loadTags();
		
	}
	
	
	
	private Table createTable(Node node) throws Exception {
		
	     // Text and comment nodes between tags fail this check and are skipped, both here and in
	     // createParam.
	     if(!node.getNodeName().equals(Table.TABLE_TAG_NAME))
	    	 return null;
         	 
	     NamedNodeMap attributes = node.getAttributes();
	     
	     Node name       = attributes.getNamedItem(Table.TABLE_NAME);
		 Node position   = attributes.getNamedItem(Table.TABLE_POSITION);
		 Node type       = attributes.getNamedItem(Table.TABLE_TYPE);
		 Node viewName   = attributes.getNamedItem(Table.TABLE_VIEWNAME);
		 
		 String tmpViewName = null;
		 if(viewName!=null)
		 	tmpViewName = viewName.getNodeValue();
		 
		 
		 String tmpStr       = position.getNodeValue();
		 int    tmpPos       = -1;
		 // Positions below 1, including the -1 default, are rejected by the Table constructor.
		 if(tmpStr!=null)
		 	tmpPos = Integer.parseInt(tmpStr);
		 
		 
		 return new Table(name.getNodeValue(), tmpPos, type.getNodeValue(), tmpViewName);
		 
	}
	
	
	
	private Parameter createParam(Node node) throws Exception {
		
		 if(!node.getNodeName().equals(Parameter.PARAM_TAGNAME))
	    	 return null;
         	 
	     NamedNodeMap attributes = node.getAttributes();
	     
	     Node name       = attributes.getNamedItem(Parameter.ATTR_NAME);
		 Node type       = attributes.getNamedItem(Parameter.ATTR_TYPE);
		 Node position   = attributes.getNamedItem(Parameter.POSITION_VALUE);
		
		
		 String tmpStr       = position.getNodeValue();
		 int    tmpPos       = -1;
		 if(tmpStr!=null)
		 	tmpPos = Integer.parseInt(tmpStr);
		 
		 
		 return new Parameter(name.getNodeValue(), type.getNodeValue(), tmpPos);
		
	}

    /**
     * This method will populate 'parameterList, and tableList' from the query XML document.
     */	
	private void loadTags() throws Exception {
		
		tableList       = new ArrayList(2);
		parameterList   = new ArrayList(10);
		
		// Tags are kept in document order. Table tags may appear in any order, since
		// QueryAssembler re-maps their positions.
		int size = queryList.getLength();
		
		for(int i=0; i<size; i++) {
			
			Node node   = queryList.item(i);
			
			Table tab   = createTable(node);
			if(tab!=null) {
				
				tableList.add(tab);
				
			}else {
				
				// try to make it a parameter
				Parameter param = createParam(node);
				if(param!=null) {
					parameterList.add(param);
				}
				
			}
			
		}
		
		
	}
	
	
	/**
	 * This method will return the child nodes as defined by the query name
	 * passed into the constructor. 
	 * This method pulls the list directly out of the DOM no copying is done.
	 */
	private NodeList getQueryList()  throws Exception {
		
		// first find the query that we want.
		NodeList queries = simpleDom.getNodeList("query");
		int numOfQueries = queries.getLength();
		NodeList retNode = null;
		
		for(int i=0; i<numOfQueries; i++) {
			
			Node node = queries.item(i);
			
			//look at the name attribute and see if we
			//have the one we want.
			String qName = node.getAttributes().getNamedItem("name").getNodeValue();
			// The first match wins, so later queries with the same name are never read.
			if(qName.equals(queryName)) {
				retNode = node.getChildNodes();
				break;
			}
		}
		
		return retNode;
		
	}
	
	public String getQueryName() {
		return queryName;
	}
	
	
	
	public Table[] getTableTags() {
		return (Table[]) tableList.toArray(new Table[0]);
	}
	
	
	public Parameter[] getParameters() {
		return (Parameter[]) parameterList.toArray(new Parameter[0]);
	}

   

    
    /**
     * This method will extract and return the NODE with nodeName = to tagName
     * @return Node
     */
    private Node getChildNodeTag(String tagName) throws Exception {
        
    	for(int i=0; i<this.queryList.getLength(); i++) {
    		Node tmp = queryList.item(i);
    		// Returns the first child with this node name, or null if there is none.
    		if(tmp!=null && tagName.equals(tmp.getNodeName()))
    			return tmp;
    	}
    	
    	return null;
    	
        
    }

    /**
     * This method will extract and return the text field of the sql-stmt node.
     * @return String
     */
    public String getSQLStmt() throws Exception {
        
    	try {
    	// This is the text of the first child of the first 'sql-stmt' element. A missing tag or an
    	// empty element is reported as an Exception naming the tag.
    	return	getChildNodeTag("sql-stmt").getFirstChild().getNodeValue();
    	}catch(Exception e) { 
    		throw new Exception(" 'sql-stmt' tag not found in query document. "+e.getMessage()); 
    	}
    		
    	
    }
    
    
}
