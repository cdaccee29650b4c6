/*
 * Records one usage event per call as a URL built from the server address, a script name, a
 * formatted time and the parameters that are set. It then either fetches that URL and checks the
 * reply for an error marker, or appends the URL as a line to a local file. The static initializer
 * picks the destination once, when the class loads, from the star.usageReport.target system
 * property. That choice is kept in static fields shared by every instance, and concurrent callers
 * share the date format and the report file, so both are used under locks.
 */
package com.ibm.contest.shared;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Reports usage either by sending a call to a server, or by recording usage
 * information to a local file. 
 */
public class UsageReporter {

	/**
	 * The DB target's server; -Dstar.usageReport.address=http://host:port/star/ points it elsewhere.
	 */
	private static final String ADDRESS = System.getProperty("star.usageReport.address", "http://usage-reports.example/star/");
	/**
	 * This is a relative name, so it resolves against the JVM's working directory; it is used when
	 * the property is just FILE.
	 */
	private static final String DEFAULT_FILE_NAME = "com.ibm.star.usageReports.txt";
	private static final int TARGET_IS_DB = 1;
	private static final int TARGET_IS_FILE = 2;
	private static final int TARGET_IS_NONE = 3;
	/**
	 * With no property set, nothing is reported.
	 */
	private static final int TARGET_IF_NOT_GIVEN_AS_PROP = TARGET_IS_NONE;
	
	/**
	 * Only the static initializer writes this; after class loading it holds DB, FILE or NONE.
	 */
	private static int target;
	/**
	 * target is a file, iff fileOrNull is not null
	 * in any case the file should exist.
	 */
	private static File fileOrNull;

	private static final String QUESTION_MARK = "?";
	private static final String AMPERSAND_MARK = "&";
	private static final String EQUAL_MARK = "=";
	private static final String TIME_KEY = "time=";
	private static final String ERROR_STRING = "ERROR";
	private static final String ASCII_SPACE = "%20";


	/**
	 * The %20 in the pattern is literal text, so the date and time are joined by an
	 * already-encoded space and the stamp needs no further escaping in the URL.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");

	static{
		// Stays null unless the property has the form FILE:<path>; for example, FILE:reports.txt
		// leaves "reports.txt" here.
		String file = null;
		
		// target stored as one of the above
		String targetProp = System.getProperty("star.usageReport.target");
		if(targetProp == null){
			target = TARGET_IF_NOT_GIVEN_AS_PROP;
		}
		else if(targetProp.equals("DB")){
			target = TARGET_IS_DB;
		}
		else if(targetProp.equals("FILE")){
			target = TARGET_IS_FILE;
		}
		else if(targetProp.startsWith("FILE:")){
			target = TARGET_IS_FILE;
			file = targetProp.substring("FILE:".length(), targetProp.length());
		}
		else if(targetProp.equals("NONE")){
			target = TARGET_IS_NONE;
		}
		else{
			// Because this throws from a static initializer, a bad property value makes the class
			// fail to load, and no reporter can be created.
			throw new RuntimeException("wrong specification of property star.usageReport.target");
		}
		
		// if target is file, verify it.
		if(target == TARGET_IS_FILE){
			String fileName = (file != null) ? file : DEFAULT_FILE_NAME;
			File reportsFile = new File(fileName);
			// An unwritable default file quietly turns reporting off, but an unwritable path that
			// the user named stops class loading.
			if (canAppendToFile(reportsFile)){
				fileOrNull = reportsFile;
			}
			else if(file != null){
				throw new RuntimeException("unable to write to file " + reportsFile.getAbsolutePath());
			}
			else{
				target = TARGET_IS_NONE;	
				fileOrNull = null;
			}
		}
		else
			fileOrNull = null;
	}
	
	public void report(String scriptName, final Map<String, String> parameters, Date date) 
			throws UsageReporterException{

		// NONE returns before any URL is built, so report(String) only ever sees DB or FILE.
		if(target != TARGET_IS_NONE){
			String dbQuery = getDbQuery(scriptName, parameters, date);
			report(dbQuery);
		}
	}

	/**
	 * Opening in append mode creates a missing file and leaves existing content untouched; closing
	 * at once means only the ability to open the file is tested.
	 */
	private static boolean canAppendToFile(File reportsFile) {
		try{
			FileWriter fileWriter = new FileWriter(reportsFile, true);
			fileWriter.close();
			return true;
		}
		catch(IOException e){
			return false;
		}
	}

	private String getDbQuery(String scriptName, final Map<String, String> parameters, Date date) {
		String dateString;
		// SimpleDateFormat is not thread-safe, and reporter threads may run at once.
		synchronized (DATE_FORMAT) {
			dateString = DATE_FORMAT.format(date);
		}

		StringBuffer stringBuffer = new StringBuffer(ADDRESS).append(scriptName).append(QUESTION_MARK).
				append(TIME_KEY).append(dateString);

		for (Map.Entry<String, String> param : parameters.entrySet()) {
			String value = param.getValue();
			// A null value is a parameter not set in this round, so it is not sent.
			if (value == null)
				continue;
			// Only spaces and backslashes in values are rewritten, and keys are appended as given;
			// for example, the value "a b\c" becomes "a%20b\\c".
			value = value.replaceAll(" ", ASCII_SPACE);
			value = value.replaceAll("\\\\", "\\\\\\\\");
			stringBuffer.append(AMPERSAND_MARK).append(param.getKey()).append(EQUAL_MARK).append(value);
		}
		return stringBuffer.toString();
	}

	private void report(String dbQuery) throws UsageReporterException {
		try {
			if(target == TARGET_IS_DB){
				reportToDb(dbQuery);
			}
			else{
				assert(target == TARGET_IS_FILE);
				reportToFile(dbQuery);
			}
		} catch (IOException e) {
			// I/O failures from both the fetch and the file write reach the caller as this one
			// checked type.
			throw new UsageReporterException(e);
		}
	}

	private void reportToDb(String dbQuery) throws IOException, UsageReporterException {
		URL url = new URL(dbQuery);

		URLConnection connection = url.openConnection();
		// Asking for the length makes the connection and reads the headers; -1 means the length is
		// unknown, so the body can't be sized. A length of zero passes and gives an empty body,
		// which counts as success.
		int contentLength = connection.getContentLength();

		if (contentLength == -1) {
			throw new UsageReporterException("got empty response from server");
		}

		InputStream inputStream = connection.getInputStream();

		byte[] data = new byte[contentLength];

		// The body may come in several pieces, so it is read up to its length.
		try {
			if (inputStream.readNBytes(data, 0, contentLength) < contentLength) {
				throw new UsageReporterException("Failed to read result from connection");
			}
		} finally {
			inputStream.close();
		}

		String str = new String(data);

		// Any occurrence of ERROR in the body fails the report, with the text from that point on
		// used as the message.
		if (str.indexOf(ERROR_STRING) != -1) {
			throw new UsageReporterException(str.substring(str.indexOf(ERROR_STRING)));
		}
	}

	private static void reportToFile(String dbQuery) throws IOException{
		// Every instance shares this one File object, so locking on it keeps lines from concurrent
		// threads whole; the writer is reopened in append mode on each call.
		synchronized(fileOrNull){
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileOrNull, true));
	
			try{
				bufferedWriter.write(dbQuery);
				bufferedWriter.newLine();
			}
			finally{
				bufferedWriter.close();
			}
		}
	}
}
