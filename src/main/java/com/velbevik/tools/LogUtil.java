package com.velbevik.tools;

/**
 * Prints long messages to the standard output in chunks of 2000 characters
 */
public final class LogUtil {
	
	public static void log(String toLog) {
		printChunks(toLog);
	}
	
	private static void printChunks(String msg) {
		// Prints ceil-style chunks of 2000 characters. For a length of 4000 this loop runs three
		// times, and the last pass prints an empty line. A null message throws.
		for (int i = 0; i <= msg.length() / 2000; i++) {
		    int start = i * 2000;
		    int end = (i + 1) * 2000;
		    end = end > msg.length() ? msg.length() : end;
		    System.out.println(msg.substring(start, end));
		}
	}

	public static void logChunked(String path) {
		printChunks(path);
	}

}
