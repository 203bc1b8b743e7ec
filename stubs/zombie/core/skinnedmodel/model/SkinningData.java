// Stand-in for the game (not the game's code, no engine): a skeleton's bone indexes by name.
package zombie.core.skinnedmodel.model;

import java.util.HashMap;
import java.util.Map;

public class SkinningData {
    public final Map<String, Integer> boneIndices = new HashMap<>();
}
