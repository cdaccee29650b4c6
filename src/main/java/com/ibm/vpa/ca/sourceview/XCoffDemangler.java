package com.ibm.vpa.ca.sourceview;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Demangles XCOFF-style C++ names into a FunctionDefinition. The fields hold the parse state for
 * one name at a time, and clearOldData() resets them on every call, so one instance must not parse
 * two names at once.
 */
public class XCoffDemangler {

	private String funcName;
	private int pos = 0;
	private final List<String> templateParams = new ArrayList<String>();
	private final List<String> substitutions = new ArrayList<String>();
	private int nest = 0;
	/**
	 * Several codes deliberately map to the same operator text.
	 */
	private static final Hashtable<String, String> operHash = new Hashtable<String, String>();
	static {
		operHash.put("nw", "operator new");
		operHash.put("na", "operator new[]");
		operHash.put("vn", "operator new[]");
		operHash.put("dl", "operator delete");
		operHash.put("da", "operator delete[]");
		operHash.put("vd", "operator delete[]");
		operHash.put("ps", "operator +");
		operHash.put("ng", "operator -");
		operHash.put("ad", "operator &");
		operHash.put("de", "operator *");
		operHash.put("co", "operator ~");
		operHash.put("pl", "operator +");
		operHash.put("mi", "operator -");
		operHash.put("ml", "operator *");
		operHash.put("dv", "operator /");
		operHash.put("rm", "operator %");
		operHash.put("an", "operator &");
		operHash.put("or", "operator |");
		operHash.put("eo", "operator ^");
		operHash.put("aS", "operator =");
		operHash.put("as", "operator =");
		operHash.put("pL", "operator +=");
		operHash.put("apl", "operator +=");
		operHash.put("mI", "operator -=");
		operHash.put("ami", "operator -=");
		operHash.put("mL", "operator *=");
		operHash.put("amu", "operator *=");
		operHash.put("dV", "operator /=");
		operHash.put("adv", "operator /=");
		operHash.put("rM", "operator %=");
		operHash.put("aN", "operator &=");
		operHash.put("aad", "operator &=");
		operHash.put("oR", "operator |=");
		operHash.put("aor", "operator |=");
		operHash.put("eO", "operator ^=");
		operHash.put("ls", "operator <<");
		operHash.put("rs", "operator >>");
		operHash.put("lS", "operator <<=");
		operHash.put("rS", "operator >>=");
		operHash.put("eq", "operator ==");
		operHash.put("ne", "operator !=");
		operHash.put("lt", "operator <");
		operHash.put("gt", "operator >");
		operHash.put("le", "operator <=");
		operHash.put("ge", "operator >=");
		operHash.put("nt", "operator !");
		operHash.put("aa", "operator &&");
		operHash.put("oo", "operator ||");
		operHash.put("pp", "operator ++");
		operHash.put("mm", "operator --");
		operHash.put("cm", "operator ,");
		operHash.put("pm", "operator ->*");
		operHash.put("pt", "operator ->");
		operHash.put("cl", "operator ()");
		operHash.put("ix", "operator []");
		operHash.put("vc", "operator []");
		operHash.put("qu", "operator ?");
	}
	/**
	 * Group 1 is 2 or 3 characters between double underscores. Only a hit in operHash counts as an
	 * operator.
	 */
	private static final Pattern operPattern = Pattern.compile("__(.{2,3})__.*");
	/**
	 * Anchored at the start. Group 1 is the text after "__op" and any digits, up to the next "__".
	 */
	private static final Pattern userOperPattern = Pattern.compile("^__op(?:\\d+)?(.*?)__");
	/**
	 * The lazy group stops at the first "__" followed by digits, F, Q or H and a non-underscore.
	 * "foo__3BarFi" gives "foo", and pos then skips 3 + 2 characters.
	 */
	private static final Pattern functionNamePattern = Pattern.compile("^(\\w+?)__(?:\\d+|F|Q|H)[^_]");
	/**
	 * This must match the whole name; anything lacking such a marker is reported as a C function.
	 */
	private static final Pattern CPP_FUNCTION = Pattern.compile("^\\.?.*?__(?:\\d+|F|H|Q)[\\w\\d_]+$");
	/**
	 * currChar() returns this space once pos is past the end, so loops testing for a specific
	 * letter stop there instead of throwing. The return-type step skips over it.
	 */
	private static final char OoB = 0x20;//returned by currChar() past the end of the name


