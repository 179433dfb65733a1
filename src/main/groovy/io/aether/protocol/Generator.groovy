/*
 * Generates the Java source for one protocol module, package io.aether.api.<base>, from parsed
 * protocol maps. TypeGenerator and ApiGenerator produce the classes and call back into this object
 * for serializer and deserializer snippets, meta accessors, anonymous type names, unique local
 * names and file writing. The constructor gathers every declared type name across all modules,
 * assigns and checks numeric IDs for polymorphic hierarchies, and seeds the accessor cache with
 * library FastMeta constants. Meta fields that must be generated build up in one buffer, which is
 * written last as the <Base>Meta class. In the wire format a null bitmask comes before nullable
 * fields, and dynamic arrays carry a packed length prefix.
 */
package io.aether.protocol

import org.gradle.api.GradleException
import org.gradle.api.file.FileCollection

class Generator {
    /**
     * The module being generated; it must be the very same map object stored in
     * globalProtocolData, because the base name is found by identity.
     */
    final Map<String, Object> protocolData
    final String targetPackage
    final String baseName
    final Map<String, Map<String, Object>> globalProtocolData
    /**
     * Shared by every call to getUniqueVarName and never reset, so generated local names stay
     * distinct across all code this instance emits.
     */
    private int varCounter = 0

    // Accessor for meta to be generated, like FastMeta.META_STRING
    private Map<TypeInfo, String> metaAccessor = [:]

    /**
     * Root of the source tree; files land under the package path below it.
     */
    final File outputDir
    /**
     * Names declared in any module, plus anonymous names reserved by declareAnonymType, so new
     * names do not collide across modules.
     */
    private final Set<String> declaredTypeNames = new HashSet<>()
    final Map<String, String> classExtensions
    final FileCollection dependencyClasspath
    /**
     * Fully qualified class names; writeFile adds to it, so it must be mutable and classExists
     * also sees classes written earlier in this run.
     */
    final Set<String> existingClasses

    /**
     * Field declarations for the <Base>Meta class, appended by appendMeta and written by
     * generateAllMeta only once every other generator has run.
     */
    private StringBuilder allMeta = new StringBuilder()
    /**
     * Records which types already have a field in allMeta, so regMeta emits each field only once.
     */
    private final Map<TypeInfo, String> generatedMeta = [:]
    
    // Type hierarchy management
    private final Map<String, Map<String, Integer>> typeHierarchyIds = [:] // rootType -> (typeName -> id)
    /**
     * Filled only for concrete types, so abstract types and types outside a hierarchy are absent.
     */
    private final Map<String, String> typeToRootMap = [:] // typeName -> rootType
    /**
     * Concrete types in depth-first order from the root, as returned by findAllConcreteTypes.
     */
    private final Map<String, List<String>> rootToChildrenMap = [:] // rootType -> List<concreteChildTypes>

