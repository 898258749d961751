// Stand-in: thrown by k.c() when the command could not run.
package org.a.a;

public class e extends Exception {
    private static final long serialVersionUID = 1L;

    public e(Throwable cause) {
        super(cause);
    }
}
