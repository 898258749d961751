// Stand-in for the obfuscated process-runner library that NetworkConfig.runProcess calls.
// new k(command).a(args...).a(out).a(timeoutMs).c() runs the command, copies its output into
// out and waits at most the timeout.
package org.a.a;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class k {
    private final List<String> command = new ArrayList<>();
    private OutputStream out = OutputStream.nullOutputStream();
    private long timeoutMs = 0;

    public k(String commandPath) {
        command.add(commandPath);
    }

    public k a(String... args) {
        command.addAll(Arrays.asList(args));
        return this;
    }

    public k a(OutputStream out) {
        this.out = out;
        return this;
    }

    public k a(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    public int c() throws e, n, u {
        Process p;
        try {
            p = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (Exception ex) {
            throw new e(ex);
        }
        Thread copier = new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            } catch (Exception ignored) {
            }
        });
        copier.start();
        try {
            if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly();
                throw new u();
            }
            copier.join();
            return p.exitValue();
        } catch (InterruptedException ex) {
            p.destroyForcibly();
            throw new n(ex);
        }
    }
}
