// Stand-in for the game (not the game's code, no engine): the camera that characters are drawn with.
package zombie.core.opengl;

import zombie.core.skinnedmodel.ModelCamera;

public class CharacterModelCamera extends ModelCamera {
    public static final CharacterModelCamera instance = new CharacterModelCamera();
    public boolean useWorldIso;
}
