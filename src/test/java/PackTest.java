import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The pack reader the loading steps rest on, on the packs that ship with the game. */
public class PackTest {
    @Test
    public void entriesAreFoundInAnyOrderAndTypedValuesDecode() {
        GameCanvas.openResource("/4");
        byte[] levels = (byte[]) GameCanvas.readObject(7);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6}, levels);
        // Going back to an earlier entry reopens the pack and skips to it.
        int[][] shapes = (int[][]) GameCanvas.readObject(3);
        assertEquals(128, shapes.length);
        assertArrayEquals(new int[] {16, 16}, shapes[5]);
        assertArrayEquals(new int[] {0}, (int[]) GameCanvas.readObject(1));
        GameCanvas.closePack();

        GameCanvas.openResource("/1");
        int[] sine = (int[]) GameCanvas.readObject(0);
        assertEquals(65, sine.length);
        assertEquals(0, sine[0]);
        assertEquals(181, sine[32]);
        assertEquals(256, sine[64]);
        GameCanvas.closePack();
    }

    /** 256 steps make a turn, so 32 is 45 degrees, and a sine of 256 is 1. */
    @Test
    public void sinesKeepTheirSignInEachQuarterAndAnglesFollowTheSlope() throws Exception {
        java.lang.reflect.Method load = GameCanvas.class.getDeclaredMethod("loadLevel", String.class, int.class, int.class);
        load.setAccessible(true);
        load.invoke(null, "/1", 0, 1);
        assertEquals(181, GameCanvas.sine(96));
        assertEquals(-181, GameCanvas.sine(160));
        assertEquals(-181, GameCanvas.sine(224));
        assertEquals(32, GameCanvas.lookupAngle(100, 100));
        assertEquals(96, GameCanvas.lookupAngle(-100, 100));
        assertEquals(224, GameCanvas.lookupAngle(100, -100));
    }

    @Test
    public void theTextPackGivesEachStringAndNullPastTheEnd() {
        GameCanvas.loadResource("/EN", 0);
        assertEquals("28", GameCanvas.getStringAt(28));
        assertEquals("277", GameCanvas.getStringAt(277));
        assertNull(GameCanvas.getStringAt(300));
    }
}
