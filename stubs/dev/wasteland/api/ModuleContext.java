// Stand-in for the module loader's API (not the loader's code): what the loader hands to a module at boot.
package dev.wasteland.api;

@FunctionalInterface
public interface ModuleContext {
    SidecarStore sidecars();
}
