/*
 * Emits Java source for every entry in the protocol's `api` map, through the shared generator's
 * imports, serializers, metas and file writing. Each API `X` gives the interface `X` that the local
 * side implements, holding `X.META` with `makeLocal` and `makeRemote`, and `XRemote`, which the
 * caller gets from `makeRemote`. Methods are the parents' methods, depth first, then the API's
 * own; a method's position in that list, from 1, is its command byte (0 is a reply). A remote call
 * writes the command byte, the request id under which its future waits and the parameters into
 * the context's remote data; `makeLocal` reads them, calls the implementation and has the context
 * send its future's outcome back under that id.
 */
package io.aether.protocol

import org.gradle.api.GradleException

class ApiGenerator {
    private final Generator generator
    /**
     * Inline type definitions met so far, keyed by the definition map itself, so a parent's
     * method reached again through a child API reuses the class declared for it.
     */
    private final Map<Object, String> inlineTypeNames = new IdentityHashMap<>()

    ApiGenerator(Generator generator) {
        this.generator = generator
    }

    void generate() {
        def apis = (generator.protocolData?.api ?: [:]) as Map
        apis.each { String name, Map<String, Object> defn -> generateApi(name, defn ?: [:]) }
    }

    /**
     * A parent's list comes before the API's own methods; a redefined name keeps the parent's
     * position and takes the child's definition.
     */
    private Map<String, Map<String, Object>> getAllMethods(Map<String, Object> apiDef) {
        Map<String, Map<String, Object>> res = [:]
        (apiDef.parents as List)?.each { parentName ->
            def parentDef = generator.findApiDefinition(parentName as String)
            if (parentDef == null) {
                throw new GradleException("Parent API '$parentName' not found.")
            }
            getAllMethods(parentDef).each { k, v -> res.putIfAbsent(k, v) }
        }
        (apiDef.methods as Map)?.each { String k, v -> res[k] = (v ?: [:]) as Map }
        return res
    }

    /**
     * A type name, or an inline map declared as a class of its own. An inline `throws` type
     * without a parent extends Exception, so that it can fail a future.
     */
    private TypeInfo resolveType(Object raw, List<String> nameParts, boolean isThrows) {
        if (raw instanceof Map) {
            def name = inlineTypeNames[raw]
            if (!name) {
                def definition = (isThrows && !raw.parent) ? [parent: 'Exception'] + (raw as Map) : raw as Map
                name = generator.declareAnonymType(nameParts, definition)
                inlineTypeNames[raw] = name
            }
            return new TypeInfo(name)
        }
        return new TypeInfo(raw as String)
    }

    private void generateApi(String name, Map<String, Object> apiDef) {
        def parents = (apiDef.parents ?: []) as List<String>
        def methods = []
        getAllMethods(apiDef).eachWithIndex { String methodName, Map<String, Object> methodDef, int index ->
            def params = [:] as LinkedHashMap<String, TypeInfo>
            (methodDef.params as Map)?.each { String paramName, paramType ->
                params[paramName] = resolveType(paramType, [methodName, paramName], false)
            }
            // No `returns` gives a TypeInfo without a Java type, whose future is a plain AFuture.
            def returns = methodDef.returns ? resolveType(methodDef.returns, [methodName, 'result'], false)
                    : new TypeInfo(null, null, 0, false, false, false, false)
            def throwsType = methodDef.throws ? resolveType(methodDef.throws, [methodName, 'error'], true) : null
            methods << [name: methodName, id: index + 1, params: params, returns: returns, throwsType: throwsType]
        }
        def ownMethods = methods.findAll { (apiDef.methods as Map)?.containsKey(it.name) }

        if (!generator.classExists(name)) {
            def sb = new StringBuilder()
            generator.generateImports(sb)
            sb.append("public interface $name")
            if (parents) {
                sb.append(" extends ${parents.join(', ')}")
            }
            sb.append(" {\n")
            sb.append("    FastMetaApi<$name, ${name}Remote> META = new FastMetaApi<>() {\n")
            generateMakeLocal(sb, name, methods)
            generateMakeRemote(sb, name, methods)
            sb.append("    };\n")
            ownMethods.each { m ->
                sb.append("\n    ${signature(m)};\n")
            }
            sb.append("}\n")
            generator.writeFile(name, sb.toString())
        }

        if (!generator.classExists(name + "Remote")) {
            def sb = new StringBuilder()
            generator.generateImports(sb)
            def supertypes = [name] + parents.collect { it + "Remote" }
            sb.append("public interface ${name}Remote extends ${supertypes.join(', ')} {\n")
            sb.append("}\n")
            generator.writeFile(name + "Remote", sb.toString())
        }
    }

