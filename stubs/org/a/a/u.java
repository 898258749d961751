// Stand-in: thrown by k.c() when the command ran past its timeout.
package org.a.a;

public class u extends Exception {
    private static final long serialVersionUID = 1L;
}
