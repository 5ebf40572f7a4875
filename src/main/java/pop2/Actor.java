package pop2;

/**
 * Anything placed in a level: the prince (kind 0), a sandman (1), fire (2), water (3), a message
 * place (4) or the exit (5). x, y is the middle of its feet in map pixels.
 */
public class Actor
{
    // Body heights by kind; every body is 12 pixels wide
    static final int heights[] = {
        30, 30, 16, 16, 16, 32
    };
    int kind;
    int param;
    int x;
    int y;
    int vx;
    int vy;
    boolean left;
    boolean onGround;
    boolean alive = true;
    /**
     * Index into GameConfig.animations, its frame and ticks shown, and how many more times it
     * plays before the prince stands again; 0 loops it.
     */
    int action;
    int frame;
    int tick;
    int loops;
    // Ticks the prince is not hit again after a hit
    int timer;

    Actor(int kind, int x, int y, int param)
    {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.param = param;
        // Prince stands, sandman walks, fire and water flicker
        action = kind == 0 ? 0 : kind + 6;
        vx = kind == 1 ? 2 : 0;
    }

    void setAction(int action, int loops)
    {
        // Setting the same looping action again keeps its frame running; any counted action (loops
        // > 0) restarts it from frame 0.
        if(action != this.action || loops > 0)
        {
            this.action = action;
            frame = 0;
            tick = 0;
        }
        this.loops = loops;
    }

    void animate()
    {
        SpriteData animation = GameConfig.animations[action];
        if(++tick < animation.delay)
            return;
        tick = 0;
        if(++frame >= animation.frameCount)
        {
            frame = 0;
            // Only a counted action counts down; when its last play ends, the prince stands
            // (action 0). With loops 0 the action repeats.
            if(loops > 0 && --loops == 0)
                action = 0;
        }
    }

    boolean touches(Actor actor)
    {
        // Bodies are 12 wide, so middles under 12 apart overlap. The vertical test compares the
        // spans from feet up by height, e.g. a prince at y 272 covers 242 to 272.
        return Math.abs(actor.x - x) < 12 && actor.y - heights[actor.kind] < y && y - heights[kind] < actor.y;
    }

    /**
     * True if any tile of column col from pixel row top to bottom is of the given type.
     */
    static boolean column(int col, int top, int bottom, int type)
    {
        // Rows run from top >> 4 to bottom >> 4, both included.
        for(int row = top >> 4; row <= bottom >> 4; row++)
            if(PrinceGame.tileType(col, row) == type)
                return true;
        return false;
    }

    /**
     * Moves by vx and then vy under gravity: walls and ceilings stop the prince, and he lands on
     * solid tiles and on ledges that he comes down onto from above.
     */
    void move()
    {
        x += vx;
        // The leading side is 6 pixels from the middle.
        int edge = vx > 0 ? x + 6 : x - 6;
        if(vx != 0 && column(edge >> 4, y - heights[kind], y - 1, 3))
            x = vx > 0 ? (edge & ~15) - 7 : (edge & ~15) + 22;
        // Gravity adds 2 a tick, up to a fall speed of 12, which is less than a 16-pixel tile.
        if(vy < 12)
            vy += 2;
        int oldY = y;
        y += vy;
        int top = y & ~15;
        onGround = false;
        // He lands only if his feet were at or above this row's top before the move. One pixel
        // below it, where the down key leaves him, he falls through a ledge.
        if(vy > 0 && oldY <= top && (across(top, top, 3) || across(top, top, 1)))
        {
            y = top;
            vy = 0;
            onGround = true;
        } else
        if(vy < 0 && across(y - heights[kind], y - heights[kind], 3))
        {
            // His head is put at the bottom of the tile it hit. With height 30 and head at 200, y
            // becomes 192 + 16 + 30 = 238.
            y = (y - heights[kind] & ~15) + 16 + heights[kind];
            vy = 0;
        }
    }

    /**
     * True if a tile under either side of the body, from pixel row top to bottom, is of the type.
     */
    boolean across(int top, int bottom, int type)
    {
        return column((x - 6) >> 4, top, bottom, type) || column((x + 6) >> 4, top, bottom, type);
    }
}