	public FunctionDefinition demangleFunctionName(String functionName, boolean isCSource) {
		/* OVERVIEW
		 * com.ibm.vpa.ca.sourceview.XCoffDemangler.demangleFunctionName(String functionName, boolean isCSource)
		 * 
		 * Definitions:
		 * functionName - is a full name of the function as it is in trace/mangled - for example .getComponentAt__7ContainerFiT1:int,int:Q2_3std33basic_string<wc,Q2_3std11char_traits<wc>,Q2_3std17allocator<wc>>
		 * 				- this can also be a const or static function as in:
		 * 				- .Get__Q2_6System10ObjectSpaceC5CRidl
		 * 				- .GetVCO__Q2_6System10ObjectSpaceC5CRidlR11ResourceElmntPFiT3Cb:int,ResourceElement &,int,bool
		 * 				- .operator_st__Q2_6System6RidlelFUiUi
		 * */
		funcName = functionName.charAt(0) != '.' ? functionName : functionName.substring(1);
		FunctionDefinition fd = new FunctionDefinition();
		// clear out the parsing data structures
		clearOldData();
		// Any runtime exception during parsing ends here. The result is then a C function carrying
		// the name exactly as passed in, leading '.' included. Running past the end inside a
		// parameter usually ends here through getQualifier's exception.
		try {
			demangleFunctionName_internal(fd);
		} catch (Exception e) {
			fd = new FunctionDefinition();
			fd.setFunctionName(functionName);
			fd.setCFunction(true);
		}
		return fd;
	}

