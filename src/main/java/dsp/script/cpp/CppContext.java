/*
 * Public class with no fields, methods or state of its own.
 */
package dsp.script.cpp;

public class CppContext {
}
