/*
 * Turns a component model into C sources by filling text templates: a component .c and .h, shared
 * dsp_common and dsp_resources files, and a makefile. translate resolves export resources, fills
 * the templates with counts, port and control rows, translated scripts, functions, structs,
 * resources and attributes, then formats and saves each file. Scripts pass through translateScript
 * and doTranslate, which rewrite $variables and #calls into C names. The context attributes
 * prefixed hvars., structvars. and funcvars. carry state between calls, so order matters. The data
 * script is translated first so its members are known, and functions are retranslated until the
 * dependency set stops growing.
 */
package dsp.script.c;

import dsp.func.Function;
import dsp.func.FunctionDependent;
import dsp.func.FunctionExecutor;
import dsp.func.FunctionManager;
import dsp.func.Struct;
import dsp.func.StructDependent;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.Graph;
import dsp.res.Resource;
import dsp.res.ResourceContext;
import dsp.res.ResourceContext.ExecutionStage;
import dsp.res.ResourceException;
import dsp.script.ComponentModel;
import dsp.script.ComponentModel.Control;
import dsp.script.ComponentModel.Value;
import dsp.script.ComponentModel.Xput;
import dsp.script.Script;
import dsp.script.Template;
import dsp.script.Translator;
import dsp.script.TranslatorContext;
import dsp.util.Logger;
import dsp.util.Progress;
import dsp.util.SourceFormatter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Script translator to C code.
 */
public class CTranslator implements Translator {

	/**
	 * Selects the preprocessing in doTranslate: c keeps the $ markers so they can be rewritten,
	 * while h strips them so data declarations become plain member names.
	 */
	public enum Target { c, h }
	

	public CTranslator() {	}

