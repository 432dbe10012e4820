// Stand-in for the platform's starter of the server process, written from the program's calls; not the maker's code.
package com.inet.process;

/**
 * Decides whether the server runs in a process of its own. This stand-in always lets it run in the calling JVM.
 */
public class ProcessStarter {

    /**
     * @param mainClass the main class of the server
     * @param args the arguments
     * @param config the name of the configuration
     * @return false: the caller runs the server in this JVM
     */
    public static boolean start( Class<?> mainClass, String[] args, String config ) {
        return false;
    }
}
