// Stand-in for the JSSE provider class that old JDKs shipped under this name; JDK 17 has none.
// It carries the JSSE provider's own name, so Security.addProvider leaves the installed one alone.
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
    private static final long serialVersionUID = 1L;

    public Provider() {
        super("SunJSSE", "17", "Stand-in for the old JSSE provider name");
    }
}
