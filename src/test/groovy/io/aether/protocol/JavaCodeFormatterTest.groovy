/*
 * JavaCodeFormatter: indentation by brace nesting, braces inside literals not counted.
 */
package io.aether.protocol

import org.junit.jupiter.api.Test

class JavaCodeFormatterTest {
    @Test
    void indentsByNestingAndIgnoresBracesInLiterals() {
        def code = 'class A {\nvoid f() {\n  String s = "{";\nchar c = \'}\';\n}\n\n}\n'
        assert new JavaCodeFormatter().format(code) ==
                'class A {\n    void f() {\n        String s = "{";\n        char c = \'}\';\n    }\n\n}\n'
    }
}