	private void demangleFunctionName_internal(FunctionDefinition fd) {
		boolean handleClassName = true;
		boolean isCon = false;
		boolean isDes = false;
		boolean isReturnType = false;
		boolean special = false;
		// The loop runs once; break exits early and still reaches the trailing-suffix step.
		do {
			/********************************************************************/
			/******* Handle prefix and suffix                            ********/
			/******* If there is anything apart from spaces after the    ********/
			/******* suffix - handle it as a prefix or suffix!           ********/
			/********************************************************************/
			removePrefixSuffix(fd);

			/******** 1. Operator ********/
			if(isOperator(fd))
				special = true;

			/******** 3. User defined operator ********/
			if(isUserOperator(fd))
				special = true;

			/******** 4. Check for constructor ********/
			if(isConstructor()) {
				// For "__ct__3Foo" getXtorSize() is 4 + 2 = 6, leaving pos on "3Foo".
				pos += getXtorSize();
				isCon = true;
				special = true;
			}

			/******** 5. Check for destructor ********/
			if(isDestructor()) {
				pos += getXtorSize();
				isDes = true;
				special = true;
			}
			/********************************************************************/
			/******* Handling of special cases is done by now             *******/
			/******** check if we want to continue demangling C function ********/
			/********************************************************************/
			if( !special && !isCon && !isDes ) {
				if (!CPP_FUNCTION.matcher(funcName).matches()) {
				// this is probably C and therefore going to be demangled differently
					fd.setFunctionName(funcName);
					fd.setCFunction(true);
					return;
				}
			}

			/********************************************************************/
			/******* if it's not special, get the function name          ********/
			/********************************************************************/
			if( !special ) {
				Matcher functionMatcher = functionNamePattern.matcher(funcName);
				if( functionMatcher.find() ) {
					final String fn = functionMatcher.group(1);
					fd.setFunctionName(fn);
					pos += fn.length()+2; // 2 is for '__'
				} else {
					fd.setFunctionName(funcName);
					fd.setCFunction(true);
					return;
				}
			}

			/********************************************************************/
			/******* check for non function                              ********/
			/********************************************************************/
			if( currChar() == 'F' ) {
				pos++;
			} else {
				char c = currChar();
				while( !isEoS() ) {

					if( c == 'F' )
						break;
					if( c == '_' )
						break;

					if( handleClassName && Character.isDigit(currChar()) ) {
						int size = getDigits();
						// If the length prefix promises more characters than remain, parsing stops
						// with what fd already has.
						if( funcName.length()-pos < size )
							return;
						String name = funcName.substring(pos, pos+size);
						pos += size;

						/******* template ****/
						String template = parseTemplate();
						// Template arguments of the class must not count as back references for
						// the function's parameters.
						substitutions.clear();
						templateParams.clear();

						String className = name;
						if(template!=null) {
							className += template;
						}
						fd.setClassName(className);
						if( isCon )
							fd.setFunctionName((isDefaultConstructor() ? "default_" : "") + name);
						if( isDes )
							fd.setFunctionName( '~'  + (isDefaultDestructor() ? "default_" : "") + name);
						char ch = currChar();
						if( isEoS() )
							break;
						c = ch;
						continue;
					}
					c = funcName.charAt(pos++);
					switch (c) {
					case 'C':
						// C - const
						fd.setConst(true);
						break;
					case 'G':
						// 9system_maP18WSEmptyStateNodesP18WSEmptyStateNodes
						String typeName = getParamName();
						fd.setFunctionName(fd.getFunctionName()+'<'+typeName+(typeName.endsWith(">") ? " >" : ">"));
						break;

					// Function template arguments run up to '_'. Only this path sets isReturnType,
					// because a return type then follows the parameters.
					case 'H':
						/******** run on parameters until we reach _ ********/
						String param;
						List<String> params = new ArrayList<String>();
						String allParams = "";
						do {
							if(allParams.length()>0)
								allParams += ',';
							param = parseParameter(params);
							templateParams.clear();
							allParams += param;
						}while( currChar() != '_' );
						if( !isEoS() )
							c = funcName.charAt(pos++);
						fd.setFunctionName(fd.getFunctionName()+'<'+allParams+(allParams.endsWith(">") ? " >" : ">"));
						params.clear();

						// After template arguments, digits are no longer read as a class-name
						// length.
						handleClassName = false;
						isReturnType = true;
						break;

					case 'Q':
						// qualified name: __Q35_int13_lalala__4slim - it is very hard to tell if the this is a function_name or a class_name
						// we'll just assume it is a class_name, and leave the function_name to get resolved later on
						String clsName = parseQualifiedName();
						fd.setClassName(clsName);

						// The greedy pattern drops everything from the first '<' to the last '>'.
						// "std::vector<int>" leaves "vector" as the xtor name.
						clsName = clsName.replaceAll("<.*>", "");
						String fName = clsName.substring(clsName.lastIndexOf(':')+1);
						if( isCon )
							fd.setFunctionName((isDefaultConstructor() ? "default_" : "") + fName);
						if( isDes )
							fd.setFunctionName( '~'  + (isDefaultDestructor() ? "default_" : "") + fName);
						handleClassName = false;
						break;
					default:
						break;
					}
				}
			}
			if( isEoS() ) // there is no funcName__*** so just return the only className
				break;

			/******** skip the function marker ********/
			if( currChar() == 'F' )
				pos++;
			while( !isEoS() && currChar()!='_' ) {
				// 'N' is followed by two single digits: a repeat count and a 1-based index into
				// substitutions. "N21" adds substitutions[0] twice.
				if( currChar() == 'N' ) {
					pos++;
					int numTillRepeat = getDigits(1, false);
					int prevParam = getDigits(1, false)-1;
					String ref = substitutions.get( prevParam );
					for(int i =0; i<numTillRepeat; i++) {
						fd.addParam(ref);
						substitutions.add(ref);
					}
				}
				else {
					String param = parseParameter(substitutions);
					if( param != null ) {
						fd.addParam( param );
					}
					else { // treat as a C function and bail out
						fd.clearParamList();
						pos = funcName.length();
					}
				}
			}

			/******** return type ********/
			if (isReturnType && !isEoS()) {
				// This consumes the '_' that ended the parameter list.
				char c = funcName.charAt(pos++);
				while (c == OoB) {
					c = funcName.charAt(pos++);
				}
				fd.setReturnValue(parseParameter(new ArrayList<String>()));
			}
		}while(false);

		/********************************************************************/
		/***** Append the string after the end of the function, if       ****/
		/***** there still is something there. This could be the "for    ****/
		/***** internal use" data, used for nested functions name.       ****/
		/********************************************************************/
		if( !isEoS() ) {
			// Leftover text goes in front of any suffix already taken off after '@'.
			String suffix = fd.getSuffix();
			fd.setSuffix(funcName.substring(pos)+(suffix!=null?suffix:""));
		}
	}

