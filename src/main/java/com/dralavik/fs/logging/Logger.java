package com.dralavik.fs.logging;

import com.dralavik.fs.logging.cat.ICatalog;
import com.dralavik.fs.logging.cat.PropertyFileCatalog;
import com.dralavik.fs.logging.pub.LogPublisher;
import com.dralavik.fs.mom.MOMInitializationException;
import com.dralavik.fs.util.DebugStream;
import com.dralavik.fs.util.ObjectPool;

import java.io.Serializable;

/**
 * Provides methods for accessing the logging facility.  Logs are sent
 * via JMS.
 */
public class Logger {

	//======== Properties ========//
	private static final String TCF_NAME = "edx.tcf.log";
	private static final String TOPIC_NAME = "edx.jms.log";
	/**
	 * All of these flags are read once, when the class loads. Changing the system properties later
	 * has no effect.
	 */
	private static final boolean DEBUG =
		Boolean.getBoolean("com.dralavik.fs.logging.debug");
		
	/**
	 * The property can be used to cause log messages to be sent to
	 * System.out, rather than via JMS.
	 * To use, include the system property:<PRE>
	 *	-Dcom.dralavik.fs.logging.System.out=true</PRE>
	 * or any other value that will result in <code>true</code>.
	 */	
	private static final boolean LOG_TO_SYSTEM_OUT =
		Boolean.getBoolean("com.dralavik.fs.logging.System.out");
	
	/**
	 * The property can be used to cause all log messages to be swallowed,
	 * i.e. no output anywhere.
	 * Checking for this property overrides the other properties.
	 * To use, include the system property:<PRE>
	 *	-Dcom.dralavik.fs.logging.off=true</PRE>
	 * or any other value that will result in <code>true</code>.
	 */	
	private static final boolean SWALLOW_LOG =
		Boolean.getBoolean("com.dralavik.fs.logging.off");

	/**
	 * With no property set, the limit is Integer.MAX_VALUE.
	 */
	private static final int POOL_SIZE =
		Integer.getInteger("com.dralavik.fs.logging.pool-size", Integer.MAX_VALUE);
	
	/**
	 * Pool of LogPublisher objects, sized by the
	 * com.dralavik.fs.logging.pool-size system property.
	 */
	private static ObjectPool pool =
		new ObjectPool(new LogPublisherFactory(),
			LogPublisher.class,
			POOL_SIZE);

	//======== Logging Methods ========//

	//general log method for arbitrary ILogItem objects
	public static void log(ILogItem logItem) {
		// Checked first, so it overrides LOG_TO_SYSTEM_OUT.
		if (SWALLOW_LOG) {
			return;
		}
		
		LogPublisher publisher = null;

		try {
			if (LOG_TO_SYSTEM_OUT) {
				// Printing uses the item's toString, and no publisher is checked out on this path.
				System.out.println(logItem);
			} else {
				// Checkout may create a publisher through LogPublisherFactory. A failure to create
				// one arrives as CreateException.
				publisher = (LogPublisher)pool.checkout();
				publisher.log(logItem);
			}
		} catch(ObjectPool.CreateException ex) {
			DebugStream.debugLog().println("Unable to create a new JMS publisher, please check JMS server status.");				
			if (Logger.DEBUG) {
				ex.printStackTrace(DebugStream.debugLog());
			}
		} catch(Throwable t) {
			// Catches every Throwable, so logging never throws to the caller. Failures only reach
			// the debug stream, and stack traces only when DEBUG is set.
			DebugStream.debugLog().println("Unable to publish JMS message, please check JMS server status.");				
			if (Logger.DEBUG) {
				t.printStackTrace(DebugStream.debugLog());
			}
		}
		finally {
			// Only a publisher that was actually checked out goes back, including when publishing
			// threw.
			if(publisher!=null) 
				pool.checkin(publisher);
		}
	}

	//=============== MESSAGE LOGGING ===============//

	/**
	 * Logs a constructed message message to the log table.
	 * @param msgType message type
	 * @param detail detail level
	 * @param msgSubtype message sub-type
	 * @param resName catalog module name
	 * @param id catalog ID
	 * @param msgName msg text to be displayed
	 */
	public static void log(MessageType msgType,
		DetailLevel detail,
		String msgSubtype,
		String resName,
		int id,
		String msgName) {
		
			// DDN and product name are left null. The catalog is built from resName and id, and
			// msgName is passed as the last argument.
			ICatalog resCat = new PropertyFileCatalog(resName, id);
			log(new MessageLogItem((String) null,
				(String) null,
				msgType,
				msgSubtype,
				detail,
				resCat,
				(ICatalog) null,
				(Serializable[]) null,
				(Throwable) null,
				msgName));		
	}

	/**
	 * Logs a message to the log table.
	 * @param msgType message type
	 * @param moduleName module name
	 * @param msgID message ID
	 */
	public static void log(MessageType msgType,
		String moduleName,
		int msgID) {
		ICatalog msgCat = new PropertyFileCatalog(moduleName, msgID);
		log(new MessageLogItem((String) null,
			(String) null,
			msgType,
			msgCat,
			(ICatalog) null,
			(Serializable[]) null,
			(Throwable) null));
	}

