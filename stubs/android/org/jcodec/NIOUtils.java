// Stand-in for the string table that the Appsee SDK's internals (package unnamed) look up through
// this name: decodes nothing, I(s) returns its argument.
package org.jcodec;

public class NIOUtils {
    public static String I(String s) {
        return s;
    }
}
