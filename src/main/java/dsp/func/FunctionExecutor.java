/*
 * Runs a Function by compiling every tribe's functions and structs into one generated Java class
 * per tribe and calling the matching static method by reflection. The first execute reaches
 * getClz, which runs build under a lock. build renders each tribe through FunctionHost.template,
 * saves it under build-temp/src and compiles all sources together into build-temp/classes. A
 * ClassLoaderBase then loads dsp.functions.<tribe> from there. Methods, once found, are cached per
 * Function.
 */
package dsp.func;

import dsp.lib.ClassLoaderBase;
import dsp.script.Template;
import dsp.script.java.JavaCompiler;
import dsp.script.java.JavaTranslator;
import dsp.script.java.JavaTranslatorContext;
import dsp.util.Logger;
import dsp.util.Util;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class FunctionExecutor {
	public static final String packageName = "dsp.functions.";
	public static final String TRANSLATING_FUNCTIONS = "translating.functions";
	static File clzbase;
	static ClassLoaderBase cl = null;
	static ReentrantLock accessLock = new ReentrantLock();
	static final HashMap<Function, Method> methodCache = new HashMap<Function, Method>();

	public static Object execute(Function f, Object... args) throws Exception {
		Method m = methodCache.get(f);
		if (m == null) {
			Class c = getClz(f);
			//get method
			Class[] paramTypes = new Class[args.length];
			for (int i = 0; i < args.length; i++) {
				Class pt = args[i].getClass();
				if (pt == Integer.class)
					pt = int.class;
				else if (pt == Float.class)
					pt = float.class;
				else if (pt == Double.class)
					pt = double.class;
				else if (pt == Integer[].class)
					pt = int[].class;
				else if (pt == Float[].class)
					pt = float[].class;
				else if (pt == Double[].class)
					pt = double[].class;
				paramTypes[i] = pt;
			}
			m = c.getMethod(f.getName(), paramTypes);
			// The cache is keyed by the Function alone. The method found on the first call is
			// reused for later calls, whatever their argument types.
			methodCache.put(f, m);
		}
		// A boxed array is passed as the primitive array the method was found by.
		Object[] callArgs = args.clone();
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof Integer[] || args[i] instanceof Float[] || args[i] instanceof Double[]) {
				Object[] boxed = (Object[]) args[i];
				// The element type comes from the cached method's parameter, and Array.set unboxes
				// each element, so Integer[]{1, 2} becomes int[]{1, 2}. Cloning args keeps the
				// caller's array unchanged.
				callArgs[i] = Array.newInstance(m.getParameterTypes()[i].getComponentType(), boxed.length);
				for (int k = 0; k < boxed.length; k++)
					Array.set(callArgs[i], k, boxed[k]);
			}
		}
		// The null receiver means the generated methods are called as static methods.
		return m.invoke(null, callArgs);
	}

	private static Class<?> getClz(Function f) throws Exception {
		if (cl == null || clzbase == null) {
			// CLASS CACHE NOT FOUND LOAD LOCKED
			accessLock.lock();

			try {
				//check again. Just in case 2 threads both faced here, we don't want to load twice...
				if (cl == null || clzbase == null) {
					build();
					cl = new ClassLoaderBase(clzbase.getAbsolutePath(), false);
				}
			} finally {
				accessLock.unlock();
			}
		}

		String className = f.getTribe();
		// For tribe "geo" this loads dsp.functions.geo.
		return cl.loadClass(packageName + className);
	}

	public static void build() throws Exception {
		JavaTranslatorContext ctx = new JavaTranslatorContext();
		JavaTranslator jt = new JavaTranslator();
		File userhome = dsp.System.getFunctionsHome();

		File funcBuildHome = new File(userhome, "build-temp/");
		File srcbase = new File(funcBuildHome, "src/");
		// packageName with its dots turned into slashes gives the dsp/functions/ folder under src.
		File packagehome = new File(srcbase, packageName.replace('.', '/'));
		// clzbase is set here, before compiling, and getClz reads it right after build returns to
		// create the class loader.
		clzbase = new File(funcBuildHome, "classes/");
		packagehome.mkdirs();
		clzbase.mkdirs();

		ctx.setRootForGeneratedSources(srcbase.getAbsolutePath());
		ctx.setRootForGeneratedClasses(clzbase.getAbsolutePath());
		ctx.setAttribute(TRANSLATING_FUNCTIONS, "true");

		Set<String> tribes = FunctionManager.getTribes();
		File[] sources = new File[tribes.size()];
		int counter = 0;
		for (String tribe : tribes) {
			String source = generateSource(ctx, jt, tribe);
			File file = new File(packagehome, tribe + ".java");
			Util.saveFile(file, source);
			sources[counter] = file;
			counter++;
		}
		JavaCompiler compiler = new JavaCompiler();
		compiler.compile(ctx, sources);
	}

	/**
	 * This will create a Java file that represents the functions in a single tribe.
	 */
	private static String generateSource(JavaTranslatorContext ctx, JavaTranslator jt, String tribe) throws Exception {
		Template template = new Template(FunctionExecutor.class.getResourceAsStream("FunctionHost.template"));
		template.putVariable("package", "dsp.functions");
		template.putVariable("typeName", tribe);

		Set<Function> functions = FunctionManager.getFunctions(tribe);

		for(Function ff: functions) {
			Logger.logDebug("function " + tribe + ":" + ff.getName());
			// Each script is translated first, so that getTranslation("java") has a result to put
			// into the template row.
			jt.translateScript(ctx, ff, ff.getDeclaration());
			jt.translateScript(ctx, ff, ff.getBody());
			template.putRowVariable("functions", "declaration", ff.getDeclaration().getTranslation("java"));
			template.putRowVariable("functions", "body", ff.getBody().getTranslation("java"));
		}
		Set<Struct> structs = FunctionManager.getStructs(tribe);

		for(Struct ff: structs) {
			Logger.logDebug("struct " + tribe + ":" + ff.getName());
			jt.translateScript(ctx, ff, ff.getDeclaration());
			jt.translateScript(ctx, ff, ff.getBody());
			template.putRowVariable("structs", "declaration", ff.getDeclaration().getTranslation("java"));
			template.putRowVariable("structs", "body", ff.getBody().getTranslation("java"));
		}

		return template.get();
	}
}
