/*
 * Exposes a set of public static Java methods, each forwarding its arguments unchanged to a
 * matching private native method and returning that method's result where there is one. The class
 * holds no Java-side state, and it does not check or enforce any call order. Any call fails with
 * UnsatisfiedLinkError unless the native implementation has been linked into the JVM.
 */
package com.fendanex.sfi.embedded;

public class Stata {
    private static native int Main(String []args);
    public static boolean main(String []args) {
        // Only a positive native result maps to true, so zero and negative results both give
        // false.
        return Main(args) > 0;
    };
    
    private static native void EchoStdout(boolean bEcho);
    public static void echoStdout(boolean bEcho) { EchoStdout(bEcho);};

    private static native void ClearOutputBuffer();
    public static void clearOutputBuffer() { ClearOutputBuffer(); };

    private static native String GetOutputBuffer();
    public static String getOutputBuffer() {return GetOutputBuffer(); };

    private static native void SetOutputBufferSz(long bytes);
    public static void setOutputBufferSz(long bytes) { SetOutputBufferSz(bytes); };

    private static native void SetOutputBufferSzK(long k);
    public static void setOutputBufferSzK(long k) { SetOutputBufferSzK(k); };

    private static native void SetOutputBufferSzM(long m);
    public static void setOutputBufferSzM(long m) { SetOutputBufferSzM(m); };

    private static native int Execute(String command, boolean bEcho);
    /**
     * Unlike main, this returns the native int unchanged.
     */
    public static int execute(String command, boolean bEcho) { return Execute(command, bEcho); };

    private static native void Shutdown();
    public static void shutdown() {Shutdown();};

    private static native void SetBreak();
    public static void setBreak() {SetBreak();};

    private static native void QueueInteractiveCommand(String cmd, boolean echo);
    public static void queueInteractiveCommand(String cmd, boolean echo) { QueueInteractiveCommand(cmd, echo); }

    private static native void RunInteractiveLoop();
    public static void runInteractiveLoop() { RunInteractiveLoop(); }
    
}
