/*
 * Jobs 2, 3, 4 and 7: the generator tasks run in a Gradle project built through the host glue,
 * with the plug-in applied by its id.
 */
package io.aether.protocol

import gradlehost.GradleHost
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

import static org.junit.jupiter.api.Assertions.assertThrows

class GenerateAetherProtocolTaskTest {
    @TempDir
    File dir

    /**
     * Files are written into the temporary folder before the project is built, and configure runs
     * before evaluate, so an afterEvaluate hook it adds fires during evaluate.
     */
    private Project project(Map<String, String> files, Closure configure = {}) {
        files.each { path, text ->
            def file = new File(dir, path)
            file.parentFile.mkdirs()
            file.text = text
        }
        def project = GradleHost.newProject(dir)
        project.pluginManager.apply('java-library')
        project.pluginManager.apply('io.aether.protocol')
        configure(project)
        project.evaluate()
        project
    }

    private File generated(String path) {
        new File(dir, "build/generated/$path")
    }

    @Test
    void generatesMainSourcesShapedByExtendUtilExistingClassesAndInclude() {
        // chat.adsl.yaml sits under proto/, yet its classes land in io.aether.api.chat. It
        // includes colors for Color, and Given and LineUtil already exist as Java sources.
        def project = project([
                'src/main/resources/colors.adsl.yaml'            : 'types: {Color: {enum: [RED]}}',
                'src/main/resources/proto/chat.adsl.yaml'        : '''
include: [colors]
types:
  Point: {fields: {x: int, c: Color}}
  Line: {fields: {a: Point}}
  Given: {fields: {x: int}}
''',
                'src/main/java/io/aether/api/chat/LineUtil.java': 'package io.aether.api.chat; public interface LineUtil {}',
                'src/main/java/io/aether/api/chat/Given.java'   : 'package io.aether.api.chat; public class Given {}'
        ]) { it.afterEvaluate { it.aetherProtocol.extend('Point', 'java.io.Serializable') } }
        GradleHost.run(project.tasks.aetherProtocol)
        def chat = generated('aether/io/aether/api/chat')
        // Given already exists as a class and Color belongs to the colors package, so only Line
        // and Point are written here.
        assert chat.list().sort() == ['Line.java', 'Point.java']
        assert new File(chat, 'Point.java').text.contains('implements io.aether.utils.ToString, java.io.Serializable')
        // Line implements LineUtil without any extend call; the only difference from Point is that
        // this interface exists in the same package.
        assert new File(chat, 'Line.java').text.contains('implements io.aether.utils.ToString, LineUtil')
        assert new File(chat, 'Point.java').text.contains('import io.aether.api.colors.*;')
        // An empty string means javac exited with 0, so the generated sources also compile against
        // fast-meta.
        assert GradleHost.compileJava(project) == ''
    }

    @Test
    void withoutProtocolFilesNothingIsWritten() {
        def project = project([:])
        GradleHost.run(project.tasks.aetherProtocol)
        // list() gives null for a missing folder and an empty array for an empty one, and Groovy
        // treats both as false.
        assert !generated('aether').list()
    }

    @Test
    void jarProtocolsAreGeneratedAndLocalFilesWin() {
        def jar = new File(dir, 'protocols.jar')
        new JarOutputStream(new FileOutputStream(jar)).withCloseable { out ->
            ['proto/chat.adsl.yaml': 'types: {FromJar: {fields: {x: int}}}',
             'proto/shop.adsl.yaml': 'types: {Order: {fields: {x: int}}}'].each { name, text ->
                out.putNextEntry(new JarEntry(name))
                out.write(text.bytes)
            }
        }
        // The local chat.adsl.yaml shares its base name with the jar's proto/chat.adsl.yaml.
        def project = project(['src/main/resources/chat.adsl.yaml': 'types: {Local: {fields: {x: int}}}']) {
            it.dependencies.add('aetherProtocolClasspath', it.files(jar))
        }
        GradleHost.run(project.tasks.aetherProtocol)
        // The local file wins for chat, so FromJar is never written, while shop comes from the jar
        // alone.
        assert generated('aether/io/aether/api/chat').list() as List == ['Local.java']
        assert generated('aether/io/aether/api/shop').list() as List == ['Order.java']
    }

    @Test
    void testProtocolsGoToTheirOwnFolder() {
        def project = project(['src/test/resources/probe.adsl.yaml': 'types: {Probe: {fields: {x: int}}}'])
        // Only the test task runs, and a test resource goes under aether-test.
        GradleHost.run(project.tasks.aetherTestProtocol)
        assert generated('aether-test/io/aether/api/probe/Probe.java').file
    }

    @Test
    void badReferencesFailWithOneExceptionNamingAll() {
        def project = project(['src/main/resources/bad.adsl.yaml': '''
types:
  A: {fields: {x: Missing}}
api:
  Api: {methods: {m: {returns: Gone}}}
'''])
        // A single run throws once, and its message must name both the unknown field type and the
        // unknown return type.
        def e = assertThrows(GradleException) { GradleHost.run(project.tasks.aetherProtocol) }
        assert e.message.contains("unknown type 'Missing'") && e.message.contains("unknown return type 'Gone'")
    }
}
