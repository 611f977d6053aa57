/*
 * Part of the native engine's stand-in (stubs/jni): evaluates the scripts that
 * NativeJS.nativeExecuteScript and JavaScriptCore.eval receive with Mozilla Rhino, in one scope
 * per JS context handle or per JavaScriptCore object, and returns the result as a string, or the
 * error's message. It knows none of the engine's script API.
 */
package standin;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class ScriptEvaluator {
    private static final Map<Integer, Scriptable> contexts = new HashMap<Integer, Scriptable>();
    private static final Map<Object, Scriptable> owners = new WeakHashMap<Object, Scriptable>();

    private ScriptEvaluator() {}

    /** Called by nativeExecuteScript. */
    public static synchronized String eval(int ctx, String script) {
        return evaluate(contexts, ctx, "ctx" + ctx, script);
    }

    /** Called by JavaScriptCore.eval, with the JavaScriptCore object. */
    public static synchronized String eval(Object owner, String script) {
        return evaluate(owners, owner, "jsc", script);
    }

    /** Called by nativeDestroyJSContext; the C side's call-up expects a String, so it answers null. */
    public static synchronized String dispose(int ctx) {
        contexts.remove(ctx);
        return null;
    }

    private static <K> String evaluate(Map<K, Scriptable> scopes, K key, String name, String script) {
        Context cx = Context.enter();
        try {
            cx.setInterpretedMode(true); // no bytecode generation inside the sandbox
            Scriptable scope = scopes.get(key);
            if (scope == null) {
                scope = cx.initStandardObjects();
                scopes.put(key, scope);
            }
            return Context.toString(cx.evaluateString(scope, script, name, 1, null));
        } catch (RhinoException e) {
            return e.getMessage();
        } finally {
            Context.exit();
        }
    }
}
