/*
 * Checks that every name referenced by the parsed protocol definitions resolves: type parents,
 * field types, API parents, and method return, throws and parameter types. validate walks each
 * file's types and then its APIs, adding a message to one shared error list instead of stopping at
 * the first problem. Inline map definitions are descended into by validateFields. Lookups search
 * every file's definitions, so a reference may point into another file. Once all files are
 * checked, any collected errors are thrown together as a single GradleException.
 */
package io.aether.protocol

import org.gradle.api.GradleException

class Validator {

    /**
     * Keyed by file base name; each value's types and api entries are maps keyed by definition
     * name.
     */
    private final Map<String, Map<String, Object>> protocolDataMap
    /**
     * Messages read the name of the file stored under the base name, so any base name that yields
     * an error needs an entry here.
     */
    private final Map<String, File> fileMap
    /**
     * Filled by every check across all files and read only at the end of validate.
     */
    private final List<String> errors = []

    Validator(Map<String, Map<String, Object>> protocolDataMap, Map<String, File> fileMap) {
        this.protocolDataMap = protocolDataMap
        this.fileMap = fileMap
    }

    /**
     * Returns normally only when no error was recorded; all files are checked before deciding.
     */
    void validate() {
        protocolDataMap.each { baseName, data ->
            validateTypes(baseName, data.types as Map)
            validateApis(baseName, data.api as Map)
        }

        if (!errors.isEmpty()) {
            // Two errors, for example, produce the header followed by two lines each starting with
            // "  - ".
            StringBuilder builder = new StringBuilder("Validation failed with the following errors:\n")
            errors.each { error ->
                builder.append("  - ${error}\n")
            }
            throw new GradleException(builder.toString())
        }
    }

    private void validateTypes(String sourceFile, Map<String, Map<String, Object>> types) {
        // A null or empty types map adds no errors, so a file that defines only APIs passes this
        // step.
        if (!types) return
        types.each { typeName, typeDef ->
            if (!typeDef) return

            def parentName = typeDef.parent as String
            // 'Exception' is accepted as a parent without any definition; other parents must be
            // primitive or defined in some file.
            if (parentName && parentName != 'Exception' && !findTypeDefinition(parentName)) {
                errors.add("In file '${fileMap[sourceFile].name}': Type '${typeName}' refers to an unknown parent type '${parentName}'.")
            }

            def fields = typeDef.fields as Map
            // A Map value is an inline type checked in place; a string is parsed by TypeInfo, and
            // the name it reports as javaType is what gets looked up.
            fields?.each { fieldName, fieldTypeNameRaw ->
                if (fieldTypeNameRaw instanceof Map) {
                    // Anonymous complex type for a field
                    validateFields(fieldName, fieldTypeNameRaw as Map, sourceFile, "${typeName}.${fieldName}")
                } else {
                    def fieldTypeInfo = new TypeInfo(fieldTypeNameRaw as String)
                    if (!fieldTypeInfo.isPrimitive() && !findTypeDefinition(fieldTypeInfo.javaType)) {
                        errors.add("In file '${fileMap[sourceFile].name}': In type '${typeName}', field '${fieldName}' refers to an unknown type '${fieldTypeInfo.javaType}'.")
                    }
                }
            }
        }
    }

