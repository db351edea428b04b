/*
 * Handles client-side input and HUD drawing for the zombies mode. Four key mappings are registered
 * first, and every handler null-checks them before use. The interact key works from raw key
 * events, which use the block or entity under the crosshair, start door holds and self-revives,
 * and clear other bindings on the same key. Tick handlers turn held or queued keys into server
 * payloads, using static "last sent" fields so hold states are sent only when they change. The
 * render path draws an obtained-gum popup and a scaled HUD list. Its icons are masked to a circle,
 * downsampled and cached as dynamic textures.
 */
package com.pelvarix;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class GobblegumClientHandler {
    /**
     * Edge length in GUI pixels of the icon in the obtained-gum popup.
     */
    private static final int ICON_RENDER_SIZE = 42;
    private static final int ICON_SOURCE_SIZE = 500;
    private static final int HUD_LEFT = 10;
    private static final int HUD_ICON_TOP = 23;
    /**
     * Edge length of each HUD icon; entries are stacked with a 4 px gap, so rows are 26 px apart.
     */
    private static final int HUD_ICON_SIZE = 22;
    /**
     * Every icon is resampled to this square size, and the blits read the whole 256x256 region so
     * UVs cover the full texture.
     */
    private static final int ICON_CACHE_SIZE = 256;
    /**
     * Outer radius of the circular mask as a share of the smaller image side; a 500 px source gets
     * a 225 px radius.
     */
    private static final double ICON_CIRCLE_RADIUS_RATIO = 0.450;
    /**
     * Width of the soft rim as a share of the smaller side, at least 1 px; a 500 px source gets 16
     * px, so the inner radius is 209.
     */
    private static final double ICON_CIRCLE_FEATHER_RATIO = 0.032;
    /**
     * Source pixels with alpha below this that fall inside the mask get their colour taken from
     * just inside the rim.
     */
    private static final int SOURCE_ALPHA_SAMPLE_THRESHOLD = 16;
    private static final int POPUP_TOP = 10;
    private static final int POPUP_TEXT_WIDTH = 230;
    /**
     * Scale for popup description text; a 230 px limit becomes round(230 / 0.72) = 319 unscaled
     * font units for wrapping.
     */
    private static final float SMALL_TEXT_SCALE = 0.72F;
    /**
     * Maps each source icon location to the texture actually drawn: the processed dynamic texture,
     * or the source itself if processing failed. Each icon is therefore built at most once, and no
     * code here removes entries.
     */
    private static final Map<ResourceLocation, ResourceLocation> RENDERABLE_ICONS = new HashMap<>();

    /**
     * The key mapping fields stay null until registerKeyMappings runs, which is why every reader
     * checks them first.
     */
    private static KeyMapping useGobblegumKey;
    private static KeyMapping useFieldUpgradeKey;
    private static KeyMapping quickUseEquipmentKey;
    private static KeyMapping zombiesInteractKey;
    /**
     * Set to 2 after an interaction. It is decremented only in onKeyboardInput on a press of the
     * interact key, so it counts the next presses that re-clear shared bindings, not game ticks.
     */
    private static int suppressSharedInteractBindingsTicks;
    /**
     * Last hold state sent in a SelfReviveUsePayload; onClientTick sends only when the computed
     * state differs from this.
     */
    private static boolean selfReviveHoldingSent;
    /**
     * Last door-hold state sent to the server, so changes can be detected without resending every
     * tick.
     */
    private static boolean doorHoldHoldingSent;
    /**
     * Packed block position of the door last sent as held; Long.MIN_VALUE marks that no target is
     * being held.
     */
    private static long doorHoldTargetSent = Long.MIN_VALUE;

    private GobblegumClientHandler() {
    }

    /**
     * Defaults are O for gobblegum use and F for interact; the field upgrade and quick-use
     * mappings start unbound.
     */
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        useGobblegumKey = new KeyMapping(
            "key.pelvarix.use_gobblegum",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_O,
            "key.categories.pelvarix"
        );
        zombiesInteractKey = new KeyMapping(
            "key.pelvarix.interact",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_F,
            "key.categories.pelvarix"
        );
        useFieldUpgradeKey = new KeyMapping(
            "key.pelvarix.use_field_upgrade",
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            "key.categories.pelvarix"
        );
        quickUseEquipmentKey = new KeyMapping(
            "key.pelvarix.quick_use_equipment",
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            "key.categories.pelvarix"
        );
        event.register(useGobblegumKey);
        event.register(zombiesInteractKey);
        event.register(useFieldUpgradeKey);
        event.register(quickUseEquipmentKey);
    }

    /**
     * Acts only on the interact key. A release ends a door hold; a press clears pending
     * suppression, then starts a self-revive when downed, or else a door hold and a block or
     * entity interaction.
     */
    public static void onKeyboardInput(InputEvent.Key event) {
        if (zombiesInteractKey == null || !zombiesInteractKey.matches(event.getKey(), event.getScanCode())) {
            return;
        }
        // A release ends the door hold at once rather than waiting for the next tick. The target
        // is reset to Long.MIN_VALUE so onClientTick sees that the sent state already matches and
        // does not send again.
        if (event.getAction() == GLFW.GLFW_RELEASE) {
            if (doorHoldHoldingSent) {
                PacketDistributor.sendToServer(
                    new ZombieDoorHoldPayload(false, 0L)
                );
                doorHoldHoldingSent = false;
                doorHoldTargetSent = Long.MIN_VALUE;
            }
            return;
        }
        // GLFW_REPEAT events are ignored, so holding the key down does not repeat the interaction.
        if (event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // This runs before the player checks, so a counted press clears shared bindings even when
        // a screen is open or the player is dead.
        if (suppressSharedInteractBindingsTicks > 0) {
            suppressBindingsSharingInteractKey(minecraft);
            suppressSharedInteractBindingsTicks--;
        }
        if (minecraft.player == null
            || minecraft.level == null
            || minecraft.gameMode == null
            || minecraft.screen != null
            || !minecraft.player.isAlive()
            || minecraft.player.isSpectator()) {
            return;
        }

        // When downed, the interact key only starts a self-revive. The sent flag is set so the
        // tick handler does not resend true, and it will send false once the key is released or
        // the player stops being downed.
        if (ClientZombiesData.isDowned()) {
            PacketDistributor.sendToServer(new SelfReviveUsePayload(true));
            selfReviveHoldingSent = true;
            suppressSharedInteractBindingsTicks = 2;
            suppressBindingsSharingInteractKey(minecraft);
            return;
        }
        // A door hold is sent on press, and the code does not return here, so the normal
        // interaction below still runs on the same press.
        Long pressedDoorTarget = resolveHeldDoorTarget(minecraft);
        if (pressedDoorTarget != null) {
            PacketDistributor.sendToServer(
                new ZombieDoorHoldPayload(true, pressedDoorTarget)
            );
            doorHoldHoldingSent = true;
            doorHoldTargetSent = pressedDoorTarget;
        }
        boolean equipmentSelected = ZombieExplosiveManager.isMatchEquipmentItem(
            minecraft.player.getMainHandItem()
        );
        ZombieTargetHudResolver.TargetPrompt target = ZombieTargetHudResolver.resolve(minecraft);
        // With no prompt target, vanilla bindings on the key keep their press unless match
        // equipment is in the main hand. In that case they are cleared so the equipment is not
        // used by the shared key.
        if (target == null) {
            if (equipmentSelected) {
                suppressSharedInteractBindingsTicks = 2;
                suppressBindingsSharingInteractKey(minecraft);
            }
            return;
        }

        // When the crosshair hits nothing, vanilla bindings keep their clicks and the counter is
        // left unchanged.
        if (!performZombiesInteraction(minecraft)) {
            return;
        }
        // After a Zombies interaction, shared bindings are cleared now and again on the next two
        // presses of the key.
        suppressSharedInteractBindingsTicks = 2;
        suppressBindingsSharingInteractKey(minecraft);
    }

    /**
     * While the crosshair is on a buildable bench whose prompt offers cycling, each scroll uses
     * the off hand on that block and the scroll is cancelled so the hotbar slot does not change.
     * The scroll direction is not read, so up and down act the same.
     */
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null
            || minecraft.level == null
            || minecraft.gameMode == null
            || minecraft.screen != null
            || ClientZombiesData.isDowned()
            || !isHoldingBuildableCycleTarget(minecraft)
            || !(minecraft.hitResult instanceof BlockHitResult hit)) {
            return;
        }

        minecraft.gameMode.useItemOn(
            minecraft.player,
            InteractionHand.OFF_HAND,
            hit
        );
        minecraft.player.swing(InteractionHand.OFF_HAND);
        event.setCanceled(true);
    }

    /**
     * Returns true whenever the crosshair is on a block or entity, whatever InteractionResult the
     * game mode gives back. For entities, interactAt is tried first and interact is used only when
     * it passes. The hand always swings after an attempt.
     */
    private static boolean performZombiesInteraction(Minecraft minecraft) {
        HitResult target = minecraft.hitResult;
        InteractionHand interactionHand = resolveZombiesInteractionHand(minecraft, target);
        // Checking the type as well as the class matters, because the game reports "looking at
        // nothing" as a BlockHitResult of type MISS.
        if (target instanceof BlockHitResult hit
            && target.getType() == HitResult.Type.BLOCK) {
            minecraft.gameMode.useItemOn(
                minecraft.player,
                interactionHand,
                hit
            );
            minecraft.player.swing(interactionHand);
            return true;
        }
        if (target instanceof EntityHitResult hit
            && target.getType() == HitResult.Type.ENTITY) {
            InteractionResult result = minecraft.gameMode.interactAt(
                minecraft.player,
                hit.getEntity(),
                hit,
                interactionHand
            );
            if (result == InteractionResult.PASS) {
                minecraft.gameMode.interact(
                    minecraft.player,
                    hit.getEntity(),
                    interactionHand
                );
            }
            minecraft.player.swing(interactionHand);
            return true;
        }
        return false;
    }

    /**
     * The checks run in a fixed order. A buildable bench always gets the main hand, even when
     * equipment is held. Match equipment in the main hand moves use to the off hand, so the
     * equipment itself is not used. Sneaking at a pack-a-punch block also uses the off hand.
     * Everything else uses the main hand.
     */
    private static InteractionHand resolveZombiesInteractionHand(
        Minecraft minecraft,
        HitResult target
    ) {
        if (minecraft == null || minecraft.player == null) {
            return InteractionHand.MAIN_HAND;
        }
        ItemStack mainHand = minecraft.player.getMainHandItem();
        if (target instanceof BlockHitResult blockHit
            && minecraft.level != null
            && minecraft.level.getBlockState(blockHit.getBlockPos()).is(
                ModRegistries.BUILDABLEBENCH.get()
            )) {
            return InteractionHand.MAIN_HAND;
        }
        if (ZombieExplosiveManager.isMatchEquipmentItem(mainHand)) {
            return InteractionHand.OFF_HAND;
        }
        if (target instanceof BlockHitResult hit
            && minecraft.level != null
            && minecraft.player.isShiftKeyDown()
            && minecraft.level.getBlockState(hit.getBlockPos()).is(
                ZombieModelRegistries.PACK_A_PUNCH.get()
            )) {
            return InteractionHand.OFF_HAND;
        }
        return InteractionHand.MAIN_HAND;
    }

    /**
     * True only while the crosshair is on a buildable bench and the resolved prompt's second line
     * contains "cycle buildable", ignoring case. Scroll cycling therefore depends on that exact
     * wording in the prompt text.
     */
    private static boolean isHoldingBuildableCycleTarget(Minecraft minecraft) {
        if (minecraft == null
            || minecraft.player == null
            || minecraft.level == null
            || minecraft.screen != null
            || !(minecraft.hitResult instanceof BlockHitResult hit)) {
            return false;
        }
        if (!minecraft.level.getBlockState(hit.getBlockPos()).is(
            ModRegistries.BUILDABLEBENCH.get()
        )) {
            return false;
        }
        ZombieTargetHudResolver.TargetPrompt prompt =
            ZombieTargetHudResolver.resolve(minecraft);
        return prompt != null
            && prompt.secondLine() != null
            && prompt.secondLine().getString()
                .toLowerCase(java.util.Locale.ROOT).contains("cycle buildable");
    }

    /**
     * Scans hotbar slots 0 to 8 and configures only the first death machine weapon it finds, then
     * stops. It does nothing outside a running game.
     */
    private static void maintainClientDeathMachineFiringState(Minecraft minecraft) {
        if (minecraft == null
            || minecraft.player == null
            || !ClientZombiesData.isGameInProgress()) {
            return;
        }
        for (int slot = 0; slot < 9; slot++) {
            if (ZombieWeaponAmmoManager.isDeathMachineWeapon(
                minecraft.player.getInventory().getItem(slot)
            )) {
                ItemStack deathMachine = minecraft.player.getInventory().getItem(slot);
                TaczCompatibility.configureDeathMachineFiringState(
                    deathMachine
                );
                return;
            }
        }
    }

    /**
     * Releases every other mapping bound to the same key as the gobblegum key and drains their
     * queued clicks. The gobblegum key's own queue is left alone, because its caller is draining
     * it.
     */
    private static void suppressBindingsSharingGobblegumKey(Minecraft minecraft) {
        if (useGobblegumKey == null) {
            return;
        }
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            if (mapping == useGobblegumKey || !mapping.same(useGobblegumKey)) {
                continue;
            }
            mapping.setDown(false);
            while (mapping.consumeClick()) {
                // Drop the queued clicks of the other binding on this key.
            }
        }
    }

    /**
     * Unlike the gobblegum version, this also drains the interact key's own queue. Its presses are
     * handled from raw key events, so queued clicks would otherwise pile up unused.
     */
    private static void suppressBindingsSharingInteractKey(Minecraft minecraft) {
        if (zombiesInteractKey == null) {
            return;
        }
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            if (mapping == zombiesInteractKey || !mapping.same(zombiesInteractKey)) {
                continue;
            }
            mapping.setDown(false);
            while (mapping.consumeClick()) {
                // A Zombies interaction must not also fire the vanilla action on the same key.
            }
        }
        while (zombiesInteractKey.consumeClick()) {
            // Drop the interact key's own queued clicks as well.
        }
    }

    /**
     * The "F" fallback matches the default binding for use before the mappings exist.
     */
    public static Component getInteractKeyMessage() {
        return zombiesInteractKey == null
            ? Component.literal("F")
            : zombiesInteractKey.getTranslatedKeyMessage();
    }

    /**
     * The death machine state is kept up to date even while a screen is open. Drop presses are
     * discarded only when no screen is open.
     */
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        maintainClientDeathMachineFiringState(minecraft);
        if (minecraft.screen != null) {
            return;
        }
        ItemStack selectedStack = minecraft.player.getMainHandItem();
        // Because && binds tighter than ||, match equipment is always locked, while the shield is
        // locked only during a running game.
        boolean lockedEquipmentSelected =
            ZombieExplosiveManager.isMatchEquipmentItem(selectedStack)
                || ClientZombiesData.isGameInProgress()
                    && selectedStack.is(
                        ModRegistries.ZOMBIE_SHIELD_ITEM.get()
                    );
        if (!lockedEquipmentSelected) {
            return;
        }
        // Draining keyDrop in the pre-tick means the game never sees these drop presses during
        // this tick.
        while (minecraft.options.keyDrop.consumeClick()) {
            // Equipment belongs to the match and cannot be dropped.
        }
    }

    /**
     * Cancelling the Pre event stops the container screen from handling the click, so a shield
     * that is carried or under the cursor cannot be moved.
     */
    public static void onContainerMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        if (shouldBlockZombieShieldInventoryInput(event.getScreen())) {
            event.setCanceled(true);
        }
    }

    /**
     * Every key press is cancelled while the shield is carried or hovered, including number-key
     * swaps and drop keys.
     */
    public static void onContainerKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        if (shouldBlockZombieShieldInventoryInput(event.getScreen())) {
            event.setCanceled(true);
        }
    }

    /**
     * Blocks input only during a running game, and only on container screens where the shield is
     * on the cursor or in the hovered slot.
     */
    private static boolean shouldBlockZombieShieldInventoryInput(Screen screen) {
        if (!ClientZombiesData.isGameInProgress()) {
            return false;
        }
        if (screen instanceof AbstractContainerScreen<?> containerScreen) {
            ItemStack carried = containerScreen.getMenu().getCarried();
            if (carried.is(ModRegistries.ZOMBIE_SHIELD_ITEM.get())) {
                return true;
            }
            Slot hoveredSlot = containerScreen.getSlotUnderMouse();
            return hoveredSlot != null
                && hoveredSlot.getItem().is(
                    ModRegistries.ZOMBIE_SHIELD_ITEM.get()
                );
        }
        return false;
    }

    /**
     * Returns the packed position of the block under the crosshair when the client knows it as a
     * door that is closed and has a non-negative number. It returns null when any player, screen,
     * downed or game state check fails.
     */
    private static Long resolveHeldDoorTarget(Minecraft minecraft) {
        if (minecraft == null
            || minecraft.player == null
            || minecraft.level == null
            || minecraft.screen != null
            || !minecraft.player.isAlive()
            || minecraft.player.isSpectator()
            || ClientZombiesData.isDowned()
            || !ClientZombiesData.isGameInProgress()
            || !(minecraft.hitResult instanceof BlockHitResult hit)
            || minecraft.hitResult.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        long packed = hit.getBlockPos().asLong();
        ZombieDoorPayload.DoorInfo door = ClientZombiesData.getDoor(packed);
        return door == null || door.open() || door.number() < 0
            ? null
            : packed;
    }

    /**
     * Personal drop visibility is refreshed at this render stage as well as in the post tick, so
     * it updates every rendered frame too.
     */
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            ClientZombiesData.tickPersonalDropVisibility(minecraft.level);
        }
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level loaded, gobblegum and field upgrade client data are cleared so nothing
        // stale shows in the next world.
        if (minecraft.level == null) {
            GobblegumClientData.clear();
            FieldUpgradeClientData.clear();
        } else {
            GobblegumClientData.tick();
            ClientZombiesData.tickPersonalDropVisibility(minecraft.level);
        }
        maintainClientDeathMachineFiringState(minecraft);
        // The hold target is recomputed from the key's held state every tick. This catches the
        // crosshair moving to another door, or off a door, while the key stays down.
        Long currentDoorHoldTarget = zombiesInteractKey != null
            && zombiesInteractKey.isDown()
            ? resolveHeldDoorTarget(minecraft)
            : null;
        boolean doorHoldHolding = currentDoorHoldTarget != null;
        long packedDoorHoldTarget = doorHoldHolding ? currentDoorHoldTarget : 0L;
        // Example: holding on door A and turning to door B keeps holding true but changes the
        // target, so (true, B) is sent. Looking away makes holding false while the sent flag is
        // true, so (false, 0) is sent.
        if (doorHoldHolding != doorHoldHoldingSent
            || (doorHoldHolding
                && packedDoorHoldTarget != doorHoldTargetSent)) {
            PacketDistributor.sendToServer(
                new ZombieDoorHoldPayload(
                    doorHoldHolding,
                    packedDoorHoldTarget
                )
            );
            doorHoldHoldingSent = doorHoldHolding;
            // Long.MIN_VALUE is stored when not holding so the next real target compares as a
            // change.
            doorHoldTargetSent = doorHoldHolding ? packedDoorHoldTarget : Long.MIN_VALUE;
        }
        // This also requires a running game, which the press handler does not check. A true sent
        // on press outside a game is therefore answered with false on the next tick.
        boolean selfReviveHolding = zombiesInteractKey != null
            && minecraft.player != null
            && minecraft.level != null
            && minecraft.screen == null
            && ClientZombiesData.isGameInProgress()
            && ClientZombiesData.isDowned()
            && zombiesInteractKey.isDown();
        if (selfReviveHolding != selfReviveHoldingSent) {
            PacketDistributor.sendToServer(
                new SelfReviveUsePayload(selfReviveHolding)
            );
            selfReviveHoldingSent = selfReviveHolding;
        }
        // Each queued click is consumed even when the checks fail, so clicks made under a screen
        // or while downed do not fire later.
        if (useFieldUpgradeKey != null) {
            while (useFieldUpgradeKey.consumeClick()) {
                if (minecraft.player == null
                    || minecraft.level == null
                    || minecraft.screen != null
                    || !minecraft.player.isAlive()
                    || minecraft.player.isSpectator()
                    || !ClientZombiesData.isGameInProgress()
                    || ClientZombiesData.isDowned()) {
                    continue;
                }
                PacketDistributor.sendToServer(
                    new FieldUpgradeUsePayload()
                );
            }
        }
        // Unlike the field upgrade, quick use does not require a running game. The payload carries
        // the local holster tick count.
        if (quickUseEquipmentKey != null) {
            while (quickUseEquipmentKey.consumeClick()) {
                if (minecraft.player == null
                    || minecraft.level == null
                    || minecraft.screen != null
                    || !minecraft.player.isAlive()
                    || minecraft.player.isSpectator()
                    || ClientZombiesData.isDowned()) {
                    continue;
                }
                PacketDistributor.sendToServer(
                    new EquipmentQuickUsePayload(
                        EquipmentTaczAnimationBridge
                            .getLocalQuickUseHolsterTicks()
                    )
                );
            }
        }
        // Returning here skips only the gobblegum section; the door, revive, field upgrade and
        // quick-use work above has already run.
        if (useGobblegumKey == null) {
            return;
        }

        // Each queued click sends one use payload, but only while a gum is held (non-blank held
        // name) and the player is alive, not spectating, not downed and has no screen open.
        while (useGobblegumKey.consumeClick()) {
            if (minecraft.player == null
                || minecraft.level == null
                || minecraft.screen != null
                || !minecraft.player.isAlive()
                || minecraft.player.isSpectator()
                || ClientZombiesData.isDowned()
                || GobblegumClientData.getHeldName().isBlank()) {
                continue;
            }
            // Clear other bindings on the same key so they don't also act on this press.
            suppressBindingsSharingGobblegumKey(minecraft);
            PacketDistributor.sendToServer(
                new GobblegumUsePayload()
            );
        }
    }

    /**
     * Draws nothing when there is no gobblegum data or the GUI is hidden. The popup is drawn
     * before the HUD list, so the list draws on top where they overlap.
     */
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (GobblegumClientData.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.options.hideGui) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        Font font = minecraft.font;

        renderObtainedGobblegumPopup(graphics, font);
        renderHeldAndActiveGobblegums(graphics, font);
    }

    /**
     * Draws at the top centre: the icon at y=10, the name in its rarity colour, then the wrapped
     * activation text and the effect text. Names that fromName does not resolve draw no popup.
     */
    private static void renderObtainedGobblegumPopup(GuiGraphics graphics, Font font) {
        String obtainedName = GobblegumClientData.getObtainedName();
        if (obtainedName.isBlank()) {
            return;
        }

        GobblegumManager.GobblegumType type = GobblegumManager.GobblegumType.fromName(obtainedName);
        if (type == null) {
            return;
        }

        String keyName = getUseKeyName();
        // Example: a GUI width of 427 gives centerX 213 and iconX 213 - 21 = 192.
        int centerX = graphics.guiWidth() / 2;
        int iconX = centerX - ICON_RENDER_SIZE / 2;
        int iconY = POPUP_TOP;

        ResourceLocation icon = getRenderableIcon(resolveIconLocation(type));
        graphics.blit(
            icon,
            iconX,
            iconY,
            ICON_RENDER_SIZE,
            ICON_RENDER_SIZE,
            0.0F,
            0.0F,
            ICON_CACHE_SIZE,
            ICON_CACHE_SIZE,
            ICON_CACHE_SIZE,
            ICON_CACHE_SIZE
        );

        // Text starts 3 px below the icon, at 10 + 42 + 3 = 55, and the name line takes 11 px.
        int y = iconY + ICON_RENDER_SIZE + 3;
        graphics.drawCenteredString(font, type.displayName(), centerX, y, rarityColor(type.rarity()));
        y += 11;

        y += drawSmallCenteredWrapped(
            graphics,
            font,
            type.activationDescription(keyName),
            centerX,
            y,
            POPUP_TEXT_WIDTH,
            0xFFE0E0E0
        );
        y += 2;
        drawSmallCenteredWrapped(
            graphics,
            font,
            type.effectDescription(),
            centerX,
            y,
            POPUP_TEXT_WIDTH,
            0xFFFFFFFF
        );
    }

    /**
     * The first pass measures the box that the layout places and scales. The second draws it. Both
     * skip names that fromName cannot resolve, so the measured count matches the drawn rows.
     */
    private static void renderHeldAndActiveGobblegums(GuiGraphics graphics, Font font) {
        List<GobblegumClientData.HudEntry> hudEntries = GobblegumClientData.getHudEntries();
        if (hudEntries.isEmpty()
            || !ZombieHudLayout.isVisible(ZombieHudLayout.Element.GOBBLEGUMS)) {
            return;
        }

        float layoutScale = ZombieHudLayout.getRenderedScale(
            ZombieHudLayout.Element.GOBBLEGUMS
        );
        int nominalWidth = HUD_ICON_SIZE;
        int renderedEntryCount = 0;
        for (GobblegumClientData.HudEntry entry : hudEntries) {
            GobblegumManager.GobblegumType type = GobblegumManager.GobblegumType.fromName(entry.displayName());
            if (type == null) {
                continue;
            }
            String statusText = getHudStatusText(entry);
            int textWidth = font.width(entry.displayName());
            if (statusText != null && !statusText.isBlank()) {
                textWidth = Math.max(textWidth, font.width(statusText));
            }
            // Each row needs the icon, a 4 px gap and its widest text line; a 60 px name gives 22
            // + 4 + 60 = 86.
            nominalWidth = Math.max(
                nominalWidth,
                HUD_ICON_SIZE + 4 + textWidth
            );
            renderedEntryCount++;
        }
        if (renderedEntryCount <= 0) {
            return;
        }
        // Rows are 26 px apart with no trailing gap: three entries give 3 * 26 - 4 = 74, and one
        // entry gives 22.
        int nominalHeight = Math.max(
            HUD_ICON_SIZE,
            renderedEntryCount * (HUD_ICON_SIZE + 4) - 4
        );
        // Sizes are kept at least 1 so the layout never places an empty box.
        int scaledWidth = Math.max(1, Math.round(nominalWidth * layoutScale));
        int scaledHeight = Math.max(1, Math.round(nominalHeight * layoutScale));
        int targetX = ZombieHudLayout.resolveX(
            ZombieHudLayout.Element.GOBBLEGUMS,
            graphics.guiWidth(),
            scaledWidth,
            HUD_LEFT
        );
        int targetY = ZombieHudLayout.resolveY(
            ZombieHudLayout.Element.GOBBLEGUMS,
            graphics.guiHeight(),
            scaledHeight,
            HUD_ICON_TOP
        );
        float opacity = ZombieHudLayout.getOpacity(
            ZombieHudLayout.Element.GOBBLEGUMS
        );
        // Pending draws are flushed before blend and colour change, so the opacity tint applies
        // only to this list.
        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.setColor(1.0F, 1.0F, 1.0F, opacity);
        // Translating to the target, scaling, then translating back by the nominal origin lets
        // rows be drawn at nominal coordinates. Example: with scale 0.5 and target (100, 50), the
        // nominal point (10, 23) maps to (0, 0), stays (0, 0) after scaling, and lands at (100,
        // 50).
        graphics.pose().pushPose();
        graphics.pose().translate(targetX, targetY, 0.0F);
        graphics.pose().scale(layoutScale, layoutScale, 1.0F);
        graphics.pose().translate(-HUD_LEFT, -HUD_ICON_TOP, 0.0F);

        int x = HUD_LEFT;
        int y = HUD_ICON_TOP;
        for (GobblegumClientData.HudEntry entry : hudEntries) {
            GobblegumManager.GobblegumType type = GobblegumManager.GobblegumType.fromName(entry.displayName());
            if (type == null) {
                continue;
            }

            ResourceLocation icon = getRenderableIcon(resolveIconLocation(type));
            graphics.blit(
                icon,
                x,
                y,
                HUD_ICON_SIZE,
                HUD_ICON_SIZE,
                0.0F,
                0.0F,
                ICON_CACHE_SIZE,
                ICON_CACHE_SIZE,
                ICON_CACHE_SIZE,
                ICON_CACHE_SIZE
            );

            int textX = x + HUD_ICON_SIZE + 4;
            // Held entries show their name in amber; active ones show it in white.
            graphics.drawString(font, entry.displayName(), textX, y + 1, entry.held() ? 0xFFFFD54F : 0xFFFFFFFF, true);

            String statusText = getHudStatusText(entry);
            if (statusText != null && !statusText.isBlank()) {
                // The status line sits 12 px below the top of the icon, under the name.
                graphics.drawString(font, statusText, textX, y + 12, 0xFFDDDDDD, true);
            }

            y += HUD_ICON_SIZE + 4;
        }

        // Flushing before the colour reset makes the batched draws still use the opacity tint. The
        // colour must then be reset to white, or later GUI drawing would stay tinted.
        graphics.pose().popPose();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.flush();
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    /**
     * A held entry gets the use key in brackets before any status, for example "[O] 2 left", or
     * just "[O]" when it has no status. A null entry or status gives an empty string.
     */
    private static String getHudStatusText(GobblegumClientData.HudEntry entry) {
        if (entry == null) {
            return "";
        }

        String statusText = entry.statusText();
        if (entry.held()) {
            String keyText = "[" + getUseKeyName() + "]";
            statusText = statusText == null || statusText.isBlank()
                ? keyText
                : keyText + " " + statusText;
        }

        return statusText == null ? "" : statusText;
    }

    /**
     * Wraps the text at the limit divided by the scale, draws it centred under a scaled pose, and
     * returns the height used in GUI pixels. With a 9 px line height, two lines give lineY 20 and
     * a return of round(20 * 0.72) = 14; blank text returns 0.
     */
    private static int drawSmallCenteredWrapped(
        GuiGraphics graphics,
        Font font,
        String text,
        int centerX,
        int y,
        int maximumWidth,
        int color
    ) {
        if (text == null || text.isBlank()) {
            return 0;
        }

        // Dividing by the scale means the lines fill maximumWidth once drawn at the reduced size.
        int virtualWidth = Math.max(1, Math.round(maximumWidth / SMALL_TEXT_SCALE));
        List<String> lines = wrapText(font, text, virtualWidth);

        graphics.pose().pushPose();
        graphics.pose().translate(centerX, y, 0.0F);
        graphics.pose().scale(SMALL_TEXT_SCALE, SMALL_TEXT_SCALE, 1.0F);

        int lineY = 0;
        for (String line : lines) {
            graphics.drawCenteredString(font, line, 0, lineY, color);
            lineY += font.lineHeight + 1;
        }

        graphics.pose().popPose();
        return Math.round(lineY * SMALL_TEXT_SCALE);
    }

    /**
     * Greedy word wrap that splits on runs of whitespace, so repeated spaces collapse into one. A
     * single word wider than the limit stays whole on its own line.
     */
    private static List<String> wrapText(Font font, String text, int maximumWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder currentLine = new StringBuilder();

        for (String word : text.trim().split("\\s+")) {
            String candidate = currentLine.isEmpty() ? word : currentLine + " " + word;
            // The first word of a line is always accepted, so the loop cannot stall on an
            // over-long word.
            if (!currentLine.isEmpty() && font.width(candidate) > maximumWidth) {
                lines.add(currentLine.toString());
                currentLine = new StringBuilder(word);
            } else {
                if (!currentLine.isEmpty()) {
                    currentLine.append(' ');
                }
                currentLine.append(word);
            }
        }

        if (!currentLine.isEmpty()) {
            lines.add(currentLine.toString());
        }

        return lines;
    }

    /**
     * Tries file names in order and returns the first one the resource manager has. If none exist,
     * it returns the iconFileName path anyway, and the texture load then fails in
     * getRenderableIcon. Example: ALWAYS_IN_PLAIN_SIGHT also tries "always_in_plain_sight.png" and
     * "alwaysinplainsight.png".
     */
    private static ResourceLocation resolveIconLocation(GobblegumManager.GobblegumType type) {
        String displayNormalized = type.displayName()
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]", "");
        String enumUnderscore = type.name().toLowerCase(Locale.ROOT);
        String enumCompact = enumUnderscore.replace("_", "");

        String[] candidates = {
            type.iconFileName(),
            enumUnderscore + ".png",
            enumCompact + ".png",
            displayNormalized + ".png",
            type == GobblegumManager.GobblegumType.ALWAYS_IN_PLAIN_SIGHT
                ? "always_in_plain_sight.png"
                : type.iconFileName()
        };

        Minecraft minecraft = Minecraft.getInstance();
        for (String candidate : candidates) {
            ResourceLocation location = PelvaRix.loc("textures/gui/gobblegums/" + candidate);
            if (minecraft.getResourceManager().getResource(location).isPresent()) {
                return location;
            }
        }

        return PelvaRix.loc("textures/gui/gobblegums/" + type.iconFileName());
    }

    /**
     * The pipeline runs in a fixed order: circular alpha on the full-size source, area downsample
     * to 256 px, colour dilation into transparent pixels, then upload with linear filtering. The
     * mask is applied before scaling so its soft edge is averaged down smoothly.
     */
    private static ResourceLocation getRenderableIcon(ResourceLocation sourceLocation) {
        ResourceLocation cached = RENDERABLE_ICONS.get(sourceLocation);
        if (cached != null) {
            return cached;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Try-with-resources closes the stream and the source image. The scaled image goes to the
        // DynamicTexture and is not closed here.
        try (
            InputStream stream = minecraft.getResourceManager().open(sourceLocation);
            NativeImage sourceImage = NativeImage.read(stream)
        ) {
            applyExactCircularAlpha(sourceImage);
            NativeImage scaledImage = resizePremultipliedArea(
                sourceImage,
                ICON_CACHE_SIZE,
                ICON_CACHE_SIZE
            );
            dilateTransparentEdgeColors(scaledImage);
            DynamicTexture dynamicTexture = new DynamicTexture(scaledImage);
            // Linear filtering without mipmaps is on. Because of it, neighbours of transparent
            // pixels get blended in, which is why those pixels were given rim colours.
            dynamicTexture.setFilter(true, false);
            ResourceLocation dynamicLocation = minecraft.getTextureManager()
                .register("zombies_gobblegum_icon", dynamicTexture);
            RENDERABLE_ICONS.put(sourceLocation, dynamicLocation);
            return dynamicLocation;
        } catch (Exception exception) {
            PelvaRix.LOGGER.warn(
                "Could not prepare Gobblegum icon {}. Rendering the source texture directly.",
                sourceLocation,
                exception
            );
            // Failures are cached as the source location, so the icon is not reloaded and the
            // warning is not logged again on every frame.
            RENDERABLE_ICONS.put(sourceLocation, sourceLocation);
            return sourceLocation;
        }
    }

    /**
     * Replaces each pixel's alpha with a circular mask, keeping the source alpha only for the
     * low-alpha test. Example at 500x500: centre 249.5, outer 225, feather 16, inner 209. A pixel
     * at distance 217 has progress 0.5, smoothstep keeps it at 0.5, and its alpha becomes
     * round(127.5) = 128.
     */
    private static void applyExactCircularAlpha(NativeImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        double centerX = (width - 1) / 2.0D;
        double centerY = (height - 1) / 2.0D;
        double minimumDimension = Math.min(width, height);
        double outerRadius = minimumDimension * ICON_CIRCLE_RADIUS_RATIO;
        double featherWidth = Math.max(1.0D, minimumDimension * ICON_CIRCLE_FEATHER_RATIO);
        double innerRadius = outerRadius - featherWidth;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double offsetX = x - centerX;
                double offsetY = y - centerY;
                double distance = Math.sqrt(offsetX * offsetX + offsetY * offsetY);

                int circleAlpha;
                // Everything inside the inner radius becomes fully opaque, even where the source
                // was transparent, which is why those pixels need a borrowed colour below.
                if (distance <= innerRadius) {
                    circleAlpha = 255;
                } else if (distance >= outerRadius) {
                    circleAlpha = 0;
                } else {
                    double progress = (outerRadius - distance) / featherWidth;
                    // Smoothstep the feather so the edge fades without a hard ring.
                    progress = progress * progress * (3.0D - 2.0D * progress);
                    circleAlpha = clampColorChannel((int) Math.round(progress * 255.0D));
                }

                int sourcePixel = image.getPixelRGBA(x, y);
                int sourceAlpha = (sourcePixel >>> 24) & 0xFF;
                int rgb = sourcePixel & 0x00FFFFFF;

                // Nearly transparent source pixels inside the circle take their
                // color from just inside the rim along the same direction.
                if (circleAlpha > 0
                    && sourceAlpha < SOURCE_ALPHA_SAMPLE_THRESHOLD
                    && distance > 0.0001D) {
                    double sampleDistance = Math.max(0.0D, innerRadius - 2.0D);
                    int sampleX = clampCoordinate(
                        (int) Math.round(centerX + offsetX / distance * sampleDistance),
                        width
                    );
                    int sampleY = clampCoordinate(
                        (int) Math.round(centerY + offsetY / distance * sampleDistance),
                        height
                    );
                    rgb = image.getPixelRGBA(sampleX, sampleY) & 0x00FFFFFF;
                }

                // Only the alpha byte is replaced; the other three bytes are copied unchanged in
                // NativeImage's own channel order.
                image.setPixelRGBA(x, y, (circleAlpha << 24) | rgb);
            }
        }
    }

    /**
     * Gives every fully transparent pixel the colour found 2 px inside the mask radius along its
     * direction from the centre. For 256 px that is 256 * 0.45 - 2 = 113.2 px from centre 127.5.
     */
    private static void dilateTransparentEdgeColors(NativeImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        double centerX = (width - 1) / 2.0D;
        double centerY = (height - 1) / 2.0D;
        double sampleRadius = Math.min(width, height)
            * ICON_CIRCLE_RADIUS_RATIO
            - 2.0D;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = image.getPixelRGBA(x, y);
                int alpha = (pixel >>> 24) & 0xFF;
                if (alpha != 0) {
                    continue;
                }

                double offsetX = x - centerX;
                double offsetY = y - centerY;
                double distance = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
                if (distance <= 0.0001D) {
                    continue;
                }

                int sampleX = clampCoordinate(
                    (int) Math.round(centerX + offsetX / distance * sampleRadius),
                    width
                );
                int sampleY = clampCoordinate(
                    (int) Math.round(centerY + offsetY / distance * sampleRadius),
                    height
                );
                int sampleRgb = image.getPixelRGBA(sampleX, sampleY) & 0x00FFFFFF;

                // Alpha stays zero; the borrowed color only feeds bilinear
                // filtering at the edge of the circular mask.
                image.setPixelRGBA(x, y, sampleRgb);
            }
        }
    }

    private static int clampCoordinate(int value, int size) {
        return Math.max(0, Math.min(size - 1, value));
    }

    /**
     * Area-averaging downsample in which each source pixel is weighted by its fractional overlap
     * with the destination cell, and colours are weighted by alpha so transparent pixels add no
     * colour. For 500 to 256 the scale is about 1.953: destination x=0 takes source pixel 0 at
     * weight 1 and pixel 1 at 0.953, and x=1 takes pixel 1 at 0.047, pixel 2 at 1 and pixel 3 at
     * 0.906.
     */
    private static NativeImage resizePremultipliedArea(
        NativeImage source,
        int destinationWidth,
        int destinationHeight
    ) {
        NativeImage destination = new NativeImage(
            destinationWidth,
            destinationHeight,
            false
        );
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        double scaleX = (double) sourceWidth / destinationWidth;
        double scaleY = (double) sourceHeight / destinationHeight;

        for (int destinationY = 0; destinationY < destinationHeight; destinationY++) {
            double sourceTop = destinationY * scaleY;
            double sourceBottom = (destinationY + 1) * scaleY;
            int firstSourceY = (int) Math.floor(sourceTop);
            // ceil minus 1 leaves out a source row that starts exactly at the cell's bottom edge,
            // and the min keeps rounding from reading past the last row.
            int lastSourceY = Math.min(sourceHeight - 1, (int) Math.ceil(sourceBottom) - 1);

            for (int destinationX = 0; destinationX < destinationWidth; destinationX++) {
                double sourceLeft = destinationX * scaleX;
                double sourceRight = (destinationX + 1) * scaleX;
                int firstSourceX = (int) Math.floor(sourceLeft);
                int lastSourceX = Math.min(sourceWidth - 1, (int) Math.ceil(sourceRight) - 1);

                double totalWeight = 0.0D;
                double alphaSum = 0.0D;
                double redPremultipliedSum = 0.0D;
                double greenPremultipliedSum = 0.0D;
                double bluePremultipliedSum = 0.0D;

                for (int sourceY = firstSourceY; sourceY <= lastSourceY; sourceY++) {
                    double overlapY = Math.min(sourceBottom, sourceY + 1.0D)
                        - Math.max(sourceTop, sourceY);
                    if (overlapY <= 0.0D) {
                        continue;
                    }
                    for (int sourceX = firstSourceX; sourceX <= lastSourceX; sourceX++) {
                        double overlapX = Math.min(sourceRight, sourceX + 1.0D)
                            - Math.max(sourceLeft, sourceX);
                        if (overlapX <= 0.0D) {
                            continue;
                        }

                        double weight = overlapX * overlapY;
                        int pixel = source.getPixelRGBA(sourceX, sourceY);
                        // Red sits in the low byte and alpha in the high byte, matching the ABGR
                        // packing written back below.
                        int red = pixel & 0xFF;
                        int green = (pixel >>> 8) & 0xFF;
                        int blue = (pixel >>> 16) & 0xFF;
                        int alpha = (pixel >>> 24) & 0xFF;
                        double normalizedAlpha = alpha / 255.0D;

                        totalWeight += weight;
                        alphaSum += alpha * weight;
                        redPremultipliedSum += red * normalizedAlpha * weight;
                        greenPremultipliedSum += green * normalizedAlpha * weight;
                        bluePremultipliedSum += blue * normalizedAlpha * weight;
                    }
                }

                // A cell with no visible source pixels becomes fully transparent black; dilation
                // later gives it a colour.
                if (totalWeight <= 0.0D || alphaSum <= 0.0D) {
                    destination.setPixelRGBA(destinationX, destinationY, 0);
                    continue;
                }

                // Output alpha is the plain area-weighted mean of the source alpha.
                int outputAlpha = clampColorChannel(
                    (int) Math.round(alphaSum / totalWeight)
                );
                // alphaSum / 255 equals the sum of normalised alpha times weight, so dividing the
                // premultiplied sums by it gives the alpha-weighted mean colour. Example: two
                // equal cells, red 255 at alpha 255 and red 0 at alpha 0, give red 255 and alpha
                // round(127.5) = 128.
                double weightedAlpha = alphaSum / 255.0D;
                int outputRed = clampColorChannel(
                    (int) Math.round(redPremultipliedSum / weightedAlpha)
                );
                int outputGreen = clampColorChannel(
                    (int) Math.round(greenPremultipliedSum / weightedAlpha)
                );
                int outputBlue = clampColorChannel(
                    (int) Math.round(bluePremultipliedSum / weightedAlpha)
                );

                // NativeImage stores ABGR in a little-endian integer.
                int outputPixel = (outputAlpha << 24)
                    | (outputBlue << 16)
                    | (outputGreen << 8)
                    | outputRed;
                destination.setPixelRGBA(destinationX, destinationY, outputPixel);
            }
        }

        return destination;
    }

    private static int clampColorChannel(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * The "O" fallback matches the default binding.
     */
    private static String getUseKeyName() {
        return useGobblegumKey == null
            ? "O"
            : useGobblegumKey.getTranslatedKeyMessage().getString();
    }

    /**
     * The switch has no default, so every rarity constant must be listed here or it will not
     * compile.
     */
    private static int rarityColor(GobblegumManager.GobblegumRarity rarity) {
        return switch (rarity) {
            case CLASSIC -> 0xFFFFFFFF;
            case MEGA -> 0xFF55AAFF;
            case RARE_MEGA -> 0xFFCC66FF;
            case ULTRA_RARE_MEGA -> 0xFFFFAA00;
        };
    }
}
