// Stand-in for Minecraft 1.21.1: JumpControl, makes a mob jump on its next tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    protected final Mob mob;
    protected boolean jump;
    public JumpControl(Mob mob) { this.mob = mob; }
    public void jump() { jump = true; }
    public void tick() {
        if (jump && mob.onGround()) mob.jumpFromGround();
        jump = false;
    }
}
