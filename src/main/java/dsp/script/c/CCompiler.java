/*
 * Builds an executable by running gcc on the given source files, writing to the path named by the
 * context's outputFile attribute. Both compile overloads go through docompile. The compiler's
 * error and output streams are each drained into the log on their own thread while the caller
 * waits for the process, and a non-zero exit status becomes an exception. isCompilerPresent checks
 * for gcc by running its version query.
 */
package dsp.script.c;

import dsp.script.TranslatorContext;
import dsp.util.Logger;
import dsp.util.OsCheck;
import dsp.util.Progress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class CCompiler implements dsp.script.Compiler {

    /**
     * Attribute the caller must set on the context before compiling; its value becomes the
     * argument after -o.
     */
    public static final String OUTPUT_FILE = "outputFile";

    @Override
    public void compile(final TranslatorContext ctx, final File[] sourceFiles) throws Exception {
        docompile(ctx, sourceFiles);
    }

    @Override
    public void compile(final TranslatorContext ctx, final File[] sourceFiles, Progress progress) throws Exception {
        docompile(ctx, sourceFiles);

    }

    /**
     * All preconditions are checked before any process starts: a context, an output path and at
     * least one source file.
     */
    void docompile(final TranslatorContext ctx, final File[] sourceFiles) throws Exception {
        if (ctx == null) {
            throw new Exception("CCompiler: Context is null!");
        }
        if (ctx.getAttribute(OUTPUT_FILE) == null) {
            throw new Exception("CCompiler: Output file not specified in context.");
        }
        if ((sourceFiles == null) || (sourceFiles.length < 1)) {
            throw new Exception("CCompiler: Source files not specified.");
        }
        Logger.log("Compiling " + sourceFiles.length + " units...");
        // Slots for gcc, -o and the output path, one per source, and one for -lm: three sources
        // give 3 + 3 + 1 = 7 entries.
        String[] cmdLine = new String[sourceFiles.length + 4];
        cmdLine[0] = "gcc";
        cmdLine[1] = "-o";
        cmdLine[2] = ctx.getAttribute(OUTPUT_FILE);
        for (int i = 0; i < sourceFiles.length; i++) {
            cmdLine[3 + i] = sourceFiles[i].getAbsolutePath();
        }
        // -lm follows the sources, since the linker resolves libraries in order
        cmdLine[cmdLine.length - 1] = "-lm";
        // The command runs as an argument list, so paths may contain spaces; the line, wrapped as
        // cmd /c "..." on Windows, is only logged.
        StringBuilder line = new StringBuilder(getOsPrefix());
        for (int i = 0; i < cmdLine.length; i++) {
            line.append(cmdLine[i]);
            line.append(' ');
        }
        line.append(getOsSuffix());
        Logger.logDebug("Command line: " + line);
        Runtime rt = Runtime.getRuntime();

        Process p = rt.exec(cmdLine);

        // Both streams are read concurrently, so gcc cannot stall on a full pipe while waitFor
        // blocks.
        Thread t1 = new Thread(new SyncPipe(p.getErrorStream()));
        t1.start();

        Thread t2 = new Thread(new SyncPipe(p.getInputStream()));
        t2.start();

        // Waits only for the process; the pipe threads are not joined, so their last log lines may
        // appear after this method returns.
        p.waitFor();

        if (p.exitValue() != 0) {
            throw new Exception("Compiler returned non-zero result. See log for details.");
        } else {
            Logger.log("Compilation completed successfully");
        }

    }

    private static final String getOsSuffix() {
        switch (OsCheck.getOperatingSystemType()) {
            case Windows: return "\"";
            default: return "";
        }

    }

    /**
     * Wraps a command string for the Windows shell; an empty prefix elsewhere.
     */
    private static final String getOsPrefix() {
        switch (OsCheck.getOperatingSystemType()) {
            case Windows: return "cmd /c \"";
            default: return "";
        }

    }

    /**
     * Copies one process stream to the log in chunks of up to 1024 bytes, so a chunk can split a
     * line; a read failure only prints the stack trace.
     */
    class SyncPipe implements Runnable {

        private final InputStream istrm_;

        public SyncPipe(InputStream istrm) {
            istrm_ = istrm;
        }

        @Override
        public void run() {
            try {
                final byte[] buffer = new byte[1024];
                int length = 0;
                while ((length = istrm_.read(buffer)) != -1) {
                    // Decodes with the platform default charset.
                    String str = new String(buffer, 0, length);

                    Logger.log(str);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isCompilerPresent() {
        Process p = null;
        try {
            // Runs as a single command string, through cmd /c on Windows.
            p = Runtime.getRuntime().exec(getOsPrefix() + "gcc --version" + getOsSuffix());
        } catch (IOException e) {
            return false;
        }
        try {
            p.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
        // A start failure or interruption counts as absent; otherwise presence means exit status
        // zero.
        return (p.exitValue() == 0);
    }

}
