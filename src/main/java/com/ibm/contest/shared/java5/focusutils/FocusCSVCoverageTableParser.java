package com.ibm.contest.shared.java5.focusutils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

/**
 * Parser for a CSV Coverage Report.
*/ 
public class FocusCSVCoverageTableParser {

	/**
	 * Header names are matched exactly and case-sensitively, so the count column must be spelled
	 * COUNT.
	 */
	private static String dirFieldName = "directory";
	private static String fileFieldName = "file";
	private static String linesFieldName = "lines";
	private static String countFieldName = "COUNT";
	
	private int dir_ind, file_ind, line_ind, count_ind, numColumns;
	private String fileName;
	
	public int getDirIndex() { return taskIndex(dir_ind); }
	public int getFileIndex() { return taskIndex(file_ind); }
	public int getLinesIndex() { return taskIndex(line_ind); }
	
	/** The tasks keep every column except COUNT, so a column after COUNT sits one index lower. */
	private int taskIndex(int headerIndex) { return headerIndex < count_ind ? headerIndex : headerIndex - 1; }
	
	
	public FocusCSVCoverageTableParser() {}
	
	public List<TaskAndCount> parse(String fileName) throws SharedException {
	
		this.fileName = fileName;
		List<TaskAndCount> rows = new LinkedList<TaskAndCount>();
		File f = new File(fileName);
		
		Scanner s = null;
		try {
			s = new Scanner(f);
			
			// An empty file returns an empty list without any header check.
			if (s.hasNextLine()) 
				parseHeaderLine(s.nextLine());
			
			while (s.hasNextLine()) 
				rows.add(parseTaskLine(s.nextLine()));
		}
		catch (FileNotFoundException e) {
			throw ParseExceptionFactory.getInstance().buildIoException(e);
		} finally {
			if (s != null) {
				// Scanner hides read errors, so they are checked here, once the file is closed, and
				// rethrown as SharedException.
				s.close();
				IOException exc = s.ioException();
				if (exc != null)
					throw ParseExceptionFactory.getInstance().buildIoException(exc);
			}
		}
		
		return rows;
	}
	
	
	
	private void parseHeaderLine(String line) throws SharedException {
	
		dir_ind = -1;
		file_ind = -1;
		line_ind = -1;
		count_ind = -1;
		int i = 0;
		for (String s : parseLineToList(line) ) {
			// If a name repeats in the header, its last column wins.
			if (s.equals(dirFieldName)) dir_ind = i;
			else if (s.equals(fileFieldName)) file_ind = i;
			else if (s.equals(linesFieldName)) line_ind = i;
			else if (s.equals(countFieldName)) count_ind = i;
			++i;
		}
		numColumns = i;
		
		
		if (dir_ind == -1)
			throw ParseExceptionFactory.getInstance().buildMissingFieldInHeader(dirFieldName, fileName);
		
		if (file_ind == -1)
			throw ParseExceptionFactory.getInstance().buildMissingFieldInHeader(fileFieldName, fileName);
		
		if (line_ind == -1)
			throw ParseExceptionFactory.getInstance().buildMissingFieldInHeader(linesFieldName, fileName);
		
		if (count_ind == -1) 
			throw ParseExceptionFactory.getInstance().buildMissingFieldInHeader(countFieldName, fileName);
	
	}
	
	private TaskAndCount parseTaskLine(String line) throws SharedException {
		
		ArrayList<String> parsedLine = parseLineToList(line);
		// Rows must have exactly as many fields as the header.
		if (parsedLine.size() != numColumns) {
			throw ParseExceptionFactory.getInstance().buildWrongNumTokensInLine(numColumns, parsedLine.size(), fileName, line);
		}
		try {
			int count = Integer.parseInt(parsedLine.get(count_ind));
			// Negative counts are rejected, and non-integers are caught below.
			if (count < 0) throw ParseExceptionFactory.getInstance().buildCountNotValid(fileName, line);
			// The task keeps every column except COUNT, so any column after COUNT sits one index
			// lower than in the header.
			parsedLine.remove(count_ind);
			return new TaskAndCount(new StringArrayTask(parsedLine), count);	
		} catch (NumberFormatException exc) {
			throw ParseExceptionFactory.getInstance().buildCountNotValid(fileName, line);
		}
	}
	
	
	
	private ArrayList<String> parseLineToList(String line) {
	
		ArrayList<String> tokens = new ArrayList<String>(10);
	
	
		Scanner s = new Scanner(line);
		// Fields are expected to be double-quoted. The delimiter takes a closing quote plus a
		// comma or semicolon, or the closing quote that ends the line, and substring(1) drops the
		// opening quote. For example, "dir","f.c",... gives dir and f.c as its first tokens.
		s.useDelimiter("\"([,;]|$)");
		while (s.hasNext()) {
			tokens.add(s.next().substring(1));
		}
		return tokens;
	}

}
