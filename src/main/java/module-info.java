/**
 * Declares the module and exports each listed dsp package. The transitive requires pass its audio
 * host, desktop and XML dependencies on to consumers, so they can read those modules without
 * declaring them.
 */
module cosmic.dsp {
    requires transitive jasiohost;
    requires transitive java.desktop;
    requires transitive java.xml;
    requires java.compiler;
    requires jnajack;

    exports dsp;
    exports dsp.lib;
    exports dsp.util;
    exports dsp.audio;
    exports dsp.math;
    exports dsp.graph;
    exports dsp.doc;
    exports dsp.res;
    exports dsp.runner;
    exports dsp.func;
    exports dsp.midi;
    exports dsp.model;
    exports dsp.runtime;
    exports dsp.script;
    exports dsp.script.c;
    exports dsp.script.java;
}
