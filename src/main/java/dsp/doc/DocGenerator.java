/*
 * Builds HTML documentation pages for script functions, structs and graph components. Each of the
 * three static generateDocs overloads appends an inline stylesheet and then one bordered table to
 * a StringBuilder, and returns the result as a string. The overloads share no fields, so they can
 * be called in any order. Script bodies are passed through SourceFormatter.format with the flag
 * true before being placed in pre blocks. Names, docs and descriptions are appended as given,
 * except that control change scripts are escaped by hand.
 */
package dsp.doc;

import dsp.func.Function;
import dsp.func.ScriptCodeSource;
import dsp.func.Struct;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.graph.Port;
import dsp.script.ComponentModel;
import dsp.util.SourceFormatter;

/**
 * Generates documentation in the form of HTML for components, functions and structs
 * 
 */
public class DocGenerator {

	

	/**
	 * Generate documentation HTML for a function
	 * 
	 * @param f
	 *            The function to document
	 * @return The documentation body
	 * @throws Exception
	 *             If something goes wrong
	 */
	public static String generateDocs(Function f) throws Exception {
		// The page is built in one buffer: stylesheet, a heading reading tribe:name, the raw
		// declaration in code tags, the doc text, and then a single three-column table with
		// dependency, return, parameter and script sections.
		StringBuilder comp = new StringBuilder();
		// style
		comp.append("<style type=\"text/css\" media=\"screen\">\r\n"
				+ "\r\n"
				+ ".titlerow { }\r\n"
				+ "\r\n"
				+ ".comp-heads { background-color: #a0a0a0; }\r\n"
				+ ".comp-subtitle { color: white; background-color: #2F4F4F; }\r\n"
				+ ".componentbox { border-collapse:collapse;\r\n"
				+ "     border: 1px solid black;  \t\tpadding: 3px;\r\n"
				+ "\t\twidth: 90%;\r\n"
				+ "}\r\n"
				+ ".componentbox tr td { \r\n"
				+ "     border: 1px solid lightgray;  }\r\n" + "\r\n"
				+ "</style>");

		comp.append("<h2>Function ");
		comp.append(f.getTribe());
		comp.append(":");
		comp.append(f.getName());
		comp.append("</h2>");
		comp.append("<code>");
		comp.append(f.getDeclaration().getRaw());
		comp.append("</code>");
		comp.append("&nbsp;<p>");
		// Newlines in the doc text become <br> so its line breaks show in HTML. getDoc() is
		// dereferenced directly, so a null doc throws NullPointerException here instead of
		// printing a placeholder.
		comp.append(f.getDoc().replace("\n", "<br>"));
		comp.append("&nbsp;<p>");
		
		// Each row either spans three columns or fills three cells, which keeps the section title
		// rows (colspan=3) aligned with the data rows.
		comp.append("<table class='componentbox'>\n");

		comp.append("<tr class='titlerow'>");
		comp.append("<td colspan=3>");
		comp.append("<strong>Dependencies</strong>");
		comp.append("</td>");
		comp.append("</tr>");
		
		// dependencies
		
		if(f.getRequiredFunctions().size()>0) {
			// Each required function gets one row: the qualified tribe:name in the first cell and
			// its doc summary spread across the other two.
			for (Function fr : f.getRequiredFunctions()) {
				comp.append("<tr>");
				comp.append("<td>");
				comp.append(fr.getTribe() + ":" + fr.getName());
				comp.append("</td>");
				comp.append("<td colspan=2>");
				comp.append(fr.getDocSummary());
				comp.append("</td>");
				comp.append("</tr>");				
			}
		} else {
			// An empty dependency list still gets a "None" row, so the Dependencies heading is
			// never followed directly by the next heading.
			comp.append("<tr>");
			comp.append("<td colspan=3>");
			comp.append("None");
			comp.append("</td>");
			comp.append("</tr>");				
		}

		// return value
		
		comp.append("<tr class='titlerow'>");
		comp.append("<td colspan=3>");
		comp.append("<strong>Returns</strong>");
		comp.append("</td>");
		comp.append("</tr>");

		comp.append("<tr>");
		comp.append("<td>");
		// Only the return doc has a fallback text; the return type is printed as it comes from
		// getReturns().
		comp.append(f.getReturns().getType());
		comp.append("</td>");
		comp.append("<td colspan=2>");
		String rd = f.getReturns().getDoc();
		comp.append((rd!=null ? rd : "No information provided"));
		comp.append("</td>");
		comp.append("</tr>");

		comp.append("<tr class='titlerow'>");
		comp.append("<td colspan=3>");
		comp.append("<strong>Parameters</strong>");
		comp.append("</td>");
		comp.append("</tr>");

		// Unlike dependencies, an empty parameter list adds no placeholder row, so the Parameters
		// heading is followed directly by the Script row.
		if(f.getParams().size()>0) {
			for (Function.Param p : f.getParams()) {
				comp.append("<tr>");
				comp.append("<td>");
				comp.append(p.getName());
				comp.append("</td>");
				comp.append("<td>");
				comp.append(p.getType());
				comp.append("</td>");
				comp.append("<td>");
				// A null parameter doc is shown as "Not documented", while an empty string is
				// printed as an empty cell.
				String pd = p.getDoc();
				comp.append((pd!=null ? pd : "Not documented"));
				comp.append("</td>");
				comp.append("</tr>");				
			}
		}

		comp.append("<tr>");
		comp.append("<td colspan=3>");
		comp.append("<strong>Script</strong><br><pre>");
		// The function source is formatted by SourceFormatter before it goes into the pre block,
		// and the pre block is the last cell of the table.
		comp.append(SourceFormatter.format(f.getContent(),true));
		comp.append("</pre>");
		comp.append("</td>");
		comp.append("</tr>");
		comp.append("</table>");

		return comp.toString();
	}
	
	
	
