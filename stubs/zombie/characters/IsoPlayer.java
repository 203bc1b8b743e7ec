// Stand-in for the game (not the game's code, no engine): a player; the local players sit at their indexes in players.
package zombie.characters;

public class IsoPlayer extends IsoGameCharacter {
    public static final IsoPlayer[] players = new IsoPlayer[4];
    public int index;

    public static IsoPlayer getPlayer(int index) {
        return index >= 0 && index < players.length ? players[index] : null;
    }

    public int getIndex() {
        return index;
    }
}
