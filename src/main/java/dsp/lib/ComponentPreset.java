/*
 * Captures a component's control values and attributes under a preset name as string maps. It
 * converts a preset to and from a bracketed text form such as [name,{k=v,},{k=v,}]. The snapshot
 * constructor copies values at construction time, so later changes to the component do not appear
 * in the preset.
 */
package dsp.lib;

import dsp.graph.Component;
import dsp.graph.ControlPort;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class ComponentPreset {
    String name;
    HashMap<String, String> controls;
    HashMap<String, String> attributes;

    public ComponentPreset(String name, Component c) {
        this.name = name;
        controls = new HashMap<String, String>();
        for (ControlPort p : c.getControlsOnly()) {
            // Each control value is stored in its string form.
            controls.put(p.getName(), ""+p.getValue());
        }
        attributes = new HashMap<String, String>();
        for (Map.Entry<String, String> ent : c.getAttributes().entrySet()) {
            attributes.put(ent.getKey(), ent.getValue());
        }
    }
    public ComponentPreset(String name, HashMap<String, String> controls, HashMap<String, String> attributes) {
        this.name = name;
        this.controls = controls;
        this.attributes = attributes;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        sb.append(name);
        sb.append(',');
        appendMap(sb, controls);
        sb.append(',');
        appendMap(sb, attributes);
        sb.append(']');
        return sb.toString();
    }

    private void appendMap(StringBuilder sb, HashMap<String, ?> map) {
        sb.append('{');
        // HashMap iteration order is not fixed, so the order of pairs in the text can vary; every
        // pair, including the last, ends with a comma.
        for (String s:map.keySet()) {
            sb.append(s);
            sb.append('=');
            sb.append(map.get(s));
            sb.append(',');
        }
        sb.append('}');
    }

    public ComponentPreset fromString(String s) {
        // Delimiters come back as tokens, so separators can be told apart from names and values.
        // Names and values must therefore not contain any of []{},=.
        StringTokenizer tok = new StringTokenizer(s, "[]{},=", true);
        String name = null;
        HashMap<String, String> map1 = null;
        HashMap<String, String> map2 = null;
        int mapCnt = 0;
        while (tok.hasMoreTokens()) {
            String token = tok.nextToken();
            if ("[".equals(token)) {
                name = tok.nextToken();
            } else if ("{".equals(token)) {
                HashMap<String, String> map = readMap(tok);
                // The first map read becomes the controls and the second the attributes; a third
                // would replace the attributes.
                if (++mapCnt == 1) map1 = map;
                else map2 = map;
            } else if ("]".equals(token)) {
                // Text after the closing bracket is ignored. When fewer than two maps appear, the
                // missing ones stay null.
                break;
            }
        }
        return new ComponentPreset(name, map1, map2);
    }

    private HashMap<String, String> readMap(StringTokenizer tok) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Expects name, =, value and a comma, repeated until }. An empty {} ends at once, and the
        // tokens a = 1 , } give {a=1}.
        String token = tok.nextToken();
        while (!"}".equals(token)) {
            String name = token;
            // The separators are read whether or not assertions are enabled, and checked only when
            // they are.
            String separator = tok.nextToken();
            assert "=".equals(separator);
            String value = tok.nextToken();
            separator = tok.nextToken();
            assert ",".equals(separator);
            map.put(name, value);
            token = tok.nextToken();
        }
        return map;
    }
}