	/**
	 * Generate documentation HTML for a struct
	 * 
	 * @param st
	 *            The struct to document
	 * @return The documentation body
	 * @throws Exception
	 *             If something goes wrong
	 */
	public static String generateDocs(Struct st) throws Exception {
		// Uses the same layout and stylesheet as the function page, but the table holds only a
		// Members section and the Script row.
		StringBuilder comp = new StringBuilder();
		// style
		comp.append("<style type=\"text/css\" media=\"screen\">\r\n"
				+ "\r\n"
				+ ".titlerow { }\r\n"
				+ "\r\n"
				+ ".comp-heads { background-color: #a0a0a0; }\r\n"
				+ ".comp-subtitle { color: white; background-color: #2F4F4F; }\r\n"
				+ ".componentbox { border-collapse:collapse;\r\n"
				+ "     border: 1px solid black;  \t\tpadding: 3px;\r\n"
				+ "\t\twidth: 90%;\r\n"
				+ "}\r\n"
				+ ".componentbox tr td { \r\n"
				+ "     border: 1px solid lightgray;  }\r\n" + "\r\n"
				+ "</style>");

		comp.append("<h2>Struct ");
		comp.append(st.getTribe());
		comp.append(":");
		comp.append(st.getName());
		comp.append("</h2>");
		comp.append("<code>");
		comp.append(st.getDeclaration().getRaw());
		comp.append("</code>");
		comp.append("&nbsp;<p>");
		// As for functions, newlines become <br>, and a null doc throws NullPointerException at
		// this call.
		comp.append(st.getDoc().replace("\n", "<br>"));
		comp.append("&nbsp;<p>");
		
		comp.append("<table class='componentbox'>\n");

		comp.append("<tr class='titlerow'>");
		comp.append("<td colspan=3>");
		comp.append("<strong>Members</strong>");
		comp.append("</td>");
		comp.append("</tr>");
		
		// members
		
		if(st.getMembers().size()>0) {
			// Each member is listed as name, type and doc in separate cells. A struct with no
			// members gets no rows and no "None" placeholder.
			for (ScriptCodeSource.Member p : st.getMembers()) {
				comp.append("<tr>");
				comp.append("<td>");
				comp.append(p.getName());
				comp.append("</td>");
				comp.append("<td>");
				comp.append(p.getType());
				comp.append("</td>");
				comp.append("<td>");
				String pd = p.getDoc();
				comp.append((pd!=null ? pd : "Not documented"));
				comp.append("</td>");
				comp.append("</tr>");				
			}
		}

		
		comp.append("<tr>");
		comp.append("<td colspan=3>");
		comp.append("<strong>Script</strong><br><pre>");
		// The struct source is shown in the same formatted pre block as function source.
		comp.append(SourceFormatter.format(st.getContent(),true));
		comp.append("</pre>");
		comp.append("</td>");
		comp.append("</tr>");
		comp.append("</table>");

		return comp.toString();
	}

