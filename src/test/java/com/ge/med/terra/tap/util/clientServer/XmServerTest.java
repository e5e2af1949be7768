/*
 * Tests static calls sent through an XmSession and a RemoteObjectManager to a test server started
 * for each test. One test checks that an exception thrown on the server comes back as a
 * RuntimeException whose message names it, and that the same session then serves a good call. The
 * other test checks two refusals: one for a method outside the allowed set and one for an argument
 * of an unexpected type. Each test closes its session when it ends.
 */
package com.ge.med.terra.tap.util.clientServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import testutil.TestServer;

public class XmServerTest {

    /** A call that fails on the server answers with its error, and the session goes on working. */
    @Test(timeout = 10000)
    public void failedCallComesBackAsErrorAndSessionStaysUsable() throws Exception {
        XmSession session = new XmSession(TestServer.HOST, TestServer.start());
        RemoteObjectManager rom = new RemoteObjectManager(session);
        try {
            // The argument "x" makes parseInt throw on the server, so fail runs only if no error
            // came back.
            rom.callStaticRMethod(Integer.class.getName(), "parseInt", new Object[] {"x"}, new Class[] {String.class});
            fail("no error");
        }
        catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("NumberFormatException"));
        }
        // The second call goes through the same manager, which shows that the earlier failure left
        // the session usable. The result arrives boxed as an Integer.
        assertEquals(Integer.valueOf(12), rom.callStaticRMethod(Integer.class.getName(), "parseInt",
                new Object[] {"12"}, new Class[] {String.class}));
        session.close();
    }

    /** Only the static methods the project's own clients call run, and only with the types they pass. */
    @Test(timeout = 10000)
    public void callOutsideTheAllowedSetIsRefused() throws Exception {
        XmSession session = new XmSession(TestServer.HOST, TestServer.start());
        RemoteObjectManager rom = new RemoteObjectManager(session);
        assertTrue(refusal(rom, System.class.getName(), "getProperty", "java.version").contains("SecurityException"));
        assertTrue(refusal(rom, Integer.class.getName(), "parseInt", new java.util.Date()).contains("REJECTED"));
        session.close();
    }

    /**
     * Calls a one-argument static method that declares String as its parameter type, whatever the
     * argument's real type is, and returns the message of the RuntimeException it raises. A call
     * that succeeds ends the test through an AssertionError.
     */
    private static String refusal(RemoteObjectManager rom, String className, String method, Object arg) {
        try {
            rom.callStaticRMethod(className, method, new Object[] {arg}, new Class[] {String.class});
        }
        catch (RuntimeException e) {
            return e.getMessage();
        }
        throw new AssertionError("no error");
    }
}
