// Stand-in for a mod version as Fabric Loader reads it.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
