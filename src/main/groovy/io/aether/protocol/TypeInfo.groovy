/*
 * Turns a textual type declaration from a protocol description into Java type names and flags,
 * then renders them as Java source fragments for generated code. The string constructor strips a
 * trailing semicolon, a "?" nullable suffix and an array suffix ("[]" or a fixed "[n]"), then maps
 * the base name to a primitive and boxed pair; unknown names pass through unchanged. The getters
 * combine javaType, javaTypeBoxed, isArray, isNullable and isPack into field, argument, local
 * variable and future type strings. All fields are final, and equality ignores nullability, the
 * boxed name and the abstract flag.
 */
package io.aether.protocol

class TypeInfo {
    final String javaType
    final String javaTypeBoxed
    final int arrayStaticSize
    final boolean isNullable
    final boolean isArray
    final boolean isPack
    final boolean isAbstract

    TypeInfo(String javaType, String javaTypeBoxed, int arrayStaticSize, boolean isNullable, boolean isArray, boolean isPack, boolean isAbstract) {
        this.javaType = javaType
        this.javaTypeBoxed = javaTypeBoxed
        this.arrayStaticSize = arrayStaticSize
        this.isNullable = isNullable
        this.isArray = isArray
        this.isPack = isPack
        this.isAbstract = isAbstract
    }

    // Parses declarations such as "int?", "byte[]", "long[16]" or "intpack"
    TypeInfo(String type) {
        // Groovy truth makes both null and "" skip the trimming and fall into the void branch
        // below.
        if (type) {
            type = type.trim()
            if (type.endsWith(";")) {
                type = type.substring(0, type.length() - 1)
            }
        }
        isAbstract = false
        if (!type) {
            this.javaType = "void"
            this.javaTypeBoxed = "void"
            this.arrayStaticSize = 0
            this.isNullable = false
            this.isArray = false
            this.isPack = false
            return
        }
        // "?" is stripped before the array suffix, so "int[]?" parses as a nullable array of int.
        if (type.endsWith("?")) {
            this.isNullable = true
            type = type.substring(0, type.length() - 1)
        } else {
            this.isNullable = false
        }
        if (type.endsWith("[]")) {
            this.isArray = true
            type = type.substring(0, type.length() - 2)
            this.arrayStaticSize = 0
        } else if (type.endsWith("]")) {
            this.isArray = true
            int sIndex = type.lastIndexOf("[")
            this.arrayStaticSize = Integer.parseInt(type.substring(sIndex + 1, type.length() - 1))
            type = type.substring(0, sIndex)
        } else {
            this.arrayStaticSize = 0
            this.isArray = false
        }
        // Matching is case-insensitive, so "Int" maps like "int", but the default branch keeps the
        // name in its original case.
        switch (type.toLowerCase()) {
            case "byte":
                isPack = false
                javaType = "byte"
                javaTypeBoxed = "Byte"
                break
            case "short":
                isPack = false
                javaType = "short"
                javaTypeBoxed = "Short"
                break
            case "int":
                isPack = false
                javaType = "int"
                javaTypeBoxed = "Integer"
                break
            case "long":
                isPack = false
                javaType = "long"
                javaTypeBoxed = "Long"
                break
            case "float":
                isPack = false
                javaType = "float"
                javaTypeBoxed = "Float"
                break
            case "double":
                isPack = false
                javaType = "double"
                javaTypeBoxed = "Double"
                break
            case "boolean":
            case "bool":
                isPack = false
                javaType = "boolean"
                javaTypeBoxed = "Boolean"
                break
            case "string":
                javaType = "String"
                javaTypeBoxed = "String"
                isPack = false
                break
            case "uuid":
                javaType = "UUID"
                javaTypeBoxed = "UUID"
                isPack = false
                break
            case "uri":
                javaType = "URI"
                javaTypeBoxed = "URI"
                isPack = false
                break
            case "date":
                javaType = "java.util.Date"
                javaTypeBoxed = "java.util.Date"
                isPack = false
                break
            // intpack is held as a long; isPack makes getFieldType and getArgumentType prefix it
            // with "@Pack ".
            case "intpack":
                javaType = "long"
                javaTypeBoxed = "Long"
                isPack = true
                break
            default: // other types are used as written
                javaType = type
                javaTypeBoxed = type
                this.isPack = false
        }
    }

