package pop2;

import java.io.InputStream;

/**
 * The world inside a level: the prince, the sandmen, fire, water, message places and the exit,
 * the rules between them and the camera. PrinceGame loads it, ticks it and draws it.
 */
public class GameConfig
{
    static int cameraX;
    static int cameraY;
    static boolean iconVisible;
    static Actor actor;
    static SpriteData animations[];
    /**
     * Each level's objects from c.bin, four bytes each: kind, tile column, tile row and a
     * parameter (the message of a message place or the exit, or -1).
     */
    static byte levels[][] = new byte[8][];
    Actor actors[];
    // Messages already shown since the level started
    boolean shown[] = new boolean[22];

    int loadLevel(InputStream in, int length)
    {
        levels[PrinceGame.levelIndex] = new byte[length];
        return PrinceGame.readFully(in, levels[PrinceGame.levelIndex], 0, length);
    }

    /**
     * Places every object of the level afresh, so killed sandmen return and messages show again.
     */
    void resetLevel()
    {
        byte objects[] = levels[PrinceGame.levelIndex];
        actors = new Actor[objects.length / 4];
        for(int i = 0; i < actors.length; i++)
        {
            // The feet go to the middle bottom of the object's tile: column 2 gives x 40, and row
            // 16 gives y 272. Bytes are read unsigned.
            actors[i] = new Actor(objects[i * 4], (objects[i * 4 + 1] & 0xff) * 16 + 8, (objects[i * 4 + 2] & 0xff) * 16 + 16, objects[i * 4 + 3]);
            // If several kind-0 objects exist, the last one is the prince.
            if(actors[i].kind == 0)
                actor = actors[i];
        }
        shown = new boolean[22];
        PrinceGame.endingShown = false;
    }

    void startLevel()
    {
        // The dagger, once taken, stays with the prince in every level
        iconVisible = SaveData.flags[0] != 0;
        follow();
    }