    private void validateApis(String sourceFile, Map<String, Map<String, Object>> apis) {
        if (!apis) return
        apis.each { apiName, apiDef ->
            if (!apiDef) return

            // Each listed parent must be a key of some file's api map; primitives are not accepted
            // here.
            def parents = apiDef.parents as List
            parents?.each { parentName ->
                if (!findApiDefinition(parentName)) {
                    errors.add("In file '${fileMap[sourceFile].name}': API '${apiName}' refers to an unknown parent API '${parentName}'.")
                }
            }

            def methods = apiDef.methods as Map
            methods?.each { methodName, methodDef ->
                if (!methodDef) return

                // Check return type
                def returns = methodDef['returns']
                // An absent or empty returns entry means no check, so methods without a result
                // pass.
                if (returns) {
                    if (returns instanceof Map) {
                        // Anonymous complex type for return
                        validateFields('returns', returns as Map, sourceFile, "${apiName}.${methodName}")
                    } else {
                        def returnTypeInfo = new TypeInfo(returns as String)
                        if (!returnTypeInfo.isPrimitive() && !findTypeDefinition(returnTypeInfo.javaType)) {
                            errors.add("In file '${fileMap[sourceFile].name}': In API '${apiName}', method '${methodName}' has an unknown return type '${returnTypeInfo.javaType}'.")
                        }
                    }
                }

                // Check 'throws'
                def throwsDef = methodDef['throws']
                // Throws follows the same rule as returns: inline map, or a named type that must
                // resolve.
                if (throwsDef) {
                    if (throwsDef instanceof Map) {
                        // Anonymous complex type for throws
                        validateFields('throws', throwsDef as Map, sourceFile, "${apiName}.${methodName}")
                    } else {
                        def throwsTypeInfo = new TypeInfo(throwsDef as String)
                        if (!throwsTypeInfo.isPrimitive() && !findTypeDefinition(throwsTypeInfo.javaType)) {
                            errors.add("In file '${fileMap[sourceFile].name}': In API '${apiName}', method '${methodName}' has an unknown throws type '${throwsTypeInfo.javaType}'.")
                        }
                    }
                }

                def params = methodDef.params as Map
                params?.each { paramName, paramTypeNameRaw ->
                    if (paramTypeNameRaw instanceof Map) {
                        // Anonymous complex type for a parameter
                        validateFields(paramName, paramTypeNameRaw as Map, sourceFile, "${apiName}.${methodName}")
                    } else {
                        def paramTypeInfo = new TypeInfo(paramTypeNameRaw as String)
                        if (!paramTypeInfo.isPrimitive() && !findTypeDefinition(paramTypeInfo.javaType)) {
                            errors.add("In file '${fileMap[sourceFile].name}': In API '${apiName}', method '${methodName}', parameter '${paramName}' refers to an unknown type '${paramTypeInfo.javaType}'.")
                        }
                    }
                }
            }
        }
    }

    private void validateFields(String fieldName, Map<String, Object> fieldDef, String sourceFile, String contextName) {
        // Only the nested fields entry of an inline definition is read. Context grows with depth:
        // under Api.m, returns holding an inline 'inner' map checks inner's fields with context
        // 'Api.m.returns'.
        fieldDef.fields?.each { nestedFieldName, nestedFieldType ->
            if (nestedFieldType instanceof Map) {
                // Recursively validate nested anonymous types
                validateFields(nestedFieldName, nestedFieldType as Map, sourceFile, contextName + "." + fieldName)
            } else {
                def fieldTypeInfo = new TypeInfo(nestedFieldType as String)
                if (!fieldTypeInfo.isPrimitive() && !findTypeDefinition(fieldTypeInfo.javaType)) {
                    errors.add("In file '${fileMap[sourceFile].name}': In '${contextName}', anonymous type for field '${fieldName}' refers to an unknown type '${fieldTypeInfo.javaType}'.")
                }
            }
        }
    }

    /**
     * Primitives resolve without a search; otherwise the name matches if any file defines it, and
     * the first hit returns true.
     */
    private boolean findTypeDefinition(String typeName) {
        if (new TypeInfo(typeName).isPrimitive()) return true
        for (data in protocolDataMap.values()) {
            if (data?.types?.containsKey(typeName)) {
                return true
            }
        }
        return false
    }

    /**
     * Same search as findTypeDefinition, over api keys instead, with no primitive shortcut.
     */
    private boolean findApiDefinition(String apiName) {
        for (data in protocolDataMap.values()) {
            if (data?.api?.containsKey(apiName)) {
                return true
            }
        }
        return false
    }
}
