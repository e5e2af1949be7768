package com.ge.med.terra.tap.util;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.util.clientServer.RemoteObjectManager;
import com.ge.med.terra.tap.util.clientServer.XmServer;
import com.ge.med.terra.tap.util.clientServer.XmSession;
import com.ge.med.terra.tap.version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

/**
 * Common utility functions.
 */
public class SimpleUtilities {

    /**
     * List of actions to be performed when debug info is generated.
     */
    private static Vector<Runnable> debugInfo = new Vector<Runnable>();
    
    /**
     * Add to debugInfo the "run()" method of which when run when debu info is
     * generated.
     * 
     * @param info
     *            "run()" method of which will be run when debug info generated.
     */
    public static void addDebugInfoNotify(Runnable info) {
        debugInfo.add(info);
    }

    /**
     * Remove the specified "run()" method from debugInfo.
     * 
     * @param info
     *            "run()" method of which is to be removed.
     */
    public static void removeDebugInfoNotify(Runnable info) {
        debugInfo.remove(info);
    }
    
    /**
     * Generate runtime debug information by running the "run()" methods of
     * the runnables in "debugInfo".
     */
    public static void generateDebugInfo() {
        // Runs on the caller's thread in the order the runnables were added. An exception from one
        // of them stops the rest.
        for (Runnable info : debugInfo)
            info.run();
    }

    public static String getLineSeparator() {
        String lineSeparator = null;
        try {
            lineSeparator = System.getProperty("line.separator");
        } catch (Exception e) {
            // Falls back to "\n" when reading the property throws, for example under a security
            // manager.
            lineSeparator = "\n";
        }
        return lineSeparator;
    }

    public static String getTempDir() {
        try {
            return System.getProperty("java.io.tmpdir");
        } catch (Exception e) {
            // Falls back to "/tmp" when reading the property throws.
            return "/tmp";
        }
    }

    // Convert command line args to session args
    //   recognize "null" as an argument by making null session args
    //   allow one string with many session args separated by commas
    // [in] cmdArgs - command line args from a procedure call
    // [out] sessionArgs - procedure arguments to be used on the server
    //
    // As defined, there is no way to pass a string argument that looks like
    // a session argument such as "null".  If double quotes are used, they
    // will be stripped off prior to the argument being used.  If this
    // stripping is not desired, this method will have to analyze whether the
    // entire command line is quoted using something like a double quote
    // counter, and in this case not recognizing nulls or looking for commas
    public static String[] cmdArgsToSessionArgs(String[] cmdArgs) {
    	// A single argument holding commas is split and processed again. Each piece has no comma
    	// left, so the recursion goes only one level deep. A comma at position 0 is not treated as
    	// a separator. String.split drops trailing empty pieces, so "a,b," yields two arguments.
    	if ( (cmdArgs.length == 1) && (cmdArgs[0].indexOf(",") > 0) )
    		return cmdArgsToSessionArgs(cmdArgs[0].split("\\,"));
        String[] sessionArgs = new String[cmdArgs.length];
        for (int i = 0; i < sessionArgs.length; i++) {
            // "null" is matched in any case. For example {"1,NULL,\"x\""} becomes {"1", null,
            // "x"}.
            if (cmdArgs[i].equalsIgnoreCase("null"))
                sessionArgs[i] = null;
            else if ( cmdArgs[i].startsWith("\"") && cmdArgs[i].endsWith("\"") )
            	sessionArgs[i] = cmdArgs[i].substring(1, cmdArgs[i].length() - 1);
            else
                sessionArgs[i] = cmdArgs[i];
        }
        return sessionArgs;
    }
    
    /**
     * Copy file "srcName" to file "dstName".
     * 
     * @param srcName
     *            source file name
     * @param dstName
     *            file name for new file
     */
    public static void copyFile(String srcName, String dstName) {
        try {
            FileInputStream src = new FileInputStream(srcName);
            try {
                copyFile(src, dstName);
            }
            finally {
                src.close();
            }
        }
        catch (Exception e) {
            Tap.log.log(Level.WARNING, "Unable to copy " + srcName + " to "
                    + dstName, e);
            Tap.log.throwing(SimpleUtilities.class.getName(), "copyFile", e);
            // Every failure is logged and then rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Copy bytes from the input stream to file "dstName".
     * 
     * @param src
     *            source input stream
     * @param dstName
     *            file name for new file
     */
    public static void copyFile(InputStream src, String dstName) {
        // "src" is not closed here; the caller owns it.
        FileOutputStream dst = null;
        try {
            byte buf[] = new byte[32768];
            File dstFile = new File(dstName);
            // Parent directories are created only when the destination does not exist yet.
            if (!dstFile.exists() && null != dstFile.getParentFile())
                dstFile.getParentFile().mkdirs(); // guarantees that directory exists
            dst = new FileOutputStream(dstName);
            // Starts at 1 so the loop runs at least once.
            int bytesRead = 1;
            while (bytesRead != -1) {
                bytesRead = src.read(buf);
                // A read of zero bytes writes nothing; only -1 ends the loop.
                if (bytesRead > 0) 
                    dst.write(buf, 0, bytesRead);
            }
        }
        catch (Exception e) {
            Tap.log.log(Level.WARNING, "Unable to copy to " + dstName, e);
            Tap.log.throwing(SimpleUtilities.class.getName(), "copyFile", e);
            throw new RuntimeException(e);
        }
        finally {
            // A close failure is ignored so it does not hide the original error.
            if (null != dst) {
                try {dst.close();}
                catch (IOException e) {} // ignore better error was already logged
            }
        }
    }
    
    /**
     * Return array of File objects representing contents of a directory after
     * recursively descending the directory tree.
     * 
     * @param path
     *            The starting folder for the recursive descent
     */
    public static File[] getFilesRecursively(File path) {
        ArrayList<File> files = new ArrayList<File>();
        // A path that is not a directory is returned as itself, whether or not it exists.
        // Directories themselves are never in the result.
        if (!path.isDirectory()) {
            return new File[] { path };
        }
        else {
            File[] children = path.listFiles();
            if (children == null)
                children = new File[0];
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    File[] grandChildren = getFilesRecursively(children[i]);
                    for (int j = 0; j < grandChildren.length; j++) {
                        files.add(grandChildren[j]);
                    }
                }
                else {
                    files.add(children[i]);
                }
            }
        }
        return (File[]) files.toArray(new File[] {});
    }

