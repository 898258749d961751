// Stand-in: thrown by k.c() when the wait was interrupted.
package org.a.a;

public class n extends Exception {
    private static final long serialVersionUID = 1L;

    public n(Throwable cause) {
        super(cause);
    }
}
