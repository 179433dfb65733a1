/*
 * Re-indents generated Java by brace nesting: every line is trimmed and indented four spaces per
 * open brace, and a line that starts with closing braces is indented at the level they close to.
 * Braces inside string and char literals and after a line comment do not count. Blank lines stay
 * blank; nothing else in a line changes.
 */
package io.aether.protocol

class JavaCodeFormatter {
    private static final String INDENT = "    "

    String format(String code) {
        def sb = new StringBuilder()
        int level = 0
        code.readLines().each { String rawLine ->
            def line = rawLine.trim()
            if (!line) {
                sb.append("\n")
                return
            }
            int leadingClosers = 0
            while (leadingClosers < line.length() && line.charAt(leadingClosers) == '}' as char) {
                leadingClosers++
            }
            int depthChange = braceBalance(line)
            sb.append(INDENT * Math.max(0, level - leadingClosers)).append(line).append("\n")
            level = Math.max(0, level + depthChange)
        }
        return sb.toString()
    }

    /**
     * Opening braces minus closing braces outside literals; a backslash escapes the next character
     * inside a literal.
     */
    private static int braceBalance(String line) {
        int balance = 0
        Character quote = null
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i)
            if (quote != null) {
                if (c == '\\' as char) {
                    i++
                } else if (c == quote) {
                    quote = null
                }
            } else if (c == '"' as char || c == '\'' as char) {
                quote = c
            } else if (c == '/' as char && i + 1 < line.length() && line.charAt(i + 1) == '/' as char) {
                break
            } else if (c == '{' as char) {
                balance++
            } else if (c == '}' as char) {
                balance--
            }
        }
        return balance
    }
}