    /**
     * Throws IllegalStateException when protocolData is not one of the values of
     * globalProtocolData.
     */
    Generator(File outputDir, Map<String, Map<String, Object>> globalProtocolData, Map<String, Object> protocolData, Map<String, String> classExtensions, FileCollection dependencyClasspath, Set<String> existingClasses) {
        this.protocolData = protocolData
        this.classExtensions = classExtensions
        this.globalProtocolData = globalProtocolData
        this.outputDir = outputDir
        this.dependencyClasspath = dependencyClasspath
        this.existingClasses = existingClasses
        // Must follow the assignment of globalProtocolData, because the lookup iterates that map.
        this.baseName = findBaseNameForData(protocolData)
        if (!this.baseName) {
            throw new IllegalStateException("Could not determine base name for protocol data.")
        }
        // For example, base name "Client" gives the package io.aether.api.client.
        this.targetPackage = "io.aether.api.${this.baseName.toLowerCase()}"
        
        // Spans all modules, not just this one, so anonymous names avoid any declared type.
        globalProtocolData.each { base, data ->
            (data?.types as Map)?.keySet()?.each {
                declaredTypeNames.add(it)
            }
        }

        // Build type hierarchies for ID assignment
        buildTypeHierarchies()

        // Add base types to be used by other generators
        metaAccessor[new TypeInfo("String")] = "FastMeta.META_STRING"
        // Preseeded entries make generateAccessMeta return a library constant instead of emitting
        // a field into the Meta class, provided the looked-up TypeInfo equals one of these keys.
        metaAccessor[new TypeInfo("uuid")] = "FastMeta.META_UUID"
        metaAccessor[new TypeInfo("uri")] = "FastMeta.META_URI"
        metaAccessor[new TypeInfo("intpack")] = "FastMeta.META_PACK"
        metaAccessor[new TypeInfo("byte")] = "FastMeta.META_BYTE"
        metaAccessor[new TypeInfo("short")] = "FastMeta.META_SHORT"
        metaAccessor[new TypeInfo("int")] = "FastMeta.META_INT"
        metaAccessor[new TypeInfo("long")] = "FastMeta.META_LONG"
        metaAccessor[new TypeInfo("Date")] = "FastMeta.META_DATE"
        metaAccessor[new TypeInfo("float")] = "FastMeta.META_FLOAT"
        metaAccessor[new TypeInfo("double")] = "FastMeta.META_DOUBLE"
        metaAccessor[new TypeInfo("boolean")] = "FastMeta.META_BOOLEAN"
        metaAccessor[new TypeInfo("boolean[]")] = "FastMeta.META_ARRAY_BOOLEAN"
        metaAccessor[new TypeInfo("byte[]")] = "FastMeta.META_ARRAY_BYTE"
        metaAccessor[new TypeInfo("short[]")] = "FastMeta.META_ARRAY_SHORT"
        metaAccessor[new TypeInfo("int[]")] = "FastMeta.META_ARRAY_INT"
        metaAccessor[new TypeInfo("long[]")] = "FastMeta.META_ARRAY_LONG"
        metaAccessor[new TypeInfo("uuid[]")] = "FastMeta.META_ARRAY_UUID"
        metaAccessor[new TypeInfo("uri[]")] = "FastMeta.META_ARRAY_URI"
    }

    /**
     * Finds root types, collects the concrete types under each, and checks their declared ids:
     * each must be present, non-zero and unique within its hierarchy. Any violation stops the
     * build with a GradleException.
     */
    private void buildTypeHierarchies() {
        // Collect all types from all data sources
        Map<String, Map<String, Object>> allTypes = [:]
        globalProtocolData.each { base, data ->
            if (data?.types) {
                // If two modules declare the same type name, the later module in iteration order
                // overwrites the earlier one here.
                allTypes.putAll(data.types as Map)
            }
        }

        // Build parent-to-children mapping
        Map<String, List<String>> parentToChildren = [:]
        // A parent that is declared nowhere still gets an entry, so its children are recorded.
        allTypes.each { typeName, typeDef ->
            if (typeDef?.parent) {
                String parentName = typeDef.parent as String
                if (!parentToChildren.containsKey(parentName)) {
                    parentToChildren[parentName] = []
                }
                parentToChildren[parentName] << typeName
            }
        }
        
        // Find root types (not children of anything, but have children themselves)
        Set<String> rootTypes = new HashSet<>()
        allTypes.each { typeName, typeDef ->
            boolean hasParent = typeDef?.parent && allTypes.containsKey(typeDef.parent)
            boolean hasChildren = parentToChildren.containsKey(typeName)
            
            // A type without children is never a root, so standalone types get no hierarchy id.
            if (!hasParent && hasChildren) {
                rootTypes.add(typeName)
            }
        }
        
        // Build hierarchies starting from each root
        rootTypes.each { rootType ->
            Map<String, Integer> hierarchyIds = [:]
            // Each root gets a fresh visited set, so one hierarchy's traversal does not hide types
            // from another.
            List<String> allConcreteTypes = findAllConcreteTypes(rootType, allTypes, parentToChildren, new HashSet())
            
            // Only create hierarchy if there are concrete implementations
            if (!allConcreteTypes.isEmpty()) {
                allConcreteTypes.each { typeName ->
                    def typeDef = allTypes[typeName]
                    if (typeDef == null) {
                        throw new GradleException("Internal error: Type definition for '${typeName}' not found in allTypes map.")
                    }
                    Integer typeId = typeDef.id as Integer

                    // Validate ID existence
                    if (typeId == null) {
                        throw new GradleException("Type '${typeName}' is part of a hierarchy ('${rootType}') but is missing the required 'id:' field in its YAML definition.")
                    }
                    
                    // Validate ID is not 0 (reserved for null)
                    if (typeId == 0) {
                        // Zero is rejected because the comment above reserves it for null.
                        throw new GradleException("Type '${typeName}' has id: 0. This ID is reserved for null. Please assign an ID >= 1.")
                    }

                    // Check for duplicate IDs within the hierarchy
                    if (hierarchyIds.containsValue(typeId)) {
                        String existingType = hierarchyIds.find { it.value == typeId }.key
                        throw new GradleException("Duplicate ID found in hierarchy '${rootType}': Type '${typeName}' and type '${existingType}' both have id: ${typeId}.")
                    }

                    hierarchyIds[typeName] = typeId
                    typeToRootMap[typeName] = rootType
                }
                
                typeHierarchyIds[rootType] = hierarchyIds
                // Keeps the depth-first order, with each type listed before its descendants.
                rootToChildrenMap[rootType] = allConcreteTypes
            }
        }
    }
    
