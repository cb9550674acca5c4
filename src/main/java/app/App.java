/*
 * Exposes natively implemented functions as static Java methods, linked through the go.Seq bridge;
 * the private constructor keeps the class from being instantiated. The first use of the class runs
 * its static block, which prepares Seq and then calls the native _init.
 */
package app;

import go.Seq;

public abstract class App {
    static {
        // Calling Seq.touch() loads and initializes the Seq class before the native _init call
        // below.
        Seq.touch();
        _init();
    }

    private App() {}

    /**
     * The empty body is enough, since calling it triggers this class's one-time static
     * initialization.
     */
    public static void touch() {
    }

    private static native void _init();

    public static native boolean connectioned();

    public static native boolean csMapping(boolean ws);

    public static native void closeHole();

    public static native String dyncpcList();

    public static native String getAdUrl();

    public static native String getHoleAddr();

    public static native String getInfo();

    public static native String getLoclIP();

    public static native long getLoclPort();

    public static native String getMyPCID();

    public static native String getNotice();

    public static native String getVersion();

    public static native String getVpnClientIP();

    public static native String getVpnServerIP();

    public static native byte[] getXorKey();

    public static native long login(String username, String pwd, String key, String connMod);

    public static native void logOut();

    public static native String pClist();

    public static native String pcInfo(String pcID);

    public static native long penetrate(String key, String pwd, boolean keyType);

    public static native void setLanIP(String lanIP);

    public static native void tcpClose();
}
