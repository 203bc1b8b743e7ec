// Stand-in for the game (not the game's code, no engine): the state of being in a game; its exit leaves the game.
package zombie.gameStates;

public class IngameState {
}