    /**
     * Return array of File objects representing contents of a directory after
     * recursively descending the directory tree.
     */
    public static File[] getFilesRecursively(String[] paths) {
        File[] files = new File[paths.length];
        for (int i = 0; i < paths.length; i++) {
            files[i] = new File(paths[i]);
        }
        return getFilesRecursively(files);
    }

    /**
     * Return array of File objects representing contents of a directory after
     * recursively descending the directory tree.
     */
    public static File[] getFilesRecursively(File[] paths) {
        Vector<File> files = new Vector<File>();
        for (int i = 0; i < paths.length; i++) {
            // Results keep the order of "paths". Overlapping paths give duplicate entries.
            files.addAll(Arrays.asList(getFilesRecursively(paths[i])));
        }
        File[] ret = new File[files.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = files.get(i);
        }
        return ret;
    }
    
	/**
	 * Swaps each pair of adjacent bytes in place, converting 16-bit values between byte orders. An
	 * odd trailing byte is left untouched, for example {1,2,3} becomes {2,1,3}.
	 */
	public static void byteSwap(byte[] buff) {
		byte swap;
		for (int i = 0; i < (buff.length-1); i += 2) {
		    swap = buff[i+1];
		    buff[i+1] = buff[i];
		    buff[i] = swap;
		}
	}
	
	/*
	 * Translate from short array to byte array (little-endian)
	 */
	public static byte[] shortToByte(short[] data) {
		return shortToByte(data, true);
	}
	
	/**
	 * Writes two bytes per short. For 0x1234, little-endian gives {0x34, 0x12} and big-endian
	 * gives {0x12, 0x34}. The 0xFF mask keeps only the wanted byte even when the shift
	 * sign-extends a negative value.
	 */
	public static byte[] shortToByte(short[] data, boolean littleEndian) {
		byte[] bytes = new byte[data.length * 2];
		if (littleEndian) {
			for (int i=0; i<data.length; i++) {
				bytes[2*i] = (byte) (data[i] & 0x00FF);
				bytes[2*i+1] = (byte) ((data[i] >> 8) & 0x00FF);
			}
		}
		else {
			for (int i=0; i<data.length; i++) {
				bytes[2*i] = (byte) ((data[i] >> 8) & 0x00FF);
				bytes[2*i+1] = (byte) (data[i] & 0x00FF);
			}
		}
		return bytes;
	}

    /**
     * Sleep for "ms" milliseconds. Just a convenience to avoid needed
     * try/catches.
     */
    public static void sleep(long millis) {
        try {
            // An interrupt ends the sleep early and is swallowed, so the caller does not see it.
            Thread.sleep(millis);
        }
        catch (InterruptedException e) { /* ignore error */
        }
    }
    
    /**
     * Recursively delete a file or directory.
     * 
     * @param tree
     *            File/directory to delete
     * @return true/false if all files in subtree were deleted or not
     */
    public static boolean deleteFilesRecursively(File tree) {
        boolean success = true;
        File[] children = tree.listFiles();
        // listFiles returns null for a plain file, so files and empty directories are deleted
        // directly here.
        if (children == null || children.length == 0) {
            return success && tree.delete();
        }
        for (int i = 0; i < children.length; i++) {
            // Because of the short-circuit, the first failed child stops deletion of the remaining
            // children and of this directory.
            success = success && deleteFilesRecursively(children[i]);
        }
        return success && tree.delete();
    }

    // Returns the PID read from /proc/self.
    public static int getPID() throws IOException, NumberFormatException {
        // /proc/self resolves to /proc/<pid>. This needs a /proc filesystem and throws where it is
        // absent or not numeric.
        return Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
    }

