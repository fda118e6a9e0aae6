/*
 * Tests Factory, IPWCDataManagerFactory, Env and InitialContextPool against the data manager home
 * bound in the naming. The cases cover finding, narrowing and removing beans, printing a home's
 * metadata, reading environment entries and reusing pooled contexts.
 */
package com.dralavik.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralavik.pwc.IPWCDataManager;
import com.dralavik.pwc.IPWCDataManagerFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.ejb.EJBHome;
import javax.ejb.RemoveException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.jupiter.api.Test;

/** The EJB client helpers, on the data manager's home that the naming binds. */
class FactoryTest
{
    @Test
    void findsAHomeNarrowsAndRemovesItsBeans() throws Exception
    {
        EJBHome home = Factory.getEJBHome(IPWCDataManagerFactory.HOME_NAME, EJBHome.class);
        // The home found must describe IPWCDataManager as its remote interface.
        assertEquals(IPWCDataManager.class, home.getEJBMetaData().getRemoteInterfaceClass());
        IPWCDataManager manager = IPWCDataManagerFactory.create();
        // narrow of an object that already has the interface gives back that same object.
        assertSame(manager, Factory.narrow(manager, IPWCDataManager.class));
        Factory.remove(manager.getHandle());
        // a removed bean is gone
        assertThrows(RemoveException.class, () -> Factory.remove(manager.getHandle()));
        // An unbound home name must surface as a NamingException.
        assertThrows(NamingException.class, () -> Factory.getEJBHome("no.such.Home", EJBHome.class));
    }

    @Test
    void mainPrintsTheHomesMetadata() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on, so all output is in captured when it is read; the finally restores
        // System.out for later tests.
        System.setOut(new PrintStream(captured, true));
        try
        {
            Factory.main(new String[] {IPWCDataManagerFactory.HOME_NAME});
        }
        finally
        {
            System.setOut(out);
        }
        String text = captured.toString();
        assertTrue(text.contains("Remote Interface  = com.dralavik.pwc.IPWCDataManager"), text);
        assertTrue(text.contains("Session Type      = stateless"), text);
    }

    @Test
    void environmentEntriesAndPooledContexts() throws Exception
    {
        // Entries bound under java:comp/env are read by Env with that prefix left off; an unbound
        // name gives null.
        new InitialContext().rebind("java:comp/env/retries", Long.valueOf(3));
        new InitialContext().rebind("java:comp/env/mode", "batch");
        assertEquals(3L, Env.getLongValue("retries"));
        assertEquals("batch", Env.getStringValue("mode"));
        assertEquals(null, Env.getStringValue("missing"));
        InitialContext a = InitialContextPool.checkout();
        InitialContext b = InitialContextPool.checkout();
        // Two contexts out at once are distinct, and a checked-in one is handed out again next.
        assertNotSame(a, b);
        InitialContextPool.checkin(a);
        assertSame(a, InitialContextPool.checkout());
        // Both go back, so nothing stays checked out.
        InitialContextPool.checkin(a);
        InitialContextPool.checkin(b);
    }
}
