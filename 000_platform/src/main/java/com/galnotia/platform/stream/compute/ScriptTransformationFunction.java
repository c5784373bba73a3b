/*
 * Applies compiled JavaScript to a Flink stream of messages. open loads and compiles each script
 * file once per task into a map keyed by file name, and flatMap evaluates the chosen scripts with
 * a fresh scope each time. Scripts emit results themselves through out, so a message yields
 * whatever the scripts collect. useOperationName must be set before the job is submitted, because
 * the flag is copied along with the function.
 */
package com.galnotia.platform.stream.compute;

import com.galnotia.platform.domain.Message;
import com.galnotia.platform.stream.env.Env;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.flink.api.common.functions.RichFlatMapFunction;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.util.Collector;

/**
 * Runs JavaScript files on each message, with message, out (the collector) and the bindings in scope.
 * With useOperationName(true) a message runs only the script named after its operation (file name less .js),
 * and passes unchanged when there is none.
 */
public class ScriptTransformationFunction extends RichFlatMapFunction<Message, Message> {
    private final String[] scripts;
    /**
     * Copied into a HashMap, so the function holds its own serializable map. Each value must
     * itself be serializable for Flink to ship the function.
     */
    private final HashMap<String, Object> bindings;
    private boolean useOperationName;
    private transient ScriptEngine engine;
    private transient Map<String, CompiledScript> compiled;

    public ScriptTransformationFunction(String script, Map<String, ?> bindings) {
        this(new String[]{script}, bindings);
    }

    public ScriptTransformationFunction(String[] scripts, Map<String, ?> bindings) {
        this.scripts = scripts;
        this.bindings = new HashMap<>(bindings);
    }

    public ScriptTransformationFunction useOperationName(boolean useOperationName) {
        this.useOperationName = useOperationName;
        return this;
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        // The engine and compiled scripts are created here rather than in the constructor, because
        // they are transient and must exist on each task.
        engine = new ScriptEngineManager().getEngineByName("javascript");
        compiled = new LinkedHashMap<>();
        for (String script : scripts) {
            // For example, " scripts/createUser.js" is trimmed and stored under createUser. The
            // LinkedHashMap keeps the listed order, and a later file with the same name replaces
            // the earlier script.
            String name = new File(script.trim()).getName().replaceFirst("\\.js$", "");
            compiled.put(name, ((Compilable) engine).compile(Env.readFileContent(script.trim())));
        }
    }

    @Override
    public void flatMap(Message message, Collector<Message> out) throws Exception {
        // Only in operation-name mode is a message with no matching script passed on unchanged.
        if (useOperationName && !compiled.containsKey(message.getOperation())) {
            out.collect(message);
            return;
        }
        for (Map.Entry<String, CompiledScript> script : compiled.entrySet()) {
            if (!useOperationName || script.getKey().equals(message.getOperation())) {
                // A new scope per evaluation keeps variables of one run from reaching the next.
                // The binding values themselves are the same objects every time.
                Bindings scope = engine.createBindings();
                scope.putAll(bindings);
                scope.put("message", message);
                scope.put("out", out);
                script.getValue().eval(scope);
            }
        }
    }
}
