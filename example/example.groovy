/*
 * The example: does the host's part only. It creates a Gradle project from example/ through the
 * Gradle host glue, applies the plug-in by its id, runs aetherProtocol, lists the generated files
 * and compiles them as compileJava would, against the fast-meta stand-in and fastutil.
 */
import gradlehost.GradleHost

def source = new File('example')
def dir = new File(source, 'build/project')
dir.deleteDir()
new AntBuilder().copy(todir: dir) { fileset(dir: source, includes: 'src/**') }

def project = GradleHost.newProject(dir)
project.pluginManager.apply('java-library')
project.pluginManager.apply('io.aether.protocol')
project.evaluate()
GradleHost.run(project.tasks.aetherProtocol)

def generated = new File(dir, 'build/generated/aether')
generated.eachFileRecurse { if (it.file) println "generated: ${generated.toURI().relativize(it.toURI())}" }
def errors = GradleHost.compileJava(project)
println(errors ? "compileJava failed:\n$errors" : 'compileJava: the generated sources compile')
System.exit(errors ? 1 : 0)