    private static String signature(Map m) {
        def params = (m.params as Map<String, TypeInfo>).collect { k, t -> "${t.getArgumentType()} ${k}" }
        return "${(m.returns as TypeInfo).getAsReturnType()} ${m.name}(${params.join(', ')})"
    }

    /**
     * The metas that the context needs for the reply: the result's (null for AFuture), then the
     * declared error's class and meta (null, null without `throws`).
     */
    private String replyMetas(Map m, boolean withErrorClass) {
        TypeInfo returns = m.returns
        TypeInfo throwsType = m.throwsType
        def resultMeta = returns.javaType == null ? "null" : generator.generateAccessMeta(returns)
        def errorMeta = throwsType ? generator.generateAccessMeta(throwsType) : "null"
        if (withErrorClass) {
            return "${resultMeta}, ${throwsType ? throwsType.className + '.class' : 'null'}, ${errorMeta}"
        }
        return "${resultMeta}, ${errorMeta}"
    }

    /**
     * Reads commands until the data ends: a reply completes a future of this side, a call is
     * carried out on the local implementation, and an unknown command byte throws.
     */
    private void generateMakeLocal(StringBuilder sb, String name, List<Map> methods) {
        sb.append("        @Override\n")
        sb.append("        public void makeLocal(FastFutureContext context, DataIn in, $name localApi) {\n")
        sb.append("            while (in.isReadable()) {\n")
        sb.append("                var command = in.readUByte();\n")
        sb.append("                switch (command) {\n")
        sb.append("                    case 0: context.readResult(in); break;\n")
        methods.each { m ->
            sb.append("                    case ${m.id}: {\n")
            sb.append("                        var requestId = in.readInt();\n")
            def args = [:] as LinkedHashMap<String, TypeInfo>
            (m.params as Map<String, TypeInfo>).each { paramName, t ->
                def v = generator.getUniqueVarName(paramName)
                sb.append("${t.getLocalVarType()} ${v};\n")
                args[v] = t
            }
            generator.generateDeserializerFields(sb, "context", "in", args)
            sb.append("context.sendResult(requestId, localApi.${m.name}(${args.keySet().join(', ')}), ${replyMetas(m, true)});\n")
            sb.append("break;\n")
            sb.append("}\n")
        }
        sb.append("                    default: throw new java.lang.IllegalStateException(\"Unknown command \" + command + \" for API '$name'\");\n")
        sb.append("                }\n")
        sb.append("            }\n")
        sb.append("        }\n\n")
    }

    private void generateMakeRemote(StringBuilder sb, String name, List<Map> methods) {
        def contextVar = generator.getUniqueVarName("context")
        sb.append("        @Override\n")
        sb.append("        public ${name}Remote makeRemote(FastFutureContext $contextVar) {\n")
        sb.append("            return new ${name}Remote() {\n")
        methods.each { m ->
            def futureVar = generator.getUniqueVarName("future")
            def outVar = generator.getUniqueVarName("out")
            sb.append("                @Override\n")
            sb.append("                public ${signature(m)} {\n")
            sb.append("                    var $futureVar = ${(m.returns as TypeInfo).getInitFuture()};\n")
            sb.append("                    var $outVar = ${contextVar}.remoteData();\n")
            sb.append("                    ${outVar}.writeByte(${m.id});\n")
            Generator.generateSerializerRequestId(sb, outVar, "${contextVar}.regFuture(${futureVar}, ${replyMetas(m, false)})")
            sb.append("\n")
            generator.generateSerializerFields(sb, contextVar, outVar, m.params as Map<String, TypeInfo>)
            sb.append("                    return $futureVar;\n")
            sb.append("                }\n")
        }
        sb.append("            };\n")
        sb.append("        }\n")
    }
}