    /**
     * Get the PID of the JVM. The PID is taken from the JVM runtime name if
     * possible, otherwise from the Android process API.
     * 
     * @return Process ID of this JVM or 0 if unavailable
     */
    public static int getProcessID()
	{
    	// 0 means neither source was available.
    	int pid = getProcessIDFromName();
		if( 0 == pid )
			pid = getProcessIDAndroid();
		return pid;
	}

    public static int getProcessIDFromName()
    {
        String jvmName = "";
        try {
            // Reflection lets this class load and run on platforms without java.lang.management.
            // There, jvmName stays empty and 0 is returned.
            Class<?> managementFactoryClass = (Class<?>) Class
                    .forName("java.lang.management.ManagementFactory");
            Method getRuntimeMXBeanMethod = managementFactoryClass
                    .getMethod("getRuntimeMXBean",
                            (Class<?>[]) null);
            Class<?> runtimeMXBeanClass = (Class<?>) Class
                    .forName("java.lang.management.RuntimeMXBean");
            Method getNameMethod = runtimeMXBeanClass.getMethod("getName",
                    (Class<?>[]) null);
            Object runtimeMXBean = getRuntimeMXBeanMethod
                    .invoke(null, (Object[]) null);
            jvmName = (String) getNameMethod.invoke(runtimeMXBean,
                    (Object[]) null);
        }
        catch (Exception e1) {
        	Tap.log.log(Level.WARNING, "Unable to determine JVM process ID: ", e1);
        }
        // The runtime name usually has the form "pid@host". For example "12345@host" gives 12345;
        // any other form gives 0.
        Pattern pat = Pattern.compile("^([0-9]+)@.+$", Pattern.CASE_INSENSITIVE);
        Matcher m = pat.matcher(jvmName);
        int pid = 0;
        if( m.matches() )
        	pid = Integer.parseInt(m.group(1));
        return pid;
    }

    
    public static int getProcessIDAndroid() {
        int pid = 0;
        try {
            Class<?> processClass = (Class<?>) Class.forName("android.os.Process");

            Method getMyTidMethod = processClass.getMethod("myPid",
                    (Class<?>[]) null);

            // Returns the value of android.os.Process.myPid, or 0 when the class is absent or the
            // call fails.
            pid = (Integer)getMyTidMethod.invoke(null, (Object[])null);
        }
        catch (Exception e1) {
        	Tap.log.log(Level.WARNING, "Unable to determine process ID: ", e1);
        }
        return pid;
    }

