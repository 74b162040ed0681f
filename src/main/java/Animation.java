/**
 * Plays one sprite sequence from an AnimationData at a screen position. setMap picks the sequence
 * and loop budget, update advances frames from the game's frame delta, and draw renders the
 * current frame with optional effects. A negative mapIndex means there is nothing to play, so
 * update, draw and isDone treat the animation as idle.
 */
final class Animation implements Runnable {

    public final void run()
    {
    }
    
    Animation(AnimationData spriteMap, int i, int j)
    {
        // reset leaves finished true, so the setMap call below always takes its restart branch: it
        // stores -1 and sets loopsLeft to -2.
        reset();
        posX = 0;
        posY = 0;
        AnimationData source = spriteMap;
        Animation self = this;
        self.map = source;
        self.setMap(NONE, -1);
    }
    
    Animation()
    {
        reset();
    
    }
    
    private void reset()
    {
        posX = 0;
        posY = 0;
        mapIndex = NONE;
        frame = 0;
        map = null;
        counter = 0;
        frameTime = 0;
        loopsLeft = 1;

        altIndex = -1;
        finished = true;
        effectIndex = -1;
        overlayIndex = -1;
    
    }
    
    final void setPosition(int i, int j)
    {
        posX = i;
        posY = j;
    }
    
    final void setMap(int mapIndex, int loops)
    {

        // A repeated call for the sequence that is still running is ignored, so calling setMap
        // every tick does not restart it.
        if(finished || mapIndex != this.mapIndex)
        {

            this.mapIndex = mapIndex;

            int remainingFrames = 0;
            Animation self = this;
            if(this.mapIndex >= 0) {
                Animation owner = self;
                int totalFrames = self.mapIndex < 0 ? -1 : owner.map.getCharIndex(owner.mapIndex);

                // With a non-negative count from getCharIndex this loop does not run, so the
                // sequence restarts at frame 0 with no elapsed time.
                for(; remainingFrames > totalFrames; remainingFrames -= totalFrames);

                self.frame = remainingFrames;
                self.frameTime = 0;

            }

            // loops 1 gives 0, so the sequence ends after one pass, and loops 3 allows two more
            // passes. A loops value of 0 or less gives a negative budget, which update never
            // counts down, so the sequence repeats forever and isDone stays false.
            loopsLeft = loops - 1;
            finished = false;
        }
    }
    
    static void prepare(int i)
    {
        int flag = 1;
        int j = i;
    }

    private int frameTicks()
    {
        // A part value of 3 gives 3 × 40 = 120 ticks for that frame; a result of 0 makes update
        // stop advancing.
        return mapIndex < 0 ? 0 : map.getPartIndex(mapIndex, frame) * frameDuration;
    }

    final boolean isDone()
    {
        if(mapIndex < 0) {
            return true;
        }
        if(loopsLeft < 0) {
            return false;
        } else {
            return finished;
        }
    }

    final void draw()
    {
         if(mapIndex < 0)
            return;
        
        if(finished)
            return;
        
        // Effect 11 takes priority and carries the overlay as its second parameter; effect 10 is
        // used only for an overlay on its own.
        if(effectIndex != -1) {
            Game.enableEffect(11);
            Game.setEffectParam(11, 1, effectIndex);
            if(overlayIndex != -1)
                Game.setEffectParam(11, 2, overlayIndex);

        } else if(overlayIndex != -1) {
            Game.enableEffect(10);
            Game.setEffectParam(10, 1, overlayIndex);
        }
        if(altIndex != -1) {
            // The alternate page is set only for this draw, and the previous page is then
            // restored.
            int savedSlot = map.getPage();
            map.setPage(altIndex);
            map.drawFrameAnchored(Game.screenGraphics, mapIndex, frame, posX, posY, 0, 0, 0);
            map.setPage(savedSlot);
        } else{
            map.drawFrameAnchored(Game.screenGraphics, mapIndex, frame, posX, posY, 0, 0, 0);
        }
        Game.clearEffects();

    
    }


    final void update()
    {
        // The new delta is added only after the catch-up loop, so it is spent on the following
        // update.
        int dt = Game.frameDelta;
        Animation self = this;
        if(finished || self.mapIndex < 0) {
            return;
        }
        int frameTicks;
        if((frameTicks = self.frameTicks()) == 0) {
            return;
        }
        // With 40-tick frames and 90 ticks stored, two frames advance and 10 ticks carry over.
        // Each step rereads the duration because frames may differ.
        while(self.frameTime >= frameTicks) {
            self.frameTime -= frameTicks;
            if(self.frame < self.map.getCharIndex(self.mapIndex) - 1) {
                self.frame++;
            } else {
                // On the last frame, a zero budget stops on that frame. Otherwise the budget
                // shrinks if it is positive and playback wraps to frame 0.
                if(self.loopsLeft == 0) {
                    self.finished = true;
                    break;
                }
                if(self.loopsLeft > 0) {
                    self.loopsLeft--;
                }
                self.frame = 0;
            }
            if((frameTicks = self.frameTicks()) == 0) {
                break;
            }
        }
        self.frameTime += dt;
    
    }
    
    static void probe()
    {
        try{
            for(int i = 0; i < MAX_SLOTS; i++) {
                int slot = i;
            }
            boolean flag = Game.debugMode;
            boolean flag1 = Game.debugMode;        

        }
        catch(Exception _ex) { }
    }

    private int posX;
    private int posY;
    private int counter;
    private AnimationData map;
    private int mapIndex;
    private int frame;
    private int frameTime;
    private int loopsLeft;
    private boolean finished;
    private int overlayIndex;
    private int effectIndex;
    private static int frameDuration = 40;
    private int altIndex;
    
    private static int NONE = -1;
    private static final int MAX_SLOTS = 2;
    private static boolean debugEnabled = false;
    private static boolean musicEnabled = false;

}
