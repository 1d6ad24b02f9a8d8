package com.jaltatia.clientservices.media;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base of the media proxies. The instance log methods add the caller's context and route through
 * onLogMessage, and from there to the provider or android.util.Log.
 */
public class Logger implements LogProvider{

	private static String				sLogTag = "MediaEngine";
	private static LogProvider			sLogProvider = null;
	
	public static Logger getInstance()
	{
		// Each call returns a new instance, not a shared one.
		return new Logger();
	}

	/**
	 * Set LogProvider that logs will be forwarded to
	 * @param logProvider LogProvider to receive log messages
	 */
	public static void setLogProvider(LogProvider logProvider) {
		// This must not be given a Logger: its onLogMessage calls logMessage, which would call it
		// again without end.
		sLogProvider = logProvider;
	}
	
	/**
	 * Gets the LogProvider that log messages are being forwarded to
	 * @return Currently registered LogProvider
	 */
	public static LogProvider getLogProvider() {
		return sLogProvider;
	}
	
	protected static String getLogTag() {
		return sLogTag;
	}
	
	protected static String getShortContext(int iIndex) {
		String shortCtx = "";

		try {
			StackTraceElement[] aStackTraceElements = new Throwable().getStackTrace();
			// Adding 1 skips this method's own frame. With iIndex 1 from logD, frame 0 is
			// getShortContext, frame 1 is logD, and frame 2 is logD's caller. An index out of
			// range yields "".
			StackTraceElement stackTraceElement = aStackTraceElements[iIndex + 1];

			// Remove package path and extract only the class name
			String className = stackTraceElement.getClassName();
			className = className.substring(className.lastIndexOf(".") + 1);

			String methodName = stackTraceElement.getMethodName();

			// Constructors are shown with the class name
			methodName = methodName.equals("<init>") ? className : methodName;

			shortCtx =  className + "." + methodName + "() ";
		} catch (Throwable ignore) {
			// nop
		}

		return shortCtx;
	}

	protected static String getLongContext(int iIndex) {
		String longCtx = "";

		try {
			StackTraceElement[] aStackTraceElements = new Throwable().getStackTrace();
			StackTraceElement stackTraceElement = aStackTraceElements[iIndex + 1];

			// Remove extension from source file
			String fileName = stackTraceElement.getFileName();
			// A null file name, or one without a dot, throws here, and the context becomes "".
			fileName = fileName.substring(0, fileName.lastIndexOf("."));

			// Remove package path and extract only the class name
			String className = stackTraceElement.getClassName();
			className = className.substring(className.lastIndexOf(".") + 1);

			String methodName = stackTraceElement.getMethodName();

			// Constructors are shown with the class name
			methodName = methodName.equals("<init>") ? className : methodName;

			longCtx = new StringBuilder()
						.append("(")
						.append(stackTraceElement.getFileName())
						.append(":")
						.append(stackTraceElement.getLineNumber())
						.append(") ")
						.append(fileName.equals(className) ? "" : className + ".")
						.append(methodName)
						.append("() ")
						.toString();
		} catch (Throwable ignore) {
			// nop
		}

		return longCtx;
	}

	/**
	 * Logs message to LogProvider if set else logs to default android logger.
	 * 
	 * @param message
	 *            message that will be logged out
	 * @param level
	 *            Level the message will be logged at
	 * @param tag
	 *            Tag the message will be logged under
	 */
	public static void logMessage(String message, LogLevel level, String tag) {
		// Reading the field once keeps a concurrent setLogProvider(null) from landing between the
		// check and the call.
		LogProvider logProvider = sLogProvider;
		if (logProvider != null) {
			logProvider.onLogMessage(message, level, tag);
		} else {
			switch (level) {
			case ERROR:
				Log.e(tag, message);
				break;
			case WARN:
				Log.w(tag, message);
				break;
			case INFO:
				Log.i(tag, message);
				break;
			case DEBUG:
				Log.d(tag, message);
				break;
			case VERBOSE:
				Log.v(tag, message);
				break;
			default:
				// With no provider set, levels not listed here are dropped.
				break;
			}
		}
	}

	@Override
	public void onLogMessage(String message, LogLevel level, String tag) {
		logMessage(message, level, tag);
	}

	public void logStack(String what)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		new Throwable().printStackTrace(pw);

		onLogMessage(getLongContext(1) + what + sw.toString(), LogLevel.DEBUG, sLogTag);
	}

	public void logE(Throwable ex, String what)
	{
		// The error methods use the long context with file and line. The others use the short
		// class.method() form.
		onLogMessage(getLongContext(1) + what + ex.toString(), LogLevel.ERROR, sLogTag);
	}

	public void logE(String what)
	{
		onLogMessage(getLongContext(1) + what, LogLevel.ERROR, sLogTag);
	}

	public void logD(String what)
	{
		onLogMessage(getShortContext(1) + what, LogLevel.DEBUG, sLogTag);
	}

	public void logW(String what)
	{
		onLogMessage(getShortContext(1) + what, LogLevel.WARN, sLogTag);
	}

	public void logI(String what)
	{
		onLogMessage(getShortContext(1) + what, LogLevel.INFO, sLogTag);
	}

	public void logV(String what)
	{
		onLogMessage(getShortContext(1) + what, LogLevel.VERBOSE, sLogTag);
	}

	@Deprecated
	public void DoLogE(String what)
	{
		// No context prefix is added.
		onLogMessage(what, LogLevel.ERROR, sLogTag);
	}

	@Deprecated
	public void DoLogD(String what)
	{
		onLogMessage(what, LogLevel.DEBUG, sLogTag);
	}

	@Deprecated
	public void DoLogW(String what)
	{
		onLogMessage(what, LogLevel.WARN, sLogTag);
	}

	@Deprecated
	public void DoLogI(String what)
	{
		onLogMessage(what, LogLevel.INFO, sLogTag);
	}
}
