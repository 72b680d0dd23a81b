// Stand-in for Forge 47's IForgeRegistry: ids to entries and back, in registration order.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.resources.ResourceLocation;

public class IForgeRegistry<V> {
    private final ResourceLocation registryName;
    private final Map<ResourceLocation, V> entries = new LinkedHashMap<>();

    public IForgeRegistry(ResourceLocation registryName) {
        this.registryName = registryName;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    /** A new boot of the host in the same JVM registers the same ids again: the new entry replaces the old. */
    public void register(ResourceLocation key, V value) {
        entries.put(key, value);
    }

    @Nullable
    public V getValue(ResourceLocation key) {
        return entries.get(key);
    }

    @Nullable
    public ResourceLocation getKey(V value) {
        for (Map.Entry<ResourceLocation, V> entry : entries.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * This returns the live map, where Forge returns a set of entries keyed by ResourceKey.
     */
    public Map<ResourceLocation, V> getEntries() {
        return entries;
    }
}
