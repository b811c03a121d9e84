package dsp.func;

import dsp.script.Script;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class Function extends ScriptCodeSource implements FunctionDependent {

	Return returns;
	Set<Param> params;

	Set<Function> requiredFunctions = new HashSet<Function>();
	Set<Struct> requiredStructs = new HashSet<Struct>();

	Function(String name, String tribe, int version, String content) throws Exception {
		this.setName(name);
		this.setTribe(tribe);
		this.setVersion(version);
		this.content = content;

		parse();
	}

	/**
	 * Returns this function plus everything it needs, directly or through other functions. Each
	 * function is visited once, so functions that require each other are resolved too.
	 */
	public Set<Function> resolveDependencies() {
		Set<Function> result = new HashSet<Function>();
		result.add(this);
		// This is a breadth-first walk. result.add returns false for a function already seen, so
		// its requirements are not queued again. A cycle such as A needs B and B needs A ends once
		// both are added.
		ArrayDeque<Function> toVisit = new ArrayDeque<Function>(this.requiredFunctions);
		while(!toVisit.isEmpty()){
			Function f = toVisit.poll();
			if(result.add(f))
				toVisit.addAll(f.requiredFunctions);
		}

		// Get any nested structure requirements.
		for(Function f:result){
			// This writes into this function's own requiredStructs. After the call,
			// getRequiredStructs also returns the structs of every function reached.
			requiredStructs.addAll(f.getRequiredStructs());
		}
		return result;
	}

	public Set<Function> getRequiredFunctions(){
		return requiredFunctions;
	}

	public Param getParamByName(final String paramName) {
		try{
			// findFirst().get() throws when no parameter has that name, and the catch turns that
			// into null. parseDocs relies on this to skip @param lines for unknown names.
			return params.stream().filter(p -> p.name.equals(paramName)).findFirst().get();
		}catch(Exception e){
			return null;
		}
	}

	public Return getReturns() {
		return returns;
	}

	public Set<Param> getParams() {
		return params;
	}

	public void setParent(FunctionDependent parent) {
		this.parent = parent;
	}

	@Override
	protected void parse() {
		//parse function
		int docStart = this.content.indexOf("/**");
		int docEnd = this.content.indexOf("*/", docStart);

		if(docStart >= 0)
			this.doc = this.content.substring(docStart + 3, docEnd);
		else {
			docEnd = -2;	//no doc comment: the declaration starts at the beginning
			this.doc = "";
		}

		String func = this.content.substring(docEnd + 2);
		//declaration is lines until the first curly bracket
		int curOpen = func.indexOf('{');
		// The content must contain a '{' after the doc comment; otherwise curOpen is -1 and
		// substring throws.
		String decl = func.substring(0, curOpen);

		decl = decl.trim();
		// Declaration pieces are split on ';'. For "#use struct geo:Point; float dist(Point a)",
		// the first piece resolves struct geo:Point and only "float dist(Point a)" is kept. Kept
		// pieces are joined with no separator.
		StringTokenizer inclTok = new StringTokenizer(decl, ";");
		StringBuilder declRebuilder = new StringBuilder();

		while (inclTok.hasMoreTokens()) {
			String token = inclTok.nextToken().trim();
			if (token.startsWith("#use struct ")) {
				// Exactly three space-separated words are required: "#use", "struct" and a
				// tribe:name or tribe:name:version reference. A doubled space yields an empty word
				// and fails this check.
				String[] split = token.split(" ");
				if(split.length != 3)
					throw new RuntimeException("Unexpected number tokens " + split.length + " (expected 3) in line [" + token + "]");
				//parse references
				String structDecl = split[2];
				try {
					Struct struct = FunctionManager.getStruct(structDecl);
					//set refernece here
					requiredStructs.add(struct);
				}catch(Exception e){
					throw new RuntimeException(e);
				}
			} else {
				declRebuilder.append(token);
			}
		}

		decl = declRebuilder.toString().trim();
		this.declaration = new Script(name+"-declaration", decl);

		int curClose = func.lastIndexOf('}');
		this.body = new Script(name+"-body", func.substring(curOpen + 1, curClose));

		returns = new Return();
		params = new LinkedHashSet<Param>();

		// Delimiters are returned as tokens. Tracing "float dist(Point a, Point $b)": "float"
		// becomes the return type, "dist" must equal the name and "(" opens the list. Each
		// type/name pair then makes a Param (a, then b with '$' dropped), and ")" stops parsing.
		StringTokenizer args = new StringTokenizer(stripComments(decl), " (),\t\r\n", true);
		boolean hasReturnType = false;
		boolean inParam = false;
		Param param = null;
		while (args.hasMoreTokens()) {
			String token = args.nextToken();
			if (!hasReturnType) {
				returns.type = token;
				hasReturnType = true;
				continue;
			}
			if (token.equals("(")) {
				inParam = true;
				continue;
			} else if (token.equals(")")) {
				//this is the end of the parameter declaration
				break;
			} else if (token.trim().length() == 0) {
				continue;
			} else if (token.equals(",")) {
				continue;
			} else if (inParam) {
				if (param == null) {
					param = new Param();
					param.type = token;
					continue;
				}
				//is this a functionpar? starts with $?
				if(token.startsWith("$"))
					token = token.substring(1);
				param.name = token;
				params.add(param);
				param = null;
				continue;
			}else{

				if(token.startsWith("#"))
					token = token.substring(1);
				// Any non-delimiter word before "(" other than the function's own name, with an
				// optional leading '#', is rejected.
				if(!token.equals(name))
					throw new RuntimeException("Expected function name " + name + " but got [" + token + "] while parsing [" + name + ":" + tribe + ":" + version);
			}
		}
		
		parseDocs();
	}

	protected void parseDocs(){
		/*
 		 * @param a-blah-blah
         * @param b-blah-blah
     	 * @return $return_parameter_name-blah-blah
     	 * @function func-blah-blah
	 	 * @otherdoc otherdoc-blah-blah
         */
		 StringBuilder docs = new StringBuilder();
		 StringTokenizer liner = new StringTokenizer(this.doc, "\n");
		 while(liner.hasMoreTokens()){
		 	String line = liner.nextToken().trim();
			//ignore the doc start characters
			while (line.startsWith("*") || line.startsWith(" ")) {
				line = line.substring(1);
			}
			// A blank line keeps a paragraph break as a newline. It then also reaches the final
			// else branch and adds a space.
			if(line.length() == 0)
				docs.append("\n");
			if (line.startsWith("@param")) {
				line = line.substring("@param ".length()).trim();
				int pNameEnd = line.indexOf(' ');
				if(pNameEnd == -1)	//no parameter name found
					continue;
				String paramName = line.substring(0, pNameEnd);
				String doc = line.substring(pNameEnd).trim();
				Param param = getParamByName(paramName);
				if(param != null)
					param.doc = doc;
			} else if (line.startsWith("@return")) {
				//ignore the name for now
				int pNameStart = line.indexOf(' ');
				// A bare @return or @function, with no text after it, is skipped.
				if(pNameStart != -1)
					returns.doc = line.substring(pNameStart).trim();
			} else if (line.startsWith("@function")) {
				int pNameStart = line.indexOf(' ');
				if(pNameStart != -1)
					docSummary = line.substring(pNameStart).trim();
			} else {
				docs.append(line + " ");
			}
		 }
		 this.doc = docs.toString();
		 // Without @function, the summary is the text before the first '.'. For example, "Computes
		 // distance. Slow." gives "Computes distance". With no '.' the summary is the whole text,
		 // and with no doc comment it is empty.
		 if(docSummary == null){
		 	int index = this.doc.indexOf('.');
			if(index != -1)
				docSummary = this.doc.substring(0, index);
			else
				this.docSummary = this.doc;
		 }
	}

		public class Param extends Member {
		public Param() {
			super();
		}
	}

	public class Return {
		String type;
		String doc;

		public String getType() {
			return type;
		}

		public String getDoc() {
			return doc;
		}
	}

	public Set<Struct> getRequiredStructs() {
		return requiredStructs;
	}

	/**
	 * Accepts only letters, digits and '_'; an empty string passes. Used to filter tribe directory
	 * names.
	 */
	public static boolean isValidName(String t) {
		for(int i=0; i<t.length(); i++)
			if(!Character.isLetterOrDigit(t.charAt(i)) && '_'!= t.charAt(i))
				return false;
		return true;
	}
}