    /**
     * Depth-first walk that includes a type when it is not marked abstract, then recurses into its
     * children. Example: abstract Shape with children Circle and abstract Square, where Square has
     * child RoundSquare, gives [Circle, RoundSquare].
     */
    private List<String> findAllConcreteTypes(String currentType, Map<String, Map<String, Object>> allTypes, Map<String, List<String>> parentToChildren, Set<String> visitedTypes) {
        List<String> result = []
        
        if (visitedTypes.contains(currentType)) {
            return result // Avoid infinite recursion
        }
        visitedTypes.add(currentType)

        Map typeDef = allTypes[currentType]
        // A type declared with an empty or null body also returns here, so its children are never
        // visited.
        if (!typeDef) {
            return result
        }

        // If current type is not abstract, include it
        if (!typeDef.abstract) {
            // A missing abstract flag counts as concrete.
            result.add(currentType)
        }

        // Recursively process children
        if (parentToChildren.containsKey(currentType)) {
            parentToChildren[currentType].each { childType ->
                result.addAll(findAllConcreteTypes(childType, allTypes, parentToChildren, visitedTypes))
            }
        }
        
        // Removes any duplicates gathered from several branches, keeping first occurrences in
        // order.
        return result.unique()
    }

    /**
     * Returns null for abstract types and for types outside every hierarchy.
     */
    Integer getTypeIdInHierarchy(String typeName) {
        String rootType = typeToRootMap[typeName]
        if (!rootType || !typeHierarchyIds[rootType]) {
            return null
        }
        return typeHierarchyIds[rootType][typeName]
    }

    /**
     * Gives an empty list for any name that is not a recorded root.
     */
    List<String> getConcreteTypesInHierarchy(String rootType) {
        return rootToChildrenMap[rootType] ?: []
    }

    String getRootTypeFor(String typeName) {
        return typeToRootMap[typeName]
    }

    boolean isInTypeHierarchy(String typeName) {
        return typeToRootMap.containsKey(typeName)
    }

    /**
     * Checks only the target package. A class of the same simple name in another module's package
     * does not count.
     */
    boolean classExists(String className) {
        def fullClassName = "${targetPackage}.${className}".toString()
        return fullClassName in existingClasses
    }

    /**
     * Uses reference identity (is), so two modules with equal contents are never confused. Returns
     * null when no entry matches, and the constructor then throws.
     */
    private String findBaseNameForData(Map<String, Object> data) {
        for (entry in globalProtocolData.entrySet()) {
            if (entry.value.is(data)) {
                return entry.key
            }
        }
        return null
    }

    /**
     * The first module in iteration order that declares the name wins. A declared type with a null
     * body yields an empty map, so null means only "not declared".
     */
    Map<String, Object> findTypeDefinition(String typeName) {
        for (entry in globalProtocolData.entrySet()) {
            Map<String, Object> data = entry.value
            if (data?.types?.containsKey(typeName)) {
                return (data.types[typeName] ?: [:]) as Map<String, Object>
            }
        }
        return null // Not found
    }

    /**
     * Same lookup as findTypeDefinition, over each module's api section instead of its types.
     */
    Map<String, Object> findApiDefinition(String apiName) {
        for (entry in globalProtocolData.entrySet()) {
            Map<String, Object> data = entry.value
            if (data?.api?.containsKey(apiName)) {
                return (data.api[apiName] ?: [:]) as Map<String, Object>
            }
        }
        return null // Not found
    }
    
