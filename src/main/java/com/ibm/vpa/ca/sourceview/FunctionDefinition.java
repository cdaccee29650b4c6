/*
 * Describes one function signature found in source: its name, optional class qualifier, parameter
 * and template type lists, const flag, source Location and optional prefix, return value and
 * suffix text. Callers build it through the constructors and add/set methods, then toString
 * renders a signature string such as Foo::bar<T>(int, char*) const. equals treats two non-C
 * definitions as equal when name, class, const flag and parameter lists match, with a leading void
 * parameter ignored. If either side is a C function, only name and const are compared.
 */
package com.ibm.vpa.ca.sourceview;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Objects;

public class FunctionDefinition {

	public FunctionDefinition() {
		super();
	}

	/**
	 * Primary constructor that the other three delegate to; the shorter forms pass false for cons,
	 * null for className, or both.
	 */
	public FunctionDefinition(Location location, boolean cons, String functionName, String className) {
		super();
		this.functionName = functionName;
		this.className = className;
		this.location = location;
		this.cons = cons;
	}

	public FunctionDefinition(Location location, String functionName) {
		this(location, false, functionName, null);
	}
	
	public FunctionDefinition(Location location, String functionName, String className) {
		this(location, false, functionName, className);
	}

	public FunctionDefinition (Location location, boolean cons, String functionName){
		this(location, cons, functionName, null);
	}
	
	public void addParam(String param){
		params.add(param);
	}
	
	public void addParams(String paramList[]){
		for(String param:paramList){
			params.add(param);
		}
	}
	public void addTemplateType (String templateType){
		templates.add(templateType);
	}

	/**
	 * Empties the template types as well as the parameters.
	 */
	public void clearParamList(){
		params.clear();
		templates.clear();
	}
	
	/**
	 * Returns the live list, so additions through it change this definition and its equals and
	 * toString results.
	 */
	public LinkedList<String> getDefinitionParameters(){
		return params;
	}

	public LinkedList<String> getTemplateTypes(){
		return templates;
	}
	public boolean isConst(){
		return cons;
	}

	public void setConst(boolean cons){
		this.cons = cons;
	}

	public String getClassName(){
		return className;
	}
	
	public void setClassName(String className){
		this.className = className;
	}
	
	public Location getLocation(){
		return location;
	}
	public String getFunctionName(){
		return functionName;
	}

	public void setFunctionName(String functionName){
		this.functionName = functionName;
	}
	
	
	public void setLocation(Location location){
		this.location = location;
	}
	
	public boolean isCFunction() {
		return isCFunction;
	}

	public void setCFunction(boolean isCFunction) {
		this.isCFunction = isCFunction;
	}
	

	public final void setReturnValue(String returnValue) {
		this.returnValue = returnValue;
	}

	public final void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public final String getSuffix() {
		return suffix;
	}

	public final void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	@Override
	public String toString(){
		// Pieces are appended in a fixed order: prefix, return value plus a space, Class::, name,
		// <templates>, (params) unless a C function, " const", suffix. Prefix and suffix get no
		// separator, so any spacing must be in their own text.
		StringBuffer buffer = new StringBuffer();
		if (prefix != null)
			buffer.append(prefix);
		if (returnValue != null) {
			buffer.append(returnValue);
			buffer.append(' ');
		}
		// An empty class name is treated like null, so no leading "::" is printed.
		if (className != null && className.length() != 0){
			buffer.append(className);
			buffer.append("::");
		}
		buffer.append(functionName);
		buffer.append(getTemplateTypesString());
		// C functions render without parentheses, so a C function named main prints as just main.
		if (!isCFunction) {
			buffer.append('(');
			buffer.append(getParametersString());
			buffer.append(')');
		}
		if (isConst()){
			buffer.append(" const");
		}
		if (suffix != null)
			buffer.append(suffix);
		return buffer.toString();
	}

	private final String getParametersString(){
		if (params == null || params.size() == 0)
			return "";
		// A sole void parameter prints as empty, so f(void) renders as f().
		if (params.size() == 1 && params.get(0).equals("void"))
			return "";
		StringBuffer buffer = new StringBuffer();
		// Appends every element but the last followed by ", ", then the last one; for example
		// [int, char*] gives "int, char*".
		for (int i = 0; i < params.size()-1; i++) {
			buffer.append(params.get(i));
			buffer.append(", ");
		}
		buffer.append(params.getLast());
		return buffer.toString();
	}

	private final String getTemplateTypesString() {
		if (templates == null || templates.size() == 0)
			return "";
		StringBuffer buffer = new StringBuffer();
		buffer.append('<');
		for (int i = 0; i < templates.size()-1; i++) {
			buffer.append(templates.get(i));
			buffer.append(", ");
		}
		buffer.append(templates.getLast());
		buffer.append('>');
		return buffer.toString();
	}

	@Override
	public boolean equals(Object obj) {
		FunctionDefinition def = null;
		if (obj instanceof FunctionDefinition)
			def = (FunctionDefinition) obj;
		else
			return false;

		// The full comparison runs only when neither side is a C function; otherwise class names
		// and parameters are ignored.
		if (!isCFunction && !def.isCFunction()) {

			// if only one of the two class names is null return false
			if ((this.className != null && def.getClassName() == null) 
					|| (this.className == null && def.getClassName() != null)) {
				return false;
			}
			// Reaching here means both class names are null or both non-null, so
			// className.compareTo is only reached with two non-null names.
			return (functionName.compareTo(def.getFunctionName()) == 0)
					&& ((this.className == null && def.getClassName() == null) 
							|| (className.compareTo(def.getClassName()) == 0))
							&& (cons == def.isConst()) && paramListEqual(def);
		} else {
			return functionName.compareTo(def.getFunctionName()) == 0 && cons == def.isConst();
		}		
	}

	/**
	 * Only name and const, which every comparison above takes in, so equal definitions hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(functionName, cons);
	}

	boolean paramListEqual(FunctionDefinition funcDef) {
		/*
		 * A function defined with (void) is the same as a function defined
		 * without any arguments
		 */
		boolean skipFirst1 = false;
		boolean skipFirst2 = false;
		// Only the first element is checked for void; for example [void] against [] gives adjusted
		// sizes 0 and 0, and the method returns true.
		if (params.size() > 0 && params.getFirst().compareTo("void") == 0)
			skipFirst1 = true;

		if (funcDef.getDefinitionParameters().size() > 0
				&& funcDef.getDefinitionParameters().getFirst().compareTo("void") == 0)
			skipFirst2 = true;

		if ((params.size() - (skipFirst1 ? 1 : 0)) != (funcDef
				.getDefinitionParameters().size() - (skipFirst2 ? 1 : 0)))
			return false;

		ListIterator<String> it1 = params.listIterator(skipFirst1?1:0);
		ListIterator<String> it2 = funcDef.getDefinitionParameters().listIterator(skipFirst2?1:0);

		String s1 = null;
		String s2 = null;

		// Sizes already match after skipping, so both iterators run out together and each pair
		// must match exactly.
		while (it1.hasNext() && it2.hasNext()) {
			s1 = it1.next();
			s2 = it2.next();

			if (s1.compareTo(s2) != 0)
				return false;
		}

		return true;
	}

	private boolean isCFunction = false;
	private String className = null;
	private String functionName;
	private final LinkedList<String> params = new LinkedList<String>();
	private final LinkedList<String> templates = new LinkedList<String>();
	private Location location;
	private boolean cons = false;
	private String returnValue = null;
	private String prefix;
	private String suffix;
}