    /**
     * Rerun the calling class in a separate JVM with the specified number
     * of megabytes of heap.
     */
    public static boolean runWithMoreMemory(int newHeapSize, String[] args, String[] vmArgs) {
        // Null argument arrays are treated as empty.
        if (args == null) args = new String[0];
        if (vmArgs == null) vmArgs = new String[0];
        
        String classPath = System.getProperty("java.class.path");
        String javapath = System.getProperty("java.home") + File.separator
                + "bin" + File.separator + "javaw";
        // Compares the current heap ceiling in MB, plus a 65 MB margin, with the request. With a
        // 256 MB ceiling the limit is 321: a request of 321 returns false, and 322 relaunches.
        if ((int) (Runtime.getRuntime().maxMemory() / 1024 / 1024) + 1 + 64 >= newHeapSize)
            return false; // no need to rerun, already enough memory
        // Element 0 is this method and element 1 its direct caller. The caller's class is the one
        // relaunched, so this must be called directly from the class whose main should run again.
        String className = new Exception().getStackTrace()[1].getClassName();

        ArrayList<String> arrayList = new ArrayList<String>(); // list of cmds
        arrayList.add(javapath);
        arrayList.add("-Xmx" + newHeapSize + "m");
        for (int i = 0; i < vmArgs.length; ++i)
            arrayList.add(vmArgs[i]);
        arrayList.add("-cp");
        arrayList.add(classPath);
        arrayList.add(className);
        for (int i = 0; i < args.length; ++i)
            arrayList.add(args[i]);

        String cmd[] = (String[]) arrayList.toArray(new String[arrayList.size()]);
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            // forward the new process's output; exit this JVM if the pipes break
            SimpleUtilities.map(System.err,p.getErrorStream(),true); 
            SimpleUtilities.map(System.out,p.getInputStream(),true);

        }
        catch (Exception e) {
        	Tap.log.log(Level.WARNING, "Unable to execute command: ", e);
        }
        // Returns true whenever a relaunch was attempted, even if exec failed and was only logged.
        return true;
    }

    /**
     * Read from "src" and write to "dst" in a new thread.
     */
    public static void map(final OutputStream dst, final InputStream src) {
        // Each call starts its own thread. Neither stream is closed; the thread ends at end of
        // stream or at the first IOException.
        Thread thread = new Thread() {
            public void run() {
                byte[] buf = new byte[32 * 1024];
                while (true) {
                    try {
                        int len = src.read(buf);
                        if (len < 0) { // end of stream
                            return;
                        }
                        dst.write(buf, 0, len);
                    }
                    catch (IOException e) {
                        Tap.log.log(Level.WARNING, "Unable to read from the input stream: ", e);
                        return; // avoid exception loop
                    }
                }
            }
        };
        thread.setName("SimpleUtilies:228");
        thread.start();
    }

    /**
     * Read from "src" and write to "dst" in a new thread. If "exitOnBreak"
     * then the JVM shuts down if the pipe stops working.
     */
    public static void map(final OutputStream dst, final InputStream src,
            final boolean exitOnBreak) {
        Thread thread = new Thread() {
            public void run() {
                byte[] buf = new byte[32 * 1024];
                while (true) {
                    try {
                        int len = src.read(buf);
                        if (len < 0) {
                            return;
                        }
                        dst.write(buf, 0, len);
                    }
                    catch (IOException e) {
                        if (exitOnBreak) {
                            // Only a read or write failure exits, with status 0. A normal end of
                            // stream just ends the thread.
                            System.exit(0);
                        }
                        Tap.log.log(Level.WARNING, "Unable to read from the input stream: ", e);
                        return;
                    }
                }
            }
        };
        thread.setName("SimpleUtilies:257");
        thread.start();
    }

    /**
     * Run a static method in a new JVM using the existing class path. The
     * method must be self-contained. Catch any exceptions in the method to see
     * its return value from within the new JVM.
     * 
     * @param method
     *            The method to run.
     */
    public static void callInNewJVM(Method method) {
        // No extra arguments are passed, so the method must take no parameters or a String[].
        String[] mainArgs = new String[] { method.getDeclaringClass().getName(),
                method.getName() };
        try {
            Process p = SimpleUtilities.callInNewJVM(new String[0],
                    SimpleUtilities.class.getName(), mainArgs);
            // Only stderr is forwarded, which is enough because main redirects the child's stdout
            // to stderr.
            SimpleUtilities.map(System.err, p.getErrorStream(), true);
            // Blocks until the child JVM ends.
            p.waitFor();
        }
        catch (Exception e) {
        	Tap.log.log(Level.WARNING, "Unable to run method in new JVM: ", e);
        }
    }
    
    /**
     * Call the static method named by args[1] in the class named by args[0],
     * passing the remaining arguments. Used by callInNewJVM to run a method in
     * a new JVM.
     */
    public static void main(String[] args) {
        Tap.setLogLevel(Level.WARNING);
        // Sends the child's stdout into its stderr. callInNewJVM forwards only the error stream,
        // so printed output still reaches the parent.
        System.setOut(System.err);
        // Needs at least a class name and a method name. With fewer arguments, the exception is
        // thrown out of main, because these reads sit before the try.
        String className = args[0];
        String methodName = args[1];
        Object[] retVal = new Object[1];

        try {
            Method methods[] = Class.forName(className).getMethods();
            for (int i = 0; i < methods.length; ++i) {
                // getMethods lists only public methods, including inherited ones, in no particular
                // order. If a name is overloaded, whichever static match comes first is used.
                if (methods[i].getName().equals(methodName)
                        && Modifier.isStatic(methods[i].getModifiers())) {

                    if (methods[i].getParameterTypes().length == 1) { // one argument
                        if (methods[i].getParameterTypes()[0].equals(String[].class)) {
                            String[] userArgs = new String[args.length - 2];
                            System.arraycopy(args, 2, userArgs, 0, userArgs.length);
                            retVal[0] = methods[i].invoke(null, new Object[] { userArgs });
                        }
                        if (methods[i].getParameterTypes()[0].equals(String.class)) {
                            retVal[0] = methods[i].invoke(null, args[2]);
                        }

                    }
                    else if (methods[i].getParameterTypes().length == 0) { // no arguments
                        retVal[0] = methods[i].invoke(null);
                    }
                    // Stops at the first static method with the name, even when its parameters are
                    // neither none, String nor String[]. In that case nothing runs. A String
                    // parameter also needs a third argument, or the failure is logged below.
                    break;
                }
            }
        }
        catch (Exception e) {
        	Tap.log.log(Level.WARNING, "Error during execution of main(): ", e);
        }
    }

    public static void callStaticInNewJVM(Method method, String[] args) {

        // Checked before any JVM is started, since main only invokes static methods.
        if (!Modifier.isStatic(method.getModifiers()))
            throw new IllegalArgumentException(method + " must be static");
        if (null == args)
            args = new String[0];
        String[] mainArgs = new String[2 + args.length];
        mainArgs[0] = method.getDeclaringClass().getName();
        mainArgs[1] = method.getName();
        System.arraycopy(args, 0, mainArgs, 2, args.length);
        try {
            Process p = SimpleUtilities.callInNewJVM(new String[0],
                    SimpleUtilities.class.getName(), mainArgs);
            // Unlike callInNewJVM(Method), this does not wait for the child, and a broken pipe
            // does not exit this JVM.
            SimpleUtilities
                    .map(System.err, p.getErrorStream());
            SimpleUtilities.map(System.out, p.getInputStream());
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String[] buildExecStrings(String[] vmArgs, String className,
            String[] args)
    {
        String classPath = System.getProperty("java.class.path");
        String javapath = System.getProperty("java.home") + File.separator
                + "bin" + File.separator + "java";

        // The command is built in this order: java, vmArgs, optional -server, -cp with the class
        // path, the class name, then args. vmArgs and args must not be null.
        ArrayList<String> arrayList = new ArrayList<String>(); // list of
        // commands
        arrayList.add(javapath);
        for (int i = 0; i < vmArgs.length; ++i)
            arrayList.add(vmArgs[i]);
        // Starts the child with the server VM when this JVM is one.
        if( System.getProperty("java.vm.name").contains("Server") )
            arrayList.add("-server");
        arrayList.add("-cp");
        arrayList.add(classPath);
        arrayList.add(className);

        for (int i = 0; i < args.length; ++i)
            arrayList.add(args[i]);

        return (String[]) arrayList.toArray(new String[arrayList.size()]);        
    }
    
    // Run the class "className" in a new JVM
    public static Process callInNewJVM(String[] vmArgs, String className,
            String[] args) throws IOException
    {
        String[] cmd = buildExecStrings(vmArgs, className, args);
        return Runtime.getRuntime().exec(cmd);
    }

    /**
     * Return the Method instance "m" of the calling class given the method
     * name "n".
     * 
     * @param n
     *            The name of the method to find.
     */
    public static Method getStaticMethod(String n) {
        // Stack element 1 is the caller, so this must be called directly from the class that
        // declares the method. Only a public method taking no parameters is found. Null is
        // returned on failure.
        Throwable t = new Throwable();
        Method m = null;
        try {
            m = Class.forName(t.getStackTrace()[1].getClassName()).getMethod(n,
                    (Class[]) null);
        }
        catch (Exception e) {
        	Tap.log.log(Level.WARNING, "Unable to get static method: ", e);
        }
        return m;
    }

    /**
     * Execute a command "cmd" and return the output. Do not use this for
     * commands with long outputs.
     */
    public static String execReturnStr(String cmd[]) {
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            StreamToString s = new StreamToString(p.getInputStream());
            p.waitFor();
            return s.toString();
        }
        catch (Exception e) {
        	Tap.log.log(Level.WARNING, "Unable to execute command: ", e);
        }
        // Returns null when the command could not be run.
        return null;
    }

    public static void launchWebBrowser(String name)

    {
        // Open the default browser to a file.

        String strCmdLine = "start " + name;
        // Runs only on Windows. Runtime.exec(String) splits on whitespace, so a name containing
        // spaces becomes several tokens.
        strCmdLine = "cmd.exe /c " + strCmdLine;
        try {
            Runtime.getRuntime().exec(strCmdLine);
        }
        catch (Exception e) {
        	Tap.log.log(Level.WARNING, "Unable to launch web browser: ", e);
        }
    }

    /**
     * Start an XmServer on this machine in a separate JVM and return a
     * session connected to that server.
     */
    public static XmSession startServer() {
        try { // this launches in a separate JVM even though we are in local host
            // server_runServer is found by name through getStaticMethod, so renaming it breaks
            // startup. If the lookup fails, the null method makes callStaticInNewJVM throw a
            // RuntimeException, which is logged below.
            SimpleUtilities.callStaticInNewJVM(SimpleUtilities.getStaticMethod("server_runServer"), null);
            // Waits for the child JVM to start before the session is created.
            sleep(500);
        } catch (RuntimeException e) {
            Tap.log.log(Level.WARNING, "Unable to start server in separate JVM: ", e);
        }
        
        // The port must match the one in server_runServer. The session is created even when the
        // launch above failed.
        XmSession session = new XmSession("127.0.0.1", 7483);
        sleep(1000);
        return session;
    }

    public static void endServer(XmSession session) {
        RemoteObjectManager comm = new RemoteObjectManager(session);
        comm.callStaticRMethod(SimpleUtilities.class.getName(), "server_exitInSecond",
                new Object[] {}, new Class[] {});
        session.close();
        // The server JVM exits about one second after server_exitInSecond is called. This pause
        // lets it end before the caller goes on.
        sleep(1000);
    }

    /**
     * Runs in the child JVM started by startServer, on the port 7483 that startServer connects to.
     */
    public static void server_runServer() {
        (new XmServer(7483)).addClientListener(new SeverClientListener());
    }

    public static int server_exitInSecond() {
        // The exit is deferred by one second on a separate thread, so this call can return 1 to
        // the remote caller before the JVM ends.
        new Thread() {
            public void run() {
                SimpleUtilities.sleep(1000);
                System.exit(0);
                Tap.log.warning("JVM running server did not exit!");
            }
        }.start();
        return 1;
    }

    /**
     * Print system information to System.out.
     * 
     * @see #logSystemInfo(Logger)
     */
    public static void dumpSystemInfo() {
        logSystemInfo(null);
    }
    /** This method writes a bunch of system diagnostic information into either 
     *  the System.out stream if 'log' is null, or into 'log' via info()
     * @param log : either null for normal stdout, or a Java logger to receive the info via info() calls
     */
    public static void logSystemInfo(Logger log) {
    	
        String lineSeparator = getLineSeparator();
        StringBuffer sb = new StringBuffer(1024); // increase as necessary

        // Any exception stops the remaining sections, but what was collected so far is still
        // printed below.
        try {
        	// dump system properties 
            sb.append(tab("JVM Process ID") + " = " + getProcessID() + lineSeparator);
            Properties properties = System.getProperties();
            String[] keys = new String[properties.size()];
            Enumeration<?> keysEnum = properties.keys();
            // These are left out of the listing.
            String[] excluded = new String[] { "java.class.path",
                    "file.separator", "java.library.path",
                    "java.specification.name", "java.specification.vendor",
                    "line.separator", "sun.boot.class.path" };
            HashSet<String> excludedSet = new HashSet<String>(Arrays.asList(excluded));
            // Sort the system properties and filter out properties that are uninteresting
            int n = 0;
            while (keysEnum.hasMoreElements()) {
                keys[n++] = (String) keysEnum.nextElement();
            }
            Arrays.sort(keys);
            for (int i = 0; i < keys.length; ++i) {
                if (!excludedSet.contains(keys[i])) {
                	String property = (String) properties.get(keys[i]);
                    sb.append(tab(keys[i]) + " = \"" + property + "\"" + lineSeparator);
                }
                    
            }
            
        	// dump runtime properties
            Runtime run = Runtime.getRuntime();
            int ncpu = run.availableProcessors();
            sb.append(tab("Number Of cores") + " = " + ncpu + lineSeparator);
            long freeMemory = run.freeMemory();
            // Bytes are shown as MB, for example 268435456 bytes prints as 256.0MB.
            sb.append(tab("freeMemory") + " = " + (freeMemory / 1024 / 1024.0f) + "MB" + lineSeparator);
            long maxMemory = run.maxMemory();
            sb.append(tab("maxMemory") + " = " + (maxMemory / 1024 / 1024.0f) + "MB" + lineSeparator);

        	// get the network information
            InetAddress localAddress = InetAddress.getLocalHost();
            sb.append(tab("HostName") + " = " + localAddress.getCanonicalHostName() 
            		+ lineSeparator);
            sb.append(tab("HostAddress") + " = " + localAddress.getHostAddress() 
            		+ lineSeparator);

            // get date information
            sb.append(tab("Creation Time") + " = " + new Date(getCreationTime()) 
            		+ lineSeparator);

            // get information about Tap
            version v = new version();
            sb.append(tab("TAP version") + " = " + v.getVersionString() + lineSeparator);
        	// The build date is parsed from yyyyMMdd form and printed as a full Date.
        	DateFormat df = new SimpleDateFormat("yyyyMMdd");
            sb.append(tab("TAP build date") + " = " + df.parse(v.getBuildDate()) 
            		+ lineSeparator);
            
        }
        catch (Exception e) {
            Tap.log.log(Level.WARNING, "Error while dumping system properties: ", e);
        }

        // The markers are added only when something was collected.
        if (0 < sb.length()) {
            sb.insert(0,"Begin System Information" + lineSeparator);
            sb.append("INFO: End System Information" + lineSeparator);
        }
        if (null == log) {
        	System.out.print(sb.toString());
        }
        else {
            log.info(sb.toString());        	
        }
    }

    /**
     * @return the modification time of this class file (or of its entry in
     *         a jar) found on the class path, or -1 if not found
     */
    public static long getCreationTime() {
        String className = SimpleUtilities.class.getName();
        String classFileRelativePath = className.replace('.', File.separatorChar) + ".class";

        // search each entry of java.class.path
        String classPathStr = System.getProperty("java.class.path");
		String[] classPathParts = classPathStr.split(File.pathSeparator);
		for (int j=0; j<classPathParts.length; j++) {
			File classPath = new File(classPathParts[j]);
	        // The first class path entry that contains this class decides the result.
	        if (classPath.isDirectory()) {
	            File absClassFile = new File(classPath, classFileRelativePath);
	            if (absClassFile.exists()) {
	                return absClassFile.lastModified();
	            }
	        }
	        else {
	            JarFile jf = null;
	            try {
	            	jf = new JarFile(classPath);
	                // Jar entry names always use '/', while the directory lookup above uses the
	                // platform separator.
	                ZipEntry ze = jf.getEntry(SimpleUtilities.class.getName().replace('.', '/') + ".class");
	                    if (null == ze) {
	                            // The jar is still closed in the finally block after this continue
	                            // or the return below.
	                            continue;
	                    }
	                    return ze.getTime();
	            } catch (IOException ioe) {
	                // A class path entry that is neither a directory nor a readable jar is logged
	                // and skipped.
	                Tap.log.log(Level.WARNING, "Unable to load JAR file " + classPath.getAbsolutePath(), ioe);
	            } finally {
	                if (null != jf) {
	                	try {jf.close();}
	                	catch (IOException ioe) {} // ignore better error was already logged
	                }
	            }
	        }
		}
        
        return -1;
    }
    
    private static String tab(String s) {
        String tabs = "\t\t\t";
        // Pads the label to three 8-character tab stops so the values line up. "HostName" (8
        // chars) gets two tabs, a 5-char label gets three, and labels of 24 chars or more get one.
        int nt = s.length() / 8; // we assume a tab is worth 8 characters text wise
        if (tabs.length() > nt)
            return s + tabs.substring(nt);
        return s + "\t";
    }

    /**
     * List debug information that indicates the threads being run.
     * 
     * @param output
     *            The output stream to write the list to.
     */
    public static void listThreads(PrintStream output) {
        if (output == null) {
            output = System.out;
        }
        try {
            ThreadGroup tag = Thread.currentThread().getThreadGroup();
            // Climbs to the root thread group so threads of every group are listed.
            while (tag.getParent() != null) {
                tag = tag.getParent();
            }
            // enumerate fills at most 1024 slots; any further threads are left out.
            Thread[] oThreadArray = new Thread[1024];
            int iCount = tag.enumerate(oThreadArray, true);

            for (int i = 0; i < iCount; i++) {
                output.println("[debug] [" + i + "]  "
                        + oThreadArray[i].getName() + " " + oThreadArray[i]);
                StackTraceElement[] stackTrace = oThreadArray[i].getStackTrace();
                for (int j = 0; j < stackTrace.length; j++) {
                    output.println("[debug]  at " + stackTrace[j].getClassName() + "." +
                                   stackTrace[j].getMethodName() + "(" +
                                   stackTrace[j].getFileName() + ":" + stackTrace[j].getLineNumber() + ")");
                }
            }
        }
        catch (Exception e) {
            Tap.log.log(Level.WARNING, "Unable to list threads in given stream: ", e);
        }
    }
    
    /**
     * Create a file of varying data testing purposes.
     * 
     * @param prefix
     *            file name prefix (as in File.createTempFile)
     * @param suffix
     *            file name suffix (as in File.createTempFile)
     * @param numBlock
     *            number of 1kb blocks to write to the file
     * @param seed
     *            random seed (that generates the unique binary data)
     * @return
     *            reference to the file created
     */
    public static File creatRandomFile(String prefix, String suffix, int numBlock, long seed) {
        FileOutputStream os = null;
        try {
            File out = File.createTempFile(prefix, suffix);
            // The same seeded 1 KB block is repeated numBlock times. verifyRandomFile regenerates
            // it from the seed, so both must use the same seed and block size.
            byte block[] = new byte[1024];
            (new Random(seed)).nextBytes(block);
            os = new FileOutputStream(out);
            for (int i=0; i<numBlock; ++i)
                os.write(block);
            // The temp file is not deleted here; the caller owns it.
            return out;
        }
        catch (Exception e1) { // any exception is bad
            throw new RuntimeException(e1);
        } finally {
            if (null != os) {
            	try {os.close();}
            	catch (IOException e2) {} // ignore better information already present
            }
        }       
    }

    /**
     * Compare two files and print a message if they differ.
     * 
     * @param fileName1
     *            first file name
     * @param fileName2
     *          second file name
     */
    public static void compareFiles(String fileName1, String fileName2) 
        throws IOException {
        byte buf1[] = new byte[1024];
        byte buf2[] = new byte[1024];
        
        File f1 = new File(fileName1);
        File f2 = new File(fileName2);
        if (f1.length() != f2.length())
            System.out.println("file lengths differ " + f1.length() + " != " + f2.length());

        FileInputStream fs1 = new FileInputStream(fileName1);
        FileInputStream fs2;
        try {
            fs2 = new FileInputStream(fileName2);
        } catch (IOException e) {
            fs1.close();
            throw e;
        }
        try {
            long offset = 0;
            while(true) {
                int n1 = fs1.read(buf1);
                int n2 = fs2.read(buf2);
                // Stops at end of file or when the two reads return different counts. This is how
                // files of different lengths end the loop after their common prefix.
                if (n1 != n2 || n1 == -1 || n2 == -1) break;
                boolean same = true;
                for (int i=0; i<n1; ++i) {
                    if (buf1[i] != buf2[i])
                        same = false;
                }
                if (!same) {
                    // The offset is the start of the differing 1 KB chunk, not the exact byte.
                    // Only the first differing chunk is printed, in groups of four bytes.
                    System.out.println("bytes not the same starting at offset = " + offset);
                    for (int i=0; i<n1; ++i) {
                        // Prefixing "0" and keeping the last two characters gives two hex digits
                        // for any byte. Byte 5 gives "05", and byte -1 (hex "ffffffff") gives
                        // "ff".
                        String s = "0" + Integer.toHexString(buf1[i]);
                        s = s.substring(s.length()-2);
                        if ((i % 4) == 0) s = " " + s;
                        System.out.print(s);
                    }
                    System.out.println();
                    for (int i=0; i<n1; ++i) {
                        String s = "0" + Integer.toHexString(buf2[i]);
                        s = s.substring(s.length()-2);
                        if ((i % 4) == 0) s = " " + s;
                        System.out.print(s);
                    }
                    System.out.println("\n");
                    break;
                }
                offset += n1;
            }
        } finally {
            fs1.close();
            fs2.close();
        }
    }

    /**
     * Verify the content of a 1k block file using the new Random (seed).
     * 
     * @param fileName
     *            filename to verify
     * @param numBlock
     *            number of 1k blocks in the file
     * @param seed
     *            value passed into constructor of the Random class
     */
    public static void verifyRandomFile(String fileName, int numBlock, long seed) {
        FileInputStream is = null;
        try {
            byte[] block = new byte[1024];
            byte[] read = new byte[1024];
            (new Random(seed)).nextBytes(block);
            File f = new File(fileName);
            // The file must hold exactly numBlock blocks of 1024 bytes, for example 3 blocks means
            // 3072 bytes.
            if (f.length() != numBlock * 1024)
                throw new RuntimeException("file of wrong length");
            is = new FileInputStream(fileName);
            for (int i = 0; i < numBlock; ++i) {
                // A single read may return fewer bytes than asked, so this keeps reading until the
                // whole 1 KB block is filled. A negative count means the file ended early.
                for (int c = 0; c < read.length;) {
                    int r = is.read(read, c, read.length - c);
                    if (r < 0)
                        throw new IOException("error in reading file ");
                    c += r;
                }
                for (int j = 0; j < read.length; ++j) {
                    if (read[j] != block[j])
                        throw new RuntimeException("file of bytes starting at " + (i * 1024 + j));
                }
            }
        }
        catch (Exception e1) { // any exception is bad
            throw new RuntimeException(e1);
        } finally {
            if (null != is) {
            	try {is.close();}
            	catch (IOException e2) {} // ignore better information already present
			}
        }
    }

    public static void loadSystemProperties(String bundleName)
	{
		ResourceBundle rb = ResourceBundle.getBundle(bundleName);
		String lineSeparator = getLineSeparator();
	    StringBuffer sb = new StringBuffer();

        Enumeration<?> keysEnum = rb.getKeys(); 
        while(keysEnum.hasMoreElements())
        {
        	String key = (String)keysEnum.nextElement();
        	// Only keys not already defined are set, so values given on the command line with -D
        	// take precedence. Only the properties actually set are logged.
        	if( null == System.getProperty(key) )
        	{
        		String  value = rb.getString(key);
                sb.append("\t" + key + " = \"" + value + "\"" + lineSeparator);
                System.setProperty(key, value);
        	}
        }
        if (0 < sb.length()) {
        	sb.insert(0,"Begin Loaded System Properties" + lineSeparator);
        	sb.append("INFO: End Loaded System Properties");
        	Tap.log.info(sb.toString());
		}
	}

    public static void loadSystemProperties(Properties props)
	{
		String lineSeparator = getLineSeparator();
	    StringBuffer sb = new StringBuffer();
        Enumeration<?> keysEnum = props.keys();
        while(keysEnum.hasMoreElements())
        {
        	String key = (String)keysEnum.nextElement();
        	// Only keys not already defined are set, so existing system properties take precedence
        	// over "props".
        	if( null == System.getProperty(key) )
        	{
        		String  value = props.getProperty(key);
                sb.append("\t" + key + " = \"" + value + "\"" + lineSeparator);
                System.setProperty(key, value);
        	}
        }
        if (0 < sb.length()) {
        	sb.insert(0,"Begin Loaded System Properties" + lineSeparator);
        	sb.append("INFO: End Loaded System Properties");
        	Tap.log.info(sb.toString());
		}
	}
  
    /**
     * Get properties stored in "src" and from the file named by system
     * property "propFile". Does not create that file if not found.
     */
    public static Properties getProperties(InputStream src, String propFile) {
        return getProperties(src, propFile, false);
    }
    
    /**
     * get properties stored in "src" and from the file named by system
     * property "propFile". Creates that file if not found.
     */
    public static Properties getPropertiesCreate(InputStream src, String propFile) {
        return getProperties(src, propFile, true);
    }
    
    /**
     * get properties stored in "src" and from the file named by system
     * property "propFile".
     */
    public static Properties getProperties(InputStream src, String propFile,
            boolean create) {
        Properties props = new Properties();
        FileInputStream src2 = null;
        FileOutputStream dst = null;
        try {
            // "src" is loaded first and the file second, so values in the file override defaults
            // with the same key. "src" is not closed here; the caller owns it.
            if (null != src) // load default if present
                props.load(src);
            // "propFile" is the name of a system property holding the file path, not the path
            // itself. If that property is unset, only "src" is used.
            String filename = System.getProperties().getProperty(propFile);
            if (null != filename) {
                if ((new File(filename)).exists()) {
                    src2 = new FileInputStream(filename);
                    props.load(src2);
                } else if (create) {
                    // When asked to create, the missing file is written with the defaults just
                    // loaded from "src".
                    dst = new FileOutputStream(filename);
                    props.store(dst, SimpleUtilities.class.getName());
                }
            }
        } catch (IOException e) {
        	Tap.log.log(Level.WARNING,"Unable to load properties: ",e);
        	// On a read or write error, the properties loaded so far are returned.
        	return props;
        } finally {
            if (null != src2) {
            	try { src2.close(); } 
            	catch (IOException e2) {} // ignore better information already present
			}
            if (null != dst) {
            	try { dst.close(); } 
            	catch (IOException e2) {} // ignore better information already present
			}
        }
        
        return props;
    }

}
