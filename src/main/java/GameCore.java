/**
 * Abstract GameCanvas subclass whose only constructor passes null for both superclass constructor
 * arguments.
 */
abstract class GameCore extends GameCanvas {
    GameCore() {
        super(null, null);
    }
}