	private boolean isUserOperator(FunctionDefinition fd) {
		Matcher opMatch = userOperPattern.matcher(funcName);
		if( opMatch.find() ) {
			String opName = opMatch.group(1);
			// This skips "__op" so a primitive type code can be read. pos is then reset to the
			// match end in either case.
			pos += 4;
			String t = getPrimitiveTypeParam();
			if( t != null )
				fd.setFunctionName("operator "+t);
			else
				fd.setFunctionName("operator "+opName);
			pos = opMatch.end();
			return true;
		}
		return false;
	}

	private boolean isOperator(FunctionDefinition fd) {
		Matcher opMatch = operPattern.matcher(funcName);
		// it might be one of the predefined ones
		if( opMatch.find() && operHash.get(opMatch.group(1))!=null) {
			pos += 4 + opMatch.group(1).length(); // the 4 is for the leading and trailing '__'
			fd.setFunctionName(operHash.get(opMatch.group(1)));
			return true;
		}
		return false;
	}

	/**
	 * Remove the prefix and suffix from the function name.
	 *
	 * @param fd receives the prefix and suffix
	 */
	private void removePrefixSuffix(FunctionDefinition fd) {
		// $: everything up to and including it is a prefix
		// @...@ at the start: a prefix
		// @: a suffix itself, to the end of the function name
		int index = funcName.indexOf('$');
		if( index != -1 ) {
			fd.setPrefix(funcName.substring(0, index+1));
			funcName = funcName.substring(index+1);
		}
		// An empty name here throws and lands in the caller's catch.
		if( funcName.charAt(0) == '@' ) {
			index = funcName.indexOf('@',1);
			if( index != -1 ) {
				fd.setPrefix(funcName.substring(0, index+1));
				funcName = funcName.substring(index+1);
			}
		}
		index = funcName.indexOf('@');
		if( index != -1 ) {
			fd.setSuffix(funcName.substring(index));
			funcName = funcName.substring(0, index);
		}
	}

	private final boolean isDefaultConstructor() {
		return funcName.startsWith("__dftct__") || funcName.startsWith("__dftbct__");
	}

	private final boolean isConstructor() {
		return funcName.startsWith("__ct__") || isDefaultConstructor();
	}

	private final boolean isDefaultDestructor() {
		return funcName.startsWith("__dftdt__") || funcName.startsWith("__dftbdt__");
	}

	private final boolean isDestructor() {
		return funcName.startsWith("__dt__") || isDefaultDestructor();
	}

	/**
	 * Returns the size of the constructor/destructor prefix.
	 * @return length up to and including the second "__"
	 */
	private int getXtorSize() {
		return funcName.indexOf("__", 2) + 2;
	}

	private final char currChar() {
		return isEoS() ? OoB : funcName.charAt(pos);
	}

	private final char nextChar() {
		return seek(pos + 1);
	}

	private final char seek(int i) {
		pos += i;
		return currChar();
	}

	private final char setPosition(int p) {
		pos = p;
		return currChar();
	}

	private final boolean isEoS() {
		return pos >= funcName.length();
	}