	@Override
	public File translate( TranslatorContext ctx, ComponentModel model, Script ignored, Progress progress ) throws IOException {
		// Drops member names recorded by an earlier translation on the same context, so a variable
		// that is no longer in the data script is not still prefixed with component->.
		clearContext(ctx);
		
		ResourceContext rc = ctx.getResContext();
		if( rc == null ) {
			throw new RuntimeException("Resource context is required for C export");
		}
		if( model.getResources() != null ) {			
			for( Resource r : model.getResources() ) {
				try {
					// Every resource is resolved for the Export stage before any template work.
					// The first failure is rethrown as an IOException, so translation stops before
					// any file is saved.
					rc.resolve(ExecutionStage.Export,r);					
				} catch (ResourceException e) {
					throw new IOException(e.getMessage(),e);
				}
			}
		}
		//Instantiate templating engine for this dialect
		if( progress != null ) {
			progress.increment(2, "Preparing templates...");
		}
		// Templates are read from the classpath, next to this class's package.
		Template ctemplate = new Template( this.getClass().getResourceAsStream("comp_c.template") );
		Template htemplate = new Template( this.getClass().getResourceAsStream("comp_h.template") );

		Template maketemplate = new Template( this.getClass().getResourceAsStream("Makefile.spfx.template") );

		
		if( progress != null ) {
			progress.increment(2, "Initialising templates...");
		}
		ctemplate.putVariable("typeName", "spfx" );
		htemplate.putVariable("typeName", "spfx" );
		
		if( model.getGraphicsContext() != null ) {
			ctemplate.putVariable("viewportW", "" + model.getGraphicsContext().w );
			ctemplate.putVariable("viewportH", "" + model.getGraphicsContext().h );
		} else {			
			ctemplate.putVariable("viewportW", "0" );
			ctemplate.putVariable("viewportH", "0" );
		}
		ctemplate.putVariable("fxName", ctx.cify( model.getName() ) );
		htemplate.putVariable("fxName", ctx.cify( model.getName() ) );
		maketemplate.putVariable("fxName", ctx.cify( model.getName() ) );

		// Controls shown in PORT mode count as inputs, not controls. For example, 2 inputs and 3
		// controls, one of them PORT, give numInputs 3 and numControls 2.
		int inputCount = model.getInputs().size();
		int controlCount = 0;
		for( Control control : model.getControls() ) {
			if( control.getMode() == ControlPort.DisplayMode.PORT ) {
				inputCount++;
			} else {
				controlCount++;
			}
		}
		ctemplate.putVariable("numInputs", "" + inputCount);
		ctemplate.putVariable("numOutputs", "" + model.getOutputs().size() );
		ctemplate.putVariable("numControls", "" + controlCount );
		// A null resource or attribute set is written as a count of "0" rather than failing.
		ctemplate.putVariable("numResources", model.getResources() == null ? "0" : Integer.toString( model.getResources().size() ) );
		ctemplate.putVariable("numAttributes", model.getAttributes() == null ? "0" : Integer.toString( model.getAttributes().size() ) );
		//DATA first, so that change scripts see its variables as component members
		translateScript( ctx, model, model.getData(), progress );

		/*********** ADD PORTS  ****************************/
		if( progress != null ) {
			progress.increment(2, "Adding ports...");
		}
		// A single counter runs across plain inputs and then port controls, so port controls
		// continue the input numbering. With 2 plain inputs, the first port control gets counter
		// 2.
		int cnt = 0;
		for( Xput in : model.getInputs() ) {
			ctemplate.putRowVariable( "inputs", "counter", "" + cnt++ );
			ctemplate.putRowVariable( "inputs", "name", ctx.cify(in.getName() ) );
			ctemplate.putRowVariable( "inputs", "description", in.getDescription() );
			htemplate.putRowVariable( "inputs", "name", ctx.cify(in.getName() ) );
		}
		//Add inputs which are actually controls
		for( Control ctrl : model.getControls() ) {
			if( ctrl.getMode() == ControlPort.DisplayMode.PORT ) {
				ctemplate.putRowVariable( "inputs", "counter", "" + cnt++ );
				ctemplate.putRowVariable( "inputs", "name", ctx.cify(ctrl.getName() ) );
				ctemplate.putRowVariable( "inputs", "description", ctrl.getDescription() );
				htemplate.putRowVariable( "inputs", "name", ctx.cify(ctrl.getName() ) );
			}
		}

		cnt = 0;
		for( Xput out : model.getOutputs() ) {
			ctemplate.putRowVariable( "outputs", "counter", "" + cnt++ );
			ctemplate.putRowVariable( "outputs", "name", ctx.cify(out.getName() ) );
			ctemplate.putRowVariable( "outputs", "description", out.getDescription() );
			htemplate.putRowVariable( "outputs", "name", ctx.cify(out.getName() ) );
		}
		// This counter advances only for non-port controls (at the end of the loop body). It
		// therefore matches the controls[] index and the stateNames suffix emitted below.
		cnt = 0;
		for( Control ctrl : model.getControls() ) {
			if( ctrl.getMode() == ControlPort.DisplayMode.PORT ) continue;  //skip port controls added above
			
			ctemplate.putRowVariable("controls", "counter", "" + cnt );
			ctemplate.putRowVariable("controls", "name", ctx.cify(ctrl.getName() ) );
			ctemplate.putRowVariable("controls", "description", "" + ctrl.getDescription() );
			ctemplate.putRowVariable("controls", "min", "" + ctrl.getMin() );
			ctemplate.putRowVariable("controls", "max", "" + ctrl.getMax() );
			ctemplate.putRowVariable("controls", "val", "" + ctrl.getVal() );
			ctemplate.putRowVariable("controls", "def", "" + ctrl.getDef() );
			ctemplate.putRowVariable("controls", "numStates", "" + ctrl.getValues().length );
			// The state labels are joined as comma-separated quoted C string literals. For
			// example, labels Low and High give "Low","High", which becomes the array body for
			// stateNames<cnt>.
			if( ctrl.getValues().length > 0 ) {
				//Add value name array
				//first create constants for the array
				StringBuilder stateConstants = new StringBuilder();
				
				for( Value v : ctrl.getValues() ) {
					if( stateConstants.length() > 0 ) {
						stateConstants.append(",");
					}
					stateConstants.append('"');
					stateConstants.append(v.label);
					stateConstants.append('"');
				}
				//Now put row variables
				String valueNameArrayDecl = stateConstants.toString();
				ctemplate.putRowVariable("stateConstants", "num", "" + cnt );
				ctemplate.putRowVariable("stateConstants", "numStates", "" + ctrl.getValues().length );
				ctemplate.putRowVariable("stateConstants", "arrayDecl", valueNameArrayDecl );
				// For cnt 1 this emits component->controls[1]->stateNames = stateNames1; which
				// ties the control to the array declared from the stateConstants row with num 1.
				ctemplate.putRowVariable("controls", "initStateNames", "component->controls[" + 
						cnt + "]->stateNames = stateNames" + cnt + ";" );
			} else {
				//every row gets it, or a later control's would land in this row
				ctemplate.putRowVariable("controls", "initStateNames", "" );
			}
			
			htemplate.putRowVariable("controls", "name", ctx.cify(ctrl.getName() ) );
			// The mode's string form is prefixed with DISPLAY_ to name a display-mode constant in
			// the generated C.
			String dispM = "DISPLAY_" + ctrl.getMode().toString();
			ctemplate.putRowVariable("controls", "displayMode", "" + dispM );
			
			Script change = ctrl.getChange();
			// Only a non-empty change script gets a handler. It is translated here because
			// translateScript stores the C text that getTranslation("c") reads just below.
			if( change != null && change.getRaw().length() > 0 ) {
				this.translateScript(ctx, model, change, progress);
				//Add control's change handler
				ctemplate.putRowVariable("controlChange", "typeName", "spfx" );
				ctemplate.putRowVariable("controlChange", "controlName", ctx.cify( ctrl.getName() ) );
				ctemplate.putRowVariable("controlChange", "script", change.getTranslation("c") );
				htemplate.putRowVariable("controlChange", "typeName", "spfx" );
				htemplate.putRowVariable("controlChange", "controlName", ctx.cify( ctrl.getName() ) );

				// The handler pointer is named from the fixed type name and the cified control
				// name. Where cify yields gain, this gives &dsp_controlChange_spfx_gain; without a
				// script the field is NULL.
				ctemplate.putRowVariable("controls", "changedFunc", "&dsp_controlChange_spfx_" +
						ctx.cify( ctrl.getName() ) );				
			} else {
				//no change handler - add a null
				ctemplate.putRowVariable("controls", "changedFunc", "NULL");
			}
			cnt++;
		}
		
		if( progress != null ) {
			progress.increment(2, "Translating scripts...");
		}

		//Translate scripts
		//INIT 
		translateScript( ctx, model, model.getInit(), progress );
		//EXEC 
		translateScript( ctx, model, model.getExec(), progress  );
		//DRAW 
		translateScript( ctx, model, model.getDraw() , progress );
		//END
		translateScript( ctx, model, model.getEnd(), progress );

		 //DATA (again!)
		translateScript( ctx, model, model.getData(), progress );

		
		
		// The data script is translated again after the others, so its header text reflects
		// whatever the other translations recorded in the context.
		if( progress != null ) {
			progress.increment(10, "Adding scripts...");
		}
		//DATA 
		if( model.getData().getTranslation("h") != null ) {
			// The header data block is filled only when a header translation exists.
			htemplate.putVariable( "data", model.getData().getTranslation("h") );
		}
		//INIT 
		ctemplate.putVariable( "init", model.getInit().getTranslation("c") );
		//EXEC 
		ctemplate.putVariable( "execute", model.getExec().getTranslation("c") );
		//DRAW 
		ctemplate.putVariable( "draw", model.getDraw().getTranslation("c") );
		//END
		ctemplate.putVariable( "end", model.getEnd().getTranslation("c") );

		
		if( progress != null ) {
			progress.increment(5, "Resolving dependencies...");
		}
				
		/******************** FUNCTIONS *******************/		
		//Resolve dependencies 
		Set<Function> allDeps = model.resolveDependencies();

		if( progress != null ) {
			progress.increment(2, "Adding functions...");
		}

		//Translate dependencies until all are done.
		int depSize = 0;

		// Each pass translates every known function body and keeps only the side effects, because
		// doTranslate registers newly referenced functions on the model. Resolving again then
		// enlarges the set. For example, 3 dependencies whose bodies call one new function become
		// 4; the next pass finds 4 again and the loop ends.
		do {
			depSize = allDeps.size();
						
			//translate all functions first so their own dependencies get registered.
			for( Function f : allDeps ) {						
				doTranslate( Target.c,ctx, f, f.getBody().getRaw() );
			}
			allDeps = model.resolveDependencies();
		} while( allDeps.size() != depSize );

		//finally if we get here we can translate everything
		for( Function f : allDeps ) {						
			// makeFunctionDecl runs before the body is translated because it records struct-typed
			// parameters under funcvars. keys, which lets the body turn p.x into p->x. The same
			// declaration text serves as both the prototype and the definition head.
			ctemplate.putRowVariable( "funcdecl", "declaration", makeFunctionDecl( ctx, model, f ) );
			ctemplate.putRowVariable( "functions", "declaration", makeFunctionDecl( ctx, model, f ) );
			String body = doTranslate( Target.c, ctx, f, f.getBody().getRaw() );
			ctemplate.putRowVariable("functions", "body", body );
		}
		
		/******************** STRUCTS *******************/
		//Now we have all the functions and their dependencies, add the required structs.
		if( progress != null ) {
			progress.increment(2, "Adding structs...");
		}
		
		// Structs are collected only after all functions are translated, because doTranslate adds
		// the structs it meets to the model.
		Set<Struct> allStructs = model.getRequiredStructs();
		for( Struct sct : allStructs ) {
			htemplate.putRowVariable( "structs", "structname", sct.getName() );
			// Struct bodies lose # and $ markers and have [] turned into *, as no $variable
			// rewriting is applied to them.
			htemplate.putRowVariable( "structs", "body", preprocessStructBody( sct.getBody().getRaw() ) );
		}

		
		// The header, common files and makefile are all placed relative to this generated source
		// file.
		File sourceFile = ctx.getFileForGeneratedSource(model);
		/******************** RESOURCES ********************/
		if( progress != null ) {
			progress.increment(2, "Adding resources...");
		}

		//Add resources
		Set<Resource> allResources = model.getResources();
		int counter = 0;
		if( allResources != null ) {
			for( Resource res : allResources ) {
				
				// When resources are copied, each export location is replaced by the resource's
				// runtime version string before it is written to the resolved column.
				if( ctx.isCopyResources() ) {
					String runtime = res.getRuntimeVersion();
					res.setExportLocation( runtime );
				}
								
				ctemplate.putRowVariable("resources", "counter", Integer.toString(counter) );
				ctemplate.putRowVariable("resources", "id", Integer.toString(res.getID()) );
				ctemplate.putRowVariable("resources", "name", res.getName()  );
				// The C type code is the enum ordinal, so reordering the resource type constants
				// changes the numbers in generated code.
				ctemplate.putRowVariable("resources", "ctype",  Integer.toString( res.getType().ordinal() ) );
				ctemplate.putRowVariable("resources", "resolved", res.getExportLocation() );
				ctemplate.putRowVariable("resources", "size", "" + res.getRuntimeSize() );
				counter++;
			}
		}
		
		/******************** ATTRIBUTES *******************/
		if( progress != null ) {
			progress.increment(2, "Adding attributes...");
		}
		//Add attributes
		Map<String,String> attrs = model.getAttributes();
		counter = 0;
		// numAttributes is written again here with the same rule used earlier, 0 for a null map.
		if( attrs == null ) {
			ctemplate.putVariable("numAttributes", "0");
		} else {
			ctemplate.putVariable("numAttributes", "" + attrs.size());
		}
		
		if( attrs != null ) {
			// Attribute rows are numbered in the map's key iteration order.
			for( String attrName : attrs.keySet() ) {
				ctemplate.putRowVariable("attributes", "counter", "" + counter );
				ctemplate.putRowVariable("attributes", "name", attrName  );
				ctemplate.putRowVariable("attributes", "value", attrs.get(attrName) );
				counter++;
			}
		}

		// Set up the drawcid variable
		if( model.getGraphicsContext() != null && model.getGraphicsContext().viewTag != null ) {
			// drawcid is set only when a view tag exists; a tag of main gives v_main_.
			ctemplate.putVariable("drawcid", "v_" + model.getGraphicsContext().viewTag + "_");
		}
				
		if( progress != null ) {
			progress.increment(2, "Generating source...");
		}

		String ccontent = ctemplate.get();
		// The template output is reformatted before saving, so the generated layout comes from
		// SourceFormatter rather than from the template text.
		ccontent = SourceFormatter.format( ccontent, true );
			
		if( progress != null ) {
			progress.increment(2, "Saving...");
		}
		ctx.save( sourceFile, ccontent );

		
		if( progress != null ) {
			progress.increment(2, "Generating headers...");
		}
					
		String hcontent = htemplate.get();
		hcontent = SourceFormatter.format( hcontent, true );

		String hFileName = sourceFile.getAbsolutePath();
		// The header path replaces the text after the last dot of the absolute source path. For
		// example, /out/fx.c becomes /out/fx.h. The path must contain a dot, or substring receives
		// -1 and throws.
		hFileName = hFileName.substring( 0, hFileName.lastIndexOf('.') ) + ".h";
		File headerFile = new File( hFileName );
		if( progress != null ) {
			progress.increment(2, "Saving...");
		}
		ctx.save( headerFile, hcontent  );
		
		/**************** COMMON STUFF ***********************/
		Template common = new Template( this.getClass().getResourceAsStream("dsp_common.h") );
		// The shared files take the cified model name as typeName, unlike the fixed spfx used for
		// the component templates.
		common.putVariable("typeName", ctx.cify( model.getName() ) );
		String commonContent = common.get();
		File commonFile = new File( sourceFile.getParentFile(),  "dsp_common.h" );
		ctx.save(commonFile, commonContent);

		Template commonc = new Template( this.getClass().getResourceAsStream("dsp_common.c") );
		commonc.putVariable("typeName", ctx.cify( model.getName() ) );
		String commoncContent = commonc.get();
		File commoncFile = new File( sourceFile.getParentFile(),  "dsp_common.c" );
		ctx.save(commoncFile, commoncContent);

		Template resource = new Template( this.getClass().getResourceAsStream("dsp_resources.h") );
		resource.putVariable("typeName", ctx.cify( model.getName() ) );
		String resourceContent = resource.get();
		File resourceFile = new File( sourceFile.getParentFile(),  "dsp_resources.h" );
		ctx.save(resourceFile, resourceContent);

		Template resourcec = new Template( this.getClass().getResourceAsStream("dsp_resources.c") );
		resourcec.putVariable("typeName", ctx.cify( model.getName() ) );
		String resourcecContent = resourcec.get();
		File resourcecFile = new File( sourceFile.getParentFile(),  "dsp_resources.c" );
		ctx.save(resourcecFile, resourcecContent);

		//
		//Create the make file for this component
		//
		File makeFile = new File( sourceFile.getParentFile(),  "Makefile.spfx" );
		// The makefile carries only fxName, filled at template setup.
		ctx.save(makeFile, maketemplate.get());

		
		
		// Only the C source file is returned; the header and the shared files are side effects
		// saved through the context.
		return sourceFile;
	}

	
	
	
	/**
	 * Keys are collected first and removed afterwards, because removing entries while iterating
	 * the keySet would throw ConcurrentModificationException. Removal goes through the map
	 * returned by getAttributes.
	 */
	private void clearContext(TranslatorContext ctx) {
		
		Map<String,String> m = ctx.getAttributes();
		List<String> toRemove = new ArrayList<String>();
		
		for( String k : m.keySet() ) {
			if( k.startsWith("hvars.") ) {
				toRemove.add(k);
			}
		}

		for( String k : toRemove ) {
			m.remove(k);
		}
	}




