package com.ibm.contest.shared.java5.focusutils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import com.ibm.contest.shared.java5.focusutils.FileCoverageData.CoverageState;

/**
 * Groups report rows by directory, then by file, and gives each file a per-line coverage state.
 */
public class FocusReportAnalyzer {

	private int dir_ind, file_ind, line_ind;	// indices of the directory, file, and line columns
	
	/**
	 * 
	 * @param tableData the list of rows of the Coverage Report
	 * @param dir_ind index of directory column in each row
	 * @param file_ind index of file column in each row
	 * @param line_ind index of lines column in each row
	 * @return FileCoverageData for the files in the coverage report's table
	 * @throws SharedException 
	 */
	public Map<String, Map<String, FileCoverageData>> analyze(List<TaskAndCount> tableData, int dir_ind, int file_ind, int line_ind) throws SharedException {

		// These indices are kept in fields for the helpers, so concurrent analyze calls on one
		// instance would overwrite each other's.
		this.dir_ind = dir_ind;
		this.file_ind = file_ind;
		this.line_ind = line_ind;
	
		
		Map<String, Map<String, FileCoverageData>> directories = new HashMap<String, Map<String, FileCoverageData>>();
		
		// 1. partition by directory
		Map<String, List<TaskAndCount>> dirPartition = partition(tableData, this.dir_ind);
		for (Entry<String, List<TaskAndCount>> dirEntry : dirPartition.entrySet()) {
			Map<String, FileCoverageData> files = new HashMap<String, FileCoverageData>();
			
			// 2. partition by file
			Map<String, List<TaskAndCount>> filePartition = partition(dirEntry.getValue(), this.file_ind);
			for (Entry<String, List<TaskAndCount>> fileEntry : filePartition.entrySet()) {
				
				FileCoverageData fileCovData = computeLineDataForFile(fileEntry.getValue());
				
				files.put(fileEntry.getKey(), fileCovData);
				
			}
			
			directories.put(dirEntry.getKey(), files);
		}

		return directories;
	}
	
	
	/**
	 * Analyzes the data assuming that the elements have been partitioned by file.
	 * 
	 * 
	 * @param data list of tasks with coverage counts for a particular file
	 * @return a FileCoverageData object representing this file (this can
	 * 			be used to color a source file with line coverage info)
	 * @throws SharedException 
	 */
	private FileCoverageData computeLineDataForFile(List<TaskAndCount> data) throws SharedException {
		FileCoverageData fileData = new FileCoverageData();
	
		int maxLine = getMaxLineValue(data);
		
		// need to re-partition by line 
		Map<String, List<TaskAndCount>> partedData = partitionToSingleLines(data, line_ind);

		
		// count the number of overlapping ranges for each line
		for (int lineIndex = 0; lineIndex < maxLine; ++lineIndex) {
			int lineNum = lineIndex+1;
			String lineNumStr = String.valueOf( lineIndex+1 );
			
			// A line touched by no row gets no entry in fileData.
			if (partedData.containsKey(lineNumStr)) { 

				int numCovered = 0, numNotCovered = 0;
				List<TaskAndCount> lineTasks = partedData.get(lineNumStr);
					for (TaskAndCount tc : lineTasks) {
						if (tc.getCount() > 0) 
							++numCovered;
						else 
							++numNotCovered;
					}
				
				// A key present in partedData always has at least one task, so state is never null
				// here.
				CoverageState state = calcCoverageState(numCovered, numNotCovered);
				if (state != null)
					fileData.setLineData(lineNum , state);
			}
			
			//else leave uncovered
			
		}
		
		
		return fileData;
	}
	
	
	/**
	 * Calculate whether lines should be marked as not covered, partially covered, covered, or
	 * unspecified given the number of covered task ranges (numCovered) and the number of
	 * not covered task ranges (numNotCovered).
	 * 
	 * 
	 * @param numCovered
	 * @param numNotCovered
	 * @return a valid CoverageState value.  You can return null if there is nothing to report.
	 */
	public CoverageState calcCoverageState(int numCovered, int numNotCovered) {
		if (numCovered > 0 && numNotCovered > 0)
			return CoverageState.PARTIALLY_COVERED;
		
		else if (numCovered > 0) 
			return CoverageState.COVERED;
		
		else if (numNotCovered > 0)
			return CoverageState.NOT_COVERED;
		
		// This is reached only when both counts are 0.
		return null;
	}
	
	
	
	/**
	 * Partitions the contents of a List into groups, i.e. a list such
	 * that each group has the same value for a given attribute.  The
	 * list is sorted (ascending order) by key value, i.e. the attribute
	 * value of the elements with index attrIndex.
	 * 
	 * @param <T>
	 * @param tasks the List to be partitioned
	 * @param attrIndex the index of the attribute to partition by
	 * @return Map<String, List<T>> mapping each key to the list of elements with that value
	 */
	static <T extends DrillDownUnit> Map<String, List<T>> partition(List<T> tasks, int attrIndex) {
		// A TreeMap orders keys as strings, so "10" sorts before "9". Rows keep their input order
		// within each group.
		Map<String, List<T> > partitionedList = new TreeMap<String, List<T>>();
	
		for (T unit : tasks) {
			String key = unit.getAttrVal(attrIndex);
			List<T> partition = partitionedList.get(key);
			if (partition == null) {
				partition = new LinkedList<T>();
				partitionedList.put(key, partition);
			}
			partition.add(unit);
		}
		return partitionedList;
	}

