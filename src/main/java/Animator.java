/**
 * Plays one animation of a sprite at a screen position. setAnim chooses the animation and how many
 * times it runs, update moves through frames using a timer, and paint draws the current frame.
 * frameTimer collects the frame delta, and each frame lasts the sprite's frame time times
 * timeScale. Construct the Animator with a sprite, then call update and paint on each tick.
 */
final class Animator implements Runnable {
	private int x;
	private int y;
	private int counter;
	private Sprite sprite;
	private int animId;
	private int frame;
	private int frameTimer;
	/**
	 * Zero means the current pass is the last, a positive value counts passes still to come, and a
	 * negative value repeats forever.
	 */
	private int loopsLeft;
	private boolean finished;
	private int blendArg;
	private int tintArg;
	/**
	 * Static, so it scales frame times for every Animator.
	 */
	private static int timeScale = 25;
	private int paletteOverride;
	private static int defaultAnim = -1;
	private static final int MAX_SLOTS = 2;

	Animator() {
		reset();
	}

	Animator(Sprite sprite, int handler, int target) {
		reset();
		this.x = 0;
		this.y = 0;
		this.sprite = sprite;
		// Because defaultAnim is negative, nothing plays until a later setAnim call picks an
		// animation.
		setAnim(Animator.defaultAnim, -1);
	}

	private void reset() {
		this.x = (this.y = 0);
		this.animId = (Animator.defaultAnim);
		this.frame = 0;
		this.sprite = null;
		this.counter = 0;
		this.frameTimer = 0;
		this.loopsLeft = 1;
		this.paletteOverride = -1;
		this.finished = true;
		this.blendArg = -1;
		this.tintArg = -1;
	}

	final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	final void setAnim(int animId, int loops) {
		// Calling this again with the animation that is already running keeps its progress and
		// ignores the new loop count.
		if ((this.finished) || (animId != this.animId)) {
			this.animId = animId;

			if (this.animId >= 0) {
				int to = 0;

				int count = this.animId >= 0 ? this.sprite.getFrameCount(this.animId) : -1;
				while (to > count) {
					to -= count;
				}

				this.frame = to;
				this.frameTimer = 0;
			}
			// With loops 1, loopsLeft is 0 and the animation plays once; with loops 3 it plays
			// three times; with loops 0 or less it repeats forever.
			this.loopsLeft = (loops - 1);
			this.finished = false;
		}
	}

	private int getFrameDuration() {
		if (this.animId >= 0) {
			// For example, a sprite frame time of 4 gives 4 * 25 = 100 time units.
			return this.sprite.getFrameTime(this.animId, this.frame) * Animator.timeScale;
		}
		return 0;
	}

	final boolean isDone() {
		if (this.animId < 0) {
			return true;
		}
		// An endless animation never reports done.
		if (this.loopsLeft < 0) {
			return false;
		}
		return this.finished;
	}

	final void paint() {
		if (this.animId < 0) {
			return;
		}

		if (this.finished) {
			return;
		}

		if (this.blendArg != -1) {
			GameCanvas.beginEffect(11);
			GameCanvas.setEffectParam(11, 1, this.blendArg);
			if (this.tintArg != -1)
				GameCanvas.setEffectParam(11, 2, this.tintArg);
		} else if (this.tintArg != -1) {
			GameCanvas.beginEffect(10);
			GameCanvas.setEffectParam(10, 1, this.tintArg);
		}

		// The old palette is put back after drawing, so later draws of this sprite are not
		// changed.
		if (this.paletteOverride != -1) {
			int lf = this.sprite.getPalette();
			this.sprite.setPalette(this.paletteOverride);
			this.sprite.paintAnimFrame(GameCanvas.graphics, this.animId, this.frame, this.x,
					this.y, 0, 0, 0);
			this.sprite.setPalette(lf);
		} else {
			this.sprite.paintAnimFrame(GameCanvas.graphics, this.animId, this.frame,
					this.x, this.y, 0, 0, 0);
		}

		GameCanvas.endEffect();
	}

	final void update() {
		// The delta is added only after the stepping loop, so this tick's time counts from the
		// next call.
		int tmpDis = GameCanvas.frameDelta;
		if (this.finished)
			return;

		if (this.animId < 0)
			return;

		int frameTime = getFrameDuration();
		if (frameTime == 0) {
			return;
		}

		// With frames of 50, a timer of 120 moves forward two frames and leaves 20.
		while (this.frameTimer >= frameTime) {
			this.frameTimer -= frameTime;
			if (this.frame < this.sprite.getFrameCount(this.animId) - 1)
				this.frame += 1;
			else {
				if (this.loopsLeft == 0) {
					this.finished = true;
					break;
				}

				if (this.loopsLeft > 0) {
					this.loopsLeft -= 1;
				}

				this.frame = 0;
			}

			// A frame with zero duration would never use up the timer, so stepping stops here.
			if ((frameTime = getFrameDuration()) == 0) {
				break;
			}

		}

		this.frameTimer += tmpDis;
	}

	public final void run() {
	}

	static void prepareAll() {
		try {
			for (int i = 0; i < Animator.MAX_SLOTS; i++) {
			}
		} catch (Exception ex) {
		}
	}

	static void prepare(int index) {
	}
}