    /**
     * Picks a name, generates the type at once and returns the name. An explicit name is used as
     * is and is not reserved. Otherwise prefixes are tried: ["user","info"] tries "User", then
     * "UserInfo", and the first undeclared one wins.
     */
    String declareAnonymType(List<String> nameParts, Map<String, Object> typeDefinition) {
        String generatedName = ""
        if (typeDefinition.name) {
            generatedName = typeDefinition.name
        } else {
            String tempName = ""
            for (String part : nameParts) {
                tempName += part.capitalize()
                if (!declaredTypeNames.contains(tempName)) {
                    generatedName = tempName
                    break
                }
            }
            if (generatedName.isEmpty()) { // Every prefix is taken: append a counter until the name is unique
                // Only the first letter is capitalized here, so ["user","info"] yields
                // "Userinfo0", then "Userinfo1", and so on until the name is free.
                tempName = nameParts.join("")
                int counter = 0
                do {
                    generatedName = tempName.capitalize() + (counter++)
                } while (declaredTypeNames.contains(generatedName))
            }
            // Reserving the name stops a later anonymous type from reusing it.
            declaredTypeNames.add(generatedName)
        }

        // A new TypeGenerator writes the class now, while the caller is still generating.
        new TypeGenerator(this).generateType(generatedName, typeDefinition)
        return generatedName
    }

    /**
     * Order matters: types and APIs register meta fields into allMeta through generateAccessMeta,
     * so the Meta class must be written last.
     */
    void generate() {
        new TypeGenerator(this).generate()
        new ApiGenerator(this).generate()
        generateAllMeta()
    }

    /**
     * Writes nothing when no field was registered. Otherwise the class is named from the base
     * name, for example "client" gives "ClientMeta".
     */
    void generateAllMeta() {
        if (allMeta.length() > 0) {
            def sb = new StringBuilder()
            generateImports(sb)

            def className = baseName.capitalize() + "Meta"

            sb.append("public final class ${className} {\n")
            sb.append(allMeta)
            sb.append("}")

            writeFile(className, sb.toString())
        }
    }

    void writeFile(String name, String content) {
        // Source passes through JavaCodeFormatter before it is written.
        content = new JavaCodeFormatter().format(content)
        String pkgPath = targetPackage.replace('.', '/')
        File outputFile = new File(outputDir, "${pkgPath}/${name}.java")
        outputFile.parentFile.mkdirs()
        // Overwrites any existing file of the same name.
        outputFile.text = content
        def fullClassName = "${targetPackage}.${name}".toString()
        // Registers the class so classExists reports it for the rest of the run.
        existingClasses.add(fullClassName)
    }

    /**
     * Writes the same package line and import block into every generated file, whether it holds
     * types, APIs or meta.
     */
    void generateImports(StringBuilder sb) {
        sb.append("package ${targetPackage};\n\n")

        // Each included module adds a wildcard import, for example include [Common] gives import
        // io.aether.api.common.*.
        def includes = protocolData?.include as List<String>
        if (includes) {
            for (includeName in includes) {
                sb.append("import io.aether.api.${includeName.toLowerCase()}.*;\n")
            }
        }
        
        sb.append("import java.net.URI;\n")
        sb.append("import java.net.URISyntaxException;\n")
        // Common imports for both Types and Apis
        sb.append("import io.aether.net.fastMeta.FastMetaType;\n")
        sb.append("import java.util.UUID;\n")
        sb.append("import java.util.Date;\n")
        sb.append("import io.aether.net.fastMeta.BytesConverter;\n")
        sb.append("import java.io.Closeable;\n")
        sb.append("import io.aether.net.fastMeta.*;\n")
        sb.append("import io.aether.utils.dataio.DataIn;\n")
        sb.append("import io.aether.utils.dataio.DataOut;\n")
        sb.append("import io.aether.utils.dataio.DataInOutStatic;\n")
        sb.append("import io.aether.utils.dataio.DataInOut;\n")
        sb.append("""import it.unimi.dsi.fastutil.objects.ObjectSet;
import it.unimi.dsi.fastutil.bytes.ByteSet;
import it.unimi.dsi.fastutil.doubles.DoubleSet;
import it.unimi.dsi.fastutil.floats.FloatSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortSet;
""")
        sb.append("import io.aether.utils.interfaces.AConsumer;\n")
        sb.append("import io.aether.utils.futures.AFuture;\n")
        sb.append("import io.aether.utils.futures.ARFuture;\n")
        sb.append("import java.lang.annotation.*;\n")
        sb.append("import static java.lang.annotation.ElementType.*;\n")
        sb.append("import static java.lang.annotation.RetentionPolicy.*;\n\n")
        sb.append("import java.util.*;\n")
    }

