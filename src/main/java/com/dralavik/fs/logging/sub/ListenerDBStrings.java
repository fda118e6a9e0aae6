package com.dralavik.fs.logging.sub;

import java.util.HashMap;

/**
 * The JDBC call strings of the activity insert procedures, by listener kind.
 */
class ListenerDBStrings
{
  private static final HashMap strings = new HashMap();

  static
  {
    strings.put("ADMIN", "{call insert_admin_activity(?,?,?,?,?,?,?,?,?)}");
    strings.put("CSR", "{call insert_csr_activity(?,?,?,?,?,?,?,?,?,?,?,?,?)}");
    strings.put("SYSTEM", "{call insert_system_activity(?,?,?,?,?,?,?,?,?,?,?,?,?)}");
    strings.put("USER", "{call insert_user_activity(?,?,?,?,?,?,?,?,?,?,?,?,?)}");
  }

  static String get( String key)
  {
    return (String)strings.get( key);
  }
}
