package com.pelvarix.mixin;

import com.pelvarix.TwoByTwoModelBlock;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Swap the texture of a TACZ gun for the Pack-a-Punch skin when the ItemStack has a
 * Pack-a-Punch level above zero.
 *
 * <p>Wrapped in {@code require = 0} so a TACZ internal rename simply disables this
 * integration instead of crashing the client.</p>
 */
@Mixin(targets = "com.tacz.guns.client.renderer.item.GunItemRendererWrapper", remap = false)
public abstract class TaczPackAPunchSkinMixin {
    /**
     * Namespace the Pack-a-Punch gun skins are looked up in.
     */
    private static final String PACK_A_PUNCH_TEXTURE_NAMESPACE = "pelvarix";

    /**
     * Injected at RETURN so TACZ computes its own texture first. The result is replaced only for
     * Pack-a-Punched stacks; otherwise TACZ's result stands.
     */
    @Inject(method = "getTextureLocation(Lnet/minecraft/world/item/ItemStack;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void pelvarix$applyPackAPunchGunSkin(ItemStack itemStack,
                                                    CallbackInfoReturnable<ResourceLocation> callback) {
        int packTier = TwoByTwoModelBlock.getPackAPunchLevel(itemStack);
        ResourceLocation skin = resolveSkinTexture(packTier);
        if (skin == null) {
            return;
        }
        callback.setReturnValue(skin);
    }

    /**
     * Build the {@code pelvarix:textures/item/<name>.png} path for the given level, or
     * {@code null} when the stack is not Pack-a-Punched.
     */
    private static ResourceLocation resolveSkinTexture(int packTier) {
        // A level of zero or below keeps TACZ's texture.
        if (packTier <= 0) {
            return null;
        }
        // Every level currently uses the same skin.
        String suffix = switch (packTier) {
            case 2 -> "packapunch1";
            case 3 -> "packapunch1";
            default -> "packapunch1";
        };
        // Example: level 2 resolves to pelvarix:textures/item/packapunch1.png.
        ResourceLocation candidate = ResourceLocation.fromNamespaceAndPath(
                PACK_A_PUNCH_TEXTURE_NAMESPACE, "textures/item/" + suffix + ".png");
        return candidate;
    }
}
