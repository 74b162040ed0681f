/**
 * Plays one frame sequence of a Sprite at a set position. start picks the sequence and how many
 * times it plays, advance builds up Game.frameTime in tick and steps frames when tick reaches the
 * frame's duration, and render draws the current step to Game.graphics. A negative sequence means
 * nothing plays.
 */
final class AnimationPlayer implements Runnable
{
	private int frameX;
	private int frameY;
	private int slot;
	private Sprite source;
	private int sequence;
	private int step;
	private int tick;
	private int repeats;
	private boolean finished;
	private static int defaultSpeed = 40;
	private int savedLayer;
	private static int noSequence = -1;
	private static final int loopLimit = 2;
	private static boolean enabled = false;
	
	AnimationPlayer()
	{
		reset();
	}
	
	AnimationPlayer(Sprite source, int n, int n1)
	{
		reset();
		frameX = 0;
		frameY = 0;
		AnimationPlayer.this.source = source;
		start(noSequence, -1);
	}
	
	private void reset()
	{
		frameX = 0;
		frameY = 0;
		sequence = noSequence;
		step = 0;
		source = null;
		slot = 0;
		tick = 0;
		repeats = 1;
		savedLayer = -1;
		finished = true;
	}
	
	final void setPosition(int n, int n1)
	{
		frameX = n;
		frameY = n1;
	}
	
	final void start(int n, int n1)
	{
		// Restarts only when idle or on a new sequence, so repeating start with the running
		// sequence keeps its step and tick.
		if(finished || n != sequence)
		{
			sequence = n;
			int first = 0;
			if(sequence >= 0)
			{
				int frameCount;
				if(sequence >= 0) { frameCount = source.getFrameCount(sequence); } else frameCount = -1;
				while(first > frameCount)
					first -= frameCount;
				step = first;
				tick = 0;
			}
			// n1 = 1 gives repeats 0 and one play; n1 = 3 plays three times; n1 = 0 gives -1,
			// which never counts down, so the sequence loops and isDone stays false.
			repeats = n1 - 1;
			finished = false;
		}
	}
	
	private int currentDuration()
	{
		if(sequence >= 0)
			return source.getFrameDuration(sequence, step) * defaultSpeed;
		else
			return 0;
	}
	
	final boolean isDone()
	{
		if(sequence < 0)
			return true;
		if(repeats < 0)
			return false;
		return finished;
	}

	final void render()
	{
		if(sequence < 0)
			return;
		if(finished)
			return;
		if(savedLayer != -1)
		{
			int prevLayer = source.getPalette();
			source.setPalette(savedLayer);
			source.drawAnimFrame(Game.graphics, sequence, step, frameX, frameY, 0, 0, 0);
			source.setPalette(prevLayer);
			return;
		}
		source.drawAnimFrame(Game.graphics, sequence, step, frameX, frameY, 0, 0, 0);
	}
	
	final void advance()
	{
		int frameTime = Game.frameTime;
		if(finished)
			return;
		if(sequence < 0)
			return;
		int duration;
		if((duration = currentDuration()) == 0)
			return;
		// Several frames can pass in one call: with frames of duration 120, tick 250 steps twice
		// and leaves tick 10.
		while(tick >= duration)
		{
			tick -= duration;
			if(step < source.getFrameCount(sequence) - 1)
				step++;
			else
			{
				if(repeats == 0)
				{
					finished = true;
					break;
				}
				if(repeats > 0)
					repeats--;
				step = 0;
			}
			if((duration = currentDuration()) == 0)
				break;
		}
		tick += frameTime;
	}
	
	public final void run()
	{
	}
	
	static void clearTemps()
	{
		try
		{
			for(int n=0;n<loopLimit;n++)
			{
			}
			boolean flag = Game.errorFlag;
		}
		catch(Exception e)
		{
			return;
		}
	}
}
