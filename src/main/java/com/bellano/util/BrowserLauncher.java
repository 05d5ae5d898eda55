/*
 * Picks a desktop opener from the operating-system name, runs it as a child process on the given
 * URL and lets it share this process's console.
 */
package com.bellano.util;

public class BrowserLauncher {

    /**
     * Opens the given URL in the system's web browser and waits for the platform's opener to return.
     * 
     * @param url the URL to open
     * @throws Exception when the opener can't be started
     */
    public static void openURL(String url) throws Exception {
        String osName = System.getProperty("os.name").toLowerCase();
        String[] command;
        if (osName.startsWith("windows"))
            command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
        else if (osName.startsWith("mac os"))
            command = new String[] { "open", url };
        else
            command = new String[] { "xdg-open", url };
        // The opener's exit status is discarded, so only a failure to start it raises an
        // exception.
        new ProcessBuilder(command).inheritIO().start().waitFor();
    }
}
