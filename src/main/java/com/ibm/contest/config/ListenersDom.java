/*
 * Holds a DOM document with a "listeners" root element whose "extension" elements describe
 * listeners through their attributes. The document is either parsed from a file or built from a
 * map of extension ids to attribute maps plus a classpath set, and writeXmlFile can save either
 * kind. The readers return the root's classpath attribute and each extension's attributes as
 * string maps: getListenersList keeps them in document order, and getListenersMap keys them by
 * their extensionId attribute. The map constructor writes an extensionId on every extension it
 * creates, so getListenersMap can read that id back.
 */
package com.ibm.contest.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ListenersDom {
	
	final private Document document;
	
	public static final String ROOT_ELEM_NAME = "listeners";
	public static final String ELEM_EXTENSION = "extension";
	
	public static final String ATT_CLASS = "class";
	public static final String ATT_CLASSPATH = "classpath";
	public static final String ATT_DEFERRABLE = "deferrable";
	public static final String ATT_TYPECOUNT = "typeCount";
	public static final String ATT_EXTENSIONID = "extensionId";
	
//	building an instance from a file
	public ListenersDom( File listenersFile) throws SAXException,
			ParserConfigurationException, IOException {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// setFeature throws ParserConfigurationException if the installed parser does not support
		// one of these features, so construction fails instead of parsing without them.
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Malformed XML throws SAXException, and a file that cannot be read throws IOException.
		this.document = factory.newDocumentBuilder().parse(listenersFile);
	}
	
	//stores currents document in a file
	public void writeXmlFile(File listenersFile) throws TransformerException {
		// Prepare the DOM document for writing
		final Source source = new DOMSource(document);
		// Prepare the output file
		final Result result = new StreamResult(listenersFile);
		// Write the DOM document to the file; a failure reaches the caller
		final Transformer xformer = TransformerFactory.newInstance()
				.newTransformer();
		xformer.setOutputProperty(OutputKeys.INDENT, "yes"); //pretty print
		xformer.transform(source, result);
	}
	
	//get classpath (entry delimiter is ';')
	String getClasspath(){
		// DOM getAttribute returns an empty string when the attribute is absent, for example when
		// the document was built from an empty classpath set.
		return document.getDocumentElement().getAttribute(ATT_CLASSPATH);
	}
	
	//get list of listener [ key is String:ElementName value is String:ElementValue ]
	List<HashMap<String,String>> getListenersList() {
		List<HashMap<String,String>> listenersList = new ArrayList<HashMap<String,String>>();
		String keyName;
		String keyValue;
		// getElementsByTagName searches every descendant in document order, not just the root's
		// direct children.
		final NodeList nodes = document.getElementsByTagName(ELEM_EXTENSION);
		
		for (int i=0; i<nodes.getLength(); i++){
			final NamedNodeMap namedNodeMap = nodes.item(i).getAttributes();
			final HashMap<String,String> map = new HashMap<String,String>();
			for (int j =0; j<namedNodeMap.getLength(); j++){
				keyName = namedNodeMap.item(j).getNodeName();
				keyValue = namedNodeMap.item(j).getNodeValue();
				// Attribute names are unique within one element, so no entry is overwritten inside
				// a single map.
				map.put(keyName, keyValue);
			}
			listenersList.add(map);			
		}
		return listenersList;
	}

	// gets extensions as a map < String:extension ID : HashMap <String:AttName , String:AttValue > >
	public Map<String, HashMap<String,String>> getListenersMap() throws MissingIDException {
		Map<String, HashMap<String,String>> idToAttMap = new HashMap<String, HashMap<String,String>>();
		final NodeList extensionNodes = document.getElementsByTagName(ELEM_EXTENSION);
		final int numExtensions = extensionNodes.getLength();
		
		String keyName;
		String keyValue;
		Node node;
		for (int i =0; i<numExtensions; i++){
			final NamedNodeMap namedNodeMap = extensionNodes.item(i).getAttributes();
			final HashMap<String,String> nameToValueMap = new HashMap<String,String>();
			for (int j =0; j< namedNodeMap.getLength(); j++){
				keyName = namedNodeMap.item(j).getNodeName();
				keyValue = namedNodeMap.item(j).getNodeValue();
				nameToValueMap.put(keyName, keyValue);
			}
			// The element's own extensionId is also kept in nameToValueMap, because every
			// attribute was copied above.
			node=namedNodeMap.getNamedItem(ATT_EXTENSIONID);
			// A single extension without an id aborts the whole call, so no partial map is
			// returned.
			if (node==null)
				throw new MissingIDException();
			// When two extensions share an id, the one later in the document replaces the earlier
			// one.
			idToAttMap.put(node.getNodeValue(), nameToValueMap);
		}
		return idToAttMap;
	}

	public static class MissingIDException extends Exception { }
	

//	builds a listeners document from the given extensions and classpath
	public ListenersDom(Map<String, HashMap<String,String>> idToAttMap,
			Set<String> classpath) throws ParserConfigurationException {
		// No feature settings are needed here, because nothing external is parsed.
		this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		final Element rootElement = document.createElement(ROOT_ELEM_NAME);
		document.appendChild(rootElement);
		
		//classpath
		Iterator<String> classpathIter=	classpath.iterator();
		// An empty set leaves the classpath attribute off entirely.
		if (classpathIter.hasNext()){
			final StringBuilder builder = new StringBuilder();
			// Puts the separator only between entries: {"a.jar", "b.jar"} gives "a.jar;b.jar". The
			// order follows the set's iteration order.
			while( true ){
				builder.append(classpathIter.next());
				if( ! classpathIter.hasNext()) break;
				builder.append(';');
			}
			rootElement.setAttribute(ATT_CLASSPATH, builder.toString());
		}

		Iterator<Entry<String, HashMap<String, String>>> idToAttIter = idToAttMap.entrySet().iterator();
		while (idToAttIter.hasNext()) {
			final Entry<String,HashMap<String,String>> entry = idToAttIter.next();
			final String idName = entry.getKey();
			final HashMap<String,String> attIdMap = entry.getValue();
			final Element extension = document.createElement(ELEM_EXTENSION);
			// The id is set before the map's attributes, so a map entry with the key extensionId
			// replaces it.
			extension.setAttribute(ATT_EXTENSIONID, idName);
			Set<Entry<String, String>> attIdEntrySet = attIdMap.entrySet();
			Iterator<Entry<String, String>> attIdIterator = attIdEntrySet
					.iterator();
			while (attIdIterator.hasNext()) {
				final Entry<String,String> attIdEntry = attIdIterator.next();
				extension.setAttribute(attIdEntry.getKey(), attIdEntry.getValue());
			}
			rootElement.appendChild(extension);
		}
	}
}