    /**
     * Declares one local per field, reads them all, then emits a constructor call. Arguments
     * follow allFields iteration order, so the generated constructor must take its parameters in
     * that same order. Locals are named like argId_5.
     */
    void generateDeserializer(StringBuilder sb, String serializeContextVar, String inVar, String out, Map<String, TypeInfo> allFields) {
        def argFields = [:]
        def args = []
        allFields?.each { String k, TypeInfo fieldType ->
            def argVar = getUniqueVarName("arg" + k.capitalize())
            argFields[argVar] = fieldType
            args.add(argVar)
            sb.append("            ${fieldType.getLocalVarType()} ${argVar};\n")
        }
        // argFields keeps allFields order, so the null mask bits line up with
        // generateSerializerFields.
        generateDeserializerFields(sb, serializeContextVar, inVar, argFields)
        sb.append("            return new ${out}(").append(args.join(", ")).append(");")
    }

    /**
     * Emits statements that read one value into out, recursing through array elements. Dynamic
     * arrays read a packed length. Arrays with a static size use that size and read no length.
     * Byte arrays are filled by a single read call, not element by element.
     */
    void generateDeserializer(StringBuilder sb, String serializeContextVar, String inVar, String out, TypeInfo type) {
        if (type.isArray) {
            def arraySizeVar = getUniqueVarName("arraySize")
            if (type.arrayStaticSize == 0) {
                sb.append("var ${arraySizeVar} = DeserializerPackNumber.INSTANCE.put(${inVar}).intValue();\n")
            } else {
                sb.append("var ${arraySizeVar}=${type.arrayStaticSize};\n")
            }
            sb.append("${out}=new ${type.javaType}[${arraySizeVar}];\n")
            if (type.javaType == "byte") {
                sb.append(" ${inVar}.read(${out});\n")
            } else {
                def forVar = getUniqueVarName("forVar")
                sb.append(" for(var ${forVar}=0;${forVar}<${arraySizeVar};${forVar}++){\n")
                generateDeserializer(sb, serializeContextVar, inVar, "${out}[${forVar}]", type.getElementType())
                sb.append("}\n")
            }
            return
        }

        switch (type.javaType) {
            case "boolean":
                // Any positive byte reads as true, matching the 1 or 0 the serializer writes.
                sb.append(" ${out}=${inVar}.readByte()>0;\n")
                break
            case "byte":
                sb.append(" ${out}=${inVar}.readByte();\n")
                break
            case "short":
                sb.append(" ${out}=${inVar}.readShort();\n")
                break
            case "int":
                sb.append(" ${out}=${inVar}.readInt();\n")
                break
            case "long":
                // Packed longs use the variable-length form that SerializerPackNumber writes.
                if (type.isPack) {
                    sb.append(" ${out}= DeserializerPackNumber.INSTANCE.put(${inVar}).longValue();\n")
                } else {
                    sb.append(" ${out}=${inVar}.readLong();\n")
                }
                break
            case "float":
                sb.append(" ${out}=${inVar}.readFloat();\n")
                break
            case "double":
                sb.append(" ${out}=${inVar}.readDouble();\n")
                break
            case "java.util.Date":
                // A date travels as the long from getTime, mirroring the serializer.
                sb.append(" ${out}=new java.util.Date(${inVar}.readLong());\n")
                break
            case "String":
                def stringDataVar = getUniqueVarName("stringData")
                sb.append(" byte[] ${stringDataVar};\n")
                // A string is read as a byte array through the array branch, then decoded as
                // UTF-8.
                generateDeserializer(sb, serializeContextVar, inVar, stringDataVar, new TypeInfo("byte[]"))
                sb.append(" ${out}=new String(${stringDataVar}, java.nio.charset.StandardCharsets.UTF_8);\n")
                break
            case "UUID":
                // UUID and URI go through their meta accessor, which the constructor seeds with
                // the FastMeta constants.
                sb.append(" ${out}=${generateAccessMeta(type)}.deserialize(${serializeContextVar},${inVar});\n")
                break
            case "URI":
                sb.append(" ${out}=${generateAccessMeta(type)}.deserialize(${serializeContextVar},${inVar});\n")
                break
            default:
                // Any other type is assumed to be a generated class with a static META field.
                sb.append("${out}=${type.getClassName()}.META.deserialize(${serializeContextVar},${inVar});\n")
        }
    }

