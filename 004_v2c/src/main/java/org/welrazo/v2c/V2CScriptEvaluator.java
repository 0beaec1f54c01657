/*
 * Declares a single method that evaluates script source text and returns its result.
 */
package org.welrazo.v2c;

public interface V2CScriptEvaluator {
    Object eval(String script) throws Exception;
}
