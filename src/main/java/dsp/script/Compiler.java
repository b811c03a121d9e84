package dsp.script;

import dsp.util.Progress;

import java.io.File;

/**
 * Interface to the compiler classes
 *
 */
public interface Compiler
{
    /**
     * Compile the stuff.
     * @param ctx The compiler context
     * @param files A set of files to compile.
     * @throws Exception - on compiler errors.
     */
    void compile ( TranslatorContext ctx, File [] files ) throws Exception;
    
    /**
     * Compile the stuff.
     * @param ctx The compiler context
     * @param files A set of files to compile.
     * @param progress Progress - interface - allows callback at certain stages.
     * @throws Exception - on compiler errors.
     */
    void compile( TranslatorContext ctx, File [] files, Progress progress ) throws Exception;
    
}
