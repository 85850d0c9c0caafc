package com.ralsadex.gmdoc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Fills a text template with documentation gathered from a project XML file, its script files and
 * its object files.
 */
public class GMDoc {

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// FILE MANIPULATION

	private StringBuilder loadFileToStringBuilder(String path) {
		// Reads the whole file and rejoins lines with the platform separator, so a missing final
		// line break is added. On a read error it prints a message and returns what was read so
		// far, possibly nothing.
		StringBuilder sb = new StringBuilder();

		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line = reader.readLine();
			while (line != null) {
				sb.append(line).append(System.lineSeparator());
				line = reader.readLine();
			}
		} catch (Exception e) {
			System.out.println("An error occured while reading file " + path);
		}

		return sb;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// GMDOC
	
	public class Constants {
		/**
		 * Node names. The delimiter is prepended when searching, e.g. "@" + "param".
		 */
		public static final String NODE_BRIEF = "brief";
		public static final String NODE_PARAMETER = "param";
		public static final String NODE_RETURN_VALUE = "return";
		public static final String NODE_NOTE = "note";
		public static final String NODE_REFERENCE = "see";
	}

	/**
	 * Writes documentation using templates to another file.
	 *
	 * @param pathIn - path of the project file
	 * @param scriptsFolder - name of the folder which contains all scripts
	 * @param objectsFolder - name of the folder which contains all objects
	 * @param pathTemplate - path of the documentation template
	 * @param pathOut - path to save the documentation to
	 * @param title - documentation title
	 * @param author - documentation author
	 * @param date - date of creation
	 * @param delimiter - delimiter used to define documented nodes
	 * @return true if documentation has been successfully saved
	 */
	public boolean document(String pathIn, String scriptsFolder, String objectsFolder, String pathTemplate,
	                        String pathOut, String title, String author, String date, String delimiter) {
		// path of the project folder, up to the last '\' or this system's separator
		String projectFolder = pathIn.substring(0, Math.max(pathIn.lastIndexOf("\\"), pathIn.lastIndexOf(File.separator)) + 1);

		// Output stream used to write documentation into a file
		BufferedWriter writer;
		// Documentation template
		StringBuilder template;
		// Template for a single variable defined in an object
		String variableTemplate = "";
		// Template for a single parameter used by a function or script
		String parameterTemplate = "";
		// Template for a single reference used by a function or script
		String referenceTemplate = "";
		
		// Linked list of positions (indices) where object documentation is inserted
		LinkedList<Integer> objDocIndices;
		// Linked list of object templates
		LinkedList<String> objDocTemplates;
		
		// Linked list of positions (indices) where script documentation is inserted
		LinkedList<Integer> scrDocIndices;
		// Linked list of script templates
		LinkedList<String> scrDocTemplates;

		int startIndex, endIndex;

		////////////////////////////////////////////////////////////////////////////////////////////
		// Load documentation template
		System.out.print("Loading documentation template \"" + pathTemplate + "\" ... ");

		template = loadFileToStringBuilder(pathTemplate);
		// The loader yields an empty builder on a read failure, so an empty template file is
		// rejected the same way.
		if (template.length() == 0) {
			System.out.println("an error occured while reading the file.");
			return false;
		} else {
			System.out.println("done.");
		}

		////////////////////////////////////////////////////////////////////////////////////////////
		// Extracting variable template from documentation template

		// Find opening tag of a variable template
		startIndex = template.indexOf("<gmdoc::variable>");

		// If variable template was found
		if (startIndex != -1) {
			// Find closing tag of the template
			endIndex = template.indexOf("</gmdoc::variable>");

			// If the closing tag was found
			if (endIndex != -1) {
				// Copy content of the template for later use
				variableTemplate = template.substring(startIndex + "<gmdoc::variable>".length(), endIndex);
				// Remove the template from the code
				template.delete(startIndex, endIndex + "</gmdoc::variable>".length());

				System.out.println("Variable template loaded.");
			} else {
				System.out.println("Wrong variable template format. Closing tag was not found.");
				return false;
			}
		} else {
			// A missing sub-template is not an error; the matching placeholder then expands to
			// nothing.
			System.out.println("Variable template was not found.");
		}
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// Extracting parameter template from documentation template
		
		// Find opening tag of a parameter template
		startIndex = template.indexOf("<gmdoc::parameter>");
		
		// If parameter template was found
		if (startIndex != -1) {
			// Find closing tag of the template
			endIndex = template.indexOf("</gmdoc::parameter>");
			
			// If the closing tag was found
			if (endIndex != -1) {
				// Copy content of the template for later use
				parameterTemplate = template.substring(startIndex + "<gmdoc::parameter>".length(), endIndex);
				// Remove the template from the code
				template.delete(startIndex, endIndex + "</gmdoc::parameter>".length());

				System.out.println("Parameter template loaded.");
			} else {
				System.out.println("Wrong parameter template format. Closing tag was not found.");
				return false;
			}
		} else {
			System.out.println("Parameter template was not found.");
		}
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// Extracting reference template from documentation template
		
		// Find opening tag of a reference template
		startIndex = template.indexOf("<gmdoc::reference>");
		
		// If reference template was found
		if (startIndex != -1) {
			// Find closing tag of the template
			endIndex = template.indexOf("</gmdoc::reference>");
			
			// If the closing tag was found
			if (endIndex != -1) {
				// Copy content of the template for later use
				referenceTemplate = template.substring(startIndex + "<gmdoc::reference>".length(), endIndex);
				// Remove the template from the code
				template.delete(startIndex, endIndex + "</gmdoc::reference>".length());

				System.out.println("Reference template loaded.");
			} else {
				System.out.println("Wrong reference template format. Closing tag was not found.");
				return false;
			}
		} else {
			System.out.println("Reference template was not found.");
		}
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// Parsing templates

		objDocIndices = new LinkedList<>();
		// The index and template lists are parallel: entry i of one belongs to entry i of the
		// other.
		objDocTemplates = new LinkedList<>();
		scrDocIndices = new LinkedList<>();
		scrDocTemplates = new LinkedList<>();

		// Variable, parameter and reference templates are already cut out at this point. They
		// never reach the output and do not affect the indices recorded here.
		System.out.println("Looking for object and script templates...");
		// Each block is deleted once recorded, so its start index is exactly where generated text
		// will be inserted. Later indices are measured in the already shortened template.
		while (true) {
			int objStart = template.indexOf("<gmdoc::object>");
			int scrStart = template.indexOf("<gmdoc::script>");

			int start;
			int end;

			// Taking the earlier of the two opening tags keeps each index list ascending in
			// document order, which the index shifting during insertion relies on.
			if (objStart != -1 && scrStart != -1) {
				if (objStart < scrStart) {
					start = objStart;
					end = template.indexOf("</gmdoc::object>");
				} else {
					start = scrStart;
					end = template.indexOf("</gmdoc::script>");
				}
			} else {
				if (objStart != -1) {
					start = objStart;
					end = template.indexOf("</gmdoc::object>");
				} else if (scrStart != -1) {
					start = scrStart;
					end = template.indexOf("</gmdoc::script>");
				} else {
					break;
				}
			}

			if (start != -1) {
				if (end != -1) {
					// An object tag and a script tag cannot start at the same index, so this test
					// tells the two kinds apart.
					if (start == objStart) {
						objDocIndices.add(start);
						objDocTemplates.add(template.substring(start + "<gmdoc::object>".length(), end));
					} else {
						if (start == scrStart) {
							scrDocIndices.add(start);
							scrDocTemplates.add(template.substring(start + "<gmdoc::script>".length(), end));
						}
					}
				} else {
					System.out.println("Wrong " + (start == objStart ? "object" : "script") + " template format. Could not find closing tag.");
					return false;
				}
			}

			// Both kinds of block are removed using the script closing tag's length. This works
			// only because "</gmdoc::object>" and "</gmdoc::script>" are both 16 characters, so
			// renaming either tag must keep the two lengths equal.
			template.delete(start, end + "</gmdoc::script>".length());
		}

		System.out.println("Object templates found: " + objDocTemplates.size());
		System.out.println("Script templates found: " + scrDocTemplates.size());

		////////////////////////////////////////////////////////////////////////////////////////////
		// Reading project file

		System.out.print("Loading project file \"" + pathIn + "\" ... ");

		// The project file is closed when reading and writing end, on success or error.
		try (FileReader projectReader = new FileReader(pathIn)) {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// External entities are disabled, so the project file cannot pull in other files while
			// being parsed.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLEventReader eventReader = inputFactory.createXMLEventReader(projectReader);

			System.out.println("done.");
			System.out.println("Writing documentation for...");

			String nodeName;
			XMLEvent event;
			Characters chars;
			StartElement startElement;
			EndElement endElement;
			StringBuilder sb = new StringBuilder();
			Attribute attribute;

			// Depth inside a scripts folder
			int scriptsFolderDepth = -1;
			// Depth inside an object folder
			int objectsFolderDepth = -1;
			// Whether the reader is between <script></script> tags
			boolean isScriptName = false;
			// Whether the reader is between <object></object> tags
			boolean isObjectName = false;

			while (eventReader.hasNext()) {
				event = eventReader.nextEvent();

				switch (event.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						startElement = event.asStartElement();
						attribute = startElement.getAttributeByName(new QName("name"));

						// -1 means no folder with the selected name has been opened. Any value of
						// zero or more, for scripts or objects, lets the matching handler below
						// document entries.
						if (scriptsFolderDepth >= 0) {
							scriptsFolderDepth++;
						}

						if (objectsFolderDepth >= 0) {
							objectsFolderDepth++;
						}

						nodeName = startElement.getName().getLocalPart();

						switch (nodeName) {
							case "scripts":
								// A folder without a name attribute never matches.
								if (attribute != null && attribute.getValue().equals(scriptsFolder)) {
									scriptsFolderDepth = 0;
								}

								break;

							case "script":
								isScriptName = true;
								break;

							case "objects":
								if (attribute != null && attribute.getValue().equals(objectsFolder)) {
									objectsFolderDepth = 0;
								}

								break;

							case "object":
								isObjectName = true;
								break;
						}

						break;

					case XMLStreamConstants.END_ELEMENT:
						endElement = event.asEndElement();
						nodeName = endElement.getName().getLocalPart();

						// Every closing tag inside the chosen folder goes one level up, mirroring the
						// opening tags, so the depth falls back to -1 at the folder's own closing tag.
						if (scriptsFolderDepth >= 0) {
							scriptsFolderDepth--;
						}

						if (objectsFolderDepth >= 0) {
							objectsFolderDepth--;
						}

						switch (nodeName) {
							case "script":
								if (isScriptName && scriptsFolderDepth >= 0) {
									// The text of a script element is a path relative to the
									// project folder and is used as is, while object names get
									// ".object.gmx" appended. Only its '\' separators become this
									// system's.
									String scriptPath = projectFolder + sb.toString().replace('\\', File.separatorChar);
									LinkedList<ScriptDoc> scriptDocs = gatherScriptDocumentations(scriptPath, delimiter);

									// If the script has some documentation
									for (ScriptDoc scriptDoc : scriptDocs) {
										if (!scriptDoc.isEmpty()) {
											// For each documentation template
											for (int i = 0; i < scrDocTemplates.size(); i++) {
												// the template application returns the finished documentation
												String documentation = scriptDoc.write(scrDocTemplates.get(i), parameterTemplate, referenceTemplate);

												// write the documentation
												template.insert(scrDocIndices.get(i), documentation);

												// compute documentation length
												int length = documentation.length();

												// increase next indices
												for (int j = i + 1; j < scrDocIndices.size(); j++) {
													// Indices stay ascending, so only later script
													// placeholders move. Example: inserting 120
													// characters at 50 moves a script placeholder at 80
													// to 200. Index i itself becomes 170, so the next
													// script is written after this one, keeping project
													// order.
													scrDocIndices.set(j, scrDocIndices.get(j) + length);
												}

												// increase object indices
												for (int j = 0; j < objDocIndices.size(); j++) {
													// Compares against index i before it is moved at the
													// end of this pass. Moving it first would leave
													// object placeholders in the old..new range
													// unshifted. An object placeholder at the same
													// position is also shifted, so it ends up after the
													// inserted script text.
													if (objDocIndices.get(j) >= scrDocIndices.get(i)) {
														objDocIndices.set(j, objDocIndices.get(j) + length);
													}
												}

												// increase this index
												scrDocIndices.set(i, scrDocIndices.get(i) + length);

											}
										}
									}
								}

								isScriptName = false;
								// Cleared even when the script was not documented, so names never
								// run together.
								sb.delete(0, sb.length());
								break;

							case "object":
								if (isObjectName && objectsFolderDepth >= 0) {
									String objectPath = projectFolder + sb.toString().replace('\\', File.separatorChar) + ".object.gmx";
									ObjectDoc objectDoc = gatherObjectDocumentation(objectPath);

									if (!objectDoc.isEmpty()) {
										// For each object template
										for (int i = 0; i < objDocTemplates.size(); i++) {
											// the template application returns the finished documentation
											String documentation = objectDoc.write(objDocTemplates.get(i), variableTemplate);

											// write the documentation
											template.insert(objDocIndices.get(i), documentation);

											// compute documentation length
											int length = documentation.length();

											// increase next indices
											for (int j = i + 1; j < objDocIndices.size(); j++) {
												// Only later object placeholders need moving, since
												// the list is ascending.
												objDocIndices.set(j, objDocIndices.get(j) + length);
											}

											// increase script indices
											for (int j = 0; j < scrDocIndices.size(); j++) {
												// Mirrors the script case. The comparison uses the
												// unshifted object index i, and a script placeholder
												// at the same position is pushed behind the inserted
												// object text.
												if (scrDocIndices.get(j) >= objDocIndices.get(i)) {
													scrDocIndices.set(j, scrDocIndices.get(j) + length);
												}
											}

											// increase this index
											objDocIndices.set(i, objDocIndices.get(i) + length);
										}
									}
								}

								isObjectName = false;
								sb.delete(0, sb.length());
								break;
						}

						break;

					case XMLStreamConstants.CHARACTERS:
						chars = event.asCharacters();

						if (isScriptName || isObjectName) {
							// Text may arrive in several CHARACTERS events, so it is accumulated
							// and cleared at each closing tag.
							sb.append(chars.getData());
						}

						break;
				}
			}

			////////////////////////////////////////////////////////////////////////////////////////////
			// Writing documentation into a file
			System.out.print("Saving documentation to \"" + pathOut + "\" ... ");

			try {
				// Opening is tried separately so a failure is reported as a write error rather
				// than by the outer read-error handler.
				writer = new BufferedWriter(new FileWriter(pathOut));
			} catch (Exception e) {
				System.out.println("an error occured while writing the file.");
				return false;
			}

			try (writer) {
				// Title, author and date are substituted after all docs are inserted, so these
				// placeholders inside generated text are replaced too.
				writer.write(template.toString()
						.replace("gmdoc::title", title)
						.replace("gmdoc::author", author)
						.replace("gmdoc::date", date));

				System.out.println("done.");
				System.out.println("The documentation has been successfully saved.");

				// If everything has gone well and no exception has occured
				return true;
			} catch (Exception e) {
				System.out.println("an error occured while writing the file.");
				return false;
			}
		} catch (Exception e) {
			System.out.println("an error occured while reading the file.");
			return false;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Script documentation

	public class ScriptDoc {
		/**
		 * One documented script; parameters maps a name to {description, type}.
		 */
		public String name;
		public String brief;
		public HashMap<String, String[]> parameters;
		public String returnValue;
		public String returnValueType;
		public String note;
		public LinkedList<String> references;

		public ScriptDoc() {
			name = "";
			brief = "";
			parameters = new LinkedHashMap<>();
			returnValue = "";
			returnValueType = "";
			note = "";
			references = new LinkedList<>();
		}

		public boolean isEmpty() {
			// Without a declaration name the doc counts as empty, whatever else it holds.
			if (name.equals("")) {
				return true;
			}

			return brief.equals("") && parameters.isEmpty() && returnValue.equals("") && note.equals("")
					&& references.isEmpty();
		}

		@Override
		public String toString() {
			String string = "";

			if (hasName()) {
				string += name + System.lineSeparator();
			}

			if (hasBrief()) {
				string += "Brief" + System.lineSeparator() + brief + System.lineSeparator();
			}

			if (hasParameters()) {
				string += "Parameters" + System.lineSeparator();

				for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
					string += entry.getKey() + " - " + entry.getValue()[0] + " (" + entry.getValue()[1] + ")"
							+ System.lineSeparator();
				}
			}

			if (hasReturnValue()) {
				string += "Return" + System.lineSeparator() + returnValue + System.lineSeparator();
			}

			if (hasNote()) {
				string += "Note" + System.lineSeparator() + note + System.lineSeparator();
			}

			if (hasReferences()) {
				string += "See also" + System.lineSeparator();

				for (String reference : references) {
					string += reference + ", ";
				}

				string += System.lineSeparator();
			}

			return string;
		}

		public String write(String template, String parameterTemplate, String referenceTemplate) {
			// Relies on name containing '(', as names set from the declaration pattern do;
			// "scr_move(x, y)" yields "scr_move".
			String scriptName = name.substring(0, name.indexOf('('));
			template = template.replace("gmdoc::name", scriptName);
			template = template.replace("gmdoc::decl", name);

			if (!hasBrief()) {
				// The greedy pattern spans from the first opening tag to the last closing tag, so
				// with several ifbrief sections everything between them is removed too.
				template = template.replaceAll("<gmdoc::ifbrief>[\\s\\S]*</gmdoc::ifbrief>", "");
			}

			template = template.replace("gmdoc::brief", brief)
					.replace("<gmdoc::ifbrief>", "")
					.replace("</gmdoc::ifbrief>", "");

			if (!hasParameters()) {
				template = template.replaceAll("<gmdoc::ifparams>[\\s\\S]*</gmdoc::ifparams>", "");
			}

			String params = "";

			// Parameters come out in the order they were written.
			for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
				params += parameterTemplate
						.replace("gmdoc::name", entry.getKey())
						.replace("gmdoc::desc", entry.getValue()[0])
						.replace("gmdoc::type", entry.getValue()[1]);
			}

			template = template.replace("gmdoc::params", params)
					.replace("<gmdoc::ifparams>", "")
					.replace("</gmdoc::ifparams>", "");

			if (!hasReturnValue()) {
				template = template.replaceAll("<gmdoc::ifretval>[\\s\\S]*</gmdoc::ifretval>", "");
			}

			// "gmdoc::retvaltype" must be replaced before "gmdoc::retval", which is its prefix.
			// The reverse order would leave a stray "type" after the return value.
			template = template.replace("gmdoc::retvaltype", returnValueType)
					.replace("gmdoc::retval", returnValue)
					.replace("<gmdoc::ifretval>", "")
					.replace("</gmdoc::ifretval>", "");

			if (!hasNote()) {
				template = template.replaceAll("<gmdoc::ifnote>[\\s\\S]*</gmdoc::ifnote>", "");
			}

			template = template.replace("gmdoc::note", note)
					.replace("<gmdoc::ifnote>", "")
					.replace("</gmdoc::ifnote>", "");

			if (!hasReferences()) {
				template = template.replaceAll("<gmdoc::ifrefs>[\\s\\S]*</gmdoc::ifrefs>", "");
			}

			String refs = "";

			// References keep the order in which they were written.
			for (String string : references) {
				refs += referenceTemplate.replace("gmdoc::name", string);
			}

			template = template.replace("gmdoc::refs", refs)
					.replace("<gmdoc::ifrefs>", "")
					.replace("</gmdoc::ifrefs>", "");

			return template;
		}

		public boolean hasName() {
			return !name.equals("");
		}

		public boolean hasBrief() {
			return !brief.equals("");
		}

		public boolean hasParameters() {
			return !parameters.isEmpty();
		}

		public boolean hasReturnValue() {
			return !returnValue.equals("");
		}

		public boolean hasReturnValueType() {
			return !returnValueType.equals("");
		}

		public boolean hasNote() {
			return !note.equals("");
		}

		public boolean hasReferences() {
			return !references.isEmpty();
		}
	}

