package dsp.func;

import dsp.script.ComponentModel;
import dsp.script.Script;

import java.text.ParseException;
import java.util.Set;

/**
 * A base class used as a starting point in the dsp engine to get a deployable.
 * Class can be one of the following:
 * 	- an implicitly convertable function defined by its inclosing component  {@link Function }
 * 	- a locally scoped composite Struct defined by and accessible to its inclosing component Function {@link Struct}
 * 
 * As the name implies, this class provides a base for invoking functions in the engine whether they be native (compiled) or interpreted (scipted).
 */
public abstract class ScriptCodeSource implements StructDependent
{
	
	//signature of the struct or function
	protected String tribe;
	protected String name;
	protected int version;
	
	//the string content used to parse this object 
	protected String content;

	//the script representation of the declaration portion of the textual struct - the text before the opening curly bracket
	protected Script declaration;
	
	//the string describing the struct, that appears in the documentation before the declaration
	protected String doc;
	protected String docSummary;
	
	//Last modified date in nanoseconds 
	protected long lastModNano;
	
	//body of the struct
	protected Script body;
	
	
	StructDependent parent;
	@Override
	public StructDependent getParent() {
		return parent;
	}
	@Override
	public ComponentModel findInvokingModel() {
		// Walks up the parent chain from the direct parent, not from this object, and returns the
		// first ComponentModel found, or null when the chain ends without one.
		StructDependent p = parent;
		while(p != null){
			if(p instanceof ComponentModel)
				return (ComponentModel)p;
			p = p.getParent();
		}
		return null;
	}
	
	/**
	 * 
	 * @return package prefix AKA "tribe" name
	 */
	public String getTribe(){
		return tribe;
	}
	/**
	 * Reserved tribe names; setTribe rejects these exactly, so the check is case-sensitive and
	 * "DSP" would pass.
	 */
	Set<String> keywords = Set.of("dsp", "math", "attr", "file");
	/**
	 * Set prefix AKA "tribe" name (a group of packages, if you will)
	 * @param tribe
	 */
	public void setTribe(String tribe){
		// Character validation runs before the keyword check, so a name that is both invalid and
		// reserved reports the character error.
		validate(tribe);
		if(keywords.contains(tribe))
			throw new RuntimeException("Function tribe name ["+tribe+"] not allowed (keyword)");
		this.tribe = tribe;
	}
	
	/**
	 * 
	 * @return label without packages prepended
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * Set function (or struct) name 
	 * @param name
	 */
	void setName(String name){
		validate(name);
		this.name = name;
	}
	protected static void validate(String tribeOrName){
		if(!Function.isValidName(tribeOrName))
			throw new RuntimeException("Label ["+tribeOrName+"] contains fobidden non-alphanumeric characters");
	}
	/**
	 * 
	 * @return index of same named functions - AKA version
	 */
	public int getVersion(){
		return version;
	}
	/**
	 * Set version parsed from class name. 
	 * @param v
	 */
	public void setVersion(int v){
		this.version = v;
	}
	
	
	/**
	 * Get parsed comments prior to the function or struct preamble, JavaDoc style
	 * @return
	 */
	public String getDoc(){ return doc; }
	public String getDocSummary(){ return docSummary; }
	
	/**
	 * Get the body of the script
	 * @return body of struct or function instantiated as a base class script
	 */
	public Script getBody(){
		return body;
	}
	
	public long getLastModNano() { return lastModNano;  }
	/**
	 * Set by engine after library construction so engine knows when it needs to clobber it.
	 * @param l
	 */
	public void setLastModNano(long l){
		lastModNano = l;
	}
	/**
	 * Get whole string used by parse to create this object
	 * @return thes script string
	 */
	public String getContent() { return content;  }
	public void setContent(String s) { content = s;  }

	/**
	 * Return the script instance that contains the pre-opening-curly-bracket exact text of the declaration
	 * @return
	 */
	public Script getDeclaration(){
		return declaration;
	}
	
	
	@Override
	public boolean equals(Object o){
		// Equality needs matching tribe, name and version; equalsIgnoreVersion below drops only
		// the version check.
		if(o==null)
			return false;
		if(! (o instanceof ScriptCodeSource))
			return false;
		ScriptCodeSource f = (ScriptCodeSource) o;
		if(!equalsIgnoreVersion(o))
			return false;
		return version == f.version;
	}
	
	/**
	 * 
	 * @param c
	 * @return true if name and tribe match - useful for finding only the most recent version
	 */
	public boolean equalsIgnoreVersion(Object c){
		if(c==null)
			return false;
		if(! (c instanceof ScriptCodeSource))
			return false;
		ScriptCodeSource f = (ScriptCodeSource) c;
		// Throws NullPointerException when name or tribe on this object is still null, because
		// neither is checked.
		return name.equals(f.name) && tribe.equals(f.getTribe());
	}
	
	@Override
	public int hashCode(){
		// Hashes the same three fields that equals compares, so equal objects hash alike; two null
		// fields still hash as the text "null".
		return (tribe+":"+name+":"+version).hashCode();
	}
	
	/**
	 * Strip comments out of the string and return the modified string
	 * 
	 * @param code
	 * @return string with comments striped out
	 */
	protected String stripComments(String code)
	{
		// consume comments until there's none left
		while(code.indexOf("//") != -1)
		{
			int idx1 = code.indexOf("//");
			int idx2 = code.indexOf("\n", idx1);
			// A "//" comment on the last line with no trailing newline runs to the end.
			if(idx2 == -1){
				idx2 = code.length();
			}
				// The newline that ends the comment is kept, so "a // x\nb" becomes "a \nb".
				code = code.substring(0, idx1) + code.substring(idx2);			
		}
		
		while(code.indexOf("/*") != -1)
		{
			int idx1 = code.indexOf("/*");
			int idx2 = code.indexOf("*/", idx1);
			if(idx2==-1){
				throw new RuntimeException( "No matching /* comment closer in section ["+code+"]");
			}
				code = code.substring(0, idx1) + code.substring(idx2+2);			
		}
		return code;
	}
	
	
	/**
	 * Inner (non-static) class, so every Member keeps a reference to its enclosing source; fields
	 * are package-private and are filled in by the parser.
	 */
	public class Member{
		String name;
		String type;
		String doc;
		/**
		 * @return name of this member
		 */
		public String getName() { return name; }
		public String getType() { return type; }
		public String getDoc() { return doc; }
	}

	/**
	 * Performs the initial parsing of the content to properly populate this 
	 * class.  
	 * 
	 * Must be called by the derived class in order for this thing to function.
	 * @throws ParseException 
	 */
	protected abstract void parse() throws ParseException;
	
	//process comments to get param names and descriptions for anyone who cares
	protected abstract void parseDocs() throws ParseException;
	
	
	
}
