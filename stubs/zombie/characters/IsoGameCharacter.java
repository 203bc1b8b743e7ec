// Stand-in for the game (not the game's code, no engine): a character's state as the module reads it.
package zombie.characters;

import zombie.core.skinnedmodel.animation.AnimationPlayer;

public class IsoGameCharacter {
    public boolean alive = true;
    public boolean animal;
    public boolean female;
    public boolean sitOnGround;
    public boolean sittingOnFurniture;
    public boolean seatedInVehicle;
    public boolean prone;
    public AnimationPlayer animationPlayer;

    public boolean isAlive() {
        return alive;
    }

    public boolean isAnimal() {
        return animal;
    }

    public boolean isFemale() {
        return female;
    }

    public boolean isSitOnGround() {
        return sitOnGround;
    }

    public boolean isSittingOnFurniture() {
        return sittingOnFurniture;
    }

    public boolean isSeatedInVehicle() {
        return seatedInVehicle;
    }

    public boolean isProne() {
        return prone;
    }

    public AnimationPlayer getAnimationPlayer() {
        return animationPlayer;
    }
}
