/*
 * Layers two contexts so that each key is read from the local context first, and from the global
 * one only when the local value is null or missing.
 */
package io.rollout.context;

public class MergedContext implements Context {

    Context globalContext, localContext;
    public MergedContext(Context globalContext, Context localContext){
        this.globalContext = globalContext;
        this.localContext = localContext;
    }
    @Override
    public Object get(String key) {
        // A null from the local context falls through to the global one; for example, an empty
        // local context and a global {x:1} give 1 for x.
        if(localContext != null && localContext.get(key) != null){
            return localContext.get(key);
        }
        if(globalContext != null){
            return globalContext.get(key);
        }
        return null;
    }
}
