// Stand-in for the game (not the game's code, no engine): an item's script.
package zombie.scripting.objects;

public class Item {
    public ItemType itemType;

    public ItemType getItemType() {
        return itemType;
    }
}
