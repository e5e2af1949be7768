package com.ge.med.terra.tap.util.clientServer;

import java.lang.reflect.Method;

/**
 * Base of the services run through an XmSession. The client-side instance installs itself into a
 * session, which creates a twin of the same class on the server (through its no-argument
 * constructor); callSync then runs the twin's public method named at that index of the method
 * table, which takes and returns a byte[].
 */
public class XmBasicService {

    private String[] methods = new String[0];
    private XmSession session = null;
    private int serviceId = -1;

    public XmBasicService() {
    }

    protected void setMethods(String[] methods) {
        this.methods = methods;
    }

    public void installInto(XmSession session) {
        this.session = session;
        serviceId = session.install(getClass().getName());
    }

    /**
     * Drops the server-side twin.
     */
    public void uninstall() {
        if (session != null)
            session.remove(serviceId);
        session = null;
    }

    protected byte[] callSync(byte method, byte[] args) {
        if (session == null)
            throw new IllegalStateException(getClass().getName() + " is not installed into a session");
        return session.call(serviceId, method, args);
    }

    /**
     * Server side: runs the method of the table.
     */
    byte[] invoke(byte method, byte[] args) throws Exception {
        Method m = getClass().getMethod(methods[method], new Class[] {byte[].class});
        return (byte[]) m.invoke(this, new Object[] {args});
    }
}
