/*
 * Gradle host glue (a stand-in for a Gradle installation, which is not served here). It lets the
 * real Gradle 8.10 runtime from the dev.gradleplugins:gradle-api jar run in this JVM through
 * ProjectBuilder: Gradle's module registry looks on java.class.path for a jar named
 * gradle-<module>-8.10.jar for each module and for each runtime jar by its file name, so a folder
 * of links to the one jar under those names is appended to that property. It also gives host
 * projects a Maven-layout file repository holding the fast-meta stand-in (stubs/fast-meta) as
 * io.aether:fast-meta, with fastutil as its dependency, and compiles a project's Java sources
 * against its compile classpath as compileJava would.
 */
package gradlehost

import it.unimi.dsi.fastutil.ints.IntSet
import io.aether.net.fastMeta.FastMetaType
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

import javax.tools.ToolProvider
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

class GradleHost {
    static final String FAST_META_VERSION = '1.0'
    private static File repository

    /** A project in dir with the fast-meta repository declared; plug-ins are left to the caller. */
    static synchronized Project newProject(File dir) {
        if (repository == null) {
            linkModules()
            repository = buildRepository()
        }
        Project project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.repositories.maven { it.url = repository.toURI() }
        project
    }

    /** Runs a task's actions, as Gradle does when the task is executed. */
    static void run(Task task) {
        task.actions.each { it.execute(task) }
    }

    /**
     * Compiles every Java source of the main source set into build/classes/java/main against the
     * resolved compileClasspath. Returns the compiler's messages; empty when it succeeded.
     */
    static String compileJava(Project project) {
        def sources = project.sourceSets.main.java.files.findAll { it.name.endsWith('.java') }
        def classpath = project.configurations.compileClasspath.files
        def output = new File(project.buildDir, 'classes/java/main')
        output.mkdirs()
        def messages = new ByteArrayOutputStream()
        def args = ['-d', output.path, '-classpath', classpath.join(File.pathSeparator)] + sources*.path
        int code = ToolProvider.systemJavaCompiler.run(null, messages, messages, args as String[])
        code == 0 ? '' : (messages.toString() ?: "javac exit code $code")
    }

    private static void linkModules() {
        File apiJar = new File(ProjectBuilder.protectionDomain.codeSource.location.toURI())
        Set<String> onClassPath = System.getProperty('java.class.path').split(File.pathSeparator)
                .collect { new File(it).name } as Set
        Set<String> names = new TreeSet<>()
        new JarFile(apiJar).withCloseable { jar ->
            jar.entries().each { JarEntry entry ->
                def matcher = entry.name =~ /^(gradle-.+)-classpath\.properties$/
                if (matcher.matches()) {
                    names << "${matcher.group(1)}-8.10.jar".toString()
                    def properties = new Properties()
                    jar.getInputStream(entry).withCloseable { properties.load(it) }
                    (properties.getProperty('projects') ?: '').split(',').findAll().each { names << "$it-8.10.jar".toString() }
                    (properties.getProperty('runtime') ?: '').split(',').findAll().each { names << it }
                }
            }
        }
        File folder = Files.createTempDirectory('gradle-modules').toFile()
        folder.deleteOnExit()
        List<String> added = []
        (names - onClassPath).each { name ->
            Files.createSymbolicLink(new File(folder, name).toPath(), apiJar.toPath())
            added << new File(folder, name).path
        }
        System.setProperty('java.class.path', ([System.getProperty('java.class.path')] + added).join(File.pathSeparator))
    }

    private static File buildRepository() {
        File repo = Files.createTempDirectory('aether-maven-repo').toFile()
        File fastMetaDir = new File(repo, "io/aether/fast-meta/$FAST_META_VERSION")
        fastMetaDir.mkdirs()
        File classes = new File(FastMetaType.protectionDomain.codeSource.location.toURI())
        new JarOutputStream(new FileOutputStream(new File(fastMetaDir, "fast-meta-${FAST_META_VERSION}.jar"))).withCloseable { out ->
            ['io/aether/net', 'io/aether/utils'].each { root ->
                new File(classes, root).eachFileRecurse { File file ->
                    if (file.isFile()) {
                        out.putNextEntry(new JarEntry(classes.toURI().relativize(file.toURI()).path))
                        out.write(file.bytes)
                        out.closeEntry()
                    }
                }
            }
        }
        File fastutilJar = new File(IntSet.protectionDomain.codeSource.location.toURI())
        String fastutilVersion = fastutilJar.name - 'fastutil-' - '.jar'
        new File(fastMetaDir, "fast-meta-${FAST_META_VERSION}.pom").text = """<project>
    <modelVersion>4.0.0</modelVersion>
    <groupId>io.aether</groupId><artifactId>fast-meta</artifactId><version>$FAST_META_VERSION</version>
    <dependencies><dependency>
        <groupId>it.unimi.dsi</groupId><artifactId>fastutil</artifactId><version>$fastutilVersion</version>
    </dependency></dependencies>
</project>
"""
        new File(repo, 'io/aether/fast-meta/maven-metadata.xml').text = """<metadata>
    <groupId>io.aether</groupId><artifactId>fast-meta</artifactId>
    <versioning><latest>$FAST_META_VERSION</latest><release>$FAST_META_VERSION</release>
        <versions><version>$FAST_META_VERSION</version></versions></versioning>
</metadata>
"""
        File fastutilDir = new File(repo, "it/unimi/dsi/fastutil/$fastutilVersion")
        fastutilDir.mkdirs()
        Files.createSymbolicLink(new File(fastutilDir, fastutilJar.name).toPath(), fastutilJar.toPath())
        new File(fastutilDir, "fastutil-${fastutilVersion}.pom").text = """<project>
    <modelVersion>4.0.0</modelVersion>
    <groupId>it.unimi.dsi</groupId><artifactId>fastutil</artifactId><version>$fastutilVersion</version>
</project>
"""
        repo
    }
}
