/*
 * Checks level rules without the emulator by writing GameCanvas statics directly and calling
 * GameWorld and Actor. Records built by records() are parsed into actors, a hand-made map 10 tiles
 * wide and 10 high is used for tile lookups and collision, and five actors are sorted by id and
 * then ordered for drawing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The rules level play rests on: the level record format, tile collision and entity order. */
public class LevelRulesTest {
    /** Per entity a count byte, then that many little-endian shorts. */
    static byte[] records(int[][] entities) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so each value goes out as its low
        // byte then its high byte; -20 becomes 0xEC then 0xFF.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < entities.length; i++) {
            out.write(entities[i].length);
            for (int j = 0; j < entities[i].length; j++) {
                out.write(entities[i][j]);
                out.write(entities[i][j] >> 8);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void levelRecordsBecomeEntitiesWithTheirPositionsAndParameters() {
        // In each record the values are type, id, x, y, then extra parameters; the last record
        // carries 0 and 7.
        GameWorld.parseEntities(records(new int[][] {{0, 0, 24, 88}, {1, 5, 300, -20}, {8, 2, 100, 88, 0, 7}}));
        assertEquals(3, GameCanvas.entityCount);
        assertSame("type 0 is the player", GameCanvas.player, GameCanvas.entities[0]);
        Actor enemy = GameCanvas.entities[1];
        assertEquals(1, enemy.type);
        assertEquals(5, enemy.id);
        assertEquals("the high byte counts", 300 << 8, enemy.posX);
        assertEquals("and values are signed", -20 << 8, enemy.posY);
        Actor npc = GameCanvas.entities[2];
        assertTrue("a type 8 with first parameter 0 talks", npc instanceof Npc);
        assertEquals(7, npc.params[1]);
    }

    @Test
    public void solidTilesStopFallsAndWallsAndOutsideTheMapIsSolid() {
        GameCanvas.moveSpeeds = new int[] {10, 10, 110, 110};
        GameCanvas.mapData = new byte[100];
        // The map is read row-major, 10 tiles wide: bytes 80 to 89 make row 8 solid, and bytes 65
        // and 75 put solid tiles at column 5 of rows 6 and 7, a wall standing on the ground.
        for (int x = 0; x < 10; x++) {
            GameCanvas.mapData[80 + x] = 1;
        }
        GameCanvas.mapData[65] = 1;
        GameCanvas.mapData[75] = 1;
        assertEquals("a map value is the tile less one", 2, GameWorld.getTile(5, 8));
        assertEquals(1, GameWorld.getTile(4, 7));
        // Cells left of the map and below its last row both report tile 2, as a solid cell does.
        assertEquals(2, GameWorld.getTile(-1, 0));
        assertEquals(2, GameWorld.getTile(0, 10));

        Actor a = new Actor();
        a.posX = 20 << 8;
        a.posY = 40 << 8;
        for (int i = 0; i < 30; i++) {
            a.move();
        }
        // 8 * 11 - 1 is one unit above y = 88, where row 8 begins when tiles are 11 units tall.
        assertEquals("a fall ends on top of the ground row", 8 * 11 - 1 << 8, a.posY);
        assertTrue(a.isStanding());
        a.speedX = 1024;
        boolean free = true;
        // move() returns false once the walk is blocked, which ends the loop early.
        for (int i = 0; i < 30 && free; i++) {
            free = a.move();
        }
        assertFalse("the wall stops the walk", free);
        // posX plus six units stays left of x = 55, where column 5 begins.
        assertTrue(a.posX + (6 << 8) < 55 << 8);
        assertEquals(8 * 11 - 1 << 8, a.posY);
    }

    @Test
    public void idsSortAscendingAndTheDrawOrderIsDepthThenHeight() {
        GameCanvas.prepareEntities();
        // The player, id 9, is created first and the four others follow with ids 5, -1, 2 and 3 in
        // that order.
        GameCanvas.player = (Hero) Actor.create(0, new short[] {0, 9, 10, 30});
        short[][] others = {{4, 5, 40, 50}, {4, -1, 50, 80}, {4, 2, 60, 40}, {4, 3, 70, 20}};
        for (int i = 0; i < others.length; i++) {
            Actor.create(4, others[i]);
        }
        // Indexes 1 and 4 are ids 5 and 3, so only those two get params[18] = 1.
        GameCanvas.entities[1].params[18] = 1;
        GameCanvas.entities[4].params[18] = 1;
        // Afterwards the ids run 2, 3, 5, 9 with -1 last, so the entry with no id is not ordered
        // as a negative number.
        GameCanvas.sortEntities(0);
        // The entry with no id goes after all the others, which come by id.
        int[] ids = {2, 3, 5, 9, -1};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], GameCanvas.entities[i].id);
        }
        assertSame("the search by id finds the last one", GameCanvas.player, GameWorld.findEntityById(9));

        // The bounds span 128 by 160 units from the origin and hold all five actors, so all are
        // counted as visible.
        GameCanvas.boundsMax = new int[] {0, 0, 128 << 8, 160 << 8};
        GameWorld.updateEntities();
        // The three with params[18] 0 come first by y (9 at 30, 2 at 40, -1 at 80), then ids 3 at
        // 20 and 5 at 50.
        int[] drawn = {9, 2, -1, 3, 5};
        assertEquals(5, GameCanvas.visibleCount);
        for (int i = 0; i < drawn.length; i++) {
            assertEquals(drawn[i], GameCanvas.npcs[i].id);
        }
    }
}