    public String getClassName() {
        return this.javaType
    }

    /**
     * Both names carry over, so for "int[]" the element is "int" boxed as "Integer"; nullability
     * and array flags are dropped.
     */
    public TypeInfo getElementType() {
        return new TypeInfo(this.javaType, this.javaTypeBoxed, 0, false, false, this.isPack, this.isAbstract)
    }

    /**
     * Names reached through the default branch are not in the set, so custom types are never
     * primitive here.
     */
    public boolean isPrimitive() {
        return PRIMITIVE_TYPES.contains(javaType)
    }

    public boolean isArray() {
        return isArray
    }

    public boolean isAbstract() {
        return isAbstract
    }

    private static final Set<String> PRIMITIVE_TYPES = [
            "void", "byte", "short", "int", "long", "float", "double", "boolean",
            "String", "UUID", "URI", "Date", "java.util.Date"
    ].asImmutable()

    /**
     * A null javaType can only come from the seven-argument constructor, since string parsing
     * always sets one. Arrays use the element name plus "[]", so "long[16]" gives
     * "ARFuture.<long[]>make()" and the static size does not appear.
     */
    String getInitFuture() {
        if (javaType == null) {
            return "AFuture.make()"
        }

        def boxedType = null
        if (isArray) {
            boxedType = this.javaType + "[]"
        } else {
            boxedType = javaTypeBoxed
        }
        return "ARFuture.<${boxedType}>make()"
    }

    /**
     * Non-array values always use the boxed name, even when not nullable, because a generic
     * argument needs a reference type: "int" gives "ARFuture<Integer>".
     */
    String getAsReturnType() {
        if (javaType == null) {
            return "AFuture"
        }

        def boxedType = null
        if (isArray) {
            boxedType = this.javaType + "[]"
        } else {
            boxedType = javaTypeBoxed
        }
        return "ARFuture<${boxedType}>"
    }

    /**
     * Arrays ignore nullability; only a nullable non-array value is boxed, so "int?" gives
     * "Integer" and "int" gives "int".
     */
    String getGetterType() {
        if (this.javaType == null) {
            throw new IllegalStateException()
        }
        if (this.isArray) {
            return this.javaType + "[]"
        }
        if (this.isNullable) {
            return this.javaTypeBoxed
        }
        return this.javaType
    }

    @Override
    boolean equals(Object o) {
        if (this.is(o)) return true
        if (!(o instanceof TypeInfo)) return false

        TypeInfo typeInfo = (TypeInfo) o

        // Nullability is not compared, so "int" and "int?" are equal; hashCode uses the same
        // fields, which keeps the two consistent.
        if (arrayStaticSize != typeInfo.arrayStaticSize) return false
        if (isArray != typeInfo.isArray) return false
        if (isPack != typeInfo.isPack) return false
        if (javaType != typeInfo.javaType) return false

        return true
    }

    @Override
    int hashCode() {
        int result = (javaType != null ? javaType.hashCode() : 0)
        result = 31 * result + arrayStaticSize
        result = 31 * result + (isArray ? 1 : 0)
        result = 31 * result + (isPack ? 1 : 0)
        return result
    }


    String getFieldType() {
        if (isArray) {
            return (isNullable ? "@MNullable " : "") + (isPack ? "@Pack " : "") + javaType + "[]"
        } else {
            return (isNullable ? "@MNullable " : "") + (isPack ? "@Pack " : "") + (isNullable ? javaTypeBoxed : javaType)
        }
    }

    String getArgumentType() {
        if (isArray) {
            return (isPack ? "@Pack " : "") + javaType + "[]"
        } else {
            return (isPack ? "@Pack " : "") + (isNullable ? javaTypeBoxed : javaType)
        }
    }

    /**
     * No annotations at all; only the array suffix and boxing for nullable values.
     */
    String getLocalVarType() {
        if (isArray) {
            return javaType + "[]"
        } else {
            if (isNullable) {
                return javaTypeBoxed
            } else {
                return javaType
            }
        }
    }
}
