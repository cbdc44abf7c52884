/*
 * Runs a command in a fresh process of the named shell. The command and an exit line are written
 * to the shell's stdin, then stdout and stderr are read in full, then the exit code is collected.
 * Every call starts a new process, so no shell state carries from one call to the next.
 * CommandResult counts a run as a success only on exit code 0.
 */
package com.zenrirel.pimpmyrom.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs shell commands as root: each runWaitFor starts the su program, hands it the command and
 * waits for it to end.
 */
public class CMDProcessor {

    public final SH su = new SH("su");

    public static class CommandResult {
        private final int exit_value;
        /** What the command printed, or null when it printed nothing. */
        public final String stdout;

        CommandResult(int exit_value, String stdout) {
            this.exit_value = exit_value;
            this.stdout = stdout;
        }

        public boolean success() {
            return exit_value == 0;
        }
    }

    public static class SH {
        private final String shell;

        public SH(String shell) {
            this.shell = shell;
        }

        public CommandResult runWaitFor(String command) {
            try {
                Process process = Runtime.getRuntime().exec(shell);
                OutputStream stdin = process.getOutputStream();
                // For "reboot" the shell gets "reboot\nexit\n"; the exit line and the close of
                // stdin let the shell end, so the reads below reach end of stream.
                stdin.write((command + "\nexit\n").getBytes("UTF-8"));
                stdin.close();
                String stdout = readAll(process.getInputStream());
                // Stderr is read to its end and thrown away.
                readAll(process.getErrorStream());
                // Empty output becomes null, so callers must check stdout for null.
                return new CommandResult(process.waitFor(), stdout.isEmpty() ? null : stdout);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // An exception gives -1, which success() reports as failure.
            return new CommandResult(-1, null);
        }

        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream; with a 1024-byte buffer it returns at least 1
            // before then.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            in.close();
            return out.toString("UTF-8");
        }
    }
}
