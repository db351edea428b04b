/*
 * Bridges this mod to the optional TaCZ Refabricated gun mod entirely through reflection, so the
 * code loads and runs whether or not that mod is present. Three lazy resolvers (resolve,
 * resolveAttachmentApi, resolveOperator) look up TaCZ classes, methods and fields once and cache
 * them in static fields. The public helpers then read or change gun stacks, shooter state and
 * attachments through those cached handles. Each helper resolves what it needs before use and
 * returns a neutral value (null, 0, false or an empty stack) when TaCZ is absent, the stack is not
 * a gun or any reflective call throws.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class TaczRefabricatedBridge {
    /**
     * Set on the first resolve() call before any lookup, so a failed or absent TaCZ is never
     * looked up again and available keeps the cached answer.
     */
    private static boolean lookupAttempted;
    private static boolean available;
    private static Class<?> iGunClass;
    private static Method getIGunOrNull;
    private static Method getGunId;
    private static Method getFireMode;
    private static Method setGunId;
    private static Method getCurrentAmmoCount;
    private static Method setCurrentAmmoCount;
    private static Method getDummyAmmoAmount;
    private static Method setDummyAmmoAmount;
    private static Method getMaxDummyAmmoAmount;
    private static Method setMaxDummyAmmoAmount;
    private static Method setAttachmentLock;
    private static boolean attachmentLookupAttempted;
    private static Class<?> attachmentTypeClass;
    /**
     * Maps each TaCZ AttachmentType constant name except NONE to its enum constant, filled by
     * resolveAttachmentApi and read by applyRandomMysteryBoxAttachments.
     */
    private static final Map<String, Object> attachmentTypes = new HashMap<>();
    private static Method getAllCommonAttachmentIndex;
    private static Method commonAttachmentIndexGetType;
    private static Method attachmentBuilderCreate;
    private static Method attachmentBuilderSetId;
    private static Method attachmentBuilderBuild;
    private static Method allowAttachmentType;
    private static Method allowAttachment;
    private static Method installAttachment;
    private static Method getAttachment;
    /**
     * Per-entity record of the last timestamp creditShootTimestamp wrote, keyed by UUID, so the
     * same shot is not credited twice; it grows until clearShootTimestampCredits empties it.
     */
    private static final Map<UUID,Long> adjustedShootTimestamps=new HashMap<>();
    private static Method getCommonGunIndex;
    private static Method getAmmoCountWithAttachment;
    private static Class<?> operatorClass;
    private static Method operatorFromLivingEntity;
    private static Method operatorDraw;
    private static Method operatorGetDataHolder;
    private static Method operatorGetCacheProperty;
    private static Method attachmentPropertyPostChangeEvent;
    private static Field currentGunItemField;
    private static Field sprintTimeField;
    private static Field reloadStateTypeField;

    private TaczRefabricatedBridge() {}

    public static boolean isInstalled() { return FabricLoader.getInstance().isModLoaded("tacz"); }
    public static boolean isAvailable() { return resolve(); }

    /**
     * A stack counts as a gun only when TaCZ resolves and getIGunOrNull returns a non-null
     * accessor for it.
     */
    public static boolean isGun(class_1799 stack) { return gunAccessor(stack) != null; }

    public static class_2960 getGunId(class_1799 stack) {
        Object gun = gunAccessor(stack);
        if (gun == null) return null;
        try {
            Object value = getGunId.invoke(gun, stack);
            return value instanceof class_2960 id ? id : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) { return null; }
    }

    /**
     * Returns false without touching the stack when the TaCZ build has no setGunId method, since
     * resolve() treats that setter as optional.
     */
    public static boolean setGunId(class_1799 stack, class_2960 id) {
        Object gun=gunAccessor(stack);
        if(gun==null||id==null||setGunId==null) return false;
        try{setGunId.invoke(gun,stack,id);return true;}
        catch(ReflectiveOperationException|RuntimeException ignored){return false;}
    }

    /**
     * Reports only whether the stack is a gun and changes no stack data.
     */
    public static boolean configureDeathMachineFiringState(class_1799 stack) { return isGun(stack); }

    /**
     * Returns how many attachments were installed. Each of the six slot types gets its own roll
     * against its configured percent. With a chance of 25, a roll of 0.2 gives 20 < 25 and the
     * slot is tried, while 0.3 gives 30 ≥ 25 and is skipped; a chance of 0 or less always skips.
     */
    public static int applyRandomMysteryBoxAttachments(class_3222 player,class_1799 stack){
        if(player==null||stack==null||stack.method_7960()||!ZombiesConfig.INSTANCE.mysteryBoxTaczAttachmentsEnabled.get()||!isGun(stack)||!resolveAttachmentApi())return 0;
        Object gun=gunAccessor(stack);
        if(gun==null)return 0;
        int installed=0;
        // Passed to TaCZ's getAttachment and installAttachment, which both take it as their first
        // argument after the gun.
        Object provider=player.method_51469().method_30349();
        for(String typeName:new String[]{"SCOPE","MUZZLE","STOCK","GRIP","LASER","EXTENDED_MAG"}){
            double chance=attachmentChancePercent(typeName);
            // The roll is a double in [0, 1) scaled to a percent, so a chance of 100 or more
            // always passes.
            if(chance<=0||player.method_51469().field_9229.method_43058()*100>=chance)continue;
            Object wantedType=attachmentTypes.get(typeName);
            if(wantedType==null)continue;
            try{
                // Slots the gun does not accept, or that already hold a non-empty attachment, are
                // left alone so existing attachments are never replaced.
                if(!(allowAttachmentType.invoke(gun,stack,wantedType)instanceof Boolean allowed)||!allowed)continue;
                Object existing=getAttachment.invoke(gun,provider,stack,wantedType);
                if(existing instanceof class_1799 current&&!current.method_7960())continue;
                List<class_1799>compatible=new ArrayList<>();
                // Candidates are built as real stacks so the gun's own allowAttachment check can
                // filter them; only accepted stacks stay in the pool.
                for(class_2960 id:attachmentIdsForType(wantedType)){
                    class_1799 attachment=buildAttachment(id);
                    if(attachment.method_7960())continue;
                    Object accepted=allowAttachment.invoke(gun,stack,attachment);
                    if(accepted instanceof Boolean ok&&ok)compatible.add(attachment);
                }
                if(compatible.isEmpty())continue;
                // Picks uniformly among the compatible stacks using the world's random source.
                class_1799 selected=compatible.get(player.method_51469().field_9229.method_43048(compatible.size()));
                installAttachment.invoke(gun,provider,stack,selected);
                installed++;
            }catch(ReflectiveOperationException|RuntimeException ignored){}
        }
        return installed;
    }
    private static double attachmentChancePercent(String type){
        return switch(type){
            case"SCOPE"->ZombiesConfig.INSTANCE.mysteryBoxTaczScopeChancePercent.get();
            case"MUZZLE"->ZombiesConfig.INSTANCE.mysteryBoxTaczMuzzleChancePercent.get();
            case"STOCK"->ZombiesConfig.INSTANCE.mysteryBoxTaczStockChancePercent.get();
            case"GRIP"->ZombiesConfig.INSTANCE.mysteryBoxTaczGripChancePercent.get();
            case"LASER"->ZombiesConfig.INSTANCE.mysteryBoxTaczLaserChancePercent.get();
            case"EXTENDED_MAG"->ZombiesConfig.INSTANCE.mysteryBoxTaczExtendedMagChancePercent.get();
            default->0D;
        };
    }
    /**
     * Scans every common attachment index entry and keeps the ids whose type is the wanted enum
     * constant; entries that are not Map.Entry with an id key and non-null value are skipped.
     */
    private static List<class_2960> attachmentIdsForType(Object wantedType)throws ReflectiveOperationException{
        List<class_2960>ids=new ArrayList<>();
        Object rawEntries=getAllCommonAttachmentIndex.invoke(null);
        if(!(rawEntries instanceof Iterable<?>entries))return ids;
        for(Object rawEntry:entries){
            if(!(rawEntry instanceof Map.Entry<?,?>entry)||!(entry.getKey()instanceof class_2960 id)||entry.getValue()==null)continue;
            Object index=entry.getValue();
            // Reference comparison is enough here because attachment types are enum constants.
            if(commonAttachmentIndexGetType.invoke(index)!=wantedType)continue;
            // Skip attachment definitions marked as hidden.
            try{
                Object pojo=index.getClass().getMethod("getPojo").invoke(index);
                if(pojo!=null){
                    Object hidden=pojo.getClass().getMethod("isHidden").invoke(pojo);
                    if(hidden instanceof Boolean isHidden&&isHidden)continue;
                }
            }catch(ReflectiveOperationException ignored){}
            ids.add(id);
        }
        return ids;
    }
    /**
     * Builds an attachment item stack by id through TaCZ's builder; any failure yields field_8037,
     * which the caller rejects through method_7960.
     */
    private static class_1799 buildAttachment(class_2960 id){
        if(id==null||!resolveAttachmentApi())return class_1799.field_8037;
        try{
            Object builder=attachmentBuilderCreate.invoke(null);
            builder=attachmentBuilderSetId.invoke(builder,id);
            Object built=attachmentBuilderBuild.invoke(builder);
            return built instanceof class_1799 result?result:class_1799.field_8037;
        }catch(ReflectiveOperationException|RuntimeException ignored){return class_1799.field_8037;}
    }

    /**
     * Chooses a label in this order: for non-guns, "Unknown Weapon" when the stack is null or
     * empty and the item's own name otherwise; for guns, the translated pojo name when the
     * translation differs from the key, then the raw name when it does not look like a key, then a
     * humanized id path.
     */
    public static String getWeaponDisplayName(class_1799 stack) {
        class_2960 id = getGunId(stack);
        if (id == null) return stack == null || stack.method_7960() ? "Unknown Weapon" : stack.method_7964().getString();
        try {
            Object lookup = getCommonGunIndex.invoke(null, id);
            if (lookup instanceof Optional<?> optional && optional.isPresent()) {
                Object index = optional.get();
                Object pojo = index.getClass().getMethod("getPojo").invoke(index);
                if (pojo != null) {
                    Object raw = pojo.getClass().getMethod("getName").invoke(pojo);
                    if (raw instanceof String name && !name.isBlank()) {
                        String translated = class_2561.method_43471(name).getString();
                        // A translation equal to its key means no entry exists, so the key is only
                        // used as-is when it reads like a plain name.
                        if (!translated.isBlank() && !translated.equals(name)) return translated;
                        if (!looksLikeTranslationKey(name)) return name;
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        // For example, id path "m1911_pistol" becomes "M1911 Pistol" and "ak47" becomes "AK47".
        return humanize(id.method_12832());
    }

    /** Returns the gun's magazine capacity with its attachments taken into account. */
    public static int getMagazineCapacity(class_1799 stack) {
        Object gun = gunAccessor(stack);
        if (gun == null) return 0;
        try {
            class_2960 id = (class_2960) getGunId.invoke(gun, stack);
            // A gun id with no common index entry gives 0, the same as a non-gun stack.
            Object lookup = getCommonGunIndex.invoke(null, id);
            if (!(lookup instanceof Optional<?> optional) || optional.isEmpty()) return 0;
            Object index = optional.get();
            Object gunData = index.getClass().getMethod("getGunData").invoke(index);
            // The TaCZ helper works out the magazine size from the stack's attachments and the gun
            // data; negative results are clamped to 0.
            Object value = getAmmoCountWithAttachment.invoke(null, stack, gunData);
            return value instanceof Number n ? Math.max(0, n.intValue()) : 0;
        } catch (ReflectiveOperationException | RuntimeException ignored) { return 0; }
    }

    /** Fire interval in ms as reported by the gun's TaCZ data for its current fire mode. */
    public static long getShootInterval(class_1309 shooter, class_1799 stack) {
        Object gun = gunAccessor(stack);
        if (gun == null || shooter == null) return 0L;
        try {
            class_2960 id = (class_2960) getGunId.invoke(gun, stack);
            Object lookup = getCommonGunIndex.invoke(null, id);
            if (!(lookup instanceof Optional<?> optional) || optional.isEmpty()) return 0L;
            Object index = optional.get();
            Object gunData;
            // Gun data is fetched through getGunData, or through getData when that method is
            // missing.
            try { gunData = index.getClass().getMethod("getGunData").invoke(index); }
            catch (NoSuchMethodException ignored) { gunData = index.getClass().getMethod("getData").invoke(index); }
            Object fireMode = getFireMode.invoke(gun, stack);
            // Uses the first public getShootInterval overload with three parameters, called with
            // shooter, current fire mode and stack; if none exists the interval is 0.
            for (Method m : gunData.getClass().getMethods()) {
                if (!m.getName().equals("getShootInterval") || m.getParameterCount() != 3) continue;
                Object value = m.invoke(gunData, shooter, fireMode, stack);
                return value instanceof Number n ? Math.max(0L, n.longValue()) : 0L;
            }
            return 0L;
        } catch (ReflectiveOperationException | RuntimeException ignored) { return 0L; }
    }

    /**
     * Moves the shooter's shoot timestamp earlier by creditMillis so the cooldown clears sooner.
     * A timestamp that was already adjusted is not adjusted again.
     */
    public static boolean creditShootTimestamp(class_1309 shooter, long creditMillis) {
        // Non-positive credits are refused so the timestamp can only move earlier.
        if (shooter == null || creditMillis <= 0) return false;
        try {
            Object holder;
            Field timestampField;
            // The client side goes through the client-only player operator and its
            // clientShootTimestamp field, the server side through IGunOperator and its
            // shootTimestamp field.
            if (shooter.method_37908().method_8608()) {
                Class<?> clientOpClass = Class.forName("com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator");
                Method fromLocalPlayer = null;
                for (Method m : clientOpClass.getMethods()) {
                    if (m.getName().equals("fromLocalPlayer") && m.getParameterCount() == 1) fromLocalPlayer = m;
                }
                if (fromLocalPlayer == null) return false;
                Class<?> localPlayerClass = fromLocalPlayer.getParameterTypes()[0];
                // fromLocalPlayer only accepts its own player type, so any other shooter, such as
                // another entity on the client, gets false.
                if (!localPlayerClass.isInstance(shooter)) return false;
                Object operator = fromLocalPlayer.invoke(null, shooter);
                holder = clientOpClass.getMethod("getDataHolder").invoke(operator);
                timestampField = holder.getClass().getField("clientShootTimestamp");
            } else if (!resolveOperator()) {
                return false;
            } else {
                Object operator = operatorFromLivingEntity.invoke(null, shooter);
                holder = operator == null ? null : operatorGetDataHolder.invoke(operator);
                if (holder == null) return false;
                timestampField = holder.getClass().getField("shootTimestamp");
            }
            long current = timestampField.getLong(holder);
            Long alreadyAdjusted = adjustedShootTimestamps.get(shooter.method_5667());
            // If the timestamp still equals the value this method last wrote, no new shot has
            // happened. For example, 10000 credited by 150 becomes 9850, and a second call seeing
            // 9850 returns false until a new shot writes a fresh timestamp.
            if (alreadyAdjusted != null && current == alreadyAdjusted) return false;
            long adjusted = current - creditMillis;
            timestampField.setLong(holder, adjusted);
            adjustedShootTimestamps.put(shooter.method_5667(), adjusted);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) { return false; }
    }

    /**
     * Empties the per-entity credit record, so the next creditShootTimestamp call for any entity
     * always applies its credit.
     */
    public static void clearShootTimestampCredits() { adjustedShootTimestamps.clear(); }

    public static int getLoadedAmmo(class_1799 stack) {
        Object gun = gunAccessor(stack);
        if (gun == null) return 0;
        try {
            Object value = getCurrentAmmoCount.invoke(gun, stack);
            return value instanceof Number n ? Math.max(0, n.intValue()) : 0;
        } catch (ReflectiveOperationException | RuntimeException ignored) { return 0; }
    }

    /**
     * Negative amounts are written as 0.
     */
    public static boolean setLoadedAmmo(class_1799 stack, int amount) {
        Object gun = gunAccessor(stack);
        if (gun == null) return false;
        try { setCurrentAmmoCount.invoke(gun, stack, Math.max(0, amount)); return true; }
        catch (ReflectiveOperationException | RuntimeException ignored) { return false; }
    }

    public static int getDummyReserve(class_1799 stack) {
        Object gun = gunAccessor(stack);
        if (gun == null) return 0;
        try {
            Object value = getDummyAmmoAmount.invoke(gun, stack);
            return value instanceof Number n ? Math.max(0, n.intValue()) : 0;
        } catch (ReflectiveOperationException | RuntimeException ignored) { return 0; }
    }

    /** Maximum dummy reserve ammo stored on the gun. */
    public static int getDummyReserveCap(class_1799 stack) {
        Object gun = gunAccessor(stack);
        if (gun == null) return 0;
        try {
            Object value = getMaxDummyAmmoAmount.invoke(gun, stack);
            return value instanceof Number n ? Math.max(0, n.intValue()) : 0;
        } catch (ReflectiveOperationException | RuntimeException ignored) { return 0; }
    }

    /**
     * The cap is written before the current amount, and the amount is clamped to [0, cap]. For
     * example, current 250 with maximum 200 stores 200 and 200, and a negative maximum stores 0
     * for both.
     */
    public static boolean setDummyReserve(class_1799 stack, int current, int maximum) {
        Object gun = gunAccessor(stack);
        if (gun == null) return false;
        try {
            int cap = Math.max(0, maximum);
            setMaxDummyAmmoAmount.invoke(gun, stack, cap);
            setDummyAmmoAmount.invoke(gun, stack, Math.max(0, Math.min(cap, current)));
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) { return false; }
    }

    /**
     * Returns false when this TaCZ build has no setAttachmentLock method.
     */
    public static boolean setAttachmentLocked(class_1799 stack, boolean locked) {
        Object gun = gunAccessor(stack);
        if (gun == null || setAttachmentLock == null) return false;
        try { setAttachmentLock.invoke(gun, stack, locked); return true; }
        catch (ReflectiveOperationException | RuntimeException ignored) { return false; }
    }


    /** Draws the held gun again through the TaCZ operator so it picks up the current stack data. */
    public static boolean refreshHeldGunState(class_3222 player) {
        if (player == null || !isGun(player.method_6047()) || !resolveOperator()) return false;
        try {
            Object operator = operatorFromLivingEntity.invoke(null, player);
            if (operator == null) return false;
            // The method reference reads the main-hand stack each time TaCZ calls get, not once
            // when the supplier is made.
            Supplier<class_1799> supplier = player::method_6047;
            operatorDraw.invoke(operator, supplier);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) { return false; }
    }

    /**
     * Draws the held gun again when the operator has no current gun, otherwise rebuilds the
     * attachment cache property only when it is absent.
     */
    public static boolean ensureHeldGunStateInitialized(class_3222 player) {
        // Returns true only when a redraw or cache rebuild was done and reported success; it
        // returns false when a gun and a cache property are already present.
        if (player == null || !isGun(player.method_6047()) || !resolveOperator()) return false;
        try {
            Object operator = operatorFromLivingEntity.invoke(null, player);
            if (operator == null) return false;
            Object holder = operatorGetDataHolder.invoke(operator);
            Object cache = operatorGetCacheProperty.invoke(operator);
            // A missing holder, a field value that is not a Supplier, or a supplier that gives no
            // stack all leave missingGun true and lead to a full redraw.
            Object supplierObject = holder == null ? null : currentGunItemField.get(holder);
            boolean missingGun = true;
            if (supplierObject instanceof Supplier<?> supplier && supplier.get() instanceof class_1799 current) {
                missingGun = current.method_7960() || !isGun(current);
            }
            if (missingGun) return refreshHeldGunState(player);
            // An existing cache property means the state is already set up, so nothing is rebuilt.
            if (cache != null) return false;
            return rebuildHeldGunCache(player, player.method_6047());
        } catch (ReflectiveOperationException | RuntimeException ignored) { return false; }
    }

    /**
     * Fires TaCZ's AttachmentPropertyManager change event for the held gun and reports whether
     * the operator has a cache property afterwards.
     */
    private static boolean rebuildHeldGunCache(class_1309 shooter, class_1799 held) {
        if (shooter == null || held == null || held.method_7960() || !isGun(held) || !resolveOperator()) return false;
        try {
            if (attachmentPropertyPostChangeEvent == null) {
                Class<?> manager = Class.forName("com.tacz.guns.resource.modifier.AttachmentPropertyManager");
                attachmentPropertyPostChangeEvent = manager.getMethod("postChangeEvent",
                        class_1309.class, class_1799.class);
            }
            attachmentPropertyPostChangeEvent.invoke(null, shooter, held);
            Object operator = operatorFromLivingEntity.invoke(null, shooter);
            return operator != null && operatorGetCacheProperty.invoke(operator) != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) { return false; }
    }

    /** Reads Refabricated's current reload state. */
    public static boolean isReloading(class_1309 shooter) {
        // A TaCZ build without a reloadStateType field always reports not reloading.
        if (shooter == null || !resolveOperator() || reloadStateTypeField == null) return false;
        try {
            Object operator = operatorFromLivingEntity.invoke(null, shooter);
            Object holder = operator == null ? null : operatorGetDataHolder.invoke(operator);
            if (holder == null) return false;
            Object state = reloadStateTypeField.get(holder);
            if (state == null) return false;
            // isReloading is looked up on the runtime class of the state value each call.
            Object result = state.getClass().getMethod("isReloading").invoke(state);
            return result instanceof Boolean value && value;
        } catch (ReflectiveOperationException | RuntimeException ignored) { return false; }
    }

    /** Resets TaCZ's sprint time on the shooter data holder so the gun is not lowered. */
    public static void clearSprintGunLowering(class_1309 player) {
        if (player == null || !resolveOperator()) return;
        try {
            Object operator = operatorFromLivingEntity.invoke(null, player);
            Object holder = operator == null ? null : operatorGetDataHolder.invoke(operator);
            if (holder == null || sprintTimeField == null) return;
            // Writes zero in the field's own primitive type; for any other type a boxed Integer 0
            // is written, and a type mismatch is caught.
            Class<?> type = sprintTimeField.getType();
            if (type == float.class) sprintTimeField.setFloat(holder, 0F);
            else if (type == double.class) sprintTimeField.setDouble(holder, 0D);
            else sprintTimeField.set(holder, 0);
        } catch (ReflectiveOperationException | RuntimeException ignored) { }
    }

    /**
     * Central gate used by every stack helper: null or empty stacks and an unresolved TaCZ all
     * give null without any reflective call.
     */
    private static Object gunAccessor(class_1799 stack) {
        if (stack == null || stack.method_7960() || !resolve()) return null;
        try { return getIGunOrNull.invoke(null, stack); }
        catch (ReflectiveOperationException | RuntimeException ignored) { return null; }
    }

    /**
     * Runs its lookups at most once. available becomes true only when every required IGun method,
     * getCommonGunIndex and a two-argument getAmmoCountWithAttachment were all found; setGunId and
     * setAttachmentLock may be missing.
     */
    private static synchronized boolean resolve() {
        if (lookupAttempted) return available;
        lookupAttempted = true;
        // When TaCZ is not loaded this returns false without logging, and lookupAttempted keeps it
        // that way.
        if (!isInstalled()) return false;
        try {
            iGunClass = Class.forName("com.tacz.guns.api.item.IGun");
            getIGunOrNull = iGunClass.getMethod("getIGunOrNull", class_1799.class);
            getGunId = iGunClass.getMethod("getGunId", class_1799.class);
            getFireMode = iGunClass.getMethod("getFireMode", class_1799.class);
            try{setGunId=iGunClass.getMethod("setGunId",class_1799.class,class_2960.class);}catch(NoSuchMethodException missingSetter){setGunId=null;}
            getCurrentAmmoCount = iGunClass.getMethod("getCurrentAmmoCount", class_1799.class);
            setCurrentAmmoCount = iGunClass.getMethod("setCurrentAmmoCount", class_1799.class, int.class);
            getDummyAmmoAmount = iGunClass.getMethod("getDummyAmmoAmount", class_1799.class);
            setDummyAmmoAmount = iGunClass.getMethod("setDummyAmmoAmount", class_1799.class, int.class);
            getMaxDummyAmmoAmount = iGunClass.getMethod("getMaxDummyAmmoAmount", class_1799.class);
            setMaxDummyAmmoAmount = iGunClass.getMethod("setMaxDummyAmmoAmount", class_1799.class, int.class);
            try { setAttachmentLock = iGunClass.getMethod("setAttachmentLock", class_1799.class, boolean.class); }
            catch (NoSuchMethodException ignored) { setAttachmentLock = null; }

            Class<?> timeless = Class.forName("com.tacz.guns.api.TimelessAPI");
            getCommonGunIndex = timeless.getMethod("getCommonGunIndex", class_2960.class);
            Class<?> attachmentUtils = Class.forName("com.tacz.guns.util.AttachmentDataUtils");
            // Found by name and parameter count rather than exact types, so the parameter classes
            // need not be known here.
            for (Method method : attachmentUtils.getMethods()) {
                if (method.getName().equals("getAmmoCountWithAttachment") && method.getParameterCount() == 2) {
                    getAmmoCountWithAttachment = method;
                    break;
                }
            }
            available = getAmmoCountWithAttachment != null;
            return available;
        } catch (ReflectiveOperationException | RuntimeException error) {
            // Logged only here, for an installed mod whose expected API is missing.
            PelvaRix.LOGGER.warn("TaCZ Refabricated is installed but its core gun API could not be resolved.", error);
            available = false;
            return false;
        }
    }


    /** Lazily resolves the TaCZ attachment API used for mystery box attachments. */
    private static synchronized boolean resolveAttachmentApi(){
        // Later calls recompute the answer from the cached handles instead of storing a flag, so
        // any handle left null keeps the attachment API unavailable.
        if(attachmentLookupAttempted)return attachmentTypeClass!=null&&getAllCommonAttachmentIndex!=null&&commonAttachmentIndexGetType!=null&&attachmentBuilderCreate!=null&&attachmentBuilderSetId!=null&&attachmentBuilderBuild!=null&&allowAttachmentType!=null&&allowAttachment!=null&&installAttachment!=null&&getAttachment!=null;
        attachmentLookupAttempted=true;
        // Needs iGunClass from resolve(), which is why the core lookup runs first.
        if(!resolve())return false;
        try{
            attachmentTypeClass=Class.forName("com.tacz.guns.api.item.attachment.AttachmentType");
            attachmentTypes.clear();
            for(Object constant:attachmentTypeClass.getEnumConstants()){
                // NONE is excluded so it can never be rolled or installed as an attachment type.
                if(constant instanceof Enum<?>e&&!"NONE".equals(e.name()))attachmentTypes.put(e.name(),constant);
            }
            Class<?>timeless=Class.forName("com.tacz.guns.api.TimelessAPI");
            getAllCommonAttachmentIndex=timeless.getMethod("getAllCommonAttachmentIndex");
            Class<?>commonAttachmentIndex=Class.forName("com.tacz.guns.resource.index.CommonAttachmentIndex");
            commonAttachmentIndexGetType=commonAttachmentIndex.getMethod("getType");
            Class<?>builder=Class.forName("com.tacz.guns.api.item.builder.AttachmentItemBuilder");
            attachmentBuilderCreate=builder.getMethod("create");
            attachmentBuilderSetId=builder.getMethod("setId",class_2960.class);
            attachmentBuilderBuild=builder.getMethod("build");
            // The IGun attachment methods are matched by name and parameter count; if several
            // overloads match, the last one seen is kept.
            for(Method m:iGunClass.getMethods()){
                if(m.getName().equals("allowAttachmentType")&&m.getParameterCount()==2)allowAttachmentType=m;
                else if(m.getName().equals("allowAttachment")&&m.getParameterCount()==2)allowAttachment=m;
                else if(m.getName().equals("installAttachment")&&m.getParameterCount()==3)installAttachment=m;
                else if(m.getName().equals("getAttachment")&&m.getParameterCount()==3)getAttachment=m;
            }
            // SCOPE is used as the check that the enum constants were read.
            return attachmentTypes.containsKey("SCOPE")&&getAllCommonAttachmentIndex!=null&&commonAttachmentIndexGetType!=null&&attachmentBuilderCreate!=null&&attachmentBuilderSetId!=null&&attachmentBuilderBuild!=null&&allowAttachmentType!=null&&allowAttachment!=null&&installAttachment!=null&&getAttachment!=null;
        }catch(ReflectiveOperationException|RuntimeException ignored){
            // All attachment handles are cleared on failure, and since attachmentLookupAttempted
            // is already set, the API stays unavailable.
            attachmentTypeClass=null;attachmentTypes.clear();getAllCommonAttachmentIndex=null;commonAttachmentIndexGetType=null;attachmentBuilderCreate=null;attachmentBuilderSetId=null;attachmentBuilderBuild=null;allowAttachmentType=null;allowAttachment=null;installAttachment=null;getAttachment=null;
            return false;
        }
    }

    /**
     * Unlike the other resolvers this one has no attempted flag: after a failure operatorClass is
     * reset to null, so every later call tries the lookup again.
     */
    private static synchronized boolean resolveOperator() {
        if (!resolve()) return false;
        if (operatorClass != null) return true;
        try {
            operatorClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            operatorFromLivingEntity = operatorClass.getMethod("fromLivingEntity", class_1309.class);
            operatorDraw = operatorClass.getMethod("draw", Supplier.class);
            operatorGetDataHolder = operatorClass.getMethod("getDataHolder");
            operatorGetCacheProperty = operatorClass.getMethod("getCacheProperty");
            Class<?> holderClass = Class.forName("com.tacz.guns.entity.shooter.ShooterDataHolder");
            currentGunItemField = holderClass.getField("currentGunItem");
            // sprintTimeS is optional; without it clearSprintGunLowering does nothing.
            try { sprintTimeField = holderClass.getField("sprintTimeS"); }
            catch (NoSuchFieldException ignored) { sprintTimeField = null; }
            try {
                // Prefer the public field, fall back to a declared non-public one.
                reloadStateTypeField = holderClass.getField("reloadStateType");
            } catch (NoSuchFieldException missingPublic) {
                try {
                    reloadStateTypeField = holderClass.getDeclaredField("reloadStateType");
                    reloadStateTypeField.setAccessible(true);
                } catch (NoSuchFieldException ignored) { reloadStateTypeField = null; }
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            operatorClass = null;
            return false;
        }
    }

    /**
     * Treats strings like "gun.ak47", "item.x" or "tacz.m4" (case-insensitive), or any string
     * containing ".gun.", as untranslated keys.
     */
    private static boolean looksLikeTranslationKey(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.startsWith("item.") || lower.startsWith("gun.") || lower.startsWith("tacz.") || lower.contains(".gun.");
    }

    /**
     * Hyphens count as underscores and runs of separators split words, so empty pieces are
     * skipped. Words of up to four characters containing a digit are fully uppercased and other
     * words get a capital first letter. A path with no words, such as "__", is returned unchanged.
     */
    private static String humanize(String path) {
        String[] words = path.replace('-', '_').split("_+");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            if (word.length() <= 4 && word.chars().anyMatch(Character::isDigit)) {
                out.append(word.toUpperCase(Locale.ROOT));
            } else {
                out.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) out.append(word.substring(1));
            }
        }
        return out.isEmpty() ? path : out.toString();
    }
}
