/*
 * Keeps TaCZ's aim-down-sights state in step with its aim key on each end of client tick. resolve
 * finds TaCZ's AIM_KEY mapping and the operator's isAim/aim methods by reflection once, and every
 * later tick reuses that result. Each tick reads the physical key, reads aim through isAim, and
 * writes through aim only when needed: forced off while ClientZombiesData blocks actions, followed
 * directly in hold mode, flipped on a new press in toggle mode. The static wasPhysicalAimDown,
 * lastAimKnown and lastAimState fields carry press edges and the last settled aim across ticks.
 */
package com.pelvarix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class TaczAdsFabricCompat {
	private static final String TACZ_MOD_ID = "tacz";
	/**
	 * Set on the first resolve call whether the lookup succeeds or not, so a failed lookup is
	 * never retried.
	 */
	private static boolean lookupAttempted;
	private static boolean available;
	private static class_304 aimKey;
	private static Class<?> clientOperatorClass;
	private static Method operatorIsAimMethod;
	private static Method operatorAimMethod;
	private static Field holdToAimField;
	private static boolean wasPhysicalAimDown;
	/**
	 * While false, lastAimState is not trusted and the toggle branch will not flip on the next
	 * press.
	 */
	private static boolean lastAimKnown;
	private static boolean lastAimState;

	private TaczAdsFabricCompat() {
	}

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(TaczAdsFabricCompat::onClientTick);
	}

	private static void onClientTick(class_310 minecraft) {
		if (minecraft == null || !resolve()) {
			resetTransientState();
			return;
		}
		class_746 player = minecraft.field_1724;
		// Resetting clears lastAimKnown, so the first tick after the player returns or a screen
		// closes never toggles.
		if (player == null || player.method_7325() || minecraft.field_1755 != null) {
			resetTransientState();
			return;
		}

		boolean physicalAimDown = isPhysicalAimDown(minecraft);
		// The key state is still recorded here, so a press that began before switching to a TaCZ
		// gun is not later read as a fresh press.
		if (!clientOperatorClass.isInstance(player) || !TaczCompatibility.isTaczGun(player.method_6047())) {
			wasPhysicalAimDown = physicalAimDown;
			lastAimKnown = false;
			return;
		}
		if (EquipmentQuickUseClientState.getFrame(player.method_5667()) != null) {
			wasPhysicalAimDown = physicalAimDown;
			lastAimKnown = false;
			return;
		}

		boolean currentAim = readAim(player);
		// While actions are blocked, aim is forced off and the press is absorbed into
		// wasPhysicalAimDown, so lifting the block does not toggle from an old press.
		if (ClientZombiesData.isActionBlocked()) {
			if (currentAim) {
				writeAim(player, false);
				currentAim = false;
			}
			wasPhysicalAimDown = physicalAimDown;
			lastAimKnown = true;
			lastAimState = currentAim;
			return;
		}

		if (isHoldToAim()) {
			if (currentAim != physicalAimDown) {
				writeAim(player, physicalAimDown);
				currentAim = physicalAimDown;
			}
		} else {
			// Toggle mode: flip only on a fresh press when TaCZ hasn't already changed the state itself
			boolean risingEdge = physicalAimDown && !wasPhysicalAimDown;
			// Example: last tick settled aim=false; the key goes from up to down; isAim still
			// returns false, matching lastAimState, so aim(true) is written. If TaCZ had set aim
			// to true itself, currentAim would differ and nothing is written.
			if (risingEdge && lastAimKnown && currentAim == lastAimState) {
				writeAim(player, !currentAim);
				currentAim = !currentAim;
			}
		}

		wasPhysicalAimDown = physicalAimDown;
		lastAimKnown = true;
		lastAimState = currentAim;
	}

	/**
	 * Checks method_1434 on the mapping first, then polls GLFW for each mouse button from 0 to
	 * GLFW_MOUSE_BUTTON_LAST for which method_1433 returns true, counting GLFW_PRESS as down.
	 */
	private static boolean isPhysicalAimDown(class_310 minecraft) {
		if (aimKey == null) return false;
		if (aimKey.method_1434()) return true;
		long window = minecraft.method_22683().method_4490();
		for (int button = 0; button <= GLFW.GLFW_MOUSE_BUTTON_LAST; button++) {
			if (aimKey.method_1433(button) && GLFW.glfwGetMouseButton(window, button) == GLFW.GLFW_PRESS) return true;
		}
		return false;
	}

	private static boolean readAim(class_746 player) {
		try {
			Object result = operatorIsAimMethod.invoke(player);
			// A null or non-Boolean result, like any reflective failure, counts as not aiming.
			return result instanceof Boolean value && value;
		} catch (ReflectiveOperationException | RuntimeException error) {
			return false;
		}
	}

	private static void writeAim(class_746 player, boolean aiming) {
		try {
			operatorAimMethod.invoke(player, aiming);
		} catch (ReflectiveOperationException | RuntimeException error) {
			PelvaRix.LOGGER.debug("Could not mirror Fabric TaCZ ADS state through the native operator.", error);
		}
	}

	/**
	 * Reads KeyConfig.HOLD_TO_AIM, caching the Field after the first lookup, and calls its
	 * no-argument get(); a null holder, a non-Boolean result or any failure falls back to hold
	 * mode.
	 */
	private static boolean isHoldToAim() {
		Object value = null;
		try {
			if (holdToAimField == null) {
				Class<?> keyConfigClass = Class.forName("com.tacz.guns.config.client.KeyConfig");
				holdToAimField = keyConfigClass.getField("HOLD_TO_AIM");
			}
			value = holdToAimField.get(null);
			if (value == null) return true;
			Method getter = value.getClass().getMethod("get");
			Object result = getter.invoke(value);
			return !(result instanceof Boolean booleanValue) || booleanValue;
		} catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
			return true;
		}
	}

	private static synchronized boolean resolve() {
		if (lookupAttempted) return available;
		lookupAttempted = true;
		// Without the tacz mod loaded, no TaCZ class is looked up.
		if (!FabricLoader.getInstance().isModLoaded(TACZ_MOD_ID)) {
			available = false;
			return false;
		}
		try {
			Class<?> aimKeyClass = Class.forName("com.tacz.guns.client.input.AimKey");
			Object mapping = aimKeyClass.getField("AIM_KEY").get(null);
			// If AIM_KEY is not a class_304, the bridge stays off and the operator methods are
			// never looked up.
			if (!(mapping instanceof class_304 keyMapping)) {
				available = false;
				return false;
			}
			aimKey = keyMapping;
			clientOperatorClass = Class.forName("com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator");
			operatorIsAimMethod = clientOperatorClass.getMethod("isAim");
			operatorAimMethod = clientOperatorClass.getMethod("aim", boolean.class);
			available = true;
			return true;
		} catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
			available = false;
			PelvaRix.LOGGER.debug("TaCZ ADS compatibility bridge is unavailable for this TaCZ revision.", error);
			return false;
		}
	}

	private static void resetTransientState() {
		wasPhysicalAimDown = false;
		lastAimKnown = false;
		lastAimState = false;
	}
}
