/*
 * Turns a catalog name and message id into text through the message catalog, sends it to Logger
 * with a fixed message type and detail level, and returns the text to the caller. Each public
 * level has two forms, and the two-argument form passes a null argument array. logException passes
 * the throwable as the only argument, logs an error, then logs an optional help line from a
 * separate help catalog under the same id.
 */
package com.dralavik.services.log;

import com.dralavik.fs.logging.DetailLevel;
import com.dralavik.fs.logging.Logger;
import com.dralavik.fs.logging.MessageType;
import com.dralavik.fs.logging.cat.LogHelpMsgCatalog;

import java.io.Serializable;

public final class Log {

  /**
   * Shared null argument array that the two-argument overloads pass when there are no values to
   * substitute into the message text.
   */
  private static Serializable[] SerNullArray = null;
  private static String SOURCE_STRING = "<no source>";
  private static boolean DEBUG = Boolean.getBoolean("com.dralavik.services.log.debug");

  /**
   * If the catalog name resolves to no catalog, Logger is not called and the caller gets a
   * diagnostic string instead of catalog text.
   */
  private static String logMessage (MessageType msgType, DetailLevel level, String catalog, int anID, Serializable[] aSerArray) {

    com.dralavik.fs.logging.cat.LogMsgCatalog cat = com.dralavik.fs.logging.cat.LogMsgCatalog.getCat (catalog);
    if (cat == null)
      return "Error: LogMsgCatalog is null - check if " + catalog + " is defined in PkgNameTable.properties";

    String msg = cat.getMsgText(anID, aSerArray);
    // The message code comes from the catalog for this id, and the raw catalog name and id are
    // passed along with it.
    Logger.log (msgType, level, cat.getMsgCode (anID), catalog, anID, msg);
    return msg;
  }
  
  public static String logError(String catalog, int anID) {
    return logError (catalog, anID, SerNullArray);
  }

  public static String logError (String catalog, int anID, Serializable[] aSerArray) {
    return logMessage(MessageType.ERROR, DetailLevel.NONE, catalog, anID, aSerArray);
  }

  public static String logTrace (String catalog, int anID) {
    return logTrace (catalog, anID, SerNullArray);
  }

  public static String logTrace (String catalog, int anID, Serializable[] aSerArray) {
    return logMessage(MessageType.TRACE, DetailLevel.NONE, catalog, anID, aSerArray);
  }

  public static String logInfo (String catalog, int anID) {
    return logInfo (catalog, anID, SerNullArray);
  }

  public static String logInfo (String catalog, int anID, Serializable[] aSerArray) {
    return logMessage (MessageType.INFORMATION, DetailLevel.MIN, catalog, anID, aSerArray);
  }

  public static String logWarn (String catalog, int anID) {
    return logWarn (catalog, anID, SerNullArray);
  }

  public static String logWarn (String catalog, int anID, Serializable[] aSerArray) {
    return logMessage (MessageType.WARNING, DetailLevel.MIN, catalog, anID, aSerArray);
  }
  
  public static String logException (String catalog, int anId, Throwable e) {
    //log the throwable in the arguments
    Serializable[] args = new Serializable[1];
    // The throwable is the only substitution argument, so the catalog text for this id can include
    // it.
    args[0] = e;
    //Log the exception
    String msg = logMessage(MessageType.ERROR, DetailLevel.NONE, catalog, anId, args);

    //Now log a help message for the exception if one is present.
    logHelpMsg(catalog, anId, e);
    return msg;
  }

  /**
   * Logs an additional help message for the given exception if a help
   * catalog exists for the catalog name and it provides text for the exception.
   */
  private static void logHelpMsg (String catalog,int aMsgID,Throwable e){

    // The help catalog is looked up under the same name as the message catalog.
    LogHelpMsgCatalog prim = LogHelpMsgCatalog.getCat (catalog);
    
    //Short circuit if we don't have catalogs
    if ((catalog == null) || (prim == null)) {
      return;
    }

    // The help line reuses the message code of the original id, so it is tied to the error entry
    // logged just before.
    String msgCode = prim.getMsgCode(aMsgID);
    String msg = null;
    // The help text is chosen by the throwable itself, not by the id; a null result means no help
    // exists and nothing more is logged.
    msg = prim.getMsgText(e);
    if (msg == null) {
      return;
    }
    // Help text is logged as INFORMATION at MIN detail, while the exception itself was logged as
    // ERROR at NONE.
    Logger.log(MessageType.INFORMATION, DetailLevel.MIN, msgCode, catalog, aMsgID, msg);
  }
}