	/**
	 * Partitions the contents of a List into groups with equivalent
	 * values for the attribute value.	In contrast to partition, this can
	 * partition single-lines.
	 * 
	 * @param tasks
	 * @param attrIndex
	 * @return Map<String, List<TaskAndCount>> mapping each single line to the tasks touching it
	 */
	Map<String, List<TaskAndCount>> partitionToSingleLines(List<TaskAndCount> tasks, int attrIndex) throws SharedException {
		Map<String, List<TaskAndCount> > partitionedList = new TreeMap<String, List<TaskAndCount>>();
		
		for (TaskAndCount unit : tasks) {
			
			Set<String> singleLines = parseLines(unit.getTask().getValueAt(attrIndex));
			
			for (String key : singleLines) {
				List<TaskAndCount> partition = partitionedList.get(key);
				if (partition == null) {
					partition = new LinkedList<TaskAndCount>();
					partitionedList.put(key, partition);
				}
				partition.add(unit);
				
			}
		}
		return partitionedList;
	}
	
	/**
	 * Return a SET of strings of each line specified by the lines.  The input line 
	 * Pattern can be any string of the form: 
	 *  
	 * 		<integer> ( '-' <integer>) ((',' <integer> ( '-' <integer>))*)*
	 * 
	 * which represents that the test touched those lines.  Examples include:
	 * "5", "6-8,3".
	 * @param lines
	 * @return
	 */
	public static Set<String> parseLines(String lines) throws SharedException {
		Set<String> lset = new HashSet<String>();
		
		// Each comma-separated part is expanded into single lines, and values of 0 or less are
		// dropped. For example, "6-8,3" gives {3, 6, 7, 8}, and a range with min above max adds
		// nothing.
		for (String s : lines.split(",")) {
			
			MinMaxLines mmLines = new MinMaxLines(s);
		
			for (int i = mmLines.min; i <= mmLines.max; ++i)
				if (i > 0) // 0 and negative line is meaningless
					lset.add(Integer.toString(i));
		}
		
		return lset;
	}
	
	/** 
	 * Represents a single line range.
	 * This class encapsulates logic to parse a string of the form: 
	 *  
	 * 		<integer> ( '-' <integer>) ((',' <integer> ( '-' <integer>))*)*
	 *
	 * Note that this class does not capture the comma information, i.e.
	 * the '(<integer> (- <integer>))*' part.  This is left to the caller 
	 * class to deal with by possibly instantiating several of these objects
	 * using a StringTokenizer on ","
	 *
	 */
	public static class MinMaxLines {
		public int min, max;
		public boolean hasHyphen = false;
	
		public MinMaxLines(String lines) throws SharedException {
			// Examples: "5" gives 5..5, "2-7" gives 2..7, "-2-4" gives -2..4, "3--1" gives 3..-1,
			// and "-3--1" gives -3..-1.
			int hLoc = lines.indexOf('-'), hLastLoc = lines.lastIndexOf('-');
			try {
				// if there is no '-' or the only '-' is a leading minus sign
				if (hLoc == -1 || (hLoc == 0 && hLastLoc == 0)) {	
					this.min = this.max = Integer.parseInt(lines);
				}
				else {
					hasHyphen = true;
					
					if (hLoc == 0) {
						// if the negation is on the first number
						this.min = Integer.parseInt(lines.substring(0, lines.indexOf('-',1)));
					}
					else {
						// negation is on the second number or there is no negation
						this.min = Integer.parseInt(lines.substring(0, lines.indexOf('-')));
					}
					
					// With "--" present, the last hyphen is the minus sign of the second number,
					// so it is kept in the substring.
					if (lines.contains("--")) {
						// if it's of the form --num0--num1
						this.max = Integer.parseInt(lines.substring(hLastLoc, lines.length()));
					}
					else {
						this.max = Integer.parseInt(lines.substring(hLastLoc+1, lines.length()));
					}
				}
			} catch (NumberFormatException e) {
				throw ParseExceptionFactory.getInstance().buildNumberFormatException(e);
			}
		}
	}
	
	
	

	
	
	/**
	 * For an ordered list, counts the number of times each output value appears,
	 * returning the result as an array.
	 * 
	 * @param <T>
	 * @param list
	 * @return
	 */
	static <T extends DrillDownUnit> int[] countOutputs(List<T> list) {
		
			
		// The list must be non-empty, and the array length comes from the first element. Any
		// output() of numOutputs() or more throws ArrayIndexOutOfBoundsException.
		int outputs[] = new int[ list.get(0).numOutputs() ];

		Iterator<T> iter = list.iterator();
		while (iter.hasNext())
			outputs[ iter.next().output() ]++;

		return outputs;

	}

	
	
	private int getMaxLineValue(List<TaskAndCount> data) throws SharedException {
		int max = 0;
		for (TaskAndCount tc : data) {
			Set<String> lines = parseLines(tc.getAttrVal(line_ind));
			for (String lineStr : lines) {
				int line = Integer.parseInt(lineStr);
				if (line > max)
					max = line;
			}
		}
		return max;
	}
	
}
