// Stand-in for the game (not the game's code, no engine): the kinds of item.
package zombie.scripting.objects;

public enum ItemType {
    CLOTHING,
    CONTAINER
}
