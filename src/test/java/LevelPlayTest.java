/*
 * Plays a new game through its first level with emulated keys and direct position writes, checking
 * each stage in turn: loading, walking, jumping, riding a path-following platform, a triggered
 * scene, an NPC dialogue, a melee and a ranged fight, and the level's end. The hero's state
 * carries from stage to stage, so each step starts where the previous one left the hero. Writing
 * posX and posY replaces long walks between the entities.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game loads the first level, and the player plays it to its end with the keys. */
public class LevelPlayTest {
    /**
     * Key codes passed to the emulator's display; FIRE is the same -5 that Emulator uses to
     * confirm.
     */
    static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * Linear scan over the live entities that returns the first of the given type, or null if
     * there is none; LevelFailTest uses it too.
     */
    static Actor entity(int type) {
        for (int i = 0; i < GameCanvas.entityCount; i++) {
            if (GameCanvas.entities[i].type == type) {
                return GameCanvas.entities[i];
            }
        }
        return null;
    }

    @Test
    public void theHeroWalksJumpsTalksFightsAndReachesTheEnd() throws Exception {
        Emulator.toMainMenu();
        Emulator.choose(256);
        assertTrue("the level intro", Emulator.waitForScreen(4));
        assertEquals(20, GameCanvas.nextScreen);
        assertTrue(Emulator.waitForLoaded());
        assertEquals("the chapter text is loaded", 40, GameCanvas.texts.length);
        assertEquals("and the weapons' animations", 1, Hero.weaponFrames[7]);
        // RIGHT would page the intro text, so a counter still at 0 shows that the chapter text
        // fits on one page.
        Emulator.key(RIGHT);
        assertEquals("a one-page text stays on its page", 0, GameCanvas.counter);
        Emulator.key(FIRE);
        assertTrue("confirm enters the level", Emulator.waitForScreen(20));
        Thread.sleep(500);

        final Hero hero = GameCanvas.player;
        assertNotNull(hero);
        assertEquals(8, GameCanvas.entityCount);
        assertTrue("the hero stands on the ground", hero.isStanding());
        // The standing height, used as the reference for the jump and platform checks and to drop
        // the hero back after each teleport.
        int ground = hero.posY;
        int x = hero.posX;
        Emulator.hold(RIGHT, 1200);
        assertTrue("right walks", hero.posX > x);
        assertEquals("the ground holds the hero", ground, hero.posY);
        assertTrue("the camera follows", GameCanvas.cameraX2 > 0);
        Emulator.hold(LEFT, 300);
        assertTrue(hero.isFacingLeft());

        // A 150 ms press is enough to leave the ground; the landing is then polled for up to 3 s.
        Emulator.hold(UP, 150);
        assertTrue("up jumps", hero.posY < ground);
        assertTrue("and the hero lands again", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return hero.isStanding();
            }
        }, 3000));

        // The last entity with a path wins; the assertion below requires that it is not an Npc.
        Actor platform = null;
        for (int i = 0; i < GameCanvas.entityCount; i++) {
            if (GameCanvas.entities[i].path != null) {
                platform = GameCanvas.entities[i];
            }
        }
        assertTrue("the platform follows a path", platform != null && !(platform instanceof Npc));
        hero.posX = platform.posX;
        // Positions carry 8 fractional bits (a record value of 300 becomes 300 << 8 in
        // LevelRulesTest), so this puts the hero 30 units above the platform to fall onto it.
        hero.posY = platform.posY - (30 << 8);
        assertTrue("the hero lands on the moving platform", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return hero.carrier != null;
            }
        }, 3000));
        assertTrue(Actor.isRiding(hero));
        // If the hero did not move with the platform, this offset would differ after the 600 ms
        // wait.
        int ridden = hero.posX - platform.posX;
        Thread.sleep(600);
        assertEquals("and rides along with it", ridden, hero.posX - platform.posX);
        assertTrue(hero.posY < ground);
        hero.posY = ground;
        Thread.sleep(300);

        // Standing on the type-5 entity starts its scene; its text queue starts at 280 and each
        // FIRE advances it.
        Actor trigger = entity(5);
        hero.posX = trigger.posX;
        hero.posY = trigger.posY;
        assertTrue("the trigger starts its scene", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.activeEntityGroup != null;
            }
        }, 3000));
        assertEquals(280, GameCanvas.queueHead);
        Thread.sleep(300);
        // While the scene runs, a RIGHT press must leave the hero where it is.
        int held = hero.posX;
        Emulator.hold(RIGHT, 400);
        assertEquals("the scene holds the player", held, hero.posX);
        Emulator.key(FIRE);
        assertEquals("fire turns the page", 281, GameCanvas.queueHead);
        Emulator.key(FIRE);
        assertTrue("the last page ends the scene", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.activeEntityGroup == null;
            }
        }, 3000));
        hero.posY = ground;
        Thread.sleep(300);

        // A type 8 whose first parameter is 0 is built as an Npc; three FIRE presses open, advance
        // and close its two-line dialogue.
        Actor npc = entity(8);
        assertTrue(npc instanceof Npc);
        hero.posX = npc.posX;
        Thread.sleep(200);
        Emulator.key(FIRE);
        assertNotNull("fire at the NPC opens its dialogue", GameCanvas.dialog);
        Emulator.key(FIRE);
        assertNotNull("fire goes on to its second line", GameCanvas.dialog);
        Emulator.key(FIRE);
        assertNull("fire closes it at its last line", GameCanvas.dialog);

        // The hero is pinned on the enemy at every poll until its health falls below the value
        // saved before.
        final Actor enemy = entity(1);
        final int health = hero.health;
        assertTrue("the enemy hurts", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                hero.posX = enemy.posX;
                return hero.health < health;
            }
        }, 3000));
        // A short RIGHT press turns the hero right, then the enemy is placed 14 units ahead of it
        // for the melee attack.
        Emulator.hold(RIGHT, 100);
        enemy.posX = hero.posX + (14 << 8);
        Emulator.key(FIRE);
        // Flag bit 0x8000 marks the beaten enemy.
        assertTrue("an attack beats the enemy", (enemy.flags & 0x8000) != 0);
        assertFalse(enemy.isActive());
        Thread.sleep(200);
        assertEquals("and the HUD counts it", 10, hero.data[11]);
        assertEquals("the item it dropped is held", 0, hero.heldItem);
        assertEquals(-1, hero.weapon);

        // Standing on the type-7 entity picks up weapon 0, where weapon was -1 before.
        hero.posX = entity(7).posX;
        Thread.sleep(300);
        assertEquals("the weapon is picked up", 0, hero.weapon);
        Emulator.hold(LEFT, 100);
        // Clearing 0x8000 brings the same enemy back, 60 units to the left of the hero, which now
        // faces left and must target it.
        enemy.flags &= ~0x8000;
        enemy.posX = hero.posX - (60 << 8);
        Thread.sleep(200);
        assertTrue("it aims at the enemy ahead", hero.target == enemy);
        Emulator.key(FIRE);
        assertFalse("a shot beats it from afar", enemy.isActive());
        assertEquals(5, hero.data[9]);

        // RIGHT is pressed with raw calls instead of hold, so the walk from 60 units before the
        // type-9 entity lasts until screen 24 shows; only then is the key released.
        hero.posX = entity(9).posX - (60 << 8);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RIGHT);
        assertTrue("the end of the level shows the results", Emulator.waitForScreen(24));
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(RIGHT);
        assertTrue("the next level is unlocked", GameCanvas.enabledFlags[1]);
    }
}