	@Override
	public File translateGraph(TranslatorContext ctx, Graph g,  Progress progress) throws Exception {
		// A graph is exported as its component model, with no separate script.
		return translate( ctx, g.getComponentModel(), null, progress );
	}


	@Override
	public void translateScript(TranslatorContext ctx, StructDependent model, Script script, Progress progress) {
		String raw = script.getRaw();
		
		// Routing depends only on whether the script name contains data, which is case-sensitive.
		// Such scripts get an h translation and have their $ names recorded as component members;
		// every other script gets a c translation.
		if( script.getName().indexOf("data") != -1 ) {			
			String translatedh = doTranslate( Target.h, ctx, model, raw );
			script.addTranslation( "h", translatedh );	
			scanForHvars(ctx, raw);
		} else {
			String translatedc = doTranslate( Target.c, ctx, model, raw );
			script.addTranslation( "c", translatedc );
		}

	}
	

	/**
	 * The text is split into statements on ;. Each statement is then tokenized on operators,
	 * brackets, whitespace and quotes, with the delimiters kept so spacing and punctuation pass
	 * through. Each token is rewritten: struct type names gain *, $variables get component
	 * prefixes and -> dereferences, #calls become C function names, and null becomes NULL. The
	 * result is the concatenated text, and the context and model may be changed as side effects.
	 */
	String doTranslate( Target target, TranslatorContext ctx, StructDependent model, String raw ) {
		//Keep the raw text without multi-line comments for comparison with function declarations.
		String original = stripMultilineComments(raw);
		
		switch(target) {
		case c:
			raw = preprocessc(raw);
			break;
		case h:
			raw = preprocessh(raw);
			break;
		}
		
		HashSet<String> structNames = new HashSet<String>();
		for( Struct s : model.getRequiredStructs() ) {
			structNames.add(s.getName());
		}

		
		StringBuilder result = new StringBuilder();
		String statement = "";
		
		String prevStatement = "";
		StringTokenizer statements = new StringTokenizer(raw,";",true);		
		while( statements.hasMoreElements() ) {
			statement = statements.nextToken();
			if(";".equals(statement)) {
				// A ; is kept only if the preceding statement holds more than inline comments and
				// whitespace. For example, "// note\n" strips to empty, so the ; after it is
				// dropped.
				if(!"".equals(stripInlineComments(prevStatement).trim())) result.append(";");
				prevStatement = statement;
				continue;
			} else {
				prevStatement = statement;
			}
			boolean nextVarIsStruct = false;
			// The characters . : $ # are not delimiters, so $a.b and #tribe:fn:2 each stay one
			// token.
			StringTokenizer tokens = new StringTokenizer(statement, "!%|&,<>=*/+- []()\t{}\r\n\"",true);
			while( tokens.hasMoreElements() ) {
				String token = tokens.nextToken();
				
				// A struct type name gets * appended, which makes the declared variable a pointer.
				// It also flags the next $variable in this statement as a struct.
				if( structNames.contains( token ) ) {
					nextVarIsStruct = true;
					token = token + "*";
				}
				
				// Categories are tried in order: inputs, port controls, outputs, controls,
				// data-script members, struct members, then junction names. A later category is
				// checked only while the prefix is still empty. For example, $gain naming an input
				// becomes component->in_gain->value.
				if( token.startsWith("$") ) {					
					String prefix = ""; 
					String suffix = ""; //eg '->value' for ports and controls
					String varName = token.substring(1);						
					
					if( model instanceof ComponentModel ) {
						ComponentModel cmodel = (ComponentModel)model;
						
						//Is it an input?
						for( Xput x : cmodel.getInputs() ) {
							if( varName.equals( ctx.cify(x.getName()) ) ) {
								prefix = "component->in_";
								suffix = "->value";
							}
						}
						//Is it an input+control?
						if( "".equals(prefix) ) {
							for( Control x : cmodel.getControls() ) {
								if( x.getMode() == ControlPort.DisplayMode.PORT ) {
									if( varName.equals( ctx.cify(x.getName()) ) ) {
										prefix = "component->in_";
										suffix = "->value";
									}									
								}
							}
						}
						
						
						//Is it an output?
						if( "".equals(prefix) ) {						
							for( Xput x : cmodel.getOutputs() ) {
								if( varName.equals( ctx.cify(x.getName()) ) ) {
									prefix = "component->out_";
									suffix = "->value";
								}
							}
						}
						//Is it a control?
						if( "".equals(prefix) ) {
							// PORT controls are also scanned here, but any match for them was
							// already taken by the earlier loop.
							for( Control x : cmodel.getControls() ) {
								if( varName.equals( ctx.cify(x.getName()) ) ) {
									prefix = "component->control_";
									suffix = "->value";
								}
							}
						}
						//Is it a component member? 
						if( "".equals(prefix) ) {						
							  
							// Names recorded by scanForHvars are checked for presence only (a null
							// test), so the empty value stored for them still matches. For
							// example, $buf from the data script becomes component->buf.
							if( ctx.getAttribute("hvars." + varName ) != null ) {
								prefix = "component->";
							}
						}
						//is it a struct member?
						if( "".equals(prefix) ) {
							// For $s.x, a struct variable s gives s->x. If s is also a data
							// member, the result is component->s->x.
							if( varName.indexOf(".") != -1 ) {
								String structVarCandidate = varName.substring( 0, varName.indexOf(".") );
								if( ctx.getAttribute("structvars." + structVarCandidate ) != null ) {
									//turn . into -> when this is a struct dereference
									varName = varName.replace(".", "->");
								}
								if( ctx.getAttribute("hvars." + structVarCandidate ) != null ) {
									//the struct variable is a component member
									prefix = "component->";
								}
							}
						}
						//Is it a junction variable?
						if( "".equals(prefix) ) {
							// Any name containing _junc_ is treated as a component member.
							if( varName.indexOf("_junc_") != -1 ) {
								prefix = "component->";
							}
						}
					}					
					// Within a function, a variable declared after a struct type name is recorded
					// under funcvars.<tribe>.<function>.<var>, so later member accesses on it use
					// ->.
					if( nextVarIsStruct && model instanceof Function ) {
						nextVarIsStruct = false;
						Function f = (Function)model;
						//save this name so we know that it was a struct when used later
						String key = "funcvars." + f.getTribe() + "." + f.getName() + "." + varName;
						ctx.setAttribute(key,varName);
					}

					//is it a struct member reference (eg strname.member) used in a function () ?
					if( varName.indexOf(".") != -1 ) {
						if( ctx.getAttribute("structvars." + varName ) != null ) {
							//turn . into -> when this is a struct dereference
							varName = varName.replace(".", "->");
						} else if( model instanceof Function ){
							//turn . into -> when this is a struct dereference
							String vx = varName.substring(0,varName.indexOf('.'));
							Function f = (Function)model;
							String key = "funcvars." + f.getTribe() + "." + f.getName() + "." + vx;
							
							if( ctx.getAttribute(key) != null ) {
								varName = varName.replace(".", "->");
							}							
						}
					}
					
					
					// An unmatched $x has no prefix or suffix and is emitted simply without its $.
					result.append(prefix);
					result.append(varName);
					result.append(suffix);
				} else if( token.startsWith("#") ) {
					//function
					String funcName = token.substring(1);					
					//is it math or resource etc?
					if( funcName.startsWith("math:") ) {
						// In C, abs is integer-only, so math:abs becomes fabs. The math: prefix is
						// replaced with a float cast, so #math:sin becomes (float)sin.
						if( funcName.equals("math:abs") ) funcName = "math:fabs"; //because abs is integer only in C
						funcName = funcName.replace("math:", "(float)"); //leave the 'math' bit out so it'll just pass straight through
					} else if( funcName.startsWith("resource:") ) {
						// For example, #resource:foo becomes dsp_getresource_foo.
						funcName = funcName.replace("resource:", "dsp_getresource_" );
					} else if( funcName.startsWith("draw:") ) {
						funcName = funcName.replace("draw:", "");
					} else if( funcName.startsWith("file:audio") ) {
						// The file:audio text is replaced wherever it occurs, so #file:audioLoad
						// becomes dsp_audiobufferLoad.
						funcName = funcName.replace("file:audio", "dsp_audiobuffer");
					} else if( funcName.startsWith("attr:") ) {
						funcName = funcName.replace("attr:", "dsp_attr_");
					} else if( funcName.startsWith("makeStruct") ) {//struct creation
						//Lookup the struct needed to perform the makeStruct request
						//format  #makeStruct ( spfx : soundFile : 1 )
						token = tokens.nextToken();
						String structReq = "";
						
						while( !")".equals(token) ) {
							//concatenate the parts inside the parentheses
							if( !"(".equals(token) ) {
								structReq += token;
							}
							token = tokens.nextToken();
						}
						
						String[] structRef = structReq.split(":");
						Struct str = null;
						
						// Any part count other than 2 or 3 leaves str null and ends in the
						// not-found exception below.
						if( structRef.length == 2 ) {
							try {
								str = FunctionManager.getStruct(structRef[0], structRef[1]);
							} catch (Exception e ) {
								throw new RuntimeException(e);
							}
						} else if( structRef.length == 3 ) {
							try {
								str = FunctionManager.getStruct(structRef[0], structRef[1], Integer.parseInt(structRef[2]));
							} catch (Exception e ) {
								throw new RuntimeException(e);
							}
						}
						
						
						if( str == null ) {
							throw new RuntimeException("Struct " + structReq + " not found in tribe.");
						}
						 
						String structType = "";
						// While functions are being translated, the struct type is qualified by
						// its tribe. The emitted text has the form " (T*) malloc( sizeof( T))".
						if( ctx.getAttribute(FunctionExecutor.TRANSLATING_FUNCTIONS) != null ) {
							structType =  str.getTribe() + "_" + str.getName();
						} else {
							structType = str.getName();
						}						
						StringBuilder tmp = new StringBuilder();
						tmp.append(" (");
						tmp.append(structType);
						tmp.append("*) malloc( sizeof( ");
						tmp.append(structType);
						tmp.append("))");
						
						funcName = tmp.toString();
					} else {
						
						//if the text being translated is the declaration of the function itself, just prefix the tribe.
						
						
						if( model instanceof Function && original.equals( ((Function)model).getDeclaration().getRaw() ) ) {
							Function ff = (Function)model;
							//format as tribe_functionname
							result.append(ff.getTribe());
							result.append("_");
						} else {
							// A name without a colon is treated as built-in and gets the dsp_
							// prefix, unless it begins with (.
							String[] split = funcName.split(":");							
							if( split.length < 2 ) {
								if( !funcName.startsWith("(") )
									result.append("dsp_");// add this to indicate a built-in/local function so it shouldn't have a tribe 
							} else {
								String tribe = split[0];
								String fn = split[1];
								Integer version = null;
								if( split.length > 2 ) {
									// A third part is the version and must be an integer, or
									// parseInt throws.
									version = Integer.parseInt( split[2] );
								}
								Function func = null;
								
								try {
									if( version == null ) {
										func = FunctionManager.getFunction( tribe, fn );
									} else {
										func = FunctionManager.getFunction( tribe, fn, version );
									}
								} catch (Exception e) {
									throw new RuntimeException("Function [" + funcName + "] not available", e );
								}
								if(func != null) {
								//Add the function to the required functions of the model so we get
								//all the functions of functions and make sure we resolve all dependencies
								//before trying to translate it all;
									FunctionDependent mmodel = (FunctionDependent)model;
									// The model must be a FunctionDependent, or this cast throws.
									// Registering the function and resolving again is what grows
									// the dependency set that translate iterates over.
									func.setParent(mmodel);
									mmodel.getRequiredFunctions().add(func);
									mmodel.resolveDependencies();								
									funcName = func.getTribe() + "_" + func.getName();
								} else {
									//Function was not found!
									//Is it possibly a struct creation?
	
									FunctionDependent mmodel = (FunctionDependent)model;
									//add it as a required struct
									Struct struct = null;
									
									try {
										// If no function is found, the full tribe:name text is
										// looked up as a struct. The struct becomes a required
										// struct, its name followed by * replaces the call, and
										// the next non-blank token is read as the declared
										// variable. For example, #t:pt p becomes pt* p and records
										// structvars.p.
										struct = FunctionManager.getStruct(funcName);
										mmodel.getRequiredStructs().add(struct);
										mmodel.resolveDependencies();
										funcName = struct.getName() + "*";
									} catch (Exception e) {
										// A failed struct lookup is printed and leaves struct
										// null, which ends in the not-found exception below.
										e.printStackTrace();
									}									
									
									if( struct == null ) {
										throw new RuntimeException("Function [" + funcName + "] not found");
									}
									//If we get here its probably a struct creation.
									//get the next token and parse it as the varname so we can remember it
									//for later when we access its members
									token = tokens.nextToken();
									while( token.trim().length() == 0 ) {
										token = tokens.nextToken();
									}
									ctx.setAttribute( "structvars." + token, token );
									funcName +=  " " + token;
									
								}
							}
						}
					}
					result.append(funcName);
				} else if( "null".equals( token ) ) {
					// The script literal null maps to C's NULL macro.
					result.append("NULL");
				} else {
					result.append(token);
				}
			}		
		}
		
		
		return result.toString();
	}
	/** Recursively strip multi-line comments. */
	private String stripMultilineComments(String raw) {		
		int start = raw.indexOf("/*");
		if( start == -1 ) 
			return raw;
		
		int end = raw.indexOf("*/",start);
		if( end == -1 ) {
			Logger.log( "Couldn't find end of multiline comment!");
			return raw;
		} else {
			return ( raw.substring(0,start) ) + stripMultilineComments( raw.substring(end + 2) );
		}
	}
	