    /**
     * When fields are nullable, reads one mask first, using the smallest integer type that holds
     * one bit per nullable field. A set bit means null, and that field has no bytes. Example: 10
     * nullable fields give a short mask, and the third nullable field uses bit 2.
     */
    void generateDeserializerFields(StringBuilder sb, String serializeContextVar, String inVar, Map<String, TypeInfo> fieldVars) {
        def nullableFields = fieldVars.findAll {it.value.isNullable}
        def nullableCount = nullableFields.size()
        
        if (nullableCount > 0) {
            // Determine optimal mask type
            String maskType = null
            String readMethod = null
            
            // Limits are the bit widths: 8, 16, 32 and 64. A 65th nullable field stops the build.
            if (nullableCount <= 8) {
                maskType = "byte"
                readMethod = "readByte"
            } else if (nullableCount <= 16) {
                maskType = "short" 
                readMethod = "readShort"
            } else if (nullableCount <= 32) {
                maskType = "int"
                readMethod = "readInt"
            } else if (nullableCount <= 64) {
                maskType = "long"
                readMethod = "readLong"
            } else {
                throw new GradleException("Too many nullable fields (${nullableCount}), maximum supported is 64")
            }
            
            // Read null bitmask once
            sb.append("${maskType} _mask = ${inVar}.${readMethod}();\n")
            
            // Process each field
            Integer bitIndex = 0
            // bitIndex advances only on nullable fields, in map order, which is the same order the
            // serializer uses to set bits.
            fieldVars.each { String varName, TypeInfo fieldType ->
                if (fieldType.isNullable) {
                    // Use bit operations for masks of all sizes
                    if (bitIndex == 0) {
                        sb.append("if ((_mask & 1) == 0) {\n")
                        bitIndex++
                    } else {
                        // The 1L shift lets one expression serve every mask width; bit 0 uses
                        // plain 1.
                        sb.append("if ((_mask & (1L << ${bitIndex})) == 0) {\n")
                        bitIndex++
                    }
                    
                    generateDeserializer(sb, serializeContextVar, inVar, varName, fieldType)
                    sb.append("} else {\n")
                    sb.append("${varName} = null;\n")
                    sb.append("}\n")
                } else {
                    generateDeserializer(sb, serializeContextVar, inVar, varName, fieldType)
                }
            }
        } else {
            // No nullable fields, generate normal deserialization
            fieldVars.each { String varName, TypeInfo fieldType ->
                generateDeserializer(sb, serializeContextVar, inVar, varName, fieldType)
            }
        }
    }

    /**
     * Mirror of the single-value deserializer. A dynamic array writes its packed length first. A
     * static-size array writes no length, so the generated code throws IllegalArgumentException at
     * runtime when the length differs, for example 15 elements where 16 are declared.
     */
    void generateSerializer(StringBuilder sb, String serializeContextVar, String out, String inVar, TypeInfo type) {
        if (type.isArray) {
            if (type.arrayStaticSize == 0) {
                sb.append(" SerializerPackNumber.INSTANCE.put(${out},${inVar}.length);")
            } else {
                sb.append(" if(${inVar}.length!=${type.arrayStaticSize}) throw new java.lang.IllegalArgumentException(\"Array length is bad for ${inVar}==\"+${inVar}.length+\" but must be ${type.arrayStaticSize}\");")
            }
            if (type.javaType == "byte") {
                sb.append(" ${out}.write(${inVar});")
            } else {
                def forVar = getUniqueVarName("forVar")
                // Elements are written one by one through the element type, recursing for nested
                // arrays.
                sb.append(" for(var ${forVar}:${inVar}){")
                generateSerializer(sb, serializeContextVar, out, forVar, type.getElementType())
                sb.append("\n")
                sb.append("}")
            }
            return
        }
        switch (type.javaType) {
            case "boolean":
                // Booleans become one byte, 1 or 0.
                sb.append(" ${out}.writeByte(${inVar}?1:0);\n")
                break
            case "byte":
                sb.append(" ${out}.writeByte(${inVar});\n")
                break
            case "short":
                sb.append(" ${out}.writeShort(${inVar});\n")
                break
            case "int":
                sb.append(" ${out}.writeInt(${inVar});\n")
                break
            case "long":
                if (type.isPack) {
                    sb.append(" SerializerPackNumber.INSTANCE.put(${out},${inVar});\n")
                } else {
                    sb.append(" ${out}.writeLong(${inVar});\n")
                }
                break
            case "float":
                sb.append(" ${out}.writeFloat(${inVar});\n")
                break
            case "double":
                sb.append(" ${out}.writeDouble(${inVar});\n")
                break
            case "java.util.Date":
                sb.append(" ${out}.writeLong(${inVar}.getTime());\n")
                break
            case "String":
                def stringDataVar = getUniqueVarName("stringData")
                // Strings are encoded as UTF-8 and written through the byte array path, with the
                // same length handling as any byte[].
                sb.append("var ${stringDataVar}=${inVar}.getBytes(java.nio.charset.StandardCharsets.UTF_8);\n")
                generateSerializer(sb, serializeContextVar, out, stringDataVar, new TypeInfo("byte[]"))
                break
            case "UUID":
                sb.append(" ${generateAccessMeta(type)}.serialize(${serializeContextVar},${inVar},${out});\n")
                break
            case "URI":
                sb.append(" ${generateAccessMeta(type)}.serialize(${serializeContextVar},${inVar},${out});\n")
                break
            default:
                sb.append(" ${type.getClassName()}.META.serialize(${serializeContextVar},${inVar},${out});\n")
        }
    }

