/*
 * Enters the first level, sets the hero's health to 10 and keeps moving the hero onto the first
 * type-1 entity until screen 23 appears, then checks that the hero is dying.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelFailTest {
    @Test
    public void losingAllHealthShowsTheLevelFailedMenu() throws Exception {
        Emulator.toMainMenu();
        Emulator.toFirstLevel();
        final Hero hero = GameCanvas.player;
        hero.health = 10;
        final Actor enemy = LevelPlayTest.entity(1);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Set again on every poll, so the hero stays on the enemy however it moves.
                hero.posX = enemy.posX;
                return GameCanvas.currentScreen == 23;
            }
        }, 5000));
        assertTrue(hero.dying);
    }
}
