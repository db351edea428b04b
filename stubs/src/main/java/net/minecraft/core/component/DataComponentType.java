// Stand-in for Minecraft 1.21.1: the type (key) of an item data component.
package net.minecraft.core.component;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

public interface DataComponentType<T> {
    boolean isTransient();

    /** Host-only: how the stand-in writes this component's value to NBT (null = not saved). */
    default NbtForm<T> nbtForm() {
        return null;
    }

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /** Host-only: NBT writer/reader used by ItemStack.save/parse in place of the codec. */
    interface NbtForm<T> {
        Tag write(T value, HolderLookup.Provider registries);

        T read(Tag tag, HolderLookup.Provider registries);
    }

    class Builder<T> {
        private NbtForm<T> form;

        /** Host-only replacement for persistent(Codec): the NBT form that makes the component persistent. */
        public Builder<T> persistentNbt(NbtForm<T> form) {
            this.form = form;
            return this;
        }

        public Builder<T> cacheEncoding() {
            return this;
        }

        public DataComponentType<T> build() {
            NbtForm<T> built = form;
            return new DataComponentType<>() {
                @Override
                public boolean isTransient() {
                    return built == null;
                }

                @Override
                public NbtForm<T> nbtForm() {
                    return built;
                }

                @Override
                public String toString() {
                    String name = DataComponents.nameOf(this);
                    return name == null ? "DataComponentType" : name;
                }
            };
        }
    }
}
