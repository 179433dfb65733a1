/*
 * Test helper: generates Java from protocol texts as GenerateAetherProtocolTask joins Validator and
 * one Generator per file, compiles it with javax.tools against the fast-meta stand-in and fastutil,
 * and loads it.
 */
package io.aether.protocol

import io.aether.net.fastMeta.FastMetaType
import it.unimi.dsi.fastutil.ints.IntSet
import org.yaml.snakeyaml.Yaml

import javax.tools.ToolProvider

class GeneratedCode {
    final File sources
    final ClassLoader loader

    /** files: base name to YAML text. */
    GeneratedCode(File dir, Map<String, String> files, Map<String, String> classExtensions = [:]) {
        Map<String, Object> data = files.collectEntries { name, text -> [name, new Yaml().load(text) ?: [:]] }
        new Validator(data, files.collectEntries { name, text -> [name, new File("${name}.adsl.yaml")] }).validate()
        sources = new File(dir, 'generated')
        Set<String> existingClasses = new HashSet<>()
        data.each { name, d -> new Generator(sources, data, d, classExtensions, null, existingClasses).generate() }
        def classes = new File(dir, 'classes')
        classes.mkdirs()
        def classpath = [FastMetaType, IntSet].collect { new File(it.protectionDomain.codeSource.location.toURI()).path }
        def args = ['-d', classes.path, '-classpath', classpath.join(File.pathSeparator)]
        sources.eachFileRecurse { if (it.name.endsWith('.java')) args << it.path }
        def messages = new ByteArrayOutputStream()
        int code = ToolProvider.systemJavaCompiler.run(null, messages, messages, args as String[])
        assert code == 0: messages.toString()
        loader = new URLClassLoader([classes.toURI().toURL()] as URL[], GeneratedCode.classLoader)
    }

    Class load(String name) {
        loader.loadClass(name)
    }
}
