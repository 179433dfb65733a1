/*
 * Job 1: the plug-in applied by its id wires configuration, fast-meta dependency, tasks, generated
 * folders and task dependencies into a java-library or java project.
 */
package io.aether.protocol

import gradlehost.GradleHost
import org.gradle.api.Project
import org.gradle.api.Task
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Each test builds a fresh project and checks only its wiring; no generator task is run.
 */
class AetherProtocolPluginTest {
    @TempDir
    File dir

    /**
     * The Java plug-in goes on first, withSourcesJar makes the sourcesJar task that one assert
     * checks, and evaluate runs any deferred configuration before the asserts look.
     */
    private Project project(String javaPlugin) {
        def project = GradleHost.newProject(dir)
        project.pluginManager.apply(javaPlugin)
        project.pluginManager.apply('io.aether.protocol')
        project.java.withSourcesJar()
        project.evaluate()
        project
    }

    /**
     * Resolves the task's dependencies to the set of tasks they stand for, so a generator task can
     * be tested with `in`.
     */
    private static Set<Task> dependenciesOf(Task task) {
        task.taskDependencies.getDependencies(task)
    }

    @Test
    void wiresJavaLibraryProject() {
        def project = project('java-library')
        assert project.configurations.findByName('aetherProtocolClasspath')
        // With java-library, fast-meta is expected on the api configuration, under the group
        // io.aether.
        assert project.configurations.api.dependencies.any { it.group == 'io.aether' && it.name == 'fast-meta' }
        Task main = project.tasks.aetherProtocol
        Task test = project.tasks.aetherTestProtocol
        assert [main.group, test.group] == ['Aether', 'Aether']
        assert project.sourceSets.main.java.srcDirs.contains(project.file('build/generated/aether'))
        assert project.sourceSets.test.java.srcDirs.contains(project.file('build/generated/aether-test'))
        assert main in dependenciesOf(project.tasks.compileJava)
        assert test in dependenciesOf(project.tasks.compileTestJava)
        assert main in dependenciesOf(project.tasks.sourcesJar)
        assert main in dependenciesOf(test)
        assert project.extensions.findByName('aetherProtocol') instanceof AetherProtocolExtension
    }

    @Test
    void plainJavaProjectGetsFastMetaOnImplementation() {
        // The plain java plug-in has no api configuration, so fast-meta is expected on
        // implementation.
        def project = project('java')
        assert project.configurations.implementation.dependencies.any { it.name == 'fast-meta' }
    }
}