	/**
	 * Text from // to the end of its line is removed, including the newline, and later lines are
	 * processed the same way. For example, "x // c\ny" becomes "x y".
	 */
	private String stripInlineComments(String stmt) {
		int comment = stmt.indexOf("//");
		if(comment == -1)
			return stmt;
		int newLine = stmt.indexOf('\n', comment);
		
		if(newLine == -1 || newLine == stmt.length() - 1)
			return stmt.substring(0, comment);
		
		return stmt.substring(0, comment) + stripInlineComments(stmt.substring(newLine + 1));
	}
	
	
	/**
	 * Every $name in the data script is recorded as hvars.<name> with an empty value; doTranslate
	 * later turns each such name into a component-> member. This delimiter set lacks ! % | and &,
	 * so a $name joined to one of these becomes part of a longer token.
	 */
	private void scanForHvars(TranslatorContext ctx, String raw)
	{
		//Always add a sampleRate variable
		ctx.setAttribute("hvars.sampleRate", "");
		
		StringTokenizer statements = new StringTokenizer(raw,";",true);				
		while( statements.hasMoreElements() ) {
			String statement = statements.nextToken();
			if(";".equals(statement)) continue;
			
			StringTokenizer tokens = new StringTokenizer(statement, ",<>=*/+- []()\t{}\r\n\"",true);
			while( tokens.hasMoreElements() ) {
				String token = tokens.nextToken();				
				if( token.startsWith("$") ) {
					String varName = token.substring(1);					
					ctx.setAttribute("hvars." + varName, "" );
				}
			}						
		}			
	}
	
	
	/** C code specific pre-processor. */
	private String preprocessc(String raw) {
		if( raw == null ) return null;
		// Array brackets become pointers, so "float[] buf" becomes "float* buf".
		return raw.replace("[]", "*");
	}

	
	/** Header specific pre-processor*/
	private String preprocessh(String raw) {
		if( raw == null ) return null;
		// The header text also loses its $ markers, so data declarations read as plain C members.
		return raw.replace("$", "").replace("[]", "*");
	}

