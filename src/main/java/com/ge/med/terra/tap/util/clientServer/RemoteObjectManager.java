package com.ge.med.terra.tap.util.clientServer;

import com.ge.med.terra.tap.util.SimpleUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Calls static methods in the server's JVM. Arguments and results travel serialized. Only the
 * methods in ALLOWED run, and only the types FILTER lets through are read back.
 */
public class RemoteObjectManager extends XmBasicService {

    private static final byte CALL_STATIC_CMD = 0;

    /**
     * The static methods the project's own clients call, as class name and method name: the
     * server exit of SimpleUtilities.endServer, and Integer.parseInt, the call with which
     * XmServerTest checks the link.
     */
    private static final Set ALLOWED = new HashSet(Arrays.asList(new String[] {
        SimpleUtilities.class.getName() + ".server_exitInSecond",
        Integer.class.getName() + ".parseInt"}));

    /**
     * The types a call and its answer carry: the call array with its names, parameter types and
     * arguments, and the results of the allowed methods. A method has at most 255 parameters.
     */
    private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
        "maxdepth=3;maxarray=255;java.lang.Object;java.lang.String;java.lang.Class;java.lang.Number;java.lang.Integer;!*");

    public RemoteObjectManager() {
        setMethods(new String[] {"callStaticMethod"});
    }

    public RemoteObjectManager(XmSession session) {
        this();
        installInto(session);
    }

    public Object callStaticRMethod(String className, String methodName, Object[] args, Class[] types) {
        return fromBytes(callSync(CALL_STATIC_CMD, toBytes(new Object[] {className, methodName, args, types})));
    }

    /**
     * Server side: args holds the class name, method name, arguments and parameter types.
     */
    public byte[] callStaticMethod(byte[] args) throws Exception {
        Object[] call = (Object[]) fromBytes(args);
        if (!ALLOWED.contains(call[0] + "." + call[1]))
            throw new SecurityException("call not allowed: " + call[0] + "." + call[1]);
        Method m = Class.forName((String) call[0]).getMethod((String) call[1], (Class[]) call[3]);
        return toBytes(m.invoke(null, (Object[]) call[2]));
    }

    private static byte[] toBytes(Object o) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(o);
            out.close();
            return bytes.toByteArray();
        }
        catch (IOException e) {
            throw new IllegalArgumentException("object must be serializable: " + o);
        }
    }

    private static Object fromBytes(byte[] b) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
            in.setObjectInputFilter(FILTER);
            return in.readObject();
        }
        catch (Exception e) {
            throw new IllegalArgumentException("cannot read object: " + e);
        }
    }
}
