// Stand-in for the game (not the game's code, no engine): how a worn item looks, and its script item.
package zombie.core.skinnedmodel.visual;

import zombie.scripting.objects.Item;

public class ItemVisual {
    public Item scriptItem;

    public Item getScriptItem() {
        return scriptItem;
    }
}
