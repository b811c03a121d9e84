/*
 * Compiles generated Java source files in-process with the platform's system compiler and writes
 * the classes under the context's generated-classes root. The Progress-taking compile builds the
 * options, including a class path assembled by getClasspath, runs one compilation task and throws
 * when it fails. The two-argument compile forwards with a null progress. Static helpers hold a
 * javac name and copy streams.
 */
package dsp.script.java;

import dsp.script.TranslatorContext;
import dsp.util.Logger;
import dsp.util.Progress;
import dsp.util.ProgressWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class JavaCompiler implements dsp.script.Compiler {

	/**
	 * Static, so one value is shared by all instances; it is read and replaced through getJavac
	 * and setJavac.
	 */
	static String javac = "javac";

	@Override
	public void compile(TranslatorContext translatorContext, File[] sources) throws Exception {
		this.compile(translatorContext, sources, null);
	}

	@Override
	public void compile(TranslatorContext ct, File[] sourceFiles, Progress progress) throws Exception {
		
		if(progress != null) progress.increment(2, "Preparing to compile...");
		// The cast requires a JavaTranslatorContext; any other context throws ClassCastException
		// here.
		JavaTranslatorContext ctx = (JavaTranslatorContext)ct;

		javax.tools.JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);
		Iterable<? extends JavaFileObject> compilationUnits1 = fileManager.getJavaFileObjectsFromFiles(Arrays.asList(sourceFiles));
		String[] opts = new String[] {
			"-d", ctx.getRootForGeneratedClasses(), "-sourcepath", ctx.getRootForGeneratedSources(),
			"-classpath", getClasspath(ctx)};

		// compiler messages go to the progress when one is given
		Writer output = null;
		// With a null writer, javax.tools sends its additional output to System.err instead.
		if(progress != null) output = new ProgressWriter(progress);

		if(progress != null) progress.increment(2, "Compiling...");
		javax.tools.JavaCompiler.CompilationTask ctask = compiler.getTask(output, fileManager, null,
				Arrays.asList(opts), null, compilationUnits1);
		Logger.log("Compiling components classpath=[" + getClasspath(ctx) + "] ...");
		boolean compiled;
		// The finally block closes the file manager whether the task succeeds, fails or throws.
		try {
			compiled = ctask.call();
		} finally {
			fileManager.close();
		}
		if(!compiled) {
			Logger.log("Compilation failed");
			throw new Exception("Compilation failed");
		}
		Logger.log("Done");
	}

	// generated classes, target/classes, this code's own location and the current class path
	private String getClasspath(JavaTranslatorContext ctx) {
		String additionalPath = "";
		
		URL codesource = this.getClass().getProtectionDomain().getCodeSource().getLocation();
        
		try {
			Path codepath = Paths.get(codesource.toURI());
			additionalPath = codepath.toAbsolutePath().toString() + File.pathSeparator;
		} catch(URISyntaxException e) {
			e.printStackTrace();
		}

		// With root gen and separator ':', this yields gen:target/classes/:<code
		// location>:<java.class.path>. The target/classes entry is relative to the working
		// directory.
		return ctx.getRootForGeneratedClasses() + File.pathSeparator + 
				"target/classes/" + File.pathSeparator + 
				additionalPath + 
				System.getProperty("java.class.path");
	}

	public static String getJavac() {
		return javac;
	}

	public static void setJavac(String javacExecutable) {
		javac = javacExecutable;
	}

	public static final void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		copyStream(in, out, buf);
	}
    
	public static final void copyStream(InputStream in, OutputStream out, byte[] buf) throws IOException {
		int len;
		// Copies until read returns -1 at end of stream, writing only the len bytes just read;
		// neither stream is closed.
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}
}
