package it.torvirel.app;

/**
 * The one setting for the app's server: every address of the server in the code starts with HOST.
 * A run or a test points it elsewhere with the system property "torvirel.server"
 * (for instance http://127.0.0.1:PORT for the server stand-in in stubs/server), or by setting HOST.
 */
public class Server
{
    public static String HOST = System.getProperty("torvirel.server", "https://www.torvirel.it");

    /** YouTube's thumbnail host (Film_Activity); a test points it at the stand-in, as HOST. */
    public static String YOUTUBE_IMG = System.getProperty("torvirel.youtube.img", "https://img.youtube.com");
}