	/**
	 * Generate documentation HTML for a component
	 * 
	 * @param comp
	 *            The component to document
	 * @return The documentation body
	 * @throws Exception
	 *             If something goes wrong
	 */
	public static String generateDocs(Component comp) throws Exception {

		// Component pages have no h2 heading or declaration line. The type name is an h3 in the
		// first table row, followed by the optional description, then the control, input and
		// output port sections, each only when non-empty, and finally the scripts for non-bench
		// components. This stylesheet sets no padding on componentbox, unlike the other two.
		StringBuilder component = new StringBuilder();

		// style

		component.append("<style type=\"text/css\" media=\"screen\">\r\n"
				+ "\r\n"
				+ ".titlerow { }\r\n"
				+ "\r\n"
				+ ".comp-heads { background-color: #a0a0a0; }\r\n"
				+ ".comp-subtitle { color: white; background-color: #2F4F4F; }\r\n"
				+ ".componentbox { border-collapse:collapse;\r\n"
				+ "     border: 1px solid black;  \t\twidth: 90%;\r\n"
				+ "}\r\n" + ".componentbox tr td { \r\n"
				+ "     border: 1px solid lightgray;  }\r\n" + "\r\n"
				+ "</style>");

		component.append("<table class='componentbox'>\n");

		component.append("<tr class='titlerow'>");
		component.append("<td colspan=3>");
		component.append("<h3>" + comp.getTypeName() + "</h3>");

		// Selects one of four sentences. For example, canChangeBenchState true with
		// isBenchComponent false prints "graph component by default, but can be placed in bench".
		if (comp.canChangeBenchState()) {
			if (comp.isBenchComponent()) {
				component
						.append("This is a bench component by default, but can be placed in a graph when needed.");
			} else {
				component
						.append("This is a graph component by default, but can be placed in bench when needed.");
			}
		} else {
			if (comp.isBenchComponent()) {
				component.append("This is a bench component only.");
			} else {
				component.append("This is a graph component only.");
			}
		}

		component.append("</td>");
		component.append("</tr>\n");

		// The description row is added only when the description is non-null; an empty description
		// still produces an empty row.
		if (comp.getDescription() != null) {
			component.append("<tr>");
			component.append("<td colspan=3>");
			component.append(comp.getDescription());
			component.append("</td>");
			component.append("</tr>\n");
		}

		if (comp.getControlsOnly().size() > 0) {
			component.append("<tr>");
			component.append("<td colspan=3 class='comp-subtitle'> "
					+ "Control Ports");
			component.append("</td>");
			component.append("</tr>\n");

			component.append("<tr class='comp-heads'>");
			component.append("<td>Name");
			component.append("</td>");
			component.append("<td>Description");
			component.append("</td>");
			component.append("<td>Comments");
			component.append("</td>");
			component.append("</tr>\n");

			for (InputPort iport : comp.getControlsOnly()) {
				// The cast requires every element of getControlsOnly() to be a ControlPort; any
				// other InputPort type throws ClassCastException.
				ControlPort port = (ControlPort) iport;

				component.append("<tr>");
				component.append("<td>");
				component.append(port.getName());
				component.append("</td>");
				component.append("<td>");
				// Builds the description cell from the description and the data type. A
				// description "Gain" with a type named "float" gives "Gain<br>Operates on float
				// data". A null description with the same type gives only "Operates on float
				// data", with no leading break.
				String desc = port.getDescription();
				if (desc == null)
					desc = "";
				if (port.getDataType() != null) {
					if (desc.length() > 0)
						desc += "<br>";
					desc += ("Operates on " + port.getDataType()
							.getTypeName() + " data");
				}
				component.append(desc);
				component.append("</td>");
				component.append("<td>");

				// Display mode, minimum, maximum and default values are each written on their own
				// line in the Comments cell, through their string forms.
				component.append("Default display mode:");
				component.append(port.getPreferredDisplayMode());
				component.append("<br>");
				component.append("Minimum value:" + port.getMinimumValue());
				component.append("<br>");
				component.append("Maximum value:" + port.getMaximumValue());
				component.append("<br>");
				component.append("Default value:" + port.getDefaultValue());
				component.append("<br>");

				// Bench components skip the model lookups. For other components the control is
				// looked up in the component model by port name, and lc is used without a null
				// check, so the model must contain a control for each control port name.
				if (comp.isBenchComponent() == false) {
					ComponentModel script = comp.getComponentModel();
					ComponentModel.Control lc = script
							.getControl(port.getName());
					// The States line is printed when the port reports state names, but the
					// label=val pairs come from the model control's values. Each pair is followed
					// by ", ", including the last.
					if (port.getStateNames() != null
							&& port.getStateNames().size() > 0) {

						component.append("States: ");
						for (ComponentModel.Value lb : lc.getValues()) {
							component.append(lb.label + "=" + lb.val + ", ");
						}
						component.append("<br>");
					}

					// The change script is printed only when it is present and non-empty. The
					// ampersand is replaced first so that the &lt; and &gt; entities added
					// afterwards are not escaped a second time.
					if (lc.getChange() != null
							&& lc.getChange().getRaw().length() > 0) {
						component.append("<br>");
						component.append("Script: <br><pre>");
						component.append(lc.getChange().getRaw().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
						component.append("</pre>");
					}
				}
				component.append("</td>");
				component.append("</tr>\n");
			}
		}

		if (comp.getInputsOnly().size() > 0) {
			component.append("<tr>");
			component.append("<td colspan=3 class='comp-subtitle'> "
					+ "Input Ports");
			component.append("</td>");
			component.append("</tr>\n");

			component.append("<tr class='comp-heads'>");
			component.append("<td>Name");
			component.append("</td>");
			component.append("<td>Description");
			component.append("</td>");
			component.append("<td>Comments");
			component.append("</td>");
			component.append("</tr>");

			// Input rows use the same description logic as control ports, but their Comments cell
			// is fixed text.
			for (InputPort port : comp.getInputsOnly()) {
				component.append("<tr>");
				component.append("<td>");
				component.append(port.getName());
				component.append("</td>");
				component.append("<td>");
				String desc = port.getDescription();
				if (desc == null)
					desc = "";
				if (port.getDataType() != null) {
					if (desc.length() > 0)
						desc += "<br>";
					desc += ("Operates on " + port.getDataType()
							.getTypeName() + " data");
				}
				component.append(desc);
				component.append("</td>");
				component.append("<td>");
				component.append("An input port");
				component.append("</td>");
				component.append("</tr>");
			}
		}

		if (comp.getOutputs().size() > 0) {
			component.append("<tr>");
			component.append("<td colspan=3 class='comp-subtitle'> "
					+ "Output Ports");
			component.append("</td>");
			component.append("</tr>");

			component.append("<tr class='comp-heads'>");
			component.append("<td>Name");
			component.append("</td>");
			component.append("<td>Description");
			component.append("</td>");
			component.append("<td>Comments");
			component.append("</td>");
			component.append("</tr>");

			for (Port oport : comp.getOutputs()) {
				// The cast requires every element of getOutputs() to be an OutputPort.
				OutputPort port = (OutputPort) oport;

				component.append("<tr>");
				component.append("<td>");
				component.append(port.getName());
				component.append("</td>");
				component.append("<td>");
				String desc = port.getDescription();
				if (desc == null)
					desc = "";
				if (port.getDataType() != null) {
					if (desc.length() > 0)
						desc += "<br>";
					desc += ("Operates on " + port.getDataType()
							.getTypeName() + " data");
				}
				component.append(desc);
				component.append("</td>");
				component.append("<td>");
				component.append("An output port");
				component.append("</td>");
				component.append("</tr>");
			}
		}

		// Only non-bench components get the Script section. The data, init, exec, draw and end
		// bodies are each formatted by SourceFormatter. Each getter is dereferenced without a null
		// check, so the model must supply all five.
		if (comp.isBenchComponent() == false) {
			ComponentModel script = comp.getComponentModel();

			component.append("<tr>");
			component.append("<td colspan=3 class='comp-subtitle'> "
					+ "Script");
			component.append("</td>");
			component.append("</tr>");

			component.append("<tr>");
			component.append("<td colspan=3>");
			component.append("<h4>Data declarations</h4><br><pre>");
			component.append(SourceFormatter.format(script.getData().getRaw(),
					true));
			component.append("</pre>");

			component.append("<h4>Init script</h4><br><pre>");
			component.append(SourceFormatter.format(script.getInit().getRaw(),
					true));
			component.append("</pre>");
			component.append("<br>");
			component.append("<h4>Exec script</h4><br><pre>");
			component.append(SourceFormatter.format(script.getExec().getRaw(),
					true));
			component.append("</pre>");
			component.append("<br>");
			component.append("<h4>Draw script</h4><br><pre>");
			component.append(SourceFormatter.format(script.getDraw().getRaw(),
					true));
			component.append("</pre>");
			component.append("<br>");
			component.append("<h4>End script</h4><br><pre>");
			component.append(SourceFormatter.format(script.getEnd().getRaw(),
					true));
			component.append("</pre>");
			component.append("</td>");
			component.append("</tr>");
		}

		// The table is closed once, after all sections, so every section above must leave its rows
		// closed.
		component.append("</table>");

		return (component.toString());
	}

}
