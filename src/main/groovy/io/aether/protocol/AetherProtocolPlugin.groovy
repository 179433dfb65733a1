/*
 * Registers a Gradle plugin that generates Java sources from Aether protocol files before
 * compilation. Once the build script has been evaluated, it collects protocol files through a
 * dedicated resolvable configuration that inherits the project's api and implementation
 * dependencies. It registers one generator task for main sources and one for test sources, each
 * writing to its own build directory. Those directories are added to the matching source sets.
 * Compile and sourcesJar tasks are made to depend on the generators.
 */
package io.aether.protocol

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.file.DuplicatesStrategy
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.bundling.Jar

class AetherProtocolPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        // Only resolved, never published, so it gathers the protocol files from declared
        // dependencies without exposing itself to consumers.
        def aetherProtocolClasspath = project.configurations.create('aetherProtocolClasspath') {
            visible = false
            canBeConsumed = false
            canBeResolved = true
        }

        // Deferred so that the configurations and source sets created by the Java plugins exist
        // and the user's dependencies are declared.
        project.afterEvaluate {
            def apiConfig = project.configurations.findByName('api')
            // The api configuration exists only under java-library; otherwise the fast-meta
            // dependency, at its latest version ('+'), falls back to implementation.
            if (apiConfig) {
                aetherProtocolClasspath.extendsFrom(apiConfig)
                project.dependencies.add('api', 'io.aether:fast-meta:+')
            } else {
                project.dependencies.add('implementation', 'io.aether:fast-meta:+')
            }
            def implementationConfig = project.configurations.findByName('implementation')
            if (implementationConfig) {
                aetherProtocolClasspath.extendsFrom(implementationConfig)
            }

            def mainSourceSet = project.extensions.getByType(SourceSetContainer).main
            def testSourceSet = project.extensions.getByType(SourceSetContainer).test
            def mainOutputDir = project.layout.buildDirectory.dir('generated/aether')
            def testOutputDir = project.layout.buildDirectory.dir('generated/aether-test')

            def generateMainTaskProvider = project.tasks.register('aetherProtocol', GenerateAetherProtocolTask) { task ->
                task.group = 'Aether'
                task.protocolFiles.from(aetherProtocolClasspath)
                task.projectResources.from(mainSourceSet.resources.srcDirs)
                task.dependencyClasspath.from(project.configurations.getByName('compileClasspath'))
                task.outputDir.set(mainOutputDir)
            }

            def generateTestTaskProvider = project.tasks.register('aetherTestProtocol', GenerateAetherProtocolTask) { task ->
                task.group = 'Aether'
                // The main output directory sits on this task's classpath, so the main generation
                // must finish first.
                task.dependsOn(generateMainTaskProvider)
                task.protocolFiles.from(aetherProtocolClasspath)
                task.projectResources.from(testSourceSet.resources.srcDirs)
                task.dependencyClasspath.from(
                        project.configurations.getByName('testCompileClasspath'),
                        mainOutputDir
                )
                task.outputDir.set(testOutputDir)
            }

            mainSourceSet.java.srcDir(mainOutputDir)
            testSourceSet.java.srcDir(testOutputDir)

            // get() realizes the main task eagerly so the extension can hold it directly.
            project.extensions.create('aetherProtocol', AetherProtocolExtension, generateMainTaskProvider.get())

            project.tasks.named('compileJava') { it.dependsOn(generateMainTaskProvider) }
            project.tasks.named('compileTestJava') { it.dependsOn(generateTestTaskProvider) }

            project.tasks.withType(Jar).configureEach { jarTask ->
                if (jarTask.name == 'sourcesJar') {
                    jarTask.dependsOn(generateMainTaskProvider)
                    jarTask.from(mainOutputDir)
                    // Source directories and the generated directory may contain the same paths,
                    // and EXCLUDE keeps the first copy instead of failing.
                    jarTask.duplicatesStrategy = DuplicatesStrategy.EXCLUDE
                }
            }
        }
    }
}