	/** Struct body specific pre-processor*/
	private String preprocessStructBody( String raw ) {
		if( raw == null ) return null;
		return raw.replace("#", "").replace("$", "").replace("[]", "*");
	}

	
	/**
	 * Builds "ret tribe_name ( type a,type b ) ". A return or parameter type naming a required
	 * struct gets an extra *. For example, a struct named pt as a parameter type becomes pt*, and
	 * that parameter is recorded under funcvars. so body accesses dereference with ->.
	 */
	private String makeFunctionDecl( TranslatorContext ctx, ComponentModel model, Function f ) {
		StringBuilder sb = new StringBuilder();
		String retType = f.getReturns().getType().replace("[]", "*");
		//Is the type actually a struct?
		String retTypeBare = f.getReturns().getType().replace("*", "");
		for( Struct stct : model.getRequiredStructs() ) {					 
			//The name is a struct - mark it as request to be a pointer type
			if( retTypeBare.equals( stct.getName() ) ) {
				retType = retType + "*";
			}
		}
		
		
		sb.append( retType );
		sb.append( " " + f.getTribe() + "_" + f.getName() );
		sb.append( " ( ");
		int cnt = 0;
		for( Function.Param p : f.getParams() ) {
			String theType = p.getType().replace("[]", "*");
			String bareType = theType.replace("*", "");
			for( Struct stct : model.getRequiredStructs() ) {					 
				//The name is a struct - mark it as request to be a pointer type
				if( bareType.equals( stct.getName() ) ) {
					theType = theType + "*";
					//Tell the translator to remember that this is a struct pointer so when we reference 
					//it we can deference it
					ctx.setAttribute( "funcvars." + f.getTribe() + "." + f.getName() + "." + p.getName(), p.getName() );
					break;
				}
			}
			sb.append( theType );			
			sb.append( " " );
			sb.append( p.getName() );
			cnt++;
			if( cnt < f.getParams().size() ) sb.append(",");
		}
		sb.append( " ) ");
		return sb.toString();
	}

	/**
	 * Instances need no per-instance C output, so this does nothing.
	 */
	public void translateInstance(TranslatorContext ctx, Component c, Script script) {		
		//nothing to do
	}


	@Override
	public File translate(TranslatorContext ctx, ComponentModel model, Script script) throws Exception {				
		// These overloads pass a null progress, and translate checks progress for null before each
		// use.
		return translate(ctx,model,script,null);
	}

	@Override
	public void translateScript(TranslatorContext ctx, StructDependent model, Script script) throws Exception {
		translateScript(ctx,model,script,null);
				
	}
	@Override
	public File translateGraph(TranslatorContext ctx, Graph g) throws Exception {
		return translateGraph( ctx,g,null );
	}

	
}