    /**
     * Emits code that builds the null mask, writes it, then writes each non-null value in field
     * order. Example: a and c nullable, b not, and c null give mask 2 (binary 10), then the values
     * of a and b.
     */
    void generateSerializerFields(StringBuilder sb, String serializeContextVar, String out, Map<String, TypeInfo> allFields) {
        def nullableFields = allFields.findAll {it.value.isNullable}
        def nullableCount = nullableFields.size()
        
        if (nullableCount > 0) {
            // Determine optimal mask type
            String maskType = null
            String writeMethod = null
            
            if (nullableCount <= 8) {
                maskType = "byte"
                writeMethod = "writeByte"
            } else if (nullableCount <= 16) {
                maskType = "short"
                writeMethod = "writeShort"
            } else if (nullableCount <= 32) {
                maskType = "int"
                writeMethod = "writeInt"
            } else if (nullableCount <= 64) {
                maskType = "long"
                writeMethod = "writeLong"
            } else {
                throw new GradleException("Too many nullable fields (${nullableCount}), maximum supported is 64")
            }
            
            // The mask starts at 0, so every non-null field leaves its bit clear.
            sb.append("${maskType} _mask = 0;\n")
            Integer bitIndex = 0
            // findAll keeps map order, so bit numbers match the deserializer, which counts
            // nullable fields in the same order.
            nullableFields.each { String fieldName, TypeInfo fieldType ->
                // Use bit operations for masks of all sizes
                if (bitIndex == 0) {
                    sb.append("if(${fieldName} == null) _mask |= 1;\n")
                    bitIndex++
                } else {
                    // Java compound assignment narrows implicitly, so |= with a long operand still
                    // compiles for byte and short masks.
                    sb.append("if(${fieldName} == null) _mask |= (1L << ${bitIndex});\n")
                    bitIndex++
                }
            }
            // The mask is written before any value, because the reader needs it to know which
            // fields are present.
            sb.append("${out}.${writeMethod}(_mask);\n")
            allFields.each { String fieldName, TypeInfo fieldType ->
                if (fieldType.isNullable) {
                    sb.append("if(${fieldName} != null) {\n")
                    generateSerializer(sb, serializeContextVar, out, fieldName, fieldType)
                    sb.append("}\n")
                } else {
                    generateSerializer(sb, serializeContextVar, out, fieldName, fieldType)
                }
            }
        } else {
            // No nullable fields, generate normal serialization
            allFields?.each { String k, TypeInfo fieldType ->
                generateSerializer(sb, serializeContextVar, out, k, fieldType)
            }
        }
    }

    /**
     * A request id is written as a plain 4-byte int.
     */
    static void generateSerializerRequestId(StringBuilder sb, String out, String inVar) {
        sb.append("${out}.writeInt(${inVar});")
    }

    /**
     * Returns the cached accessor when one exists. Otherwise primitive and array types go through
     * regMeta, which may add a field to the Meta class, and other types resolve to ClassName.META.
     * Either result is cached for later calls.
     */
    String generateAccessMeta(TypeInfo t) {
        def res = metaAccessor[t]
        if (!res) {
            if (t.isPrimitive() || t.isArray()) {
                res = regMeta(t)
            } else {
                res = t.className + ".META"
            }
            metaAccessor[t] = res
            if (res == null) {
                throw new GradleException("Could not find meta accessor for type: ${t.javaType}")
            }
        }
        return res
    }

