/*
 * TypeInfo renders the element type of an array, as Generator uses it for array META and Contains
 * getters.
 */
package io.aether.protocol

import org.junit.jupiter.api.Test

class TypeInfoTest {
    @Test
    void elementOfPrimitiveArrayIsBoxedInGenerics() {
        def element = new TypeInfo('int[]').elementType
        assert [element.argumentType, element.asReturnType, element.initFuture] ==
                ['int', 'ARFuture<Integer>', 'ARFuture.<Integer>make()']
    }
}