	/**
	 * Logs a message to the log table.
	 * @param msgType message type
	 * @param moduleName module name
	 * @param msgID message ID
	 * @param args arguments
	 */
	public static void log(MessageType msgType,
		String moduleName,
		int msgID,
		Serializable[] args) {
		// The same args go both to the catalog and to the log item.
		ICatalog msgCat = new PropertyFileCatalog(moduleName, null, msgID, args);
		log(new MessageLogItem((String) null,
			(String) null,
			msgType,
			msgCat,
			(ICatalog) null,
			args,
			(Throwable) null));
	}

	/**
	 * Logs a message to the log table.
	 * @param msgType message type
	 * @param moduleName module name
	 * @param msgID message ID
	 * @param exception exception
	 */
	public static void log(MessageType msgType,
		String moduleName,
		int msgID,
		Throwable exception) {
		ICatalog msgCat = new PropertyFileCatalog(moduleName, msgID);
		log(new MessageLogItem((String) null,
			(String) null,
			msgType,
			msgCat,
			(ICatalog) null,
			(Serializable[]) null,
			exception));
	}

	/**
	 * Logs a message to the log table.
	 * @param DDN                  DDN
	 * @param productName          product name
	 * @param msgType              message type
	 * @param msgCatalogName       message catalog name
	 * @param moduleName           module name
	 * @param msgID                message ID
	 * @param args                 arguments
	 */
	public static void log(String DDN,
		String productName,
		MessageType msgType,
		String msgCatalogName,
		String moduleName,
		int msgID,
		Serializable[] args) {
		ICatalog msgCat = new PropertyFileCatalog(msgCatalogName, moduleName, msgID, args);
		log(new MessageLogItem(DDN,
			productName,
			msgType,
			msgCat,
			(ICatalog) null,
			args,
			(Throwable) null));
	}

	/**
	 * Logs a message to the log table.
	 * @param DDN                  DDN
	 * @param productName          product name
	 * @param msgType              message type
	 * @param msgCatalogName       message catalog name
	 * @param moduleName           module name
	 * @param msgID                message ID
	 * @param args                 arguments
	 * @param exception            exception
	 */
	public static void log(String DDN,
		String productName,
		MessageType msgType,
		String msgCatalogName,
		String moduleName,
		int msgID,
		Serializable[] args,
		Throwable exception) {
		ICatalog msgCat = new PropertyFileCatalog(msgCatalogName, moduleName, msgID, args);
		log(new MessageLogItem(DDN,
			productName,
			msgType,
			msgCat,
			(ICatalog) null,
			args,
			exception));
	}

	
	//=============== MESSAGE/RESOLUTION LOGGING ===============//

	/**
	 * Logs a message to the log table.
	 * @param DDN                  DDN
	 * @param productName          product name
	 * @param msgType              message type
	 * @param msgCatalogName       message catalog name
	 * @param msgModuleName        message module name
	 * @param msgID                message ID
	 * @param resCatalogName       resolution catalog name
	 * @param resModuleName        resolution module name
	 * @param resID                resolution ID
	 * @param args                 arguments
	 */
	public static void log(String DDN,
		String productName,
		MessageType msgType,
		String msgCatalogName,
		String msgModuleName,
		int msgID,
		String resCatalogName,
		String resModuleName,
		int resID,
		Serializable[] args) {
		ICatalog msgCat = new PropertyFileCatalog(msgCatalogName, msgModuleName, msgID, args);
		ICatalog resCat = new PropertyFileCatalog(resCatalogName, resModuleName, resID);
		log(new MessageLogItem(DDN,
			productName,
			msgType,
			msgCat,
			resCat,
			args,
			(Throwable) null));
	}

	/**
	 * Logs a message to the log table.
	 * @param DDN                  DDN
	 * @param productName          product name
	 * @param msgType              message type
	 * @param msgCatalogName       message catalog name
	 * @param msgModuleName        message module name
	 * @param msgID                message ID
	 * @param resCatalogName       resolution catalog name
	 * @param resModuleName        resolution module name
	 * @param resID                resolution ID
	 * @param args                 arguments
	 * @param exception            exception
	 */
	public static void log(String DDN,
		String productName,
		MessageType msgType,
		String msgCatalogName,
		String msgModuleName,
		int msgID,
		String resCatalogName,
		String resModuleName,
		int resID,
		Serializable[] args,
		Throwable exception) {
		ICatalog msgCat = new PropertyFileCatalog(msgCatalogName, msgModuleName, msgID, args);
		ICatalog resCat = new PropertyFileCatalog(resCatalogName, resModuleName, resID);
		log(new MessageLogItem(DDN,
			productName,
			msgType,
			msgCat,
			resCat,
			args,
			exception));
	}

	//======== Utility Methods ========//

	/** Private constructor (do not allow construction) */
	private Logger() {
	}

	/**
	 * Generates LogPublisher objects for the ObjectPool
	 */
	private static final class LogPublisherFactory 
		implements ObjectPool.ObjectFactory {
		/**
		 * Wraps MOMInitializationException as the pool's CreateException, with the original kept
		 * as the root cause. log reports it through its CreateException branch.
		 */
		public Object create() throws ObjectPool.CreateException {
			try {
				return new LogPublisher(TCF_NAME, TOPIC_NAME);
			}
			catch(MOMInitializationException x) {
				ObjectPool.CreateException e = new ObjectPool.CreateException();
				e.setRootCause(x);
				throw e;
			}
		}
		/**
		 * A publisher dropped by the pool is stopped.
		 */
		public void remove(Object obj) throws ObjectPool.RemoveException {
			((LogPublisher)obj).stop();
		}
	}
	
	}
