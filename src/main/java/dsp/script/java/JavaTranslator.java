/*
 * Generates Java source for a scripted component by filling a template resource with values taken
 * from a component model and with script text rewritten into Java. translate sets the general and
 * viewport values, translates each script section through doTranslate, adds ports, controls,
 * per-port variable rows and raw script lines, then repeatedly translates function dependencies
 * until their count settles, and finally adds structs, resources and attributes. translateGraph
 * runs a reduced version of the same steps for a graph's component model. doTranslate is the core
 * rewriter: it copies the script token by token and replaces prefixed tokens with Java names. When
 * it meets a function or struct it also registers it on the model being translated. The result is
 * formatted and saved at the path the context chooses.
 */
package dsp.script.java;

import dsp.func.Function;
import dsp.func.FunctionDependent;
import dsp.func.FunctionExecutor;
import dsp.func.FunctionManager;
import dsp.func.ScriptCodeSource;
import dsp.func.Struct;
import dsp.func.StructDependent;
import dsp.graph.Graph;
import dsp.graph.PortDataType;
import dsp.res.Resource;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.Template;
import dsp.script.Translator;
import dsp.script.TranslatorContext;
import dsp.util.Logger;
import dsp.util.Progress;
import dsp.util.SourceFormatter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class JavaTranslator implements Translator {

    /**
     * Builds a new template on every call. Progress may be null, and each step advances it by 2
     * only when it is present. The script sections are translated before dependency resolution,
     * because doTranslate adds the functions they call to the model's required functions.
     */
    @Override
    public File translate(TranslatorContext ctx, ComponentModel model, Script script, Progress progress) throws Exception {


        // --------- STRUCTURE --------

        // Set up template
        if (null != progress) progress.increment(2, "Preparing template...");
        // The template is loaded from a classpath resource that sits in this class's package.
        Template template = new Template(getClass().getResourceAsStream("ScriptedComponent.template"));

        // --------- PREAMBLE --------
        if (null != progress) progress.increment(2, "Setting up general section...");
        // typeName is the Java-safe form from jify, while typeLabel keeps the name as the user
        // wrote it.
        template.putVariable("typeName", ctx.jify(model.getName()));
        template.putVariable("typeLabel", model.getName());
        template.putVariable("package", model.getPackageName());
        // Concatenating with an empty string turns the booleans into the text "true" or "false"
        // for the template.
        template.putVariable("isbench", "" + model.isBench());
        template.putVariable("canbench", "" + model.isCanBench());

        gcontext gctx = model.getGraphicsContext();
        // A viewport is emitted only when a graphics context exists and both sides are positive.
        // For example, w=320 and h=0 gives hasViewport "false" with both sizes "0".
        if ((gctx != null) && (gctx.w > 0) && (gctx.h > 0)) {
            template.putVariable("hasViewport", "true");
            template.putVariable("viewportW", "" + gctx.w);
            template.putVariable("viewportH", "" + gctx.h);
        } else {
            template.putVariable("hasViewport", "false");
            template.putVariable("viewportW", "0");
            template.putVariable("viewportH", "0");
        }

        if (null != progress) progress.increment(2, "Adding script sections...");
        addSection("dataScript", model.getData(), ctx, model, template, progress);
        addSection("initScript", model.getInit(), ctx, model, template, progress);
        addSection("executeScript", model.getExec(), ctx, model, template, progress);
        addSection("drawScript", model.getDraw(), ctx, model, template, progress);
        addSection("endScript", model.getEnd(), ctx, model, template, progress);

        if (null != progress) progress.increment(2, "Adding ports...");
        addPorts(ctx, "Input", model.getInputs(), template);
        addPorts(ctx, "Output", model.getOutputs(), template);

        if (null != progress) progress.increment(2, "Adding controls...");
        addControls(ctx, model, template, progress);

        if (null != progress) progress.increment(2, "Adding variables...");
        // Each input adds the same cified name as a row in the init, exec and draw declaration
        // groups.
        for (ComponentModel.Xput i : model.getInputs()) {
            template.putRowVariable("initInPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("execInPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("drawInPortDecl", "jname", ctx.cify(i.getName()));
        }
        for (ComponentModel.Xput i : model.getOutputs()) {


            template.putRowVariable("initOutPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("initOutPortPush", "jname", ctx.cify(i.getName()));
            template.putRowVariable("execOutPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("execOutPortPush", "jname", ctx.cify(i.getName()));
            template.putRowVariable("drawOutPortDecl", "jname", ctx.cify(i.getName()));
        }

        // Controls are declared in the same init and exec input groups as real inputs and get
        // their own push rows. In draw they use a separate control group.
        for (ComponentModel.Control i : model.getControls()) {
            template.putRowVariable("initInPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("initControlPortPush", "jname", ctx.cify(i.getName()));

            template.putRowVariable("execInPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("execControlPortPush", "jname", ctx.cify(i.getName()));
            template.putRowVariable("drawControlPortDecl", "jname", ctx.cify(i.getName()));
        }

        if (null != progress) progress.increment(2, "Adding raw scripts...");
        addRawScript(template, "data", model.getData());
        addRawScript(template, "init", model.getInit());
        addRawScript(template, "exec", model.getExec());
        addRawScript(template, "draw", model.getDraw());
        addRawScript(template, "end", model.getEnd());


        //-----Resolve Script Dependencies and Translations-----//
        if (null != progress) progress.increment(2, "Resolving function dependencies...");
        // Translating a function can register further functions that it calls, so the set is
        // recomputed after each pass. For example, if a section calls f and f's body calls g, the
        // first pass starts at size 1, translates f and then finds 2, so it loops again. The
        // second pass still finds 2 and stops. The loop ends on the first pass that leaves the
        // size unchanged.
        Set<Function> allDeps = model.resolveDependencies();

        // Keep looking for dependencies while they can be found...
        // Function bodies and declarations could themselves have dependencies
        int depSize;
        do {
            depSize = allDeps.size();
            for (Function f : allDeps) {
                translateScript(ctx, f, f.getDeclaration(), progress);
                translateScript(ctx, f, f.getBody(), progress);
            }
            allDeps = model.resolveDependencies();
        } while (allDeps.size() != depSize);

        // Add dependencies translation (that are function related)
        for (Function f : allDeps) {
            translateScript(ctx, f, f.getDeclaration(), progress);
            translateScript(ctx, f, f.getBody(), progress);

            template.putRowVariable("functions", "declaration", f.getDeclaration().getTranslation("java"));
            template.putRowVariable("functions", "body", f.getBody().getTranslation("java"));
        }


        //-----Resolve Struct Dependencies and Translations-----//
        if (null != progress) progress.increment(2, "Adding structs...");
        // Structs are translated the same way, but in a single pass with no repeated resolution.
        Set<Struct> allStructs = model.getRequiredStructs();
        for (Struct sct : allStructs) {
            translateScript(ctx, sct, sct.getDeclaration(), progress);
            translateScript(ctx, sct, sct.getBody(), progress);


            template.putRowVariable("structs", "declaration", sct.getDeclaration().getTranslation("java"));
            template.putRowVariable("structs", "body", sct.getBody().getTranslation("java"));

        }

        if (null != progress) progress.increment(2, "Adding resources...");
        Set<Resource> allResources = model.getResources();
        if (null != allResources) {
            for (Resource res : allResources) {
                // The resource ID is appended to the name before it is cified, so two resources
                // with the same name still get distinct identifiers. For example, name "kick" with
                // ID 7 becomes cify("kick_7").
                String jname = ctx.cify(res.getName() + "_" + res.getID());
                template.putRowVariable("resDecl", "jname", jname);
                template.putRowVariable("resource-init", "jname", jname);
                template.putRowVariable("resource-init", "id", Integer.toString(res.getID()));
                template.putRowVariable("resource-init", "name", res.getName());
                template.putRowVariable("resource-init", "type", res.getType().toString());
                // Backslashes become forward slashes, so a design path "a\b\c.wav" is written as
                // "a/b/c.wav".
                template.putRowVariable("resource-init", "design", res.getDesignLocation().replace('\\', '/'));
                template.putRowVariable("resource-init", "resolved", res.getRuntimeVersion());
            }
        }


        if (null != progress) progress.increment(2, "Adding attributes...");
        Map<String, String> attrs = model.getAttributes();
        if (null != attrs) {
            for (String attrName : attrs.keySet()) {
                template.putRowVariable("attributes", "name", attrName);
                template.putRowVariable("attributes", "value", attrs.get(attrName));
            }
        }



        if (null != progress) progress.increment(2, "Formatting...");

        // The template is rendered only after every variable and row is set. The text is then
        // reformatted and written to the file that the context picks for this model.
        String content = template.get();

        content = SourceFormatter.format(content, false);


        File sourceFile = ctx.getFileForGeneratedSource(model);

        if (null != progress) progress.increment(2, "Saving...");
        ctx.save(sourceFile, content);

        return sourceFile;
    }

    /**
     * Adds each line of a script's raw text as one row, with double quotes escaped so the line can
     * sit inside a Java string literal. getBytes and InputStreamReader both use the platform
     * default charset, so the text round-trips unchanged. A read error is logged, not rethrown,
     * and rows added before the failure remain.
     */
    private void addRawScript(Template template, String name, Script scr) {
        String raw = scr.getRaw();

        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(raw.getBytes())));
        try {
            String line = reader.readLine();
            while (null != line) {
                // For example, the line say "hi" becomes say \"hi\".
                line = line.replace("\"", "\\\"");
                template.putRowVariable(name + "-script-raw-init", "row", line);
                line = reader.readLine();
            }
        } catch (Exception e) {
            Logger.log(e, "Error adding script, name:" + name);
        }
    }

    /**
     * Rewrites script text into Java. Splitting on ';' with the delimiters returned keeps every
     * semicolon, and the inner tokenizer also returns its delimiters, so whitespace, operators and
     * brackets are copied unchanged. Only tokens starting with $ or #, and the bare word struct,
     * are altered. Registering functions and structs on the model is a side effect of this method.
     */
    String doTranslate(TranslatorContext ctx, StructDependent model, String raw) {

        StringBuilder result = new StringBuilder();

        StringTokenizer statements = new StringTokenizer(raw, ";", true);

        while (statements.hasMoreElements()) {
            String statement = statements.nextToken();
            if (";".equals(statement)) {
                result.append(";");
                continue;
            }

            StringTokenizer tokens = new StringTokenizer(statement, "!&|%<>=*/+-, []()\t{}\r\n\"", true);


            while (tokens.hasMoreElements()) {
                String token = tokens.nextToken();
                // A leading $ escapes a token: the $ is dropped and the remainder is emitted as
                // is. For example, "$struct" gives "struct" rather than "class".
                if (token.startsWith("$")) {
                    result.append(token.substring(1));
                    continue;
                }

                // a little helper so users can use "struct" to declare their structures, where
                // Java requires the "class" keyword.
                if ("struct".equals(token)) {
                    result.append("class");
                    continue;
                }

                // Tokens starting with # refer to built-ins, resources, attributes, structs
                // or functions, and are replaced with their Java counterparts.
                if (token.startsWith("#")) {
                    String funcName = token.substring(1);

                    // ':' and '.' are not delimiters, so a prefixed name arrives as one token. For
                    // example, "#math:sin" becomes "(float)Math.sin", "#resource:kick" becomes
                    // "dsp_getresource_kick", "#draw:line" becomes "line" and "#attr:gain" becomes
                    // "readAttr_gain".
                    if (funcName.startsWith("math:")) {
                        funcName = funcName.replace("math:", "(float)Math.");
                    } else if (funcName.startsWith("resource:")) {
                        funcName = funcName.replace("resource:", "dsp_getresource_");
                    } else if (funcName.startsWith("draw:")) {
                        funcName = funcName.replace("draw:", "");
                    } else if (funcName.startsWith("file:audio")) {
                        funcName = funcName.replace("file:audio", "getAudioBuffer");
                    } else if (funcName.startsWith("attr:")) {
                        funcName = funcName.replace("attr:", "readAttr_");
                    } else if (funcName.startsWith("makeStruct")) {

                        StringBuilder tmp = new StringBuilder("new ");
                        // Reads ahead on the same tokenizer up to the closing ")", so the argument
                        // tokens are not emitted separately. If no ")" appears before the
                        // statement ends, nextToken throws NoSuchElementException.
                        token = tokens.nextToken();

                        String structReq = "";

                        while (!")".equals(token)) {
                            if (!"(".equals(token)) {
                                // Every token except "(" is concatenated, including any spaces,
                                // which are returned as tokens. For example,
                                // "#makeStruct(#dsp:Point)" collects "#dsp:Point".
                                structReq += token;
                            }
                            token = tokens.nextToken();
                        }

                        if (structReq.startsWith("#"))
                            structReq = structReq.substring(1);

                        String[] structRef = structReq.split(":");
                        Struct found = null;

                        // A name with no tribe is qualified with the model's own tribe when the
                        // model is a ScriptCodeSource. For example, "Point" in tribe "dsp" becomes
                        // "dsp:Point", which has two parts.
                        if (structRef.length == 1) {
                            if (model instanceof ScriptCodeSource) {
                                structReq = ((ScriptCodeSource) model).getTribe() + ":" + structReq;
                                structRef = structReq.split(":");
                            }
                        }

                        // Two parts look the struct up by tribe and name. Three parts treat the
                        // third as an integer, and a non-numeric third part fails inside the try
                        // and is rethrown wrapped. Any other count leaves found null.
                        if (structRef.length == 2) {
                            try {
                                found = FunctionManager.getStruct(structRef[0], structRef[1]);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (structRef.length == 3) {


                            try {
                                found = FunctionManager.getStruct(structRef[0], structRef[1], Integer.parseInt(structRef[2]));
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }

                        if (found == null) {
                            throw new RuntimeException("Struct " + structReq + " not found in tribe.");
                        }

                        // With the TRANSLATING_FUNCTIONS attribute set, the result is "new
                        // dsp.Point()"; without it, the result is "new Point()".
                        if (null != ctx.getAttribute(FunctionExecutor.TRANSLATING_FUNCTIONS)) {
                            tmp.append(found.getTribe() + "." + found.getName());
                        } else {
                            tmp.append(found.getName());
                        }

                        tmp.append("()");
                        funcName = tmp.toString();

                    } else if (!funcName.startsWith("make")) {
                        // Find the function or struct corresponding to the token and replace the token
                        // with its qualified name

                        // A function's own declaration refers to the function itself
                        if ((model instanceof Function) && raw.equals(((Function) model).getDeclaration().getRaw())) {
                            if (null != ctx.getAttribute(FunctionExecutor.TRANSLATING_FUNCTIONS)) {
                                Function ff = (Function) model;
                                funcName = ff.getName();
                            } else {
                                Function ff = (Function) model;
                                funcName = ff.getTribe() + "_" + ff.getName();
                            }
                        } else {
                            Function func = null;
                            try {
                                // Looks the function up by the full token text after '#'. A match
                                // is parented to the current model and added to its required
                                // functions, which is what the dependency loop in translate relies
                                // on. The model must be a FunctionDependent for the cast to
                                // succeed.
                                func = FunctionManager.getFunction(funcName);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }

                            if (null != func) {
                                FunctionDependent mmodel = (FunctionDependent) model;

                                if (null != ctx.getAttribute(FunctionExecutor.TRANSLATING_FUNCTIONS)) {
                                    func.setParent(mmodel);
                                    mmodel.getRequiredFunctions().add(func);
                                    // For tribe "dsp" and name "lerp", this gives "dsp.lerp" when
                                    // translating functions and "dsp_lerp" otherwise.
                                    funcName = func.getTribe() + "." + func.getName();

                                } else {
                                    func.setParent(mmodel);
                                    mmodel.getRequiredFunctions().add(func);
                                    funcName = func.getTribe() + "_" + func.getName();
                                }
                            } else {
                                // When no function matches, the token is tried as a struct. A
                                // lookup exception is only printed, and the null check below then
                                // turns it into a "not found" error. A found struct is emitted by
                                // its bare name.
                                FunctionDependent mmodel = (FunctionDependent) model;
                                Struct struct = null;
                                try {
                                    struct = FunctionManager.getStruct(funcName);
                                    mmodel.getRequiredStructs().add(struct);
                                    funcName = struct.getName();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (null == struct)
                                    throw new RuntimeException("Function [" + funcName + "] not found");
                            }
                        }
                    }
                    result.append(funcName);
                    continue;
                }
                result.append(token);
            }
        }
        return result.toString();
    }


    /**
     * Stores the rewritten text on the script under the key "java", which is where addSection, the
     * function and struct rows and addControls read it back. The progress argument is not used
     * here.
     */
    @Override
    public void translateScript(TranslatorContext ctx, StructDependent model, Script script, Progress progress) {


        String raw = script.getRaw();

        String translated = doTranslate(ctx, model, raw);


        script.addTranslation("java", translated);

    }

    /**
     * A reduced form of translate: it skips the bench and viewport values, the draw section, and
     * all function, struct, resource and attribute rows. It adds ports and controls before the
     * sections, and removes any existing output file before saving.
     */
    @Override
    public File translateGraph(TranslatorContext ctx, Graph g, Progress progress) throws Exception {

        if (null != progress) progress.increment(2, "Loading template");

        Template template = new Template(getClass().getResourceAsStream("ScriptedComponent.template"));
        ComponentModel model = g.getComponentModel();


        // ----- SECTION- JAVA STRUCTURE
        if (null != progress) progress.increment(2, "Populating general section");
        template.putVariable("typeName", ctx.jify(model.getName()));


        template.putVariable("typeLabel", model.getName());
        template.putVariable("package", model.getPackageName());

        if (null != progress) progress.increment(2, "Adding ports...");
        addPorts(ctx, "Input", model.getInputs(), template);
        addPorts(ctx, "Output", model.getOutputs(), template);
        if (null != progress) progress.increment(2, "Adding controls...");
        addControls(ctx, model, template, progress);

        if (null != progress) progress.increment(2, "Initialising variables...");
        for (ComponentModel.Xput i : model.getInputs()) {
            template.putRowVariable("initInPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("execInPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("drawInPortDecl", "jname", ctx.cify(i.getName()));
        }
        for (ComponentModel.Xput i : model.getOutputs()) {
            template.putRowVariable("initOutPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("initOutPortPush", "jname", ctx.cify(i.getName()));
            template.putRowVariable("execOutPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("execOutPortPush", "jname", ctx.cify(i.getName()));
            template.putRowVariable("drawOutPortDecl", "jname", ctx.cify(i.getName()));
        }

        for (ComponentModel.Control i : model.getControls()) {
            template.putRowVariable("initInPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("initControlPortPush", "jname", ctx.cify(i.getName()));

            template.putRowVariable("execInPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("execControlPortPush", "jname", ctx.cify(i.getName()));
            template.putRowVariable("drawControlPortDecl", "jname", ctx.cify(i.getName()));
        }


        if (null != progress) progress.increment(2, "Adding sections and scripts...");
        addSection("dataScript", model.getData(), ctx, model, template, progress);
        addSection("initScript", model.getInit(), ctx, model, template, progress);
        addSection("executeScript", model.getExec(), ctx, model, template, progress);
        addSection("endScript", model.getEnd(), ctx, model, template, progress);


        if (null != progress) progress.increment(2, "Adding raw scripts...");
        addRawScript(template, "data", model.getData());
        addRawScript(template, "init", model.getInit());
        addRawScript(template, "exec", model.getExec());
        addRawScript(template, "end", model.getEnd());


        if (null != progress) progress.increment(2, "Exporting...");
        String content = template.get();

        content = SourceFormatter.format(content, false);

        File sourceFile = ctx.getFileForGeneratedSource(model);

        // The result of delete is ignored, and save is called in either case.
        if (sourceFile.exists())
            sourceFile.delete();

        ctx.save(sourceFile, content);

        return sourceFile;
    }

    /**
     * For each control, adds a ControlPort declaration and a control-init row group. A description
     * row is added only when one is set, and both defValue and value take the default. steps is
     * the number of states.
     */
    private void addControls(TranslatorContext ctx, ComponentModel model, Template template, Progress progress) {
        List<ComponentModel.Control> controls = model.getControls();
        for (ComponentModel.Control c : controls) {
            template.putRowVariable("portDecl", "typeName", "ControlPort");
            template.putRowVariable("portDecl", "jname", ctx.cify(c.getName()));

            template.putRowVariable("control-init", "jname", ctx.cify(c.getName()));
            template.putRowVariable("control-init", "name", c.getName());
            if (null != c.getDescription())
                template.putRowVariable("control-init", "description", c.getDescription());
            template.putRowVariable("control-init", "minValue", "" + c.getMin());
            template.putRowVariable("control-init", "maxValue", "" + c.getMax());
            template.putRowVariable("control-init", "defValue", "" + c.getDef());
            template.putRowVariable("control-init", "value", "" + c.getDef());
            template.putRowVariable("control-init", "displayMode", c.getMode().toString());
            template.putRowVariable("control-init", "steps", "" + c.getValues().length);
            template.putRowVariable("control-init", "theValue", "" + c.getVal());

            StringBuilder stateNames = new StringBuilder();

            // Builds a Java call listing the state labels in quotes. For example, labels Low and
            // High give makeArrayList("Low", "High"), and no states give makeArrayList() with
            // steps "0".
            stateNames.append("makeArrayList(");

            for (int i = 0; i < c.getValues().length; i++) {
                if (i > 0)
                    stateNames.append(", ");
                stateNames.append("\"");
                stateNames.append(c.getValues()[i].label);
                stateNames.append("\"");
            }
            stateNames.append(")");

            template.putRowVariable("control-init", "stateNames", stateNames.toString());

            // Create port declarations so controls can listen to inputs and other controls, and change themselves accordingly
            StringBuilder sb = new StringBuilder();
            // Every control gets the same block: one float local per input and per control,
            // including the control itself. For example, input "in" and control "gain" give float
            // in = helper.in.getValue(); and float gain = helper.gain.getValue();.
            for (ComponentModel.Xput in : model.getInputs()) {
                sb.append("float ");
                sb.append(ctx.cify(in.getName()));
                sb.append(" = helper.");
                sb.append(ctx.cify(in.getName()));
                sb.append(".getValue();\n");
            }
            for (ComponentModel.Xput in : model.getControls()) {
                sb.append("float ");
                sb.append(ctx.cify(in.getName()));
                sb.append(" = helper.");
                sb.append(ctx.cify(in.getName()));
                sb.append(".getValue();\n");
            }

            template.putRowVariable("control-init", "portdecl", sb.toString());

            // If there is a script associated with the Control change event, translate that script and include it in the control
            if (null == c.getChange() || null == c.getChange().getRaw() || 0 >= c.getChange().getRaw().length()) {
                template.putRowVariable("control-init", "hasListener", "false");

            } else {
                template.putRowVariable("control-init", "hasListener", "true");
                translateScript(ctx, model, c.getChange(), progress);
                template.putRowVariable("control-init", "changeScript", c.getChange().getTranslation("java"));


            }

        }
    }

    /**
     * typeName is "Input" or "Output". It selects the declared class, InputPort or OutputPort, and
     * the row group, input-init or output-init.
     */
    private void addPorts(TranslatorContext ctx, String typeName, List<ComponentModel.Xput> xputs, Template template) {
        for (int i = 0; i < xputs.size(); i++) {


            template.putRowVariable("portDecl", "typeName", typeName + "Port");
            template.putRowVariable("portDecl", "jname", ctx.cify(xputs.get(i).getName()));


            template.putRowVariable(typeName.toLowerCase() + "-init", "jname", ctx.cify(xputs.get(i).getName()));
            template.putRowVariable(typeName.toLowerCase() + "-init", "name", xputs.get(i).getName());
            template.putRowVariable(typeName.toLowerCase() + "-init", "description", xputs.get(i).getDescription());
            String dataTypeString = "null";
            String portDataTypeName = xputs.get(i).getDataType();
            // A port with no data type name gets the literal null. Otherwise the generated code
            // calls a no-argument constructor on the class of the registered PortDataType.
            if (null != portDataTypeName) {
                PortDataType<?> pdt = PortDataType.getDataType(portDataTypeName);
                dataTypeString = "new " + pdt.getClass().getName() + "()";
            }
            template.putRowVariable(typeName.toLowerCase() + "-init", "datatype", dataTypeString);
        }
    }

    /**
     * Translates the section first, then writes its java translation into a single template
     * variable named by label.
     */
    private void addSection(String label, Script section, TranslatorContext ctx, ComponentModel model, Template template, Progress progress) {
        translateScript(ctx, model, section, progress);
        template.putVariable(label, section.getTranslation("java"));
    }

    /**
     * The overloads without progress pass null, which every progress use in the methods above
     * checks for.
     */
    @Override
    public File translate(TranslatorContext ctx, ComponentModel model, Script script) throws Exception {
        return translate(ctx, model, script, null);
    }

    @Override
    public void translateScript(TranslatorContext ctx, StructDependent model, Script script) throws Exception {
        translateScript(ctx, model, script, null);
    }


    @Override
    public File translateGraph(TranslatorContext ctx, Graph g) throws Exception {
        return translateGraph(ctx, g, null);
    }


}