	private String parseTemplate() {
		if( isEoS() )
			return null;
		char c = currChar();
		if( c!='X' && c!='Y' )
			return null;
		pos++;
		String s = "";
		while( currChar()== 'T' ) {
			// if length is not zero, append ", " - else it's the first one.
			if( s.length() != 0 )
				s += ", ";
			pos++;
			s += parseParameter(new ArrayList<String>());
		}
		while( currChar() == 'S' ) {
			if( s.length() != 0 )
				s += ", ";
			pos++;
			if( currChar() == 'P' ) {
				pos++;
				int numParams = getDigits();
				s += Integer.toString(numParams);
			}
		}

		// Y marks a const template.
		String constPart = (c=='Y'?"const ":"")+s;

		if( constPart != null )
			constPart= '<'+constPart;
		if( currChar() != '_' ) {
			nest++;
			constPart = constPart + parseTemplate();
		}

		pos++;
		// Nested templates close with "> " so that the outer ">" never forms ">>".
		if( nest != 0 ) {
			nest--;
			return constPart+'>'+' ';
		}
		else
			return constPart+(constPart.endsWith(">") ? " >" : ">");
	}

	private void clearOldData() {
		pos = 0;
		templateParams.clear();
		substitutions.clear();
		nest = 0;
	}

	/**
	 * Every parsed type is appended to p, so later 'T' back references index into it.
	 */
	private final String parseParameter(List<String> p) {
		String param = getParamName();
		if( param != null && param.length() > 0 ) {
			p.add(param);
			return param;
		}

		if( Character.isDigit(currChar()) ) {
			int size = getDigits();
			// substring reads pos before the += runs, so this takes exactly size characters.
			String type = funcName.substring(pos, pos+=size);
			p.add(type);
			return type;
		}

		switch ( currChar() ) {
		case 'F': case 'M': case 'p': case 'H': case 'G': case 'O':
			// next char is what matters
			pos++;
			return parseParameter(p);
		case 'Q': {
			pos++;
			String qName = parseQualifiedName();
			p.add(qName);
			return qName;
		}
		case 'P': case 'R': {
			String tail = "";
			while( currChar() == 'P' || currChar() == 'R' ) {
				// Markers are prepended, so the last one read ends up leftmost. "PRi" gives
				// "int&*".
				tail = ( (funcName.charAt(pos++) == 'P') ? '*' : '&') + tail;
				// a qualifier may follow the pointer/reference
				String q = getQualifier();
				if( q.length() > 0 ) {
					// A qualifier not followed by another P/R is stepped back over by one
					// character so getParamName reads it. "PCi" gives "const int*".
					if( currChar() != 'P' && currChar() != 'R' ) {
						pos--;
					}
					else
						tail = ' ' + q.trim() + tail;
				}
			}
			// now we can have a Q, functionname or a type - call a function to parser that
			String s = getParamName();
			// the rule of thumb for building a_param_name is: somethingA(*)B() ==> Acomplicated_param_nameB
			if( tail.equals("*") && s.contains("(*)") ) {
				p.add(s);
				return s;
			}
			int index = s.indexOf('[');
			if( index != -1 ) { // xF8a12daec-src_ReportFileStorageKeeper__IDRS4_17ReportStorageModelPCUi_i (ReportFileStorageKeeper::[0], ReportStorageModel*, const unsigned int []) [with java_long = int]
				// Pointer to array: "int[4]" with tail "*" becomes "int(*)[4]".
				p.add(s.substring(0, index)+'('+tail+')'+s.substring(index));
				return p.get(p.size()-1);
			}
			p.add(s+tail);
			return s+tail;
		}

		case 'S': {
			pos++;
			char c = currChar();
			while( !Character.isDigit(c) ) {
				String tmp = getPrimitiveTypeParam();
				if( tmp != null )
					return tmp;
				pos++;
			}
			return Integer.toString(getDigits());
		}

		case 'b': case 'i': case 'r': case 'l': case 'd':
		case 'v': case 'f': case 'c': case 'x': case 's':
		case 'w': case 'U': {
			String tmp = getPrimitiveTypeParam();
			p.add(tmp);
			return tmp;
		}

		case 'T': {
			pos++;
			// The index is 1-based, one digit unless a multi-digit run ends in '_'. "T1" repeats
			// p[0]; "T12_" repeats p[11].
			int idx =  getDigits(Integer.MAX_VALUE, true) - 1;
			p.add(p.get(idx));
			return p.get(idx);
		}
		case 't': {
			pos++;
			return parseTemplateParam();
		}
		default:
			break;
		}

		String tmp = getPrimitiveTypeParam();
		p.add(tmp);
		return tmp;
	}

