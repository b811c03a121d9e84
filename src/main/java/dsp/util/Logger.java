/*
 * Static logging front end. Each log call wraps text and/or an exception in a LogMessage with a
 * Severity, writes its full-trace form through the current Logger's doLogImpl, then hands the
 * LogMessage to the subscribers registered for that exact severity. The current instance starts as
 * a System.out writer and can be replaced by a file writer or any subclass. The logDebug calls do
 * nothing while the debug flag is off.
 */
package dsp.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public abstract class Logger {
	/**
	 * severitystr shows both Low_FileLog and Info_GuiLog as "[Info]"; delivery to subscribers
	 * depends only on the exact constant.
	 */
	public static enum Severity {
		Debug_FileLog, Low_FileLog, Info_GuiLog, Medium_GuiLog, High_GuiDialog,
	}

	public static class LogMessage {
		/**
		 * Constructors that take no severity keep this default.
		 */
		Severity severity = Severity.Medium_GuiLog;
		String message;
		Exception e;

		public LogMessage(String message) {
			super();
			this.message = message;
		}

		public LogMessage(Severity sv, String message) {
			this(sv, message, (Exception) null);
		}

		public LogMessage(Exception e) {
			super();
			this.e = e;
		}

		public LogMessage(Severity sv, Exception e) {
			this(sv, null, e);
		}

		public LogMessage(String message, Exception e) {
			super();
			this.message = message;
			this.e = e;
		}

		public LogMessage(Severity sv, Exception e, String message) {
			super();
			this.severity = sv;
			this.message = message;
			this.e = e;
		}

		public LogMessage(Severity sv, String message, Exception e) {
			super();
			this.severity = sv;
			this.message = message;
			this.e = e;
		}

		public Severity getSeverity() {
			return severity;
		}

		/**
		 * With message "Open failed" and an exception whose message is "no such file", this gives
		 * "Open failed(no such file)"; if no exception in the cause chain has a message, the
		 * exception part is empty.
		 */
		public String getGuiMessage() {
			StringBuilder sb = new StringBuilder();
			if (message != null) {
				sb.append(message);
				if (e != null)
					sb.append('(');
			}
			if (e != null) {
				printExc(e, sb, false, true);
			}
			if (e != null && message != null)
				sb.append(')');
			return sb.toString();
		}

		/**
		 * Starts with the severity tag, so Low_FileLog with text "saved" gives "[Info] saved";
		 * fullTrace appends the stack trace text, otherwise a space and the converted exception
		 * message.
		 */
		public String getLogMessage(boolean fullTrace) {
			StringBuilder sb = new StringBuilder();
			sb.append(severitystr(severity));
			sb.append(' ');
			if (message != null) {
				sb.append(message);
			}
			if (e != null) {
				if (fullTrace)
					sb.append(", full trace: ");
				else
					sb.append(' ');
				printExc(e, sb, fullTrace, false);
			}
			return sb.toString();
		}

	};

	public static final String severitystr(Severity sv) {
		if (sv == null)
			return "[None]";
		switch (sv) {
			case Debug_FileLog:
				return "[Debug]";
			case Low_FileLog:
				return "[Info]";
			case Info_GuiLog:
				return "[Info]";
			case Medium_GuiLog:
				return "[Warn]";
			case High_GuiDialog:
				return "[Error]";
			default:
				return "[None]";
		}
	}

	/**
	 * Being static synchronized, it locks the Logger class; the full trace is captured by printing
	 * the stack trace into a byte buffer and decoding it with the default charset.
	 */
	private static synchronized void printExc(Exception e, StringBuilder sb, boolean fullTrace, boolean msgOnly) {
		if (e == null)
			return;
		if (fullTrace) {
			// make a full trace into the log
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			e.printStackTrace(ps);
			ps.flush();
			sb.append(new String(baos.toByteArray()));
		}
		else {
			sb.append(convertExceptionToMessage(e, msgOnly));
		}
	}

	/**
	 * Prefixes each line with the current date and flushes after every line; the lock on the
	 * instance keeps lines from concurrent callers whole.
	 */
	static class LoggerBase extends Logger {
		PrintWriter out;

		public LoggerBase(PrintWriter out) {
			super();
			this.out = out;
		}

		@Override
		protected synchronized void doLogImpl(String s) {
			if (s == null)
				return;
			out.print("[" + new Date().toString() + "] ");
			out.println(s);
			out.flush();
		}
	}

	/**
	 * Opens the file in append mode, so earlier log content is kept.
	 */
	static class FileLogger extends LoggerBase {
		FileLogger(File file) throws Exception {
			super(new PrintWriter(new FileWriter(file, true)));
		}
	}

	static class SysoutLogger extends LoggerBase {
		SysoutLogger() {
			super(new PrintWriter(System.out));
		}
	}

	static Logger logger = new SysoutLogger();

	/**
	 * Keyed by exact severity: a subscriber to High_GuiDialog receives no Medium_GuiLog messages.
	 */
	private static HashMap<Severity, HashSet<LogSubscriber>> subscriptions =
					new HashMap<Logger.Severity, HashSet<LogSubscriber>>();

	public static interface LogSubscriber {
		public void logNotify(LogMessage msg);
	}

	public static void setLogFile(File f) throws Exception {
		setLogger(new FileLogger(f));
	}

	public static void setSysLogger() {
		setLogger(new SysoutLogger());
	}

	public static void setLogger(Logger l) {
		// the file of a logger being replaced is closed
		if (logger instanceof FileLogger) ((FileLogger) logger).out.close();
		logger = l;
	}

	public static void log(Severity sv, String s) {
		append(sv, new LogMessage(sv, s));
	}

	public static void log(Severity sv, Exception e, String s) {
		append(sv, new LogMessage(sv, e, s));
	}

	public static void log(Severity sv, Exception e) {
		append(sv, new LogMessage(sv, e));
	}

	/**
	 * Plain text defaults to Info_GuiLog, while the exception variants below default to
	 * Medium_GuiLog.
	 */
	public static void log(String s) {
		log(Severity.Info_GuiLog, s);
	}

	public static void log(Exception e, String s) {
		log(Severity.Medium_GuiLog, e, s);
	}

	public static void log(Exception e) {
		log(Severity.Medium_GuiLog, e);
	}

	/**
	 * On by default, so debug messages are written until setDebug(false) is called.
	 */
	static boolean debug = true;

	public static void logDebug(String s) {
		if (!debug)
			return;
		log(Severity.Debug_FileLog, s);
	}

	public static void logDebug(Exception e, String s) {
		if (!debug)
			return;
		log(Severity.Debug_FileLog, e, s);
	}

	public static void logDebug(Exception e) {
		if (!debug)
			return;
		log(Severity.Debug_FileLog, e);
	}

	public static void logToFile(String s) {
		log(Severity.Low_FileLog, s);
	}

	public static void logToFile(Exception e, String s) {
		log(Severity.Low_FileLog, e, s);
	}

	public static void logToFile(Exception e) {
		log(Severity.Low_FileLog, e);
	}

	public static void logToGui(String s) {
		log(Severity.Info_GuiLog, s);
	}

	public static void logToGui(Exception e, String s) {
		log(Severity.Info_GuiLog, e, s);
	}

	public static void logToGui(Exception e) {
		log(Severity.Info_GuiLog, e);
	}

	public static void logToGuiWarn(String s) {
		log(Severity.Medium_GuiLog, s);
	}

	public static void logToGuiWarn(Exception e, String s) {
		log(Severity.Medium_GuiLog, e, s);
	}

	public static void logToGuiWarn(Exception e) {
		log(Severity.Medium_GuiLog, e);
	}

	public static void logSevere(String s) {
		log(Severity.High_GuiDialog, s);
	}

	public static void logSevere(Exception e, String s) {
		log(Severity.High_GuiDialog, e, s);
	}

	public static void logSevere(Exception e) {
		log(Severity.High_GuiDialog, e);
	}

	protected abstract void doLogImpl(String s);

	/**
	 * Subscribers are kept in a set per severity, so subscribing the same one twice notifies it
	 * only once.
	 */
	public static void subscribe(Severity sv, LogSubscriber ls) {
		HashSet<LogSubscriber> subs = subscriptions.get(sv);
		if (subs == null) {
			subs = new HashSet<Logger.LogSubscriber>();
			subscriptions.put(sv, subs);
		}
		subs.add(ls);
	}

	public static void unsubscribe(Severity sv, LogSubscriber ls) {
		HashSet<LogSubscriber> subs = subscriptions.get(sv);
		if (subs == null)
			return;
		subs.remove(ls);
	}

	/**
	 * Removes the subscriber from every severity it was registered for.
	 */
	public static void unsubscribe(LogSubscriber ls) {
		for (HashSet<LogSubscriber> subs : subscriptions.values()) {
			subs.remove(ls);
		}
	}

	private static void append(Severity sv, LogMessage logMessage) {
		// The log output is always written with the full stack trace, and before any subscriber
		// runs.
		logger.doLogImpl(logMessage.getLogMessage(true));
		HashSet<LogSubscriber> subs = subscriptions.get(sv);
		if (subs == null)
			return;
		// A subscriber that throws has its trace printed, and the remaining subscribers are still
		// notified.
		for (LogSubscriber s : subs) {
			try {
				s.logNotify(logMessage);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static boolean isDebug() {
		return debug;
	}

	public static void setDebug(boolean debug) {
		Logger.debug = debug;
	}

	/**
	 * An exception's own message wins. Otherwise the cause chain is walked, returning the first
	 * message found when msgOnly is set, or else listing class names; for example, a
	 * NullPointerException with no message or cause gives "Null pointer exception".
	 */
	public static String convertExceptionToMessage(Throwable e, boolean msgOnly) {
		if (e == null)
			return "";
		if (e.getMessage() != null)
			return e.getMessage();
		StringBuilder sb = new StringBuilder();
		Throwable cause = e;
		while (cause != null) {
			if (msgOnly && cause.getMessage() != null)
				return cause.getMessage();
			if (!msgOnly) {
				sb.append(decamel(cause.getClass().getSimpleName()));
				if (cause.getMessage() != null) {
					sb.append(": ");
					sb.append(cause.getMessage());
				}
			}
			cause = cause.getCause();
		}
		return sb.toString();
	}

	/**
	 * Adds a space before each capital after the first and lowercases it, so
	 * "FileNotFoundException" becomes "File not found exception"; a '.' becomes ". " and lets the
	 * next capital stay.
	 */
	public static String decamel(String excName) {
		StringBuilder result = new StringBuilder();
		boolean allowcap = true;
		for (int i = 0; i < excName.length(); i++) {
			char ch = excName.charAt(i);
			if (ch == '.') {
				result.append(". ");
				allowcap = true;
			}
			else if (Character.isUpperCase(ch)) {
				if (allowcap) {
					allowcap = false;
				}
				else {
					result.append(' ');
					ch = Character.toLowerCase(ch);
				}
				result.append(ch);
			}
			else {
				result.append(ch);
				allowcap = false;
			}
		}
		return result.toString();
	}
}