    /**
     * Emits one public static final FastMetaType field into allMeta. The closures write the method
     * bodies straight into allMeta, and they must use the parameter names given here:
     * serializeContext, obj, out and in.
     */
    private void appendMeta(TypeInfo t, String name, Closure<StringBuilder> serializer, Closure<StringBuilder> deserializer) {
        allMeta.append("    public final static FastMetaType<${t.getArgumentType()}> ")
        allMeta.append(name)
        allMeta.append("=new FastMetaType<>(){\n")
        allMeta.append("        @Override\n")
        allMeta.append("        public void serialize(FastFutureContext serializeContext, ${t.getArgumentType()} obj, DataOut out){\n")
        serializer.call(allMeta)
        allMeta.append("        }\n")
        allMeta.append("        @Override\n")
        allMeta.append("        public ${t.getArgumentType()} deserialize(FastFutureContext serializeContext, DataIn in){\n")
        deserializer.call(allMeta)
        allMeta.append("        }\n")
        allMeta.append("    };\n")
    }

    /**
     * Builds the accessor as <Base>Meta.<field> and emits the field on first use. Arrays get
     * META_ARRAY_ plus the capitalized element type, for example an int element gives
     * META_ARRAY_Int. Scalars get a fixed name per Java type, for example META_PACK for packed
     * longs.
     */
    private String regMeta(TypeInfo t) {
        String name = null
        String accessor = null

        def className = baseName.capitalize() + "Meta"

        if (t.isArray) {
            def elementType = t.getElementType()
            name = "META_ARRAY_" + elementType.javaType.capitalize()
            accessor = className + "." + name

            // The type is marked before appendMeta, so a nested generateAccessMeta call for the
            // same type returns the accessor instead of emitting the field again.
            if (generatedMeta.containsKey(t)) {
                return accessor
            }
            generatedMeta[t] = name

            appendMeta(t, name, { StringBuilder s ->
                s.append("            SerializerPackNumber.INSTANCE.put(out, obj.length);\n")
                def elVar = getUniqueVarName("el")
                s.append("            for(var ${elVar} : obj){\n")
                s.append("                ${generateAccessMeta(elementType)}.serialize(serializeContext, ${elVar}, out);\n")
                s.append("            }\n")
            }, { StringBuilder s ->
                def lenVar = getUniqueVarName("len")
                s.append("            var ${lenVar} = DeserializerPackNumber.INSTANCE.put(in).intValue();\n")
                // The fixed name ar cannot clash, because each generated method has its own scope.
                s.append("            var ar = new ${elementType.javaType}[${lenVar}];\n")
                def iVar = getUniqueVarName("i")
                s.append("            for(var ${iVar}=0; ${iVar}<${lenVar}; ${iVar}++){\n")
                s.append("                ar[${iVar}] = ${generateAccessMeta(elementType)}.deserialize(serializeContext, in);\n")
                s.append("            }\n")
                s.append("            return ar;\n")
            })
            return accessor
        }

        switch (t.javaType) {
            case "boolean":
                name = "META_BOOLEAN"
                break
            case "byte":
                name = "META_BYTE"
                break
            case "short":
                name = "META_SHORT"
                break
            case "int":
                name = "META_INT"
                break
            case "long":
                // Packed and plain longs share a Java type but get separate meta fields with
                // different wire forms.
                name = t.isPack ? "META_PACK" : "META_LONG"
                break
            case "float":
                name = "META_FLOAT"
                break
            case "double":
                name = "META_DOUBLE"
                break
            case "String":
                name = "META_STRING"
                break
            case "UUID":
                name = "META_UUID"
                break
            case "java.util.Date":
                name = "META_DATE"
                break
            case "URI":
                name = "META_URI"
                break
            default:
                name = null
        }

        if (name) {
            accessor = className + "." + name
            if (generatedMeta.containsKey(t)) {
                return accessor
            }
            generatedMeta[t] = name

            // Scalar meta bodies reuse the inline generators with the parameter names that
            // appendMeta declares.
            appendMeta(t, name, { StringBuilder s ->
                generateSerializer(s, "serializeContext", "out", "obj", t)
            }, { StringBuilder s ->
                def resultVar = getUniqueVarName("result")
                s.append("            ${t.getLocalVarType()} ${resultVar};\n")
                generateDeserializer(s, "serializeContext", "in", resultVar, t)
                s.append("            return ${resultVar};\n")
            })
        } else {
            // Fallback for types without a generated meta: assume they have a 'META' field.
            accessor = t.className + ".META"
        }

        return accessor
    }
    
    /**
     * Appends the shared counter, so "arg" may give arg_0 and the next call, "forVar", gives
     * forVar_1.
     */
    String getUniqueVarName(String prefix) {
        return "${prefix}_${varCounter++}"
    }
}
