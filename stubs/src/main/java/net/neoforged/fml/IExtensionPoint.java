// Stand-in for FML: marker for extension points a mod container can hold.
package net.neoforged.fml;

public interface IExtensionPoint {
}
