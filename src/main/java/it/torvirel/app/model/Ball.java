package it.torvirel.app.model;

import it.torvirel.app.Server;

/**
 * A company's badge: its image file (under the server's flags folder) and the message shown when
 * it is tapped.
 */
public class Ball
{
    public String message;
    private String file;

    public void setFile(String file) { this.file = file; }
    public String getFile() { return file; }
    public void setMessage(String message) { this.message = message; }

    /** Base address of the badge images; the file name is appended to it. */
    public String getUrl() { return Server.HOST + "/img/flags/"; }
}
