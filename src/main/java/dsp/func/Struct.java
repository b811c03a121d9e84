package dsp.func;

import dsp.script.Script;
import dsp.util.OrderedSet;

import java.text.ParseException;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;

public class Struct extends ScriptCodeSource
{
	
	Set<Member> members;
	/**
	 * Name and tribe are set before parse(), which compares the declared name against this.name
	 * and uses name to label the Script objects.
	 */
	Struct(String name, String tribe, int version, String content) throws Exception { 
		setName(name);
		setTribe(tribe);
		setVersion(version);
		this.content = content;
		parse();//will throw exception if bad
	}

	/**
	 * Parse the textual Struct described in the content variable.
	 * @throws ParseException 
	 */
	protected void parse() throws ParseException
	{
		members = new OrderedSet<Member>();
		//must NOT strip comments out of function before storing, must pull them out and process them for documentation 
		
		//Save comment block preceding this function, for documentation usage
		int docStart = content.indexOf("/**");
		int docEnd = content.indexOf("*/", docStart);
		if(docStart >= 0)
			doc = content.substring(docStart+3, docEnd);//strip the leading /**
		else {
			docEnd = -2;	//no doc comment: the declaration starts at the beginning
			doc = "";
		}
		
		String func = content.substring(docEnd+2);//strip comment block
		
		// The declaration is everything before the first '{' and the body runs to the last '}', so
		// nested braces stay in the body text.
		int curOpen = func.indexOf('{');
		String decl = func.substring(0, curOpen);
		decl = decl.trim();
		this.declaration = new Script(name+"-declaration",decl);
		
		//body of script as well as portion after it
		int curClose = func.lastIndexOf('}');
		body = new Script(name+"-body",func.substring(curOpen+1,curClose));
		
		//process declaration - should consist of "Struct name"
		decl = cleanWhitespace( stripComments(decl) );
		// The declaration must reduce to exactly two tokens, such as "Struct Point", where the
		// second token equals the name given to the constructor.
		String [] declElems = decl.split(" ");
		if(declElems.length != 2){
			throw new ParseException("Error parsing Struct declaration - number of tokens is not 2 for: [" + decl + "]", 0);			
		}
		
		if(!this.name.equals(declElems[1]))
			throw new ParseException("Error parsing Struct declaration - declared name doesn't match: [" + decl + "] "+name, 0);
		 
		//Get Struct declarations
		String bodyString = body.getRaw();
		bodyString = cleanWhitespace(stripComments(bodyString));
		
		// Each ';'-separated statement must be "type name"; a trailing text after the last ';'
		// that is only whitespace becomes an empty statement and fails the two-element check.
		StringTokenizer statements = new StringTokenizer(bodyString,";");
		while(statements.hasMoreTokens()){
			String statement = statements.nextToken();
			statement = cleanWhitespace(statement);
			String[] elems = statement.split(" ");
			
			if(elems.length != 2) 
				throw new ParseException("Error parsing Struct body - line doesn't consist of two elements: [" + statement + "] ", 0);
			//TODO - more useful doc syntax to bind docs to variables
			Member member = new Member();
			member.type = elems[0];
			member.name = elems[1];
			// A single leading '$' is dropped, so "$x" and "x" give the same member name.
			if(member.name.startsWith("$"))
				member.name = member.name.substring(1);
			members.add(member);
		}
	
		// Runs after members are filled, because @member doc lines are attached by looking up
		// members by name.
		parseDocs();
	}

	private String cleanWhitespace( String phrase )
	{
		phrase = phrase.replace( '\t', ' ' );
		phrase = phrase.replace( '\n', ' ' );
		phrase = phrase.replace( '\r', ' ' );

		while( phrase.indexOf( "  " ) >= 0 )
		{
			phrase = phrase.replace( "  ", " " );
		}

		return phrase.trim();
	}

	@Override
	protected void parseDocs(){
		StringBuilder docs = new StringBuilder();
		StringTokenizer liner = new StringTokenizer(doc,"\n");
		while(liner.hasMoreTokens()){
			String line = liner.nextToken().trim();
			while(line.startsWith("*") || line.startsWith(" ")) line = line.substring(1);
			if(line.length()==0){
				docs.append("\n");
			}
			
			//detect typical doc declarations
			if(line.startsWith("@member")){
				// Needs a space after the tag and a description after the member name; "@member x"
				// with no description makes indexOf return -1 and substring throw.
				line = line.substring("@member ".length()).trim();
				
				int pNameEnd = line.indexOf(' ');
				String paramName = line.substring(0,pNameEnd);
				String doc = line.substring(pNameEnd).trim();
				
				Member param = this.getMemberByName(paramName);
				if(param != null)
					param.doc=doc;
			}else{
				docs.append(line+" ");
			}
		}
		doc = docs.toString();
		// The summary is set only when still null, so a reparse keeps the first summary. Worked
		// example: "Adds two. Fast." gives "Adds two".
		if(docSummary == null){
			//Pull out the first sentence as the summary
			int index = doc.indexOf('.');
			if(index!=-1)
				docSummary = doc.substring(0,index);
			else
				docSummary = doc;
		}
	}
	
	public Member getMemberByName(String paramName)
	{
		try{
			// Linear search over the members; a member with a null name would make equals throw,
			// and the catch turns that into null.
			Optional<Member> o = this.members.stream().filter(p->p.name.equals(paramName)).findFirst();
			if(!o.isPresent())
				return null;
			return o.get();
		}catch(Exception e){}
		return null;
	}
	
	@Override
	public Set<Struct> getRequiredStructs()
	{
		return null;
	}
	
	public Set<Member> getMembers(){
		return this.members;
	}
}