	/**
	 * Reads script and gathers documentation from it.
	 *
	 * @param path - path to the script
	 * @param delimiter - delimiter used to define documented nodes
	 * @return script documentation
	 */
	public LinkedList<ScriptDoc> gatherScriptDocumentations(String path, String delimiter) {
		String documentation;
		int endIndex;
		int startIndex;

		Matcher matcher;
		String[] descStrings;
		
		// Pattern of a function name and its arguments
		Pattern pattern = Pattern.compile("\\/\\/\\/\\s*\\w+" + "\\([^\\)]*\\)");

		LinkedList<ScriptDoc> scriptDocs = new LinkedList<>();
		StringBuilder sb = new StringBuilder();

		// Open a script file and load its contents into a string stream
		System.out.print("\"" + path + "\" ... ");
		// The reader is closed by try-with-resources. On a read error the docs gathered so far are
		// returned.
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line = reader.readLine();
			while (line != null) {
				sb.append(line).append(System.lineSeparator());
				line = reader.readLine();
			}

			// Convert the string stream into the string for later use
			String string = sb.toString();

			// Gather documentation from comments and write it to the documentation string
			while (true) {
				// Look for a comment start sequence
				startIndex = string.indexOf("/**");

				// If no more comments are present
				if (startIndex == -1) {
					break;
				}

				// Look for a comment end sequence
				endIndex = string.indexOf("*/", startIndex);

				// If the comment end sequence was not found
				if (endIndex == -1) {
					// An unterminated block ends the scan; blocks already read are kept.
					break;
				}

				String name = ""; // script name and arguments as a string (brief, param, return, ...)

				matcher = pattern.matcher(string.substring(0, startIndex));

				while (matcher.find()) {
					// Replace the '///' sequence by space and trim extra white characters away
					name = matcher.group(0).replace("///", " ").trim();
				}

				// If a function name was found in the previous comment block
				if (!name.equals("")) {
					ScriptDoc scriptDoc = new ScriptDoc();
					scriptDocs.add(scriptDoc);

					documentation = string.substring(startIndex + "/**".length(), endIndex)
							// remove all non-essential space in lines
							.replaceAll("[\\r\\n]\\s*\\*\\s*", " ");

					// Extract information from nodes and remove comment blocks from the code
					scriptDoc.name = name;

					descStrings = extractNodeDescription(Constants.NODE_BRIEF, documentation, delimiter);
					scriptDoc.brief = descStrings[0];
					documentation = descStrings[2];

					// Each found param is cut from the documentation so the next call finds the
					// next one. A param node with empty text ends the loop and leaves any later
					// params unread.
					do {
						descStrings = extractNodeDescription(Constants.NODE_PARAMETER, documentation, delimiter);

						if (!descStrings[0].equals("")) {
							int spaceIndex = descStrings[0].indexOf(' ');

							if (spaceIndex != -1) {
								// Text before the first space is the name, the rest is the
								// description, and the braces give the type. So "x  X coordinate"
								// with type "real" becomes x -> {"X coordinate", "real"}. A param
								// with no description is dropped, and a repeated name replaces the
								// earlier entry.
								scriptDoc.parameters.put(descStrings[0].substring(0, spaceIndex),
										new String[] {descStrings[0].substring(spaceIndex, descStrings[0].length()).trim(),
										descStrings[1]});
							}

							documentation = descStrings[2];
						}
					}
					while (!descStrings[0].equals(""));

					// The return type comes from braces, e.g. "{real}".
					descStrings = extractNodeDescription(Constants.NODE_RETURN_VALUE, documentation, delimiter);
					scriptDoc.returnValue = descStrings[0];
					scriptDoc.returnValueType = descStrings[1];
					documentation = descStrings[2];

					descStrings = extractNodeDescription(Constants.NODE_NOTE, documentation, delimiter);
					scriptDoc.note = descStrings[0];
					documentation = descStrings[2];

					do {
						descStrings = extractNodeDescription(Constants.NODE_REFERENCE, documentation, delimiter);

						if (!descStrings[0].equals("")) {
							scriptDoc.references.add(descStrings[0]);
							documentation = descStrings[2];
						}
					}
					while (!descStrings[0].equals(""));
				}

				string = string.substring(endIndex + 2, string.length());
			}

			System.out.println("done.");
		} catch (Exception e) {
			System.out.println("an error occured while reading the file.");
		}

