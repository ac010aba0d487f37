/**
 * A figure that talks (entity type 8 whose first parameter is 0). Its second parameter is its
 * dialogue, which dialogIndex turns into the row of dialogTable that holds its lines; the tables
 * come from pack "/4".
 */
class Npc extends Actor {
    static int[][] dialogTable;
    static int[] dialogIndex;
    static int[][] dialogLinks;
    static boolean talking;
}
