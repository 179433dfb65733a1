/*
 * Emits Java source for every entry in the protocol's `types` map, with the shared generator
 * supplying imports, file writing, class lookups, type-hierarchy ids and unique variable names.
 * `generate` walks the map and `generateType` routes each definition to one of three emitters: a
 * byte-array stream wrapper, a byte-coded enum, or a structure class. Structure generation pulls
 * fields and constants up the `parent` chain recursively. For abstract types it declares getters
 * shared by every child named by the hierarchy lookup. Each emitter appends to one `StringBuilder`
 * in a fixed order and only then hands the text to `writeFile`, so the order of the append calls
 * is the layout of the generated class.
 */
package io.aether.protocol

import groovy.transform.PackageScope
import org.gradle.api.GradleException

class TypeGenerator {
    /**
     * Every emitter here goes through this shared generator for protocol data, imports, the
     * written output, hierarchy type ids and collision-free variable names.
     */
    private final Generator generator

    TypeGenerator(Generator generator) {
        this.generator = generator
    }

    /**
     * A null protocol object or a missing `types` entry becomes an empty map, so nothing is
     * emitted. Types are generated in the map's iteration order.
     */
    void generate() {
        def types = (generator.protocolData?.types ?: [:]) as Map
        types.each { String name, Map<String, Object> defn -> generateType(name, defn) }
    }

    @PackageScope
    static class ConstantInfo {
        final String name
        final String javaType
        final Object value
        final String capitalName

        /**
         * The Integer/Long test must run before the generic Number test: otherwise `5` would be
         * typed `double` and lose its `L` literal. Other numbers (Double, BigDecimal, and so on)
         * become `double`, and any other value class aborts the build with a GradleException.
         */
        ConstantInfo(String name, Object value) {
            this.name = name
            this.value = value

            // Kept for getter names: `maxSize` becomes `MaxSize`, so `getGetterName` yields
            // `getMaxSize`.
            this.capitalName = name.capitalize()

            if (value instanceof String) {
                this.javaType = 'String'
            } else if (value instanceof Integer || value instanceof Long) {
                this.javaType = 'long'
            } else if (value instanceof Number) {
                this.javaType = 'double'
            } else if (value instanceof Boolean) {
                this.javaType = 'boolean'
            } else {
                throw new GradleException("Constant '$name' has invalid type '${value.getClass().getName()}'. Must be String, Number, or Boolean.")
            }
        }

        String getGetterType() {
            return javaType
        }

        String getGetterName() {
            return "get$capitalName"
        }