    void update()
    {
        Actor prince = actor;
        byte keys[] = PrinceGame.keyState;
        if(prince.timer > 0)
            prince.timer--;
        // Knocked back for the first ticks after a hit; striking and taking the dagger stand still
        if(prince.timer <= 10)
        {
            prince.vx = 0;
            // A counted action, such as a strike, must finish before the keys move him again.
            if(prince.loops == 0)
            {
                if(keys[2] > 0)
                {
                    // A key state of 3 moves him 6 a tick, and any other pressed state moves him
                    // 3.
                    prince.vx = keys[2] == 3 ? -6 : -3;
                    prince.left = true;
                } else
                if(keys[3] > 0)
                {
                    prince.vx = keys[3] == 3 ? 6 : 3;
                    prince.left = false;
                }
                // Jump, drop and strike act only on key state 1. Drop needs a non-solid tile at
                // the feet, and it moves him one pixel down so move() lets him fall.
                if(prince.onGround && keys[0] == 1)
                    prince.vy = -16;
                else
                if(prince.onGround && keys[1] == 1 && !prince.across(prince.y, prince.y, 3))
                    prince.y++;
                else
                if(prince.onGround && keys[4] == 1)
                {
                    // The sword point is 14 ahead. Facing right at x 100, it kills sandmen with x
                    // from 101 to 127 and feet within 16.
                    prince.vx = 0;
                    prince.setAction(5, 1);
                    PrinceGame.playSound(0, 1);
                    // The sword reaches one body ahead
                    for(int i = 0; i < actors.length; i++)
                        if(actors[i].kind == 1 && actors[i].alive && Math.abs(actors[i].x - (prince.left ? prince.x - 14 : prince.x + 14)) < 14 && Math.abs(actors[i].y - prince.y) < 16)
                        {
                            actors[i].alive = false;
                            PrinceGame.playSound(2, 1);
                        }
                }
            }
        }
        prince.move();
        if(prince.loops == 0)
            prince.setAction(!prince.onGround ? prince.vy < 0 ? 3 : 4 : prince.vx == 0 ? 0 : Math.abs(prince.vx) > 3 ? 2 : 1, 0);
        prince.animate();
        // While action 6 plays, the dagger is taken and kept in flags[0], which is saved.
        if(prince.action == 6)
        {
            iconVisible = true;
            SaveData.flags[0] = 1;
        }
        for(int j = 0; j < actors.length; j++)
        {
            Actor a = actors[j];
            if(!a.alive || a == prince)
                continue;
            if(a.kind == 1)
            {
                // Sandmen turn at walls and where their floor ends
                a.x += a.vx;
                // a.y >> 4 is the row below the feet, since feet rest on a tile top.
                int edge = (a.vx > 0 ? a.x + 6 : a.x - 6) >> 4;
                if(Actor.column(edge, a.y - 30, a.y - 1, 3) || PrinceGame.tileType(edge, a.y >> 4) != 3 && PrinceGame.tileType(edge, a.y >> 4) != 1)
                {
                    // The step is undone and the direction reversed in the same tick.
                    a.x -= a.vx;
                    a.vx = -a.vx;
                }
                a.left = a.vx < 0;
            }
            if(a.kind < 4)
                a.animate();
            if(!prince.touches(a))
                continue;
            // Water loses the level at once, and the return skips the rest of the tick.
            if(a.kind == 3)
            {
                PrinceGame.playSound(3, 1);
                PrinceSOT.game.finishLevel(false);
                return;
            }
            // After a hit, timer 16 keeps the knockback for the next 5 ticks (15 down to 11). No
            // new hit lands until it reaches 0.
            if(a.kind < 3 && prince.timer == 0)
            {
                PrinceGame.hitCount++;
                PrinceGame.playSound(1, 1);
                prince.vx = a.x > prince.x ? -4 : 4;
                prince.vy = -6;
                prince.timer = 16;
            } else
            if(a.kind == 4 && !shown[a.param])
            {
                // Hints 0-15 only with hints on, and 13-15 only until one has been read
                shown[a.param] = true;
                if(a.param >= 16 || PrinceGame.hintsOn != 0 && (a.param < 13 || !SaveData.messageSeen))
                    showMessage(a.param);
            } else
            if(a.kind == 5)
            {
                // The last level's exit first tells the ending
                if(a.param >= 0 && !shown[a.param])
                {
                    shown[a.param] = true;
                    showMessage(a.param);
                } else
                if(PrinceGame.levelIndex != 7 || PrinceGame.endingShown)
                {
                    // On level index 7 the exit also waits for endingShown, which resetLevel
                    // clears.
                    PrinceSOT.game.finishLevel(true);
                    return;
                }
            }
        }
        // Spikes anywhere along the body's height lose the level.
        if(prince.across(prince.y - 30, prince.y - 1, 4))
        {
            PrinceGame.playSound(3, 1);
            PrinceSOT.game.finishLevel(false);
            return;
        }
        follow();
    }

    static void showMessage(int i)
    {
        PrinceGame.selectedMessage = i;
        PrinceGame.messageLine = 0;
        // The key that walked the prince here must not page the message on
        PrinceGame.resetInput();
    }

    /**
     * Keeps the prince in view, with the camera clamped to the map.
     */
    void follow()
    {
        int l = PrinceGame.levelIndex;
        // The prince sits 120 from the left of the 240 by 320 screen and 176 from its top, unless
        // the map edge is nearer.
        cameraX = Math.max(0, Math.min(actor.x - 120, PrinceGame.mapWidths[l] * PrinceGame.tileWidth - 240));
        cameraY = Math.max(0, Math.min(actor.y - 176, PrinceGame.mapHeights[l] * PrinceGame.tileHeight - 320));
    }

    void draw()
    {
        // SpriteData.draw leaves the clip on its last frame, so the whole screen is opened again
        // first.
        PrinceGame.screenGc.setClip(0, 0, 240, 320);
        for(int i = 0; i < actors.length; i++)
            if(actors[i].alive && actors[i].kind < 4)
                animations[actors[i].action].draw(actors[i].frame, actors[i].x - cameraX, actors[i].y - cameraY, actors[i].left);
    }
}