	/**
	 * Reads a count, an optional '_' and that many names joined by "::". "Q2_3std6vector" gives
	 * "std::vector". Outer substitutions are restored before returning.
	 */
	private String parseQualifiedName() {
		//__4ChipI4CBitP3DIE
		ArrayList<String> list = new ArrayList<String>(substitutions); // back up substitutions (we'll need them after removing the nesting)
		substitutions.clear(); // making room for the nested one
		int numOfNestedNames = getDigits()-1;
		StringBuffer s = new StringBuffer();
		if( currChar() == '_' ) // real qualified name
			pos++;
		while( numOfNestedNames >= 0 ) {
			if( currChar() == 'K' ) {
				// this follows Qualified-name rule for K. For a normal class name - keep parsing the name (substitutions is set for that internally)
				pos++;
				// 'K' takes one digit as a 0-based index into the substitutions of this qualified
				// name.
				char c = funcName.charAt(pos++);
				int ndx = Integer.parseInt(""+c);
				s.append(substitutions.get(ndx));
			}
			else
				s.append(getParamName());
			if( numOfNestedNames!=0 ) // not the last one
				s.append("::");
			numOfNestedNames--;
		}
		substitutions.clear();
		substitutions.addAll(list);
		return s.toString();
	}

	private String getPrimitiveTypeParam() {
		String type = "";
		switch( currChar() ) {
		case 'b' :
			pos++;
			return "bool";
		case 'i' :
			pos++;
			return "int";
		case 'r' :
			pos++;
			return "long double";
		case 'l' :
			pos++;
			return "long";
		case 'd' :
			pos++;
			return "double";
		case 'v' :
			pos++;
			return "void";
		case 'f' :
			pos++;
			return "float";
		case 'c' :
			pos++;
			return "char";
		case 'x' :
			pos++;
			return "long long";
		case 's' :
			pos++;
			return "short";
		case 'U' :
			pos++;
			type = "unsigned ";
			type += getPrimitiveTypeParam();
			return type;
		case 'w' :
			pos++;
			return "wchar_t";
		case 'S' :
			pos++;
			type = "signed ";
			type += getPrimitiveTypeParam();
			return type;
		}
		return null;
	}

	/*
	 * Function for parsing param name/function name
	 */
	private final String getParamName() {
		// Order matters: first a plain primitive, then qualifiers plus a primitive, then B/A/Q/F,
		// and otherwise a length-prefixed name.
		String base = getPrimitiveTypeParam();
		if( base!=null )
			return base;

		String prefix = "";
		if( !Character.isDigit( currChar() ) ) {
			prefix += getQualifier();
			base = getPrimitiveTypeParam();
			if( base != null ) // base can have a qualifier before
				return prefix + base;
		}

		boolean isBRef = false;
		int length = 0;
		switch( currChar() ) {
		// length stays 0 on this path, so B always reads templateParams[0], the newest entry added
		// by parseTemplateParam.
		case 'B' :
			pos++;
			isBRef = true;
			break;
		case 'A' :
			// "A4_i" gives "int[4]". A missing '_' throws, ending in the caller's catch.
			pos++;
			int arrSize = getDigits();
			if( currChar() == '_' ) {
				pos++;
				String innerType = getParamName();
				prefix = prefix + innerType + '[' + arrSize + ']';
			}
			else
				throw new RuntimeException("Unexpected char: " + currChar() + " instead of '_'");
			break;
		case 'Q' :
			pos++;
			prefix = prefix+parseQualifiedName();
			break;
		case 'F' :
			// pointer to function
			pos++;
			prefix = prefix+parsePointerToFunction();
			break;
		default : {
			length =  getDigits();
			break;
		}
		}

		String param = "";
		if( isBRef )
			param = prefix + templateParams.get(length);
		else {
			// With no digits, length is 0 and only the prefix is returned.
			param = prefix + funcName.substring(pos, pos+=length);
		}
		if( !isEoS() && (currChar() == 'Y' || currChar()=='X'))
			param = param + parseTemplate();

		return param;
	}

