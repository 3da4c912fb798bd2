/*
 * Starts the Java Card debug proxy from the command line or as a tool. Options are parsed, CAP
 * files under capPath are collected, and a ClassicProxyProtocol is created for the IDE port. run
 * then connects to the VM over TCP with retries and starts the proxy. It reads the VM's package
 * list, matching each package AID to classes loaded from the CAP path and recording class offsets,
 * and then sends debug info through the proxy. processArgs, or init(Logger) with the setters, must
 * come before run. Several flags are static, so they are shared by every instance.
 */
package com.oracle.javacard.jcdebugproxy;

import com.oracle.javacard.tools.interfaces.DebugProxyToolInterface;
import com.oracle.jcdebugproxy.tools.util.Utils;
import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.ClassicProxyProtocol;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;
import com.sun.javacard.debugproxy.classparser.VMClassPool;
import com.sun.javacard.debugproxy.comm.StreamVMConnection;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DebugProxyMain implements Runnable, DebugProxyToolInterface {

    /**
     * With 500 ms between failed attempts, connecting gives up after roughly 50 seconds plus the
     * connect time itself.
     */
    private static final int MAX_ATTEMPT = 100;
    private int port = 8000;
    private int vmPort = 9090;
    private String vmHost = "localhost";
    private ClassicProxyProtocol proxy;
    private IDEClassPath idePath = new IDEClassPath();
    private File restoreDir;
    private File romDebugInfo;

    /**
     * Set only by the private init, through processArgs; when true, a TERMINATED state ends the
     * process.
     */
    public boolean isStandAlone = false;

    private String jcApiExpFilesPath;
    private String jcDebugInfoDestFile;

    /**
     * Static: written by loadOptions, read through static getters, and shared by all instances.
     */
    private static boolean isGenerateDebugInfo = false;
    private static boolean hasDebugInfo = false;
    private String capPath;
    private static boolean ideDebugger = true;


    public static boolean isGenerateDebugInfo() {
        return DebugProxyMain.isGenerateDebugInfo;
    }


    public static boolean hasDebugInfo() {
        return DebugProxyMain.hasDebugInfo;
    }
    
    public static boolean isInSystemClassesDebuggingMode() {
        return false;
    }
        
    public static boolean isInIdeDebugger() {
        return DebugProxyMain.ideDebugger;
    }


    @Override
    public void setDebugInfo(String fileName) {
        // A null name clears any previously set file.
        this.romDebugInfo = fileName == null ? null : new File(fileName);
    }

    @Override
    public void setPath(String path) throws IOException {
        // The raw path is kept because initPackageList calls this again with a path it builds
        // itself.
        capPath = path;
        idePath.setPath(path);
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public void setVmHost(String vmHost) {
        this.vmHost = vmHost;
    }

    @Override
    public void setVmPort(int vmPort) {
        this.vmPort = vmPort;
    }

    @Override
    public void run() {
        System.out.println("--------------- run ----------------");

        try {
            // The image, VM connection and restore directory are set before proxy.init and start.
            proxy.setInitImage(romDebugInfo);
            proxy.setVm(new StreamVMConnection(openVMSocket()));
            proxy.setRestoreDir(restoreDir);
            proxy.init();
            // The package list is read only after start succeeds. Failures there are logged as
            // SEVERE, while failures before it are logged at level 3 with just the message.
            if (proxy.start()) {
                try {
                    initPackageList();

                    if (isGenerateDebugInfo) {
                        proxy.genDebugInfo(jcDebugInfoDestFile);
                    }

                    VMClassPool classPool = proxy.state().classes();
                    classPool.sendDebugInfo(proxy);
                }
                catch (Exception ex) {
                    Logger.getLogger(DebugProxyMain.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } catch (Exception e) {
            Log.LOG(3, e.getMessage());
        }
    }

    public void stop() throws Exception {
        proxy.close();
    }

    @Override
    public void interrupt() {
        //no code required
    }


    @Override
    public void init(Logger log) {
        // Uses the port set so far, so setPort must be called before this to take effect.
        proxy = new ClassicProxyProtocol(port, idePath);
    }

    public void processArgs(String... list) throws Exception {
        System.out.println("--------------- processArgs ----------------");

        // loadOptions may print usage and exit the process before anything else runs.
        loadOptions(list);

        init();
        proxy.addProxyStateChangeListener(new ClassicProxyProtocol.ProxyStateChangeListener() {
            @Override
            public void stateChanged(ClassicProxyProtocol.ConnectionState newState) {
                try {
                    // Every state change waits one second before the check. In standalone mode
                    // TERMINATED then exits with status 0.
                    Thread.sleep(1000);
                }
                catch (InterruptedException ex) {
                    Logger.getLogger(DebugProxyMain.class.getName()).log(Level.SEVERE, null, ex);
                }
                if (isStandAlone && newState == ClassicProxyProtocol.ConnectionState.TERMINATED) {
                    System.exit(0);
                }
            }
        });
    }

    public static void main(String[] args) throws Exception {
        System.out.println("--------------- main ----------------");

        DebugProxyMain tool = new DebugProxyMain();
        tool.processArgs(args);
        // run executes on the main thread, so main returns only when it does.
        tool.run();
    }

    private void init() {

        if (proxy == null) {
            proxy = new ClassicProxyProtocol(port, idePath);
        }

        isStandAlone = true;
    }

    private Socket openVMSocket() {
        System.out.println("--------------- openVMSocket ----------------");

        int i = 0;
        for (i = 0; i < MAX_ATTEMPT; ++i) {
            try {
                return new Socket(vmHost, vmPort);
            }
            catch (Exception e) {
                try {
                    Thread.sleep(500);
                }
                catch (Exception ee) {
                    // An interrupt during the wait ends the retries early and falls through to the
                    // failure.
                    break;
                }
            }
        }
        // run catches this and logs only the message.
        throw new IllegalArgumentException("Can not connect to " + vmHost + ":" + vmPort);
    }

    /**
     * Each request carries the GET_PACKAGES_LIST tag, a length of 1 and the package index as one
     * byte. The reply is an AID length byte, the AID bytes, a class count and one 16-bit offset
     * per class. An AID length of 0 ends the loop.
     */
    public boolean initPackageList() throws IOException, InterruptedException {
        System.out.println("Initializing package list ...");

        String p = "";

        if (isGenerateDebugInfo) {
            // When generating debug info, the API export path comes first, joined to capPath with
            // ';'.
            p = p.concat(jcApiExpFilesPath) + ";";
        }

        p = p.concat(capPath);

        // idePath is rebuilt from the combined path before any AID lookup.
        setPath(p);
        int index = 0;
        int num;
        int aid_length = -1;

        VMClassPool classPool = proxy.state().classes();

        do {
            DataInputStream data = proxy.sendToVmSync(new byte[]{(byte) VMPacketHandler.CommandCode.GET_PACKAGES_LIST.getTag(), 1, (byte) (0xff & index)});
            aid_length = 0xff & data.read();
            if (aid_length != 0) {
                byte[] aid = new byte[aid_length];
                for (int i = 0; i < aid_length; i++) {
                    aid[i] = (byte) (0xff & data.read());
                }

                // The canonized AID is the lookup key. An unknown AID is still registered at its
                // index with null classes, and its offsets are not read.
                ClassFileTokens classes = idePath.getByAID(Utils.canonize(aid));
                classPool.addIDEClassPathPackage(index, classes);
                if (classes != null) {
                    num = data.read();
                    for (int classIndex = 0; classIndex < num; classIndex++) {
                        // The mask keeps the offset unsigned: 0xFFFE gives 65534 instead of -2.
                        int offset = data.readShort() & 0xffff;
                        classes.updateClassLocation(classIndex, offset);
                    }
                }
            }
            index++;
        }
        while (aid_length != 0);
        // This runs after every package is registered, so super classes in other packages can be
        // found.
        classPool.resolveDirectSuperClasses();

        return true;
    }


    private void printUsage() {
        System.out.println("--------------------Usage-----------------");
        System.out.println("jc-debug-proxy");
        System.out.println("command line arguments for debugging:");
        System.out.println("-help");
        System.out.println("-debug-info [source debug info file]");
        System.out.println("-gen-debug-info [api exp files path] [destination debug info file]");
        System.out.println("-port [ide port] (8000 if not specified)");
        System.out.println("-vmPort [vm port] (9090 if not specified)");
        System.out.println("-vmHost [vm address] (localhost if not specified)");
        System.out.println("-capPath [*.cap;*.cap ] - mandatory");

        // The process exits here, so no caller code after printUsage runs.
        System.exit(0);
    }

    private void loadOptions(String[] options) {

        // An empty list exits here, before options[0] is read.
        if (options.length == 0) {
            System.out.println("no options were specified");
            printUsage();
        }

        if (options[0].equals("-help")) {
            printUsage();
        }

        // Every option is read, the last one included; a value option takes the word after it.
        for (int i = 0; i < options.length; i++) {
            switch (options[i]) {

            case "-gen-debug-info":
                isGenerateDebugInfo = true;
                // Value options consume the following words. A missing value throws
                // ArrayIndexOutOfBoundsException.
                i++;
                jcApiExpFilesPath = options[i];
                i++;
                jcDebugInfoDestFile = options[i];
                Logger.getLogger(DebugProxyMain.class.getName()).log(Level.INFO, "parse JC args: -gen-debug-info: {0}, {1}", new Object[]{jcApiExpFilesPath, jcDebugInfoDestFile});
                break;
            case "-debug-info":
                hasDebugInfo = true;
                romDebugInfo = new File(options[++i]);
                Log.LOG(3, "parse JC args: debug-info:" + romDebugInfo.getAbsolutePath());
                break;
            case "-capPath":
                i++;
                capPath = options[i];
                Log.LOG(3, "parse JC args: capPath:" + capPath);
                break;
            case "-port":
                i++;
                // A non-numeric value throws NumberFormatException.
                this.port = Integer.parseInt(options[i]);
                Log.LOG(3, "parse JC args: port:" + this.port);
                break;
            case "-vmPort":
                i++;
                this.vmPort = Integer.parseInt(options[i]);
                Log.LOG(3, "parse JC args: vmPort:" + this.vmPort);
                break;
            case "-vmHost":
                i++;
                this.vmHost = options[i];
                Log.LOG(3, "parse JC args: vmHost:" + this.vmHost);
                break;
            case "-debugger-jdb":
                ideDebugger = false;
                Log.LOG(2, "parse JC args: JDB mode");
                Log.LOG(2, "Warning: switching to JDB mode. This will stop debugging with IDE!\n");
                break;

            default:

                System.out.println("parse unknown option:" + options[i]);
                // An unknown option prints usage and exits.
                printUsage();
                break;
            }
        }
        // Runs after all options are read, so -capPath may appear anywhere in the list.
        checkCapPath();
    }

    /**
     * Collects absolute paths ending in ".cap", descending into directories. A directory that
     * cannot be listed gives null and is treated as empty.
     */
    private void recursiveAddPath(File file, List<String> list) {
        if (file.isFile() && file.getAbsolutePath().endsWith(".cap")) {
            list.add(file.getAbsolutePath());
        } else if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            for (File inFile : fileList == null ? new File[0] : fileList) {
                if (inFile.isDirectory()) {
                    recursiveAddPath(inFile, list);
                } else {
                    String inFilePath = inFile.getAbsolutePath();
                    if (inFilePath.endsWith(".cap")) {
                        list.add(inFilePath);
                    }
                }
            }
        }
    }

    private void checkCapPath() {
        if (capPath == null) {
            System.out.println("mandatory option capPath was not specified");
            printUsage();
        }
        ArrayList<String> pathList = new ArrayList<String>();
        // Entries are split on ';' and the platform path separator, as IDEClassPath.setPath does.
        // Paths that do not exist are dropped silently.
        String[] caps = capPath.split(IDEClassPath.PATH_SEPARATORS);
        for (String cap : caps) {
            File capFile = new File(cap);
            if (capFile.exists()) {
                recursiveAddPath(capFile, pathList);
            }
        }

        // With no CAP files the process exits. Otherwise capPath becomes the absolute file paths
        // joined by File.pathSeparator; for example, a directory holding x.cap and y.cap becomes
        // "/d/x.cap:/d/y.cap" on Unix.
        if (pathList.isEmpty()) {
            System.out.println("no cap files in capPath option");
            printUsage();
        } else {
            capPath = "";
            for (String path : pathList) {
                capPath += (capPath.length() == 0 ? "" : File.pathSeparator) + path;
            }
        }

        Log.LOG(3, "found cap files: " + capPath);

    }
}
