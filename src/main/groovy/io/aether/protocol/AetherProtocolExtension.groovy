/*
 * The build script's handle on the main generator task, registered as the extension
 * 'aetherProtocol'. extend(className, interfaceName) makes the generated class of that name
 * implement the interface; the entry lands in the task's classExtensions map.
 */
package io.aether.protocol

class AetherProtocolExtension {
    private final GenerateAetherProtocolTask task

    AetherProtocolExtension(GenerateAetherProtocolTask task) {
        this.task = task
    }

    def extend(String className, String interfaceName) {
        task.extend(className, interfaceName)
    }
}
