/*
 * A Gradle task that turns protocol definitions in .adsl.yaml files into generated code. It first
 * gathers the names of io.aether.api classes that already exist in the main Java sources and on
 * the dependency classpath. It then loads the definitions from project resources and from jars
 * among the protocol files, and checks them with a Validator against a map from base name to
 * source file. Finally it runs one Generator per definition into the output directory. The scan
 * must finish before generation, because every Generator receives the same existingClasses set and
 * the classExtensions map filled through extend.
 */
package io.aether.protocol

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.yaml.snakeyaml.Yaml

import javax.inject.Inject
import java.util.jar.JarEntry
import java.util.jar.JarFile

@ToString
@EqualsAndHashCode
abstract class GenerateAetherProtocolTask extends DefaultTask {
    /**
     * Marked as an input, so Gradle treats the task as out of date when this map changes.
     */
    @Input
    @Optional
    Map<String, String> classExtensions = [:]
    /**
     * Filled by generate and never cleared there, so repeated runs on one instance keep names
     * found earlier.
     */
    public Set<String> existingClasses = new HashSet<>()

    @Inject
    GenerateAetherProtocolTask() {}

    @InputFiles
    abstract ConfigurableFileCollection getProtocolFiles()

    @InputFiles
    abstract ConfigurableFileCollection getProjectResources()

    @InputFiles
    abstract ConfigurableFileCollection getDependencyClasspath()

    @OutputDirectory
    abstract DirectoryProperty getOutputDir()

    /**
     * Overwrites any earlier interface recorded for the same class and returns the interface name,
     * so the call can be used inline.
     */
    def extend(String className, String interfaceName) {
        classExtensions[className] = interfaceName
        interfaceName
    }

    @TaskAction
    def generate() {
        logger.lifecycle("=== Starting protocol generation task in project: ${project.name} ===")

        project.sourceSets.main.allSource.each { file ->
            if (file.name.endsWith(".java")) {
                // For example, ".../src/main/java/io/aether/api/Foo.java" becomes
                // "io.aether.api.Foo".
                def path = file.path.replace(File.separator, '/')
                // 14 is the length of "src/main/java/"; the range drops ".java"
                def className = path.substring(path.indexOf("src/main/java/") + 14).replace('/', '.')[0..-6]
                if (className.startsWith("io.aether.api")) {
                    existingClasses.add(className)
                }
            }
        }

        // Directories are walked recursively. Jars add only entries under io/aether/api, and a jar
        // that fails to open is skipped without logging.
        getDependencyClasspath().each { file ->
            if (file.isDirectory()) {
                scanDirectoryForClasses(file, existingClasses, file)
            } else if (file.name.endsWith(".jar")) {
                try (JarFile jar = new JarFile(file)) {
                    jar.entries().each { entry ->
                        if (entry.name.endsWith(".class") && entry.name.startsWith("io/aether/api")) {
                            // For example, "io/aether/api/Foo.class" becomes "io.aether.api.Foo",
                            // since [0..-7] drops the six characters of ".class".
                            def className = entry.name.replace('/', '.')[0..-7]
                            existingClasses.add(className)
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }

        Map<String, Object> parsedData = parseProtocolFiles()

        if (parsedData.isEmpty()) {
            logger.lifecycle("No .adsl.yaml files found, skipping generation.")
            return
        }

        // Keyed by base name like parsedData, so "proto/chat.adsl.yaml" in a jar gives "chat"; as
        // there, a local file wins over a jar entry of the same name.
        def allFiles = new HashMap<>()
        projectResources.asFileTree.matching { include "**/*.adsl.yaml" }.each { file ->
            allFiles.put(file.name.replace(".adsl.yaml", ""), file)
        }
        protocolFiles.filter { it.name.endsWith(".jar") }.each { jarFile ->
            try (JarFile jar = new JarFile(jarFile)) {
                jar.entries().each { JarEntry entry ->
                    if (entry.name.endsWith(".adsl.yaml")) {
                        allFiles.putIfAbsent(extractBaseName(entry.name), jarFile)
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to scan JAR ${jarFile.name}", e)
            }
        }

        new Validator(parsedData, allFiles).validate()

        processAndGenerate(parsedData)
    }

    /**
     * The first file with a given base name wins, so local resources take priority and jars only
     * add new names. An empty YAML document becomes an empty map, and a failing jar is logged
     * while later jars are still read.
     */
    Map<String, Object> parseProtocolFiles() {
        Map<String, Object> result = [:]
        def yaml = new Yaml()

        logger.info("Scanning for .adsl.yaml files in project resources...")

        def localAdslFiles = projectResources.asFileTree.matching {
            include "**/*.adsl.yaml"
        }

        localAdslFiles.each { file ->
            def name = extractBaseName(file.name)
            if (!result.containsKey(name)) {
                Map<String, Object> data = (yaml.load(file.text) as Map) ?: [:]
                result[name] = data
            }
        }

        protocolFiles.filter { it.name.endsWith(".jar") }.each { jarFile ->
            try (JarFile jar = new JarFile(jarFile)) {
                jar.entries().each { JarEntry entry ->
                    if (entry.name.endsWith(".adsl.yaml")) {
                        def name = extractBaseName(entry.name)
                        if (!result.containsKey(name)) {
                            jar.getInputStream(entry).withCloseable { InputStream is ->
                                Map<String, Object> data = (yaml.load(is) as Map) ?: [:]
                                result[name] = data
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to scan JAR ${jarFile.name}", e)
            }
        }
        return result
    }

    String extractBaseName(String fileName) {
        return fileName.replace(".adsl.yaml", "").replaceAll(".*/", "")
    }

    void processAndGenerate(Map<String, Object> protocolData) {
        def outputDirFile = outputDir.get().asFile
        outputDirFile.mkdirs()

        // Each Generator gets one protocol's data plus the full map of every parsed protocol.
        protocolData.each { name, data ->
            new Generator(outputDirFile, protocolData, data, classExtensions, getDependencyClasspath(), existingClasses).generate()
            logger.lifecycle("Generated: ${name} to ${outputDirFile.name}")
        }
    }

    /**
     * baseDirectory stays fixed through the recursion, so relativize gives a path from the
     * classpath root. listFiles returns null for an unreadable directory, which is then skipped.
     */
    void scanDirectoryForClasses(File baseDirectory, Set<String> existingClasses, File currentDirectory) {
        def files = currentDirectory.listFiles()
        if (files == null) return
        for (f in files) {
            if (f.isDirectory()) {
                scanDirectoryForClasses(baseDirectory, existingClasses, f)
            } else if (f.name.endsWith(".class")) {
                def relativePath = baseDirectory.toURI().relativize(f.toURI()).getPath()

                // the range drops ".class"
                def className = relativePath.replace('/', '.')[0..-7]
                if (className.startsWith("io.aether.api"))
                    existingClasses.add(className)
            }
        }
    }

    /**
     * Tasks are equal when they share the project path and task name, and hashCode hashes the same
     * two values so both stay consistent.
     */
    @Override
    boolean equals(Object o) {
        if (is(o)) return true
        if (o == null || getClass() != o.getClass()) return false
        GenerateAetherProtocolTask that = (GenerateAetherProtocolTask) o
        return getProject().getPath().equals(that.getProject().getPath()) && getName().equals(that.getName())
    }

    @Override
    int hashCode() {
        return Objects.hash(getProject().getPath(), getName())
    }

}
