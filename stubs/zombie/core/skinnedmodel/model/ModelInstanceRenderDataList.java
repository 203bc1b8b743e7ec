// Stand-in for the game (not the game's code, no engine): the render data of a slot's model instances.
package zombie.core.skinnedmodel.model;

import java.util.ArrayList;

public class ModelInstanceRenderDataList extends ArrayList<ModelInstanceRenderData> {
}