	/**
	 * Parameters run up to '_', then the return type follows. "FiPc_v" gives "void(*)(int,
	 * char*)".
	 */
	private String parsePointerToFunction() {
		List<String> params = new ArrayList<String>();
		StringBuffer s = new StringBuffer();
		while( currChar() != '_' ) {
			if( s.length() != 0 )
				s.append(", ");
			s.append(parseParameter(params));
		}

		pos++; // "_"
		String returnVal = parseParameter(params);
		params.clear();

		String tmp = "";
		tmp += returnVal + "(*)(";
		tmp += s;
		tmp += ')';
		return tmp;
	}

	private final String getQualifier() {
		String ret = "";
		while( !isEoS() ) {
			char c = currChar();
			switch( c ) {
			case 'C':
				ret += "const ";
				break;
			case 'V': {
				ret += "volatile ";
				break;
			}
			case 'u': {
				ret += "restrict ";
				break;
			}
			default :
				return ret;
			}
			pos++;
		}
		// Reached only at end of string.
		throw new RuntimeException("Internal error in getQualifier");
	}

	private final String parseTemplateParam() {
		//t1Pt1t1Pt1t2TiP!!Lti_d._1Scs__i
		String base = getParamName();

		// get the digits to know how much to read
		int i = getDigits();
		if( i != 0 ) {
			while( i-->0 ) {
				if( funcName.charAt(++pos) == 't' ) {
					pos++;
					base = base + '<' + parseTemplateParam() + ((nest++)!=0?" ":"") + '>';
				}
				else
					base = base + '<' + parseTemplateParam() + ((nest++)!=0?" ":"") + '>';
				if( i > 0 ) // more still to come
					base = base + ',';
			}
		}
		// Inserted at the front so 'B' references get the most recent one.
		templateParams.add(0, base);
		return base;
	}

	private final int getDigits() {
		return getDigits(Integer.MAX_VALUE, false);
	}

	/**
	 * Reads at most maxDigits digits and returns 0 if there are none. With checkTerminator, a
	 * multi-digit run must end in '_', which is consumed. Otherwise only the first digit counts:
	 * "12_" gives 12, "12x" gives 1.
	 */
	private final int getDigits(int maxDigits, boolean checkTerminator) {
		int pos1 = pos;
		while( pos < funcName.length() && Character.isDigit(funcName.charAt(pos)) && (pos - pos1) < maxDigits )
			pos++;
		if( checkTerminator && pos > pos1+1 ) {
			if( pos < funcName.length() && funcName.charAt(pos) == '_' ) {
				pos++;
				// the terminating '_' is not part of the number
				return Integer.parseInt(funcName.substring(pos1, pos-1));
			}
			else {
				pos = pos1+1;
			}
		}
		if( pos1 != pos )
			return Integer.parseInt(funcName.substring(pos1, pos));
		return 0;
	}

	/**
	 * Prints a running index and the demangled result for each non-empty line of the file named by
	 * args[0].
	 */
	public static void main( String[] args )
	{
		XCoffDemangler jd = new XCoffDemangler();
		BufferedReader br = null;
		try {
			br = new BufferedReader( new FileReader(new File(args[0])) );
		} catch (FileNotFoundException e) {
			System.err.println("file not found: " + e.getMessage());
			return;
		}
		int i = 0;
		String line = null;
		try {
			while( (line = br.readLine()) != null ) {
				if( line.length()==0 )
					continue;
				System.out.println((i++)+" - "+jd.demangleFunctionName(line, false));
			}
		} catch (IOException e) {
		} finally {
			try { br.close(); } catch (IOException e) {}
		}
	}

}