        /**
         * Backslashes are doubled before quotes are escaped, because the reverse order would
         * double the backslashes just added for the quotes; `a"b\c` becomes `"a\"b\\c"`. Longs get
         * an `L` suffix (5 → `5L`) so values beyond int range compile, and doubles and booleans
         * use `toString` as is.
         */
        String getJavaValue() {
            if (javaType == 'String') {
                return "\"${value.toString().replace("\\", "\\\\").replace("\"", "\\\"")}\""
            }
            if (javaType == 'long') {
                return "${value}L"
            }
            return value.toString()
        }

        /**
         * Because the value is ignored, same-named constants of one type in different children
         * count as shared. `generateAbstractGettersForCommonConstants` relies on this to declare
         * one abstract getter for them.
         */
        @Override
        boolean equals(Object o) {
            if (this.is(o)) return true
            if (!(o instanceof ConstantInfo)) return false
            ConstantInfo that = (ConstantInfo) o
            return name == that.name && javaType == that.javaType
        }

        @Override
        int hashCode() {
            // Hashes the same two fields that `equals` compares, keeping the two consistent.
            int result = name.hashCode()
            result = 31 * result + javaType.hashCode()
            return result
        }
    }

    /**
     * Emits a final class holding one `byte[]` whose META writes and reads it as a single byte
     * array. The `stream.api` and `stream.crypto` entries, tested by Groovy truth, decide which
     * accept methods and constructors are added. With neither set, only the wrapper, META and
     * toString are emitted.
     */
    private void generateStreamClass(String className, typeDef) {
        def sb = new StringBuilder()
        def hasApi = typeDef.stream.api
        def hasCrypto = typeDef.stream.crypto

        generator.generateImports(sb)
        sb.append("public class $className implements io.aether.utils.ToString")
        sb.append(" {\n")
        sb.append("    public static final FastMetaType<$className> META = new FastMetaType<>() {\n")
        sb.append("        @Override\n")
        sb.append("        public void serialize(FastFutureContext ctx, $className obj, DataOut out) {\n")
        sb.append("            FastMeta.META_ARRAY_BYTE.serialize(ctx, obj.data, out);\n")
        sb.append("        }\n\n")
        sb.append("        @Override\n")
        sb.append("        public $className deserialize(FastFutureContext ctx, DataIn in) {\n")
        sb.append("            return new $className(FastMeta.META_ARRAY_BYTE.deserialize(ctx, in));\n")
        sb.append("        }\n")
        sb.append("    };\n\n")

        sb.append("    public final byte[] data;\n")
        sb.append("    public $className(byte[] data) {\n")
        sb.append("        this.data = data;\n")
        sb.append("    }\n\n")

        // Drops any package prefix: `a.b.Foo` gives `Foo`, and a name without a dot gives
        // `lastIndexOf` -1 + 1 = 0, so the whole name.
        def simpleClassName = className.substring(className.lastIndexOf('.') + 1)
        sb.append("    @Override\n")
        sb.append("    public String toString() {\n")
        sb.append("       return toString2();\n")
        sb.append("    }\n")
        sb.append("    @Override\n")
        sb.append("    public void toString(io.aether.utils.AString sb) {\n")
        sb.append("        sb.add(\"$simpleClassName(\");\n")
        sb.append("        sb.add(\"data[\").add(this.data.length).add(\"]:\").add(this.data);\n")
        sb.append("        sb.add(')');\n")
        sb.append("    }\n\n")

        // With both set, the generated constructors record calls on the remote API into the
        // context, take `remoteDataToArray` and pass it through the provider. The accept methods
        // pass `data` back through the provider before replaying it into the local API with
        // `makeLocal`.
        if (hasApi && hasCrypto) {
            // The type test comes first so a non-string api value fails with a clear message; an
            // empty string passes it and is then rejected by the truth check.
            if (!(typeDef.stream.api instanceof String)) throw new IllegalStateException("Api type is not String for: " + className)
            String apiType = typeDef.stream.api
            if (!(apiType)) throw new IllegalStateException("Api type is not specified for: " + className)
            sb.append("    public void accept(FastFutureContext context, BytesConverter provider, $apiType localApi) {\n")
            sb.append("        byte[] decryptedData = provider.apply(this.data);\n")
            sb.append("        ${apiType}.META.makeLocal(context, new DataInOutStatic(decryptedData), localApi);\n")
            sb.append("    }\n")

            sb.append("    public void accept(FastApiContextLocal<? extends $apiType> context, BytesConverter provider) {\n")
            sb.append("        accept(context, provider, context.localApi);\n")
            sb.append("    }\n")

            sb.append("    public void accept(BytesConverter provider, $apiType localApi) {\n")
            // The generated overload casts the local API to `FastFutureContextGetter` to find its
            // context, so it only works for API objects implementing that interface.
            sb.append("        accept(((FastFutureContextGetter)localApi).getFastFutureContext(),provider,localApi);\n")
            sb.append("    }\n")

            sb.append("    public $className(FastFutureContext context,BytesConverter provider, io.aether.net.fastMeta.RemoteApiFuture<${apiType}Remote> remote, AFuture sendFuture) {\n")
            sb.append("        remote.executeAll(context, sendFuture);\n")
            sb.append("        this.data=provider.apply(context.remoteDataToArray());\n")
            sb.append("    }\n\n")

            sb.append("    public $className(FastFutureContext context,BytesConverter provider, AConsumer<${apiType}Remote> remote) {\n")
            sb.append("        var api= ${apiType}.META.makeRemote(context);\n")
            sb.append("        remote.accept(api);\n")
            sb.append("        this.data=provider.apply(context.remoteDataToArray());\n")
            sb.append("    }\n\n")

            sb.append("    public $className(BytesConverter provider, byte[] remoteData) {\n")
            sb.append("        this.data=provider.apply(remoteData);\n")
            sb.append("    }\n\n")

            sb.append("    public $className(FastFutureContextGetter context,BytesConverter provider, AConsumer<${apiType}Remote> remote) {\n")
            sb.append("        this(context.getFastFutureContext(),provider, remote);\n")
            sb.append("    }\n\n")
        } else if (hasApi) {
            if (!(typeDef.stream.api instanceof String)) throw new IllegalStateException("Api type is not String for: " + className)
            String apiType = typeDef.stream.api
            if (!(apiType)) throw new IllegalStateException("Api type is not specified for: " + className)
            sb.append("    public void accept(FastFutureContext context,$apiType localApi) {\n")
            sb.append("        ${apiType}.META.makeLocal(context, new DataInOutStatic(this.data), localApi);\n")
            sb.append("    }\n")

            sb.append("    public void accept($apiType localApi) {\n")
            sb.append("        accept(((FastFutureContextGetter)localApi).getFastFutureContext(),localApi);\n")
            sb.append("    }\n")

            sb.append("    public void accept(FastApiContextLocal<? extends $apiType> context) {\n")
            sb.append("        accept(context, context.localApi);\n")
            sb.append("    }\n")

            sb.append("    public $className(FastFutureContext context,AConsumer<${apiType}Remote> remote) {\n")
            sb.append("        var api= ${apiType}.META.makeRemote(context);\n")
            sb.append("        remote.accept(api);\n")
            sb.append("        this.data=context.remoteDataToArray();\n")
            sb.append("    }\n\n")

            sb.append("    public $className(FastFutureContext context,io.aether.net.fastMeta.RemoteApiFuture<${apiType}Remote> remote, AFuture sendFuture) {\n")
            sb.append("        remote.executeAll(context,sendFuture);\n")
            sb.append("        this.data=context.remoteDataToArray();\n")
            sb.append("    }\n\n")

            sb.append("    public $className(FastFutureContextGetter context,AConsumer<${apiType}Remote> remote) {\n")
            sb.append("        this(context.getFastFutureContext(),remote);\n")
            sb.append("    }\n\n")
        } else if (hasCrypto) {
            sb.append("    public void accept(BytesConverter cryptoProvider, AConsumer<byte[]> dataConsumer) {\n")
            sb.append("        byte[] decryptedData = cryptoProvider.apply(this.data);\n")
            sb.append("        dataConsumer.accept(decryptedData);\n")
            sb.append("    }\n")
            sb.append("    public $className(BytesConverter provider, byte[] data) {\n")
            sb.append("        this.data=provider.apply(data);\n")
            sb.append("    }\n\n")
        }
        sb.append("}\n")
        // The file is written under the full class name only after the closing brace, so it never
        // holds partial text.
        generator.writeFile(className, sb.toString())
    }

    /**
     * Recurses into the parent before adding this level's fields, so with Groovy's
     * insertion-ordered maps inherited fields come first. A redefined name keeps its original
     * position but takes the child's type. This order later fixes constructor parameters, wire
     * layout, equals, hashCode and toString. A parent other than Exception that the generator
     * cannot resolve stops the build.
     */
    void getAllFields(Map<String, TypeInfo> res, Map<String, Object> cfg) {
        if (cfg?.parent && cfg.parent != 'Exception') {
            def parentName = cfg.parent as String
            def parentCfg = generator.findTypeDefinition(parentName)
            if (!parentCfg) {
                throw new GradleException("Parent type '$parentName' not found.")
            }
            getAllFields(res, parentCfg)
        }
        res.putAll(getFieldTypes(cfg?.fields))
    }

    /**
     * Fresh ordered map per call, so callers may change the result freely.
     */
    Map<String, TypeInfo> getAllFields(Map<String, Object> cfg) {
        Map res = [:]
        getAllFields(res, cfg)
        return res
    }

    /**
     * Same parent-first walk as `getAllFields`, for constants. A child constant with an inherited
     * name replaces the parent's entry.
     */
    void getAllConstants(Map<String, ConstantInfo> res, Map<String, Object> cfg) {
        if (cfg?.parent && cfg.parent != 'Exception') {
            def parentName = cfg.parent as String
            def parentCfg = generator.findTypeDefinition(parentName)
            if (!parentCfg) {
                throw new GradleException("Parent type '$parentName' not found.")
            }
            getAllConstants(res, parentCfg)
        }
        res.putAll(getConstantTypes(cfg?.constants))
    }

    Map<String, ConstantInfo> getAllConstants(Map<String, Object> cfg) {
        Map res = [:]
        getAllConstants(res, cfg)
        return res
    }

    /**
     * Null or empty input yields an empty map. Every value goes through `ConstantInfo`, so one
     * constant of an unsupported type fails the whole type.
     */
    private static Map<String, ConstantInfo> getConstantTypes(constantsDef) {
        if (!constantsDef) return [:]
        Map constants = constantsDef as Map
        Map constTypes = [:]
        constants?.each { String name, Object value ->
            constTypes[name] = new ConstantInfo(name, value)
        }
        return constTypes
    }

    /**
     * Declares an abstract getter for each constant that every child has with the same name and
     * Java type. A child with no resolvable definition contributes an empty map and so empties the
     * intersection. The first child's map is copied into a HashMap before narrowing, leaving the
     * child's own result untouched; the order of the emitted getters is therefore not the
     * definition order. Constants that the type itself has keep their own getters.
     */
    private void generateAbstractGettersForCommonConstants(StringBuilder sb, List<String> children, Map<String, Object> cfg) {
        if (children.isEmpty()) return

        List allChildrenConstants = children.collect { childName ->
            def childCfg = generator.findTypeDefinition(childName)
            return childCfg ? getAllConstants(childCfg) : [:]
        }.findAll { it != null }

        if (allChildrenConstants.isEmpty()) return

        Map commonConstants = new HashMap(allChildrenConstants.first())
        // Example: children `{kind: 'a', ver: 1}` and `{kind: 'b'}` narrow to `kind`, which yields
        // `public abstract String getKind();`.
        allChildrenConstants.tail().each { childConstants ->
            commonConstants.keySet().retainAll(childConstants.keySet())
            // Drops names whose Java type differs between children, such as a long `ver` in one
            // child and a String `ver` in another; differing values alone do not drop a name.
            commonConstants.entrySet().removeIf { entry ->
                def otherConst = childConstants.get(entry.key)
                return !entry.value.equals(otherConst)
            }
        }

        commonConstants.keySet().removeAll(getAllConstants(cfg).keySet())
        commonConstants?.each { String constName, ConstantInfo constInfo ->
            sb.append("\n    public abstract ${constInfo.getGetterType()} ${constInfo.getGetterName()}();\n")
        }
    }

    /**
     * Constants with a getter above the type: those of its ancestors, and those its abstract root
     * declares abstract because every concrete type of the hierarchy has them.
     */
    private Set<String> getInheritedConstantNames(Map<String, Object> cfg) {
        Set<String> names = getAllConstants([parent: cfg?.parent]).keySet()
        def root = cfg?.parent as String
        def rootCfg = generator.findTypeDefinition(root)
        while (rootCfg?.parent) {
            root = rootCfg.parent
            rootCfg = generator.findTypeDefinition(root)
        }
        def concreteConstants = generator.getConcreteTypesInHierarchy(root).collect { getAllConstants(generator.findTypeDefinition(it)) }
        if (rootCfg?.abstract && concreteConstants) {
            names += getConstantTypes(cfg?.constants).findAll { n, c -> concreteConstants.every { it[n] == c } }.keySet()
        }
        return names
    }

    private static void generateConstantGetters(StringBuilder sb, Map<String, ConstantInfo> constants, Set<String> inheritedNames) {
        constants.each { String constName, ConstantInfo constInfo ->
            if (constName in inheritedNames) {
                sb.append("\n    @Override")
            }
            sb.append("\n    public ${constInfo.getGetterType()} ${constInfo.getGetterName()}() {\n")
            sb.append("        return ${constInfo.getJavaValue()};\n")
            sb.append("    }\n")
        }
    }

    /**
     * The enum's wire form is its ordinal written as one byte and read back as an unsigned byte
     * indexing `values()`. Reordering or inserting names therefore changes the meaning of stored
     * data, and only the first 256 constants round-trip. An explicit class extension takes
     * precedence over a `<name>Util` interface; at most one of them is added.
     */
    private void generateEnum(String name, List<String> cfg) {
        StringBuilder sb = new StringBuilder()
        generator.generateImports(sb)
        sb.append("public enum $name ")
        if (generator.classExtensions.containsKey(name)) {
            sb.append(" implements ${generator.classExtensions[name]}")
        } else if (generator.classExists(name + "Util")) {
            sb.append(" implements ${name}Util")
        }
        sb.append("    {\n")

        sb.append("    ${cfg.join(',\n    ')};\n\n")

        sb.append("    public static final FastMetaType<$name> META = new FastMetaType<>() {\n")
        sb.append("        @Override\n")
        sb.append("        public void serialize(FastFutureContext ctx, $name obj, DataOut out) {\n")
        sb.append("            out.writeByte(obj.ordinal());\n")
        sb.append("        }\n\n")
        sb.append("        @Override\n")
        sb.append("        public $name deserialize(FastFutureContext ctx, DataIn in) {\n")
        sb.append("            return ${name}.values()[in.readUByte()];\n")
        sb.append("        }\n")
        sb.append("    };\n")
        sb.append("}\n")
        generator.writeFile(name, sb.toString())
    }

    /**
     * An already existing class is left alone and nothing is generated for it. A null definition
     * becomes a structure with no fields. `stream` is checked before `enum`, so a definition
     * carrying both becomes a stream class.
     */
    void generateType(String name, Map<String, Object> defn) {
        if (generator.classExists(name)) return
        if (defn == null) {
            generateStructure(name, defn)
            return
        }

        if (!(defn instanceof Map)) {
            throw new GradleException("Type definition for '$name' must be a map")
        }

        if (defn.stream) {
            generateStreamClass(name, defn)
        } else if (defn.enum) {
            generateEnum(name, defn.enum as List)
        } else {
            generateStructure(name, defn)
        }
    }

    /**
     * Builds the class in this order: header, abstract common getters, type-id method, META_BODY,
     * META, own fields, constructor, getters, constant getters, then equals, hashCode and
     * toString.
     */
    void generateStructure(String name, Map<String, Object> cfg) {
        if (!name) {
            throw new GradleException("Type name cannot be empty")
        }
        // The child names drive the abstract common getters and the type-id switch in META. An
        // empty list means the type is written without dispatch.
        def children = generator.getConcreteTypesInHierarchy(name)
        def parentType = cfg?.get("parent")
        def isAbstract = cfg?.abstract
        def sb = new StringBuilder()
        generator.generateImports(sb)
        sb.append("public ")
        if (isAbstract) {
            sb.append(" abstract ")
        }
        sb.append("class $name")

        def implementsList = []
        implementsList.add("io.aether.utils.ToString")
        if (parentType) {
            sb.append(" extends $parentType")
        }

        // Unlike enums, a structure may implement both the configured extension and its
        // `<name>Util` interface.
        if (generator.classExtensions.containsKey(name)) {
            implementsList.add(generator.classExtensions[name])
        }
        if (generator.classExists(name + "Util")) {
            implementsList.add("${name}Util")
        }

        if (!implementsList.isEmpty()) {
            sb.append(" implements " + implementsList.join(", "))
        }

        sb.append(" {\n")

        generateAbstractGettersForCommonFields(sb, children, cfg)
        if (isAbstract) {
            generateAbstractGettersForCommonConstants(sb, children, cfg)
        }

        // Types with a parent or inside a registered hierarchy return their hierarchy id, or -1
        // when the lookup yields null. A root outside any hierarchy that still has children gets
        // an abstract method when abstract and returns 0 otherwise.
        if (parentType || generator.isInTypeHierarchy(name)) {
            if (parentType && parentType != 'Exception') sb.append("    @Override\n")
            sb.append("    public int getAetherTypeId(){\n")
            Integer typeId = generator.getTypeIdInHierarchy(name)
            if (typeId != null) {
                sb.append("        return $typeId;\n")
            } else {
                sb.append("        return -1; // Type not found in hierarchy\n")
            }
            sb.append("    }\n")
        } else if (!children.isEmpty()) {
            if (isAbstract) {
                sb.append("    public abstract int getAetherTypeId();\n")
            } else {
                sb.append("    public int getAetherTypeId(){\n")
                sb.append("        return 0;\n")
                sb.append("    }\n")
            }
        }
        // Includes inherited fields, ancestors first, and is shared by META_BODY, equals, hashCode
        // and toString so they all use the same field order.
        def allFields = getAllFields(cfg)
        //do not generate META_BODY for abstract class
        if (!isAbstract) {
            // META_BODY is the untagged form: every field in `allFields` order, with no type byte.
            // An abstract class cannot be constructed, so it has no body form and relies on its
            // children's META_BODY.
            generateMeta(sb, name, "META_BODY") {
                // Unique names keep the generated parameters from colliding with field names used
                // inside the same method.
                def serializeContextVar = generator.getUniqueVarName("serializeContextVar")
                def objVar = generator.getUniqueVarName("obj")
                def outVar = generator.getUniqueVarName("out")
                def inVar = generator.getUniqueVarName("in")

                sb.append("        @Override\n")
                sb.append("        public void serialize(FastFutureContext $serializeContextVar, $name $objVar, DataOut $outVar){\n")
                def allFieldsForSerialize = [:]
                // Keys are rewritten to `obj.field` expressions so the serializer reads fields
                // straight off the object; the fields are protected, which this nested class can
                // reach.
                allFields.each { k, v -> allFieldsForSerialize[objVar + "." + k] = v }
                generator.generateSerializerFields(sb, serializeContextVar, outVar, allFieldsForSerialize)

                sb.append("        }\n")


                sb.append("        @Override\n")
                sb.append("        public $name deserialize(FastFutureContext $serializeContextVar, DataIn $inVar){\n")

                def allFieldsForDeserialize = [:]
                // Each field is read into a local declared up front. The key set, in `allFields`
                // order, becomes the constructor argument list, matching `generateConstructor`,
                // which iterates the same map.
                allFields.each { k, v ->
                    def localVar = generator.getUniqueVarName(k)
                    sb.append(v.getLocalVarType()).append(" ").append(localVar).append(";")
                    allFieldsForDeserialize[localVar] = v
                }
                def constructorParams = allFieldsForDeserialize.keySet().join(",")
                generator.generateDeserializerFields(sb, serializeContextVar, inVar, allFieldsForDeserialize)
                sb.append("            return new $name(").append(constructorParams).append(");\n")

                sb.append("        }\n")
            }
        }

        // META is the tagged entry point. For abstract types, and hierarchy types that have
        // children, it writes a one-byte type id and dispatches to that child's META_BODY.
        // Otherwise it simply delegates to this class's META_BODY.
        generateMeta(sb, name, "META") {

            def serializeContextVar = generator.getUniqueVarName("serializeContextVar")
            def objVar = generator.getUniqueVarName("obj")
            def outVar = generator.getUniqueVarName("out")
            def inVar = generator.getUniqueVarName("in")

            sb.append("        @Override\n")
            sb.append("        public void serialize(FastFutureContext $serializeContextVar, $name $objVar, DataOut $outVar){\n")
            if (isAbstract) {
                // The id is written as a byte and read back with `readUByte`, so ids only
                // round-trip within 0..255.
                sb.append("            ${outVar}.writeByte(${objVar}.getAetherTypeId());\n")
                sb.append("            switch(${objVar}.getAetherTypeId()){\n")
                // Children whose id lookup returns null get no case, so at run time they reach the
                // default branch and throw.
                children.each { childName ->
                    def typeId = generator.getTypeIdInHierarchy(childName)
                    if (typeId != null) {
                        sb.append("                case $typeId: ${childName}.META_BODY.serialize($serializeContextVar, ($childName)$objVar, $outVar); break;\n")
                    }
                }
                sb.append("                default: throw new java.lang.IllegalStateException(\"Cannot serialize '$name' with unknown type id \" + ${objVar}.getAetherTypeId());\n")
                sb.append("            }\n")
            } else if (generator.isInTypeHierarchy(name) && !children.isEmpty()) {
                sb.append("            ${outVar}.writeByte(${objVar}.getAetherTypeId());\n")
                sb.append("            switch(${objVar}.getAetherTypeId()){\n")
                children.each { childName ->
                    def typeId = generator.getTypeIdInHierarchy(childName)
                    if (typeId != null) {
                        sb.append("                case $typeId: ${childName}.META_BODY.serialize($serializeContextVar, ($childName)$objVar, $outVar); break;\n")
                    }
                }
                sb.append("                default: throw new java.lang.IllegalStateException(\"Cannot serialize '$name' with unknown type id \" + ${objVar}.getAetherTypeId());\n")
                sb.append("            }\n")
            } else {
                sb.append("            ${name}.META_BODY.serialize($serializeContextVar, $objVar, $outVar);\n")
            }
            sb.append("        }\n")


            sb.append("        @Override\n")
            sb.append("        public $name deserialize(FastFutureContext $serializeContextVar, DataIn $inVar){\n")
            if (isAbstract) {
                // Reads the tag and returns the matching child's body-decoded instance, cast to
                // this type. An unknown tag throws with the offending value in the message.
                sb.append("            var typeId = ${inVar}.readUByte();\n")
                sb.append("            switch(typeId){\n")
                children.each { childName ->
                    def typeId = generator.getTypeIdInHierarchy(childName)
                    if (typeId != null) {
                        sb.append("                case $typeId: return ($name)${childName}.META_BODY.deserialize(${serializeContextVar},${inVar});\n")
                    }
                }
                sb.append("                default: throw new java.lang.IllegalStateException(\"Bad type id \"+typeId + \" for type '$name'\");\n")
                sb.append("            }\n")
            } else if (generator.isInTypeHierarchy(name) && !children.isEmpty()) {
                // Here the tag variable gets a unique name, whereas the abstract branch above uses
                // the literal `typeId`.
                def typeIdVar = generator.getUniqueVarName("typeId")
                sb.append("            var ${typeIdVar} = ${inVar}.readUByte();\n")
                sb.append("            switch(${typeIdVar}){\n")
                children.each { childName ->
                    def typeId = generator.getTypeIdInHierarchy(childName)
                    if (typeId != null) {
                        sb.append("                case $typeId: return ($name)${childName}.META_BODY.deserialize(${serializeContextVar},${inVar});\n")
                    }
                }
                sb.append("                default: throw new java.lang.IllegalStateException(\"Bad type id \"+${typeIdVar} + \" for type '$name'\");\n")
                sb.append("            }\n")
            } else {
                // Types without dispatch read no tag, so their wire form equals their META_BODY
                // form.
                sb.append("            return ${name}.META_BODY.deserialize(${serializeContextVar}, ${inVar});\n")
            }
            sb.append("        }\n")
        }

        // Generate fields
        def fieldTypes = getFieldTypes(cfg?.fields)
        // Only fields declared on this type become Java fields; inherited ones live in the
        // ancestor class and reach it through the `super` call.
        fieldTypes.each { String fn, TypeInfo typeInfo ->
            generateField(sb, fn, typeInfo)
        }
        // Parameters cover every field, the super call the parent's, and assignments only the own
        // ones.
        generateConstructor(sb, name, fieldTypes, allFields, getAllFields([parent: parentType]))
        generateGetters(sb, fieldTypes)
        //constants
        def constTypes = getConstantTypes(cfg?.constants)
        // Getters are emitted only for own constants; inherited ones come from the parent class,
        // yet all constants appear in toString below. @Override marks those an ancestor declares.
        generateConstantGetters(sb, constTypes, getInheritedConstantNames(cfg))
        // Generate equals, hashCode, toString
        generateEquals(sb, name, allFields)
        generateHashCode(sb, allFields)
        def allConstants = getAllConstants(cfg)
        generateToString(sb, name, allFields, allConstants)

        sb.append("}\n")
        generator.writeFile(name, sb.toString())
    }

    /**
     * Only abstract types with children get these getters. A field is common when every child has
     * it with the same array-ness and Java type. Nullability is not compared, so the `is`/`get`
     * prefix follows the first child's entry. Example: children with `id` int and `id` long drop
     * `id`, while `name` in both is kept. Fields that the type itself has keep their own getters.
     */
    private void generateAbstractGettersForCommonFields(StringBuilder sb, List<String> children, Map<String, Object> cfg) {
        if (children.isEmpty() || !cfg?.abstract) return

        Map<String, TypeInfo> commonFields = null
        List allChildrenFields = children.collect { childName ->
            def childCfg = generator.findTypeDefinition(childName)
            if (childCfg) {
                return getAllFields(childCfg)
            }
            return [:]
        }.findAll { it != null }
        if (allChildrenFields && !allChildrenFields.isEmpty()) {
            commonFields = new HashMap(allChildrenFields.first())
            allChildrenFields.tail().each { childFields ->
                commonFields.keySet().retainAll(childFields.keySet())
                commonFields.entrySet().removeIf { entry ->
                    def t1 = entry.value
                    def t2 = childFields.get(entry.key)
                    return !(t1.isArray == t2.isArray && t1.javaType == t2.javaType)
                }
            }
        }

        commonFields?.keySet()?.removeAll(getAllFields(cfg).keySet())
        commonFields?.each { String fieldName, TypeInfo typeInfo ->
            boolean isBoolean = typeInfo.javaType == "boolean" && !typeInfo.isArray && !typeInfo.isNullable
            def prefix = isBoolean ? "is" : "get"
            sb.append("\n    public abstract ${typeInfo.javaType}${typeInfo.isArray ? '[]' : ''} $prefix${fieldName.capitalize()}();\n")
        }
    }

    /**
     * The closure appends into the caller's builder between the opening and closing lines of the
     * anonymous `FastMetaType`, so it must only add member text.
     */
    private static void generateMeta(StringBuilder sb, String name, String fieldName, Closure c) {
        sb.append("    public static final FastMetaType<$name> $fieldName = new FastMetaType<>(){\n")
        c.call()
        sb.append("    };\n")
    }

    /**
     * Field values must be type strings parsed by `TypeInfo`; an inline map definition throws
     * instead of being generated. Null or empty input yields an empty map.
     */
    private static Map<String, TypeInfo> getFieldTypes(fieldsDef) {
        if (!fieldsDef) return [:]
        Map fields = fieldsDef as Map
        Map fieldTypes = [:]
        fields?.each { String fn, Object type ->
            if (type instanceof Map) throw new IllegalStateException("Anonyme types can't be validated this way.")
            fieldTypes[fn] = new TypeInfo(type as String)
        }
        return fieldTypes
    }

    /**
     * Non-null, non-array booleans get an `is` prefix and every other getter `get`. Array fields
     * also get `<name>Contains`, backed by a set class chosen from the element's Java type: an int
     * array `ids` gives `idsContains` using `IntSet`, and any non-primitive element uses
     * `ObjectSet`.
     */
    private static void generateGetters(StringBuilder sb, Map<String, TypeInfo> fields) {
        fields.each { String fieldName, TypeInfo typeInfo ->
            def isBoolean = typeInfo.javaType == "boolean" && !typeInfo.isArray && !typeInfo.isNullable
            def prefix = isBoolean ? "is" : "get"
            sb.append("\n    public ${typeInfo.getGetterType()} $prefix${fieldName.capitalize()}() {\n")
            sb.append("        return this.$fieldName;\n")
            sb.append("    }\n")

            if (typeInfo.isArray) {
                sb.append("\n    public boolean ${fieldName}Contains(${typeInfo.getElementType().getArgumentType()} el) {\n")
                switch (typeInfo.javaType) {
                    case "byte":
                        sb.append("return ByteSet.of(this.$fieldName).contains(el);\n")
                        break
                    case "short":
                        sb.append("return ShortSet.of(this.$fieldName).contains(el);\n")
                        break
                    case "int":
                        sb.append("return IntSet.of(this.$fieldName).contains(el);\n")
                        break
                    case "long":
                        sb.append("return LongSet.of(this.$fieldName).contains(el);\n")
                        break
                    case "float":
                        sb.append("return FloatSet.of(this.$fieldName).contains(el);\n")
                        break
                    case "double":
                        sb.append("return DoubleSet.of(this.$fieldName).contains(el);\n")
                        break
                    default:
                        sb.append("return ObjectSet.of(this.$fieldName).contains(el);\n")
                }
                sb.append("    }\n")
            }
        }
    }

    /**
     * Fields are protected final, so subclasses and the nested META classes can read them, while
     * the constructor stays the only writer.
     */
    private static void generateField(StringBuilder sb, String name, TypeInfo ti) {
        if (!name) {
            throw new IllegalArgumentException("Field name cannot be empty")
        }
        sb.append("    protected final ${ti.getFieldType()} ${name};\n")
    }

    /**
     * Parameters follow `allFields` order. Non-nullable fields that are references or arrays get
     * null checks, and fixed-size arrays get length checks. When inherited fields exist, their
     * names are forwarded in order to `super` before the own fields are assigned. Example: parent
     * field `a`, child field `b` gives `Child(a, b)` with `super(a)` first, then a check on `b`
     * and `this.b = b`.
     */
    private static void generateConstructor(StringBuilder sb, String className, Map<String, TypeInfo> fields, Map<String, TypeInfo> allFields, Map<String, TypeInfo> parentFields) {
        boolean hasParentConstructor = !parentFields.isEmpty()
        sb.append("\n    public $className(")
        def params = []
        allFields.each { fieldName, typeInfo ->
            params.add("${typeInfo.getArgumentType()} ${fieldName}")
        }
        sb.append(params.join(", "))
        sb.append(") {\n")

        // The parent's constructor takes every ancestor field, also those redefined here; they lead
        // allFields in the same order. Java wants the super call first.
        if (hasParentConstructor) {
            sb.append("        super(${parentFields.keySet().join(', ')});\n")
        }

        allFields.each { fieldName, typeInfo ->
            if (!typeInfo.isNullable && !(typeInfo.isPrimitive() && !typeInfo.isArray)) {
                sb.append("        if ($fieldName == null) {\n")
                sb.append("            throw new java.lang.NullPointerException(\"Field '$fieldName' cannot be null.\");\n")
                sb.append("        }\n")
            }
            // A positive static size marks a fixed-length array: with size 32, a 31-byte argument
            // throws. Nullable fixed arrays are checked only when present.
            if (typeInfo.isArray && typeInfo.arrayStaticSize > 0) {
                if (typeInfo.isNullable) {
                    sb.append("        if ($fieldName != null && ${fieldName}.length != ${typeInfo.arrayStaticSize}) {\n")
                } else {
                    sb.append("        if (${fieldName}.length != ${typeInfo.arrayStaticSize}) {\n")
                }
                sb.append("            throw new java.lang.IllegalArgumentException(\"Array length for field '${fieldName}' must be ${typeInfo.arrayStaticSize} but was \" + ${fieldName}.length);\n")
                sb.append("        }\n")
            }
        }

        fields.each { fieldName, typeInfo -> sb.append("        this.$fieldName = $fieldName;\n") }
        sb.append("    }\n")
    }

    /**
     * The test uses `instanceof`, so a subclass instance can equal a parent instance. Arrays
     * compare by contents through `Arrays.equals`, and with no fields any two instances of the
     * class are equal.
     */
    private void generateEquals(StringBuilder sb, String className, Map<String, TypeInfo> allFields) {
        sb.append("\n    @Override\n")
        sb.append("    public boolean equals(Object o) {\n")
        sb.append("        if (this == o) return true;\n")
        sb.append("        if (o == null || !(o instanceof $className)) return false;\n")
        sb.append("        $className that = ($className) o;\n")

        if (!allFields.isEmpty()) {
            sb.append("        return ")
            def comparisons = []
            allFields.each { fieldName, typeInfo ->
                if (typeInfo.isArray()) {
                    comparisons.add("java.util.Arrays.equals(this.$fieldName, that.$fieldName)")
                } else {
                    comparisons.add("java.util.Objects.equals(this.$fieldName, that.$fieldName)")
                }
            }
            sb.append(comparisons.join(" && "))
            sb.append(";\n")
        } else {
            sb.append("        return true;\n")
        }

        sb.append("    }\n")
    }

    /**
     * Arrays are hashed by contents so the result agrees with the content-based equals above; with
     * no fields every instance hashes to 0.
     */
    private void generateHashCode(StringBuilder sb, Map<String, TypeInfo> allFields) {
        sb.append("\n    @Override\n")
        sb.append("    public int hashCode() {\n")
        if (allFields.isEmpty()) {
            sb.append("        return 0;\n")
        } else {
            def hashArgs = []
            allFields.each { fieldName, typeInfo ->
                if (typeInfo.isArray()) {
                    hashArgs.add("java.util.Arrays.hashCode(this.$fieldName)")
                } else {
                    hashArgs.add("this.$fieldName")
                }
            }
            sb.append("        return java.util.Objects.hash(${hashArgs.join(', ')});\n")
        }
        sb.append("    }\n")
    }

    /**
     * Prints the simple class name, then every field and then every constant, comma-separated,
     * e.g. `Foo(x:1, k:2)` for field `x` and constant `k`.
     */
    private void generateToString(StringBuilder sb, String className, Map<String, TypeInfo> allFields, Map<String, ConstantInfo> allConstants) {
        def simpleClassName = className.substring(className.lastIndexOf('.') + 1)
        sb.append("\n    @Override\n")
        sb.append("    public String toString() {\n")
        sb.append("       return toString2();\n")
        sb.append("    }\n")
        sb.append("\n    @Override\n")
        sb.append("    public void toString(io.aether.utils.AString sb) {\n")
        sb.append("        sb.add(\"$simpleClassName(\");\n")


        // One flag spans both loops, so the first printed entry, field or constant, gets no
        // leading separator.
        Boolean first = true
        allFields.each { fieldName, typeInfo ->
            if (first) {
                first = false
            } else {
                sb.append("        sb.add(\", \");\n")
            }
            sb.append("        sb.add(\"$fieldName:\");\n")
            sb.append("        sb.add(this.$fieldName);\n")
        }

        allConstants.each { constName, constInfo ->
            if (first) {
                first = false
            } else {
                sb.append("        sb.add(\", \");\n")
            }
            sb.append("        sb.add(\"$constName:\");\n")
            sb.append("        sb.add(this.${constInfo.getGetterName()}());\n")
        }
        sb.append("        sb.add(')');\n")
        sb.append("    }\n")
    }

}