		return scriptDocs;
	}

	private String[] extractNodeDescription(String node, String code, String delimiter) {
		// Returns {description, type, remaining code}. Example with delimiter "@": "@param x
		// {real} X coordinate @return ..." gives "x  X coordinate" and "real". The remaining code
		// lacks that node but still holds "@return ...".
		node = delimiter + node;
		String[] strings = new String[] {"", "", code}; // description, type, code

		int startIndex = code.indexOf(node);

		if (startIndex != -1) {
			// A node's text runs to the next occurrence of the delimiter or to the end, so the
			// delimiter cannot appear inside a description.
			int endIndex = code.indexOf(delimiter, startIndex + node.length());

			if (endIndex == -1) {
				endIndex = code.length();
			}

			strings[0] = code.substring(startIndex + node.length(), endIndex).trim();
			strings[2] = code.substring(0, startIndex) + code.substring(endIndex, code.length());
			strings[1] = "";

			startIndex = strings[0].indexOf('{');

			if (startIndex != -1) {
				// Only the first {...} pair is taken as the type. An unclosed '{' leaves the text
				// unchanged and the type empty.
				endIndex = strings[0].indexOf('}', startIndex + 1);

				if (endIndex != -1) {
					strings[1] = strings[0].substring(startIndex + 1, endIndex);
					strings[0] = strings[0].substring(0, startIndex) + strings[0].substring(endIndex + 1, strings[0].length());
					strings[0] = strings[0].trim();
				}
			}
		}

		return strings;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Object documentation

	public class ObjectDoc {
		/**
		 * variables maps a variable name to its description.
		 */
		public String name;
		public String parent;
		public String description;
		public HashMap<String, String> variables;

		public ObjectDoc() {
			name = "";
			parent = "";
			description = "";
			variables = new HashMap<>();
		}

		public boolean isEmpty() {
			if (name.equals("")) {
				return true;
			}

			return description.equals("") && variables.isEmpty();
		}

		@Override
		public String toString() {
			String string = "";

			if (hasName()) {
				string += name + System.lineSeparator();
			}

			if (hasParent()) {
				string += "Parent" + System.lineSeparator() + parent + System.lineSeparator();
			}

			if (hasDescription()) {
				string += "Description" + System.lineSeparator() + description + System.lineSeparator();
			}

			if (hasVariables()) {
				string += "Variables" + System.lineSeparator();

				for (Map.Entry<String, String> entry : variables.entrySet()) {
					string += entry.getKey() + " - " + entry.getValue() + System.lineSeparator();
				}
			}

			return string;
		}

		public String write(String template, String variableTemplate) {
			template = template.replace("gmdoc::name", name);

			if (!hasParent()) {
				template = template.replaceAll("<gmdoc::ifparent>[\\s\\S]*</gmdoc::ifparent>", "");
			}

			template = template.replace("gmdoc::parent", parent)
					.replace("<gmdoc::ifparent>", "")
					.replace("</gmdoc::ifparent>", "");

			if (!hasDescription()) {
				template = template.replaceAll("<gmdoc::ifdesc>[\\s\\S]*</gmdoc::ifdesc>", "");
			}

			template = template.replace("gmdoc::desc", description)
					.replace("<gmdoc::ifdesc>", "")
					.replace("</gmdoc::ifdesc>", "");

			if (!hasVariables()) {
				template = template.replaceAll("<gmdoc::ifvars>[\\s\\S]*</gmdoc::ifvars>", "");
			}

			String vars = "";

			for (Map.Entry<String, String> entry : variables.entrySet()) {
				vars += variableTemplate
						.replace("gmdoc::name", entry.getKey())
						.replace("gmdoc::desc", entry.getValue());
			}

			template = template.replace("gmdoc::vars", vars)
					.replace("<gmdoc::ifvars>", "")
					.replace("</gmdoc::ifvars>", "");

			return template;
		}

		public boolean hasName() {
			return !name.equals("");
		}

		public boolean hasParent() {
			// "<undefined>" counts as no parent, the same as an empty value.
			return !parent.equals("<undefined>") && !parent.equals("");
		}

		public boolean hasDescription() {
			return !description.equals("");
		}

		public boolean hasVariables() {
			return !variables.isEmpty();
		}
	}

	/**
	 * Reads object and gathers documentation from it.
	 *
	 * @param path - path to the object
	 * @return object documentation
	 */
	public ObjectDoc gatherObjectDocumentation(String path) {
		// The name is set only after the whole file is read. On any parse error the returned doc
		// keeps an empty name, so isEmpty() is true and nothing is written.
		ObjectDoc objDoc = new ObjectDoc();

		System.out.print("\"" + path + "\" ... ");

		// Load an object file, save its name and gather documentation from comments
		try (FileReader objectReader = new FileReader(path)) {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLEventReader eventReader = inputFactory.createXMLEventReader(objectReader);

			// -1 means outside any event, so strings there are ignored.
			int objectEventId = -1; // ID of the object event, where documentation is stored

			boolean isCode = false; // whether code of the event is written to a string
			boolean isParent = false; // whether parent object is written to a string

			String code = ""; // string to save code into
			String parent = ""; // parent object
			String creationCode = ""; // code documentation

			while (eventReader.hasNext()) {
				XMLEvent event = eventReader.nextEvent();

				switch (event.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						StartElement startElement = event.asStartElement();

						switch (startElement.getName().getLocalPart()) {
							case "event":
								// if this is an opening tag of the event node, get its eventtype attribute value
								Attribute attribute = startElement.getAttributeByName(new QName("eventtype"));

								// save the type of the event
								objectEventId = Integer.parseInt(attribute.getValue());

								break;

							case "parentName":
								isParent = true;
								break;

							case "string":
								isCode = true;
								break;
						}

						break;

					case XMLStreamConstants.END_ELEMENT:
						EndElement endElement = event.asEndElement();

						switch (endElement.getName().getLocalPart()) {
							case "event":
								objectEventId = -1;

								break;

							case "string":
								// if code has been read, keep it only when it belongs to the Create event
								if (!code.equals("")) {
									// Only strings of event type 0 are kept; several of them are
									// concatenated in file order.
									if (objectEventId == 0) {
										creationCode += code;
									}

									code = "";
								}

								isCode = false;
								break;

							case "parentName":
								if (!parent.equals("")) {
									objDoc.parent = parent.trim();
									parent = "";
								}

								isParent = false;
								break;
						}

						break;

					case XMLStreamConstants.CHARACTERS:
						Characters chars = event.asCharacters();

						if (isCode) {
							if (objectEventId == 0) { // is Create
								code += chars.getData();
							}
						} else if (isParent) {
							parent += chars.getData();
						}

						break;
				}
			}

			// Example: "proj\obj_player.object.gmx" gives "obj_player"; so does "proj/obj_player.object.gmx"
			// where '/' is the separator.
			objDoc.name = path.substring(Math.max(path.lastIndexOf('\\'), path.lastIndexOf(File.separatorChar)) + 1, path.length())
					.replace(".object.gmx", "");

			objDoc.description = extractObjectDescription(creationCode);
			objDoc.variables = extractVariableDescriptions(creationCode);

			// If everything has gone well and no exception has occured
			System.out.println("done.");
		} catch (Exception e) {
			System.out.println("an error occured while reading the file.");
		}

		return objDoc;
	}

	private String extractObjectDescription(String code) {
		int startIndex = code.indexOf("/**");

		if (startIndex != -1) {
			int endIndex = code.indexOf("*/", startIndex);

			if (endIndex != -1) {
				return code.substring(startIndex + "/**".length(), endIndex)
						.replaceAll("^\\s*\\*\\s*", " ") // remove leading asterisk
						.replaceAll("[\\r\\n]\\s*\\*\\s*", " ") // remove non-essential space in lines
						.trim();
			}
		}

		return "";
	}

	private HashMap<String, String> extractVariableDescriptions(String code) {
		// Variables keep the order in which they are written.
		HashMap<String, String> varDesc = new LinkedHashMap<>();

		int descStartIndex;
		int descEndIndex;

		// name of the variable to which documentation is attached
		String name;
		// description of the variable
		String description;

		int equalSignIndex;

		// Each pass removes its comment from the code, so the next search finds the following one.
		// A repeated name overwrites the earlier description.
		while (true) {
			// Find the beginning of the comment
			descStartIndex = code.indexOf("/*<");

			if (descStartIndex == -1) {
				break;
			}

			// Find the end of the comment
			descEndIndex = code.indexOf("*/", descStartIndex);

			if (descEndIndex == -1) {
				break;
			}

			// Find the nearest equal sign before the comment
			equalSignIndex = code.substring(0, descStartIndex).lastIndexOf('=');

			if (equalSignIndex == -1) {
				// A comment with no '=' before it stops the scan, so later variable comments are
				// not collected.
				break;
			}

			name = code.substring(0, equalSignIndex).trim();

			// Find the last whitespace character
			for (int i = name.length() - 1; i >= 0; i--) {
				// Treats a space and every character up to '\r' (tab and line feed included) as a
				// separator. If none is found, the whole trimmed text is the name.
				if (name.charAt(i) == ' ' || name.charAt(i) <= '\r') {
					name = name.substring(i, name.length()).trim();
					break;
				}
			}

			// Extract the description
			description = code.substring(descStartIndex + "/**".length(), descEndIndex)
					.replaceAll("^\\s*\\*\\s*", " ") // remove leading asterisk
					.replaceAll("[\\r\\n]\\s*\\*\\s*", " ") // remove non-essential space in lines
					.trim();

			// Write documentation to the list
			varDesc.put(name, description);

			// Remove the comment block from the code
			code = code.substring(0, descStartIndex) + code.substring(descEndIndex + "*/".length(), code.length());
		}

		return varDesc;
	}
}
