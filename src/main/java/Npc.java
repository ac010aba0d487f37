/**
 * A figure that talks (entity type 8 with params[1] 0). Its lines come from the tables of pack
 * "/4".
 */
class Npc extends Actor {
    static int[][] dialogTable;
    static int[] dialogIndex;
    static int[][] dialogLinks;
    static boolean talking;
}
