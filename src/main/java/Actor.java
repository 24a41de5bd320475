/*
 * Actor is one live object in a scene: the hero, enemies, breakables, triggers, pickups, hit
 * sparks, hooks, thrown objects and script runners. Each kind is told apart by typeId and by the
 * typeFlags of its sprite. An actor is built by readFrom from a level record or by spawn at run
 * time, and initialize must then set up its type state and start any queued entry action. Each
 * tick, update advances the animation, runs the actor's script and dispatches on typeId to a
 * per-type routine. Those routines choose actions through setAction, which loads animation and
 * motion from actionData and spriteData.seqParams, and most of them finish in applyMovement. The
 * hero, the partner, the skill cooldowns and many GameWorld fields are static and shared by every
 * actor, and scripts step through runScriptCmd and nextScriptStep with callStack holding return
 * points.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
	/**
	 * Queued entry action code, which handleQueuedAction consumes; -1 means nothing is queued.
	 */
	public byte pendingAction = -1;
	/**
	 * Starts at -1 because pendingAction is still -1 when this initializer runs. initialize (for
	 * enemies and the hero) and the enemy stat setup copy the queued entry code here, so that
	 * respawn can queue it again.
	 */
	public byte baseAction = pendingAction;
	public int posX;
	public int posY;
	/**
	 * Floor line in depth. posY is the drawn height position and equals groundY while standing. A
	 * smaller posY means airborne, and landing is detected by posY >= groundY while velZ is
	 * positive.
	 */
	public int groundY;
	public boolean dashingLeft;
	public boolean dashingRight;
	public FrameSprite spriteData;
	/**
	 * Frame to draw instead of the current animation frame. playAnimation sets it back to -1,
	 * which means frameState[0] is drawn.
	 */
	private int frameOverride = -1;
	// [0] frame id, [1] animation, [2] frame index, [3] tick
	private int[] frameState = new int[4];
	private boolean hidden;
	public boolean animationDone;
	public Image[] frameImages;
	private boolean noClip;
	public boolean looping = true;
	public boolean hit;
	public boolean struck;
	public byte hitCount;
	public boolean frameChanged;
	public boolean blinking = false;
	public boolean movingToTarget;
	/**
	 * Slot of the script actor paused on this actor's scripted walk (command 27). update calls
	 * that actor's resumeScript on arrival and then puts this back to -1.
	 */
	private short callerSlot = -1;
	private byte moveAnimation;
	/**
	 * Scripted and AI walks split the remaining distance into distance / speedDivisor steps, so
	 * each tick covers about speedDivisor units. With the default 4 and a distance of 40, the walk
	 * takes 10 steps.
	 */
	public byte speedDivisor = 4;
	private short targetX;
	private short targetY;
	public static Actor player;
	public static Actor partner;
	/**
	 * Actors struck by this one during the current action. applyAction clears the list.
	 * scanTargets stops as soon as it finds the scanning actor already listed, so one action hits
	 * a victim once unless the list is emptied sooner.
	 */
	public ObjectList hitTargets = new ObjectList();
	public Actor owner;
	public Actor target;
	/**
	 * Direction bits combined in moveDirection: 1 and 2 move up or down in depth, 4 and 8 move
	 * left or right.
	 */
	public static byte MOVE_UP = 1;
	public static byte MOVE_DOWN = 2;
	public static byte MOVE_LEFT = 4;
	public static byte MOVE_RIGHT = 8;
	public int typeId;
	/**
	 * Flag bits as the code reads them: 1 faces left, 4 is set on death or removal, 8 stops update
	 * after the frame step and blocks hits, 16 keeps the actor out of hits and drawing, 32 keeps a
	 * trigger enabled after it fires, 64 skips update entirely, and 256 marks aggressive enemies.
	 * An actor built by spawn keeps 68 (4 | 64) until activate clears those bits.
	 */
	public int flags = 68;
	/**
	 * Flags exactly as read from the level record; respawn restores them.
	 */
	public int savedFlags;
	public byte cooldown;
	public short startX;
	public short startY;
	public short startGroundY;
	public byte startAction;
	public short spawnAnimation;
	/**
	 * Index into GameWorld.objects. It is also matched against GameWorld.scriptIds and against the
	 * path actor slot lists.
	 */
	public short slot;
	public int moveDirection;
	/**
	 * Multi-use counter whose meaning depends on the action or type: the stage of a multi-step
	 * action, homing steps left, partner turns left, trigger duration, or a marker that a scripted
	 * walk has started its animation. applyAction resets it.
	 */
	public short actionTimer;
	public short retreatSteps;
	/**
	 * Ticks since the current action or AI state began. update increments it after runScript, and
	 * applyAction and the AI state helpers reset it.
	 */
	public short stateTimer;
	/**
	 * Extra shorts from the level record, with a meaning that depends on type: enemy stats, or
	 * trigger child slots and settings. spawn gives four -1 entries.
	 */
	private short[] params;
	/**
	 * Scratch arrays returned by the box getters. Each call overwrites its array, so a caller must
	 * use one result before asking the same actor for another box of that kind. getBounds and
	 * getFootBounds both write boundsOut.
	 */
	private short[] attackBoxOut = new short[4];
	private short[] bodyBoxOut = new short[4];
	public short[] hitBox = new short[4];
	public short[] hitBoxWorld = new short[4];
	public short[] boundsRel = new short[4];
	public short[] boundsOut = new short[4];
	/**
	 * Motion per tick. velX is horizontal, velY is along depth and moves groundY, and velZ is
	 * vertical, with negative values rising. accelX and accelZ are added to velX and velZ each
	 * tick, and offsetY is an extra depth shift.
	 */
	public int velX;
	public int velY;
	public int velZ;
	public int accelX;
	public int accelZ;
	public int offsetY;
	/**
	 * Action table with 5 bytes per action: the animation (negative when the actor lacks the
	 * action), the hit type read by victims, an attack flag, the reach in tens of units, and a
	 * looping flag.
	 */
	public byte[] actionData;
	public byte action;
	public int cycleCount;
	/**
	 * Next hero attack action, from 3 to 6. It is reset to 3 when a combo ends or when the hero is
	 * struck.
	 */
	public byte comboAction;
	/**
	 * Per-skill first-use markers and current energy costs. Each cost is seeded on first use and
	 * then grows on every use.
	 */
	public boolean firstUse2 = true;
	public int skillCost2 = 0;
	public boolean firstUse1 = true;
	public int skillCost1 = 0;
	public boolean firstUse3 = true;
	public int skillCost3 = 0;
	public boolean firstUse4 = true;
	public int skillCost4 = 0;
	/**
	 * Rows match comboAction 3 to 6 and columns match the animation frame index. Frames past a
	 * row's end keep the previous velX.
	 */
	public static final byte[][] comboStepSpeeds = { { 0, 0, 2, 0, 0, 0 },
			{ 0, 0, 8, 2, 0, 0 }, { 0, 0, 8, 3, 1, 0 },
			{ 0, 0, 8, 2, 0, 0 } };
	public Actor pathCaller;
	public int pathIndex = 0;
	/**
	 * Rows are chosen by GameWorld.heroStyle and columns by hero attack actions 3 to 6.
	 */
	public static final byte[][] comboAnimations = { { 3, 4, 5, 6 },
			{ 3, 4, 22, 6 }, { 3, 4, 22, 23 } };
	/**
	 * Hero action table in the same 5-byte rows as actionData, so row n starts at index n * 5.
	 */
	public static byte[] heroActionTable = { 0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1,
			-1, -1, 1, 3, 0, -1, -1, -1, 4, 0, -1, -1, -1, 5, 1, -1, -1, -1, 6,
			2, -1, -1, -1, 7, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1,
			-1, 10, -1, -1, -1, -1, 11, -1, -1, -1, -1, 12, -1, -1, -1, -1, 13,
			-1, -1, -1, -1, 14, 2, -1, -1, -1, 15, 2, -1, -1, -1, 16, 2, -1, -1,
			-1, 17, 2, -1, -1, -1, 18, 0, -1, -1, -1, 19, 0, -1, -1, -1, 20, 0,
			-1, -1, -1, 21, 0, -1, -1, -1, 22, 1, -1, -1, -1, 23, 2, -1, -1, -1,
			24, 0, -1, -1, -1, 25, 0, -1, -1, -1, 26, -1, -1, -1, -1, 27, -1,
			-1, -1, -1, 29, -1, -1, -1, -1 };
	/**
	 * Shared by every spawner: resetSearchCounters sets the limit, and each spawner adds one to
	 * searchCount per tick.
	 */
	public static int searchLimit = 0;
	public static int searchCount = 0;
	/**
	 * Lifetime counters shared by all hooks and all thrown objects. A new hook or throw restarts
	 * the count for any that are still alive.
	 */
	public static int hookTimer = 0;
	public boolean aggroed = false;
	/**
	 * Set on each hero tick by checkLowHealth. While it is set, applyAction gives the hero's idle
	 * action animation 11.
	 */
	public static boolean lowHealth;
	public static int throwTimer = 0;
	public boolean stuck = false;
	public boolean isMarked = false;
	public byte nextAction = -1;
	public byte aiState;
	public boolean landed = false;
	public short rank = 1;
	public short health = 0;
	public short maxHealth = 1;
	public short energy = 0;
	public short maxEnergy = 1;
	public short strength;
	public short technique;
	public short agility;
	public short charm;
	public short aggroChance = 0;
	public short aggroOffset = 0;
	public short throwDuration = 0;
	public short ammo = 0;
	public short shotDelay = 0;
	public short shotPower = 0;
	/**
	 * Ticks left to draw the enemy health bar. It is set to 127 when the enemy is struck while
	 * stateTimer is 1.
	 */
	public byte healthBarTimer;
	public boolean rapid = false;
	public boolean muted = false;
	public boolean reset = false;
	/**
	 * Hero skill cooldown counters and active flags. They are static, so they outlive a scene's
	 * hero object, and enterStage zeroes the counters.
	 */
	public static short cooldown1;
	public static short cooldown2;
	public static short cooldown3;
	public static short cooldown4;
	public static boolean cooldownActive1;
	public static boolean cooldownActive2;
	public static boolean cooldownActive3;
	public static boolean cooldownActive4;
	public int heroAttack = 0;
	public int skillPoints = 0;
	public int strikeDamage = 0;
	public int heroDefense = 0;
	public int enemyAttack = 0;
	public int enemyDefense = 0;
	public boolean triggered;
	public static Actor chaser;
	/**
	 * scriptIndex picks a script in GameWorld.scripts and scriptPos the command within it.
	 * scriptWaiting pauses execution until a resume. callStack holds {script, position} return
	 * points pushed by command 10.
	 */
	public int scriptIndex = -1;
	public int scriptPos = -1;
	public boolean scriptRunning = false;
	public boolean scriptWaiting;
	public Stack callStack = new Stack();
	public short loopCount;
	public boolean inRange;
	public boolean busy;
	/**
	 * Equipped items, indexed by item category.
	 */
	public UnitData[] equipment = new UnitData[6];
	public ObjectList inventory;

	/**
	 * Loads this type's sprite set and maps each of its image ids to the shared image in
	 * GameWorld.frameImages, so frameImages[j] matches the sprite's image j.
	 */
	private void loadFrames(int type) {
		GameWorld.loadSprite(type);
		FrameSprite framesprite = GameWorld.frames[type];
		this.frameImages = new Image[framesprite.imageIds.length];

		for (int j = 0; j < framesprite.imageIds.length; j++) {
			this.frameImages[j] = GameWorld.frameImages[framesprite.imageIds[j]];
		}
	}

	/**
	 * Reads one level record in this order: a skipped short, the type, the spawn animation, the
	 * flags, a depth byte, a parameter byte count, x, y, four bounds shorts and then the
	 * parameters. initialize must run afterwards to set up the type state.
	 */
	public final void readFrom(DataInputStream levelStream, short slotIndex)
			throws Exception {
		this.action = 0;
		this.slot = slotIndex;
		levelStream.readShort();
		this.typeId = levelStream.readUnsignedByte();
		// Type 7 is the hero slot; the hero type chosen for the game replaces it.
		if (this.typeId == 7 && GameWorld.heroType != this.typeId) {
			this.typeId = (short) GameWorld.heroType;
		}
		this.spriteData = GameWorld.loadSprite(this.typeId);
		this.loadFrames(this.typeId);
		this.spawnAnimation = (short) levelStream.readUnsignedByte();
		this.flags = levelStream.readInt();
		this.savedFlags = this.flags;
		if ((this.flags & 256) != 0)
			GameWorld.aggroList.add(this);
		byte saveZ = levelStream.readByte();
		// The count byte holds a number of bytes, so halving it gives the number of shorts; a
		// count of 20 gives 10 parameters.
		int paramCount = levelStream.readByte() >> 1;

		this.startX = levelStream.readShort();
		this.posX = this.startX;
		this.startY = levelStream.readShort();
		this.posY = this.startY;
		// A depth byte of 10 puts the floor line at the start y. Any other value places the floor
		// at depth × 10, so 3 gives a groundY of 30.
		if (saveZ == 10) {
			this.startGroundY = this.startY;
			this.groundY = this.posY;
		} else {
			this.groundY = saveZ * 10;
			this.startGroundY = (short) this.groundY;
		}

		// Four bounds shorts per slot are stored in GameWorld.actorBounds at slotIndex × 4, and
		// copied into boundsRel.
		GameWorld.actorBounds[slotIndex * 4] = levelStream.readShort();
		GameWorld.actorBounds[slotIndex * 4 + 1] = levelStream.readShort();
		GameWorld.actorBounds[slotIndex * 4 + 2] = levelStream.readShort();
		GameWorld.actorBounds[slotIndex * 4 + 3] = levelStream.readShort();

		this.params = new short[paramCount];
		for (int x = 0; x < paramCount; x++) {
			this.params[x] = levelStream.readShort();
		}
		System.arraycopy(GameWorld.actorBounds, slotIndex << 2, boundsRel, 0, 4);

		this.playAnimation(this.spawnAnimation, true, true);
		// Sprites with typeFlags bit 2 take part in solid collision in applyMovement, using this
		// small fixed hit box.
		if ((this.spriteData.typeFlags & 2) != 0) {
			this.hitBox[0] = 0;
			this.hitBox[1] = 0;
			this.hitBox[2] = 1;
			this.hitBox[3] = 1;
		}
		// action was set to 0 at the top and nothing here changes it, so startAction records 0.
		// respawn uses it for non-enemy types.
		startAction = action;
	}

	/**
	 * Builds an actor at run time without a level record and returns it for chaining. The four -1
	 * params make getChild return null and send enemy drops to the baseAction rule. They also skip
	 * the stat branch in initialize, which needs ten params.
	 */
	public final Actor spawn(int slotId, int type, int animation) {
		this.slot = (short) slotId;
		this.typeId = type;
		this.spriteData = GameWorld.loadSprite(type);
		this.loadFrames(type);

		this.params = new short[] { -1, -1, -1, -1 };
		boundsRel = new short[] { -1, -1, -1, -1 };

		this.playAnimation(animation, true, true);
		if ((this.spriteData.typeFlags & 2) != 0) {
			this.hitBox[0] = 0;
			this.hitBox[1] = 0;
			this.hitBox[2] = 1;
			this.hitBox[3] = 1;
		}
		this.action = 0;
		return this;
	}

	/**
	 * True when any bit of mask is set, so a multi-bit mask such as 80 matches either 16 or 64.
	 */
	public final boolean hasFlag(int mask) {
		if ((this.flags & mask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public final void setFlag(int mask, boolean enabled) {
		if (enabled) {
			flags |= mask;
		} else {
			flags &= ~mask;
		}
		// Bits 16 and 64 affect drawing, so changing either rebuilds GameWorld's visible list.
		// Masks such as 84 or 92 include them.
		if ((mask & 0x10) != 0 || (mask & 0x40) != 0) {
			GameWorld.rebuildVisibleList();
		}
	}

	private int getActionValue(int row, int column) {
		return this.actionData[row * 5 + column];
	}

	/**
	 * Returns left or right plus up or down toward actor. Equal positions count as left and up.
	 */
	private byte directionTo(Actor actor) {
		byte direction = 0;
		if (this.posX >= actor.posX) {
			direction |= MOVE_LEFT;
		} else if (this.posX < actor.posX) {
			direction |= MOVE_RIGHT;
		}
		if (this.groundY >= actor.groundY) {
			direction |= MOVE_UP;
		} else if (this.groundY < actor.groundY) {
			direction |= MOVE_DOWN;
		}
		return direction;
	}

	/**
	 * Sets up the hero as it enters a stage. A fresh game gives base stats and a new inventory. A
	 * scene or level change copies stats from the previous hero object, and a continued game loads
	 * GameWorld's saved values. At the end the transition flags and spawn point are cleared, so
	 * the next entry counts as fresh unless they are set again.
	 */
	private void enterStage() {
		cooldown1 = 0;
		cooldown2 = 0;
		cooldown3 = 0;
		cooldown4 = 0;
		comboAction = 3;
		setAction(0);
		hitBox[0] = -1;
		hitBox[1] = -1;
		hitBox[2] = 1;
		hitBox[3] = 1;

		GameWorld.comboCount = 0;
		GameWorld.comboHit = false;
		// aggroChance comes from the hero's second parameter and is read by rollAggro on enemies
		// the hero strikes.
		aggroChance = params[1];
		if (!GameWorld.levelChange && !GameWorld.sceneChange && !GameWorld.getGame().continuingGame) {
			player = this;
			rank = 1;
			health = 500;
			maxHealth = health;
			energy = 500;
			maxEnergy = health;
			heroAttack = 35;
			heroDefense = 30;
			skillPoints = 0;
			equipment = new UnitData[6];
			inventory = new ObjectList();
			GameWorld.savedInventory = inventory;
			GameWorld.savedEquipment = equipment;
			refillHealth();
		} else {
			if (GameWorld.spawnX != -1) {
				posX = GameWorld.spawnX;
				groundY = GameWorld.spawnY;
				posY = groundY;
			}
			if (GameWorld.getGame().continuingGame) {
				System.out.println("Game.getInstance().isLoadGame");
				rank = GameWorld.savedRank;
				health = GameWorld.savedHealth;
				energy = GameWorld.savedEnergy;
				maxEnergy = GameWorld.savedMaxEnergy;
				maxHealth = GameWorld.savedMaxHealth;
				inventory = GameWorld.savedInventory;
				equipment = GameWorld.savedEquipment;
				strength = GameWorld.savedStrength;
				technique = GameWorld.savedTechnique;
				agility = GameWorld.savedAgility;
				charm = GameWorld.savedCharm;

				heroAttack = GameWorld.savedHeroAttack;
				skillPoints = GameWorld.savedSkillPoints;
				heroDefense = GameWorld.savedHeroDefense;
			} else {
				// player still refers to the previous scene's hero at this point; it is reassigned
				// to this only at the end of this branch.
				rank = player.rank;
				health = player.health;
				energy = player.energy;
				strength = player.strength;
				technique = player.technique;
				agility = player.agility;
				charm = player.charm;

				heroAttack = player.heroAttack;
				skillPoints = player.skillPoints;
				heroDefense = player.heroDefense;

				maxEnergy = player.maxEnergy;
				maxHealth = player.maxHealth;
				inventory = GameWorld.savedInventory;
				equipment = GameWorld.savedEquipment;
				// A partner from the previous scene is spawned again beside the hero and keeps the
				// turns it had left.
				if (partner != null) {
					Actor newPartner = GameWorld.spawnObject(partner.typeId, getAnimation(), this);
					newPartner.activate();
					newPartner.copyPosFrom(this);
					newPartner.actionTimer = partner.actionTimer;
					partner = null;
					partner = newPartner;
				}
			}
			setFlag(1, GameWorld.heroFacingLeft);

			if (GameWorld.getGame().continuingGame) {
				refillEnergy();
				refillHealth();
			}
			// Entering a new level also clears the best combo and refills health and energy.
			if (GameWorld.levelChange) {
				GameWorld.maxCombo = 0;
				refillHealth();
				refillEnergy();
			}
			player = this;
		}
		GameWorld.sceneChange = false;
		GameWorld.levelChange = false;
		GameWorld.spawnX = -1;
		GameWorld.spawnY = -1;
	}

	/**
	 * Turns held, released and pressed keys into hero motion, item use, skills and attacks. Left
	 * and right exclude each other, as do up and down. A partner copies the walk animation and the
	 * hero's facing.
	 */
	private void handleInput() {
		if (GameWorld.inputLocked) {
			return;
		}
		if (GameWorld.isKeyHeld(1)) {
			moveDirection &= ~MOVE_RIGHT;
			moveDirection |= MOVE_LEFT;
			this.setFlag(1, true);
			// applyMotion(1) reloads the walk motion on each held tick; with MOVE_LEFT set, its
			// velX becomes negative.
			applyMotion(1);
			playAnimation(1, false, true);
			if (partner != null) {
				partner.playAnimation(1, false, true);
				partner.setFlag(1, player.hasFlag(1));
			}
		} else if (GameWorld.isKeyHeld(2)) {
			moveDirection &= ~MOVE_LEFT;
			moveDirection |= MOVE_RIGHT;
			this.setFlag(1, false);
			playAnimation(1, false, true);
			if (partner != null) {
				partner.playAnimation(1, false, true);
				partner.setFlag(1, player.hasFlag(1));
			}
			applyMotion(1);
		}
		if (GameWorld.isKeyHeld(4)) {
			moveDirection &= ~MOVE_DOWN;
			moveDirection |= MOVE_UP;
			applyMotion(2);
			playAnimation(1, false, true);
			if (partner != null) {
				partner.playAnimation(1, false, true);
				partner.setFlag(1, player.hasFlag(1));
			}
		} else if (GameWorld.isKeyHeld(8)) {
			moveDirection &= ~MOVE_UP;
			moveDirection |= MOVE_DOWN;
			applyMotion(2);
			if (partner != null) {
				partner.playAnimation(1, false, true);
				partner.setFlag(1, player.hasFlag(1));
			}
			playAnimation(1, false, true);
		}
		// Releasing a key stops its axis. The hero returns to idle only when the other axis has no
		// velocity either.
		if (GameWorld.isKeyReleased(4)) {
			moveDirection &= ~MOVE_UP;
			velY = 0;
			if (velX == 0) {
				moveDirection = 0;
				applyAction(0, true);
			}
		}
		if (GameWorld.isKeyReleased(8)) {
			moveDirection &= ~MOVE_DOWN;
			velY = 0;
			if (velX == 0) {
				moveDirection = 0;
				applyAction(0, true);
			}
		}
		if (GameWorld.isKeyReleased(1)) {
			moveDirection &= ~MOVE_LEFT;
			velX = 0;
			if (velY == 0) {
				moveDirection = 0;
				applyAction(0, true);
			}
		}
		if (GameWorld.isKeyReleased(2)) {
			moveDirection &= ~MOVE_RIGHT;
			velX = 0;
			if (velY == 0) {
				moveDirection = 0;
				applyAction(0, true);
			}
		}
		// The two item keys use equipment slots 3 and 4 through useItem.
		if (GameWorld.isKeyPressed(0x80000)) {
			if (this.equipment[3] != null) {
				useItem(this.equipment[3]);
			}
		}
		if (GameWorld.isKeyPressed(0x100000)) {
			if (this.equipment[4] != null) {
				useItem(this.equipment[4]);
			}
		}
		// Because these checks form an else-if chain, one tick starts at most one of them, in this
		// order: 0x2000, then 0x8000, then 0x4000, then the attack key.
		if (GameWorld.isKeyPressed(0x2000)) {
			// A skill can be used again when its cooldown is a multiple of 10, when it is
			// inactive, or in rapid mode. Cooldowns reset to inactive after 100 ticks in
			// updatePlayer.
			if (cooldown2 % 10 == 0 || !cooldownActive2 || rapid) {
				if (energy > 0) {
					cooldownActive2 = true;
					cooldown2 = 0;
					if (firstUse2) {
						skillCost2 = 100;
						firstUse2 = false;
					}
					// The skill cost grows on each use: cost += (technique/10) * cost * 2/5, using
					// integer division. With technique 20 and cost 100, the next cost is 100 +
					// 2*100*2/5 = 180. With technique under 10, the cost does not grow.
					skillCost2 = skillCost2 + technique / 10 * skillCost2 * 2 / 5;
					if (!muted) {
						drainEnergy(skillCost2);
					}
					// The quake skill's action is 14 plus its level. The other two skills use 18
					// and 22 plus the kick-and-headbutt level.
					setAction(GameWorld.quakeSkillLevel + 14);
				}
			}
		} else if (GameWorld.isKeyPressed(0x8000)) {
			if (cooldown4 % 10 == 0 || !cooldownActive4 || rapid) {
				if (energy > 0) {
					cooldownActive4 = true;
					cooldown4 = 0;
					if (firstUse4) {
						skillCost4 = 70;
						firstUse4 = false;
					}
					skillCost4 = skillCost4 + technique / 10 * skillCost4 * 2
							/ 5;
					if (!muted) {
						drainEnergy(skillCost4);
					}
					setAction(GameWorld.kickAndHeadbuttLevel + 18);
				}
			}
		} else if (GameWorld.isKeyPressed(0x4000)) {
			if (cooldown3 % 10 == 0 || !cooldownActive3 || rapid) {
				if (energy > 0) {
					cooldownActive3 = true;
					cooldown3 = 0;
					if (firstUse3) {
						skillCost3 = 80;
						firstUse3 = false;
					}
					skillCost3 = skillCost3 + technique / 10 * skillCost3 * 2
							/ 5;
					if (!muted) {
						drainEnergy(skillCost3);
					}

					setAction(GameWorld.kickAndHeadbuttLevel + 22);
				}
			}
		} else if (GameWorld.isKeyPressed(0x10)) {
			// With a partner the attack is the joint attack (action 28), which uses up one of the
			// partner's turns.
			if (partner != null && partner.actionTimer > 0) {
				setAction(28);
			} else {
				setAction(comboAction);
			}
		} else if (GameWorld.isKeyHeld(0x10)) {
			// While attack is held, the hero looks for a resting type 17 pickup under its position
			// whose animation is not 3, 4 or 5.
			boolean touchingPickup = false;
			for (int i = 0; i < GameWorld.actorCount; i++) {
				Actor actor;
				if ((actor = GameWorld.activeActors[i]) != this && actor.getAnimation() != 3
						&& actor.getAnimation() != 4 && actor.getAnimation() != 5
						&& containsPoint(posX, posY, actor.getBounds())
						&& actor.action == 2 && actor.typeId == 17) {
					touchingPickup = true;
					break;
				}
			}
			if (touchingPickup) {
				setAction(27);
			}
			setAction(comboAction);
		}
		// The power-up key is also checked on every input tick, outside the chain above.
		tryPowerUp();
	}

	/**
	 * Power-up skill on key 0x1000, gated like the others by its cooldown and by energy. Energy is
	 * drained first. Then a free use is spent if any remain; otherwise the hero pays 10 health,
	 * which requires more than 1 health.
	 */
	private void tryPowerUp() {
		if (GameWorld.inputLocked) {
			return;
		}
		if (GameWorld.isKeyPressed(0x1000)) {
			if (cooldown1 % 10 == 0 || !cooldownActive1 || rapid) {
				if (energy > 0) {
					cooldownActive1 = true;
					cooldown1 = 0;
					if (firstUse1) {
						skillCost1 = 60;
						firstUse1 = false;
					}
					skillCost1 = skillCost1 + technique / 10 * skillCost1 * 2
							/ 5;
					if (!muted) {
						drainEnergy(skillCost1);
					}
					if (GameWorld.freeComboSkillUses > 0) {
						setAction(24 + GameWorld.comboSkillLevel);
						GameWorld.freeComboSkillUses--;
					} else if (health > 1) {
						setAction(24 + GameWorld.comboSkillLevel);
						damage(10);
					}
				}
			}
		}
	}

	/**
	 * True when this actor has struck something since its last action change.
	 */
	private boolean hasCarried() {
		if (hitTargets.size > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Hero tick. In order, it ticks the skill cooldowns, pauses while a path plays, checks for
	 * incoming hits, tracks combos, reacts to being struck, runs the per-action logic and finally
	 * moves.
	 */
	private void updatePlayer() {
		if (reset) {
			obtainItem(20, 1, false);
			obtainItem(21, 1, false);
			obtainItem(22, 1, false);
			reset = false;
		}
		// An active cooldown counts up each tick and goes inactive once it passes 100. A reuse is
		// allowed when the count is a multiple of 10, so a skill used now can be used again 10
		// ticks later, then at 20, and so on.
		if (cooldownActive1) {
			cooldown1++;
		}
		if (cooldownActive2) {
			cooldown2++;
		}
		if (cooldownActive3) {
			cooldown3++;
		}
		if (cooldownActive4) {
			cooldown4++;
		}
		if (cooldown1 > 100) {
			cooldown1 = 0;
			cooldownActive1 = false;
		}
		if (cooldown2 > 100) {
			cooldown2 = 0;
			cooldownActive2 = false;
		}
		if (cooldown3 > 100) {
			cooldown3 = 0;
			cooldownActive3 = false;
		}
		if (cooldown4 > 100) {
			cooldown4 = 0;
			cooldownActive4 = false;
		}
		// During path playback the hero is moved by updateCutscene, so nothing below runs.
		if (GameWorld.pathPlaying) {
			return;
		}
		scanTargets();
		checkLowHealth();
		// While hits land, the combo timer is held at zero. When nothing is being hit, the swing
		// sound plays on the first tick of any action whose hit-type column is set.
		if (hasCarried()) {
			GameWorld.comboTimer = 0;
			GameWorld.comboActive = true;
		} else {
			if (actionData[action * 5 + 1] != -1 && stateTimer == 1) {
				GameWorld.playOnce(4);
			}
			if (this.animationDone) {
				comboAction = 3;
			}
		}
		// comboHit is raised by takeHit and by the power-up strikes. Each raise counts one combo
		// hit and updates the best run.
		if (GameWorld.comboHit) {
			GameWorld.comboHit = false;
			GameWorld.comboCount++;
			GameWorld.getGame().comboActor.setAnimation(2, true);
			if (GameWorld.comboCount > GameWorld.maxCombo) {
				GameWorld.maxCombo = GameWorld.comboCount;
			}
		}
		// A combo lapses 20 ticks after the last hit, because the timer is held at zero only while
		// hitting.
		if (GameWorld.comboActive) {
			GameWorld.comboTimer++;
			if (GameWorld.comboTimer > 20) {
				GameWorld.comboCount = 0;
				GameWorld.comboActive = false;
				GameWorld.comboTimer = 0;
				comboAction = 3;
			}
		}
		// Reacts once to a hit recorded by scanTargets, and ignores hits from objects this hero
		// owns. The attacker's hit type picks the reaction: type 1 gives a stagger in action 8 and
		// other types give action 7. Hit type 2, a hero already falling or lying, or an airborne
		// hero is launched into action 9.
		if (struck) {
			if (target.owner != this) {
				comboAction = 3;
				if (target.actionData != null) {
					byte hitType = target.actionData[target.action * 5 + 1];
					moveDirection = target.hasFlag(1) ? MOVE_RIGHT
							: MOVE_LEFT;
					this.setFlag(1, !target.hasFlag(1));
					boolean knockedDown = action == 9 || action == 10 || posY != groundY;
					if (!knockedDown && hitType != 2) {
						if (hitType == 1) {
							setAction(8);
						} else {
							setAction(7);
						}
					} else {
						setAction(9);
					}
				} else {
					setAction(9);
				}
				GameWorld.comboCount = 0;
				// Damage is applied after the reaction is chosen. If the damage kills the hero,
				// flag 4 forces the launch action.
				dealDamage(target, this);
				stateTimer = 0;
				actionTimer = 0;
				checkDeath();
				if (this.hasFlag(4)) {
					setAction(9);
				}
			}
			struck = false;
			target = null;
		}
		// Animation 26 outside action 26 drops the hero from the top of the view; action 26 then
		// lands it.
		if (getAnimation() == 26 && action != 26) {
			posY = GameWorld.cameraY;
			setAction(26);
		}
		// cooldown is the window in which scanTargets registers no hits on this actor.
		if (cooldown > 0) {
			cooldown--;
		}
		// Idle clears horizontal and vertical speed before reading input, so the hero stops unless
		// a key moves it this tick.
		if (action == 0) {
			velZ = 0;
			velX = 0;
			handleInput();
		}
		switch (action) {
		case 0:
			break;

		case 1:
		case 2:
			handleInput();
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			// comboStepSpeeds rows give forward x-speed per frame of combo step comboAction 3 to 6.
			// The speed is mirrored when facing left.
			if (getFrameIndex() < comboStepSpeeds[comboAction - 3].length) {
				velX = comboStepSpeeds[comboAction - 3][getFrameIndex()];
				if (hasFlag(1)) {
					velX = -velX;
				}
			}
			// The power-up can cancel any combo step. While a combo is live, finishing a step
			// advances comboAction through 3, 4, 5, 6 and back to 3; without a live combo the step
			// simply ends in idle.
			tryPowerUp();
			if (GameWorld.comboActive) {
				if (animationDone) {
					if (comboAction + 1 > 6) {
						comboAction = 3;
					} else {
						comboAction++;
					}
					setAction(0);
					handleInput();
				}
			} else if (animationDone) {
				setAction(0);
				handleInput();
			}
			break;

		case 7:
		case 8:
			if (this.animationDone) {
				setAction(0);
			}
			break;

		// Launched: once the hero falls back onto the floor, action 10 takes over.
		case 9:
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				setAction(10);
			}
			break;

		// Second landing: a dead hero goes to action 13, which ends the level when its animation
		// finishes; otherwise action 12 gets the hero up.
		case 10:
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				if (hasFlag(4)) {
					setAction(13);
				} else {
					setAction(12);
				}
				GameWorld.playOnce(7);
			}
			break;

		// After action 11 ends with the hero alive, 10 ticks of cooldown follow.
		case 11:
			hitCount = 0;
			if (this.animationDone) {
				if (hasFlag(4)) {
					setAction(13);
				} else {
					cooldown = 10;
					setAction(12);
				}
			}
			break;

		// Getting up grants 4 ticks of cooldown.
		case 12:
			if (animationDone) {
				setAction(0);
				cooldown = 4;
			}
			break;

		case 13:
			if (animationDone) {
				GameWorld.getGame().levelOver = true;
			}
			break;

		case 14:
		case 15:
		case 16:
		case 17:
			hitTargets.clear();
			// Skill strikes add 3 + technique × 3 damage, so technique 5 adds 18. hitTargets is
			// emptied every tick, so a victim can be struck again on later ticks.
			strikeDamage = 3 + technique * 3;
			if (getFrameIndex() == 0) {
				GameWorld.playOnce(6);
			}
			// Frame 9 of these actions shakes the screen vertically.
			if (getFrameIndex() == 9) {
				GameWorld.startShake(3, GameWorld.verticalShakeRow);
			}
			if (action == 14) {
				if (hitTargets.size > 0 && !busy) {
					busy = true;
					stateTimer = 0;
				}
				if (busy && stateTimer > 0 && stateTimer % 3 == 0) {
					busy = false;
					hitTargets.clear();
				}

				if (animationDone) {
					busy = false;
					setAction(0);
				}
			}
			break;

		case 18:
		case 19:
		case 20:
		case 21: {
			hitTargets.clear();
			strikeDamage = 3 + technique * 3;
			if (getFrameIndex() == 3) {
				GameWorld.playOnce(11);
			}
			player.velX = 0;
			if (hitTargets.size > 0 && !busy) {
				busy = true;
				stateTimer = 1;
			}
			// boxBottom and the loop below only feed the debug print. hitTargets is already cleared
			// at the top of this case, so the loop body does not run.
			short boxBottom = attackBox(hasFlag(1))[3];
			if (busy) {
				player.velX = 0;
				if (stateTimer % 2 == 0) {
					busy = false;
					for (int i = 0; i < hitTargets.size; i++) {
						Actor carriedActor = (Actor) hitTargets.get(i);
						if (carriedActor.health > 0
								&& (carriedActor.spriteData.typeFlags & 4) != 0) {
							System.out.println((new StringBuffer())
									.append(player.posY).append(" offx ")
									.append(boxBottom).append(",").append(busy)
									.toString());
						}
					}

					hitTargets.clear();
				}
			}
			if (animationDone) {
				busy = false;
				setAction(0);
			}
			break;
		}

		case 22:
			hitTargets.clear();
			strikeDamage = 3 + technique * 3;
			if (animationDone) {
				busy = false;
				setAction(23);
			}
			break;

		case 23:
			hitTargets.clear();
			strikeDamage = 3 + technique * 3;
			if (animationDone) {
				busy = false;
				setAction(0);
			}
			break;

		case 24:
		case 25:
			hitTargets.clear();
			strikeDamage = 3 + technique * 3;
			if (getFrameIndex() == 0) {
				GameWorld.playOnce(6);
			}
			// The shake fires three frames before the sequence ends.
			if (frameState[2] == spriteData.seqLengths[frameState[1]] - 3) {
				GameWorld.startShake(3, GameWorld.verticalShakeRow);
			}
			// Power-up strikes bypass scanTargets. Every living enemy whose position lies in this
			// hero's attack box is struck directly, pushed with the hero's velX and put in
			// GameWorld.activeList.
			for (int i = 0; i < GameWorld.actorCount; i++) {
				Actor victim = GameWorld.activeActors[i];
				if (victim != this && victim.health > 0 && !hasFlag(8)
						&& (victim.spriteData.typeFlags & 4) != 0
						&& containsPoint(victim.posX, victim.posY, attackBox(hasFlag(1)))) {
					victim.struck = true;
					victim.target = this;
					victim.velX = velX;
					// Victims are knocked down only on the final frame. Earlier frames register
					// the hit without launching them.
					if (getFrameIndex() >= getFrameCount() - 1) {
						victim.setAction(9);
					}
					hitTargets.add(victim);
					GameWorld.comboHit = true;
					hit = true;
					if (GameWorld.activeList.indexOf(victim) == -1) {
						GameWorld.activeList.add(victim);
					}
				}
			}

			if (animationDone) {
				cooldown = 6;
				setAction(0);
			}
			break;

		case 26:
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				setAction(0);
			}
			break;

		// Joint attack. When it is chosen from idle, stateTimer is still 0 in the same tick, so
		// the partner loses one turn. At zero turns the partner is launched upward and the hero no
		// longer has a partner.
		case 28:
			if (stateTimer == 0) {
				partner.actionTimer--;
				if (partner.actionTimer <= 0) {
					partner.stateTimer = 0;
					partner.velX = 0;
					partner.velZ = -12;
					partner.accelZ = 4;
					partner = null;
				}
			} else if (animationDone) {
				setAction(0);
			}
			break;

		default:
			if (animationDone) {
				posY = groundY;
				setAction(0);
			}
			break;
		}
		applyMovement();
	}

	/**
	 * Reads params[index] as an object slot; a negative value means no child. index must lie
	 * within params.
	 */
	public final Actor getChild(int index) {
		short objectSlot = params[index];
		if (objectSlot >= 0) {
			return GameWorld.objects[objectSlot];
		} else {
			return null;
		}
	}

	/**
	 * Starts path playback with this actor as the one the view follows, and remembers scriptOwner
	 * so that the path's end can resume its script. It selects the path group listing this actor's
	 * slot, and it resets pathIndex and motion on every path actor of every group.
	 */
	private void bindTo(Actor scriptOwner, Actor cameraTarget) {
		pathCaller = scriptOwner;
		setFlag(8, false);
		GameWorld.followTarget = this;
		GameWorld.pathPlaying = true;
		GameWorld.pathPaused = false;
		GameWorld.pathSkipping = false;
		GameWorld.pathFrame = 0;
		if (cameraTarget != null) {
			GameWorld.setCameraTarget(cameraTarget, true);
		}
		for (int group = 0; group < GameWorld.pathGroupCount; group++) {
			for (int j = 0; j < GameWorld.pathActorCounts[group]; j++) {
				if (GameWorld.pathActorSlots[group][j] == slot && GameWorld.pathGroup != group) {
					GameWorld.pathGroup = group;
				}
				accelZ = 0;
				velZ = 0;
				velY = 0;
				velX = 0;

				Actor pathActor;
				(pathActor = GameWorld.getObject(GameWorld.pathActorSlots[group][j])).pathIndex = 0;
				pathActor.accelZ = 0;
				pathActor.velZ = 0;
				pathActor.velY = 0;
				pathActor.velX = 0;
			}

		}

	}

	/**
	 * Per-tick driver for path playback on the type 1 actor. A skip request plays all remaining
	 * frames in one tick. When the last frame is reached, this actor is disabled again, the
	 * playback state is cleared and the calling script continues.
	 */
	private void updateCutscene() {
		if (GameWorld.pathPaused) {
			return;
		}
		if (GameWorld.pathSkipping) {
			while (GameWorld.pathFrame < GameWorld.pathLengths[GameWorld.pathGroup]) {
				applyPath(GameWorld.pathFrame);
				GameWorld.pathFrame++;
			}

			GameWorld.setCameraTarget(this, true);
			GameWorld.cameraDirty = true;
		} else {
			applyPath(GameWorld.pathFrame);
			GameWorld.pathFrame++;
		}
		if (GameWorld.pathFrame >= GameWorld.pathLengths[GameWorld.pathGroup]) {
			setFlag(8, true);
			GameWorld.pathPlaying = false;
			GameWorld.pathSkipping = false;
			GameWorld.followTarget = null;
			velY = 0;
			velX = 0;
			// This hands control back to the script that started the path; pathCaller is cleared
			// after that call.
			pathCaller.nextScriptStep();
			pathCaller = null;
		}
		// Key 64 requests a skip, which takes effect on the next tick.
		if (GameWorld.isKeyPressed(64)) {
			GameWorld.pathSkipping = true;
		}
	}

	/**
	 * Places every actor of the current path group for one frame. Each actor's pathIndex stays at
	 * its current keyframe between calls, so playback frames must come in increasing order.
	 */
	private void applyPath(int frame) {
		for (int j = 0; j < GameWorld.pathActorCounts[GameWorld.pathGroup]; j++) {
			Actor pathActor;
			if ((pathActor = GameWorld.getObject(GameWorld.pathActorSlots[GameWorld.pathGroup][j])) != null) {
				byte records[];
				// Each path record is 10 bytes: the frame as a short at 0, the sprite frame as a
				// short at 2, x as a short at 5, y as a short at 7, and flag bits at 9. The value
				// recordCount is the number of records.
				int recordCount = (records = GameWorld.pathKeyframes[GameWorld.pathGroup][j]).length / 10;
				while (true) {
					int recordStart = pathActor.pathIndex * 10;
					// This loop walks pathIndex forward until the record that fits this frame is
					// found. On an exact keyframe match the pose is set directly; between
					// keyframes the actor is stepped toward the next record. Before its first
					// keyframe the actor is left as it is.
					if (frame == GameWorld.readShortAt(records, recordStart + 0)) {
						byte recordFlags = GameWorld.readByteAt(records, recordStart + 9);
						pathActor.setFlag(1, (recordFlags & 1) != 0);
						pathActor.setFlag(16, (recordFlags & 2) != 0);
						pathActor.playAnimation(GameWorld.readShortAt(records, recordStart + 2), true, true);
						pathActor.posX = GameWorld.readShortAt(records, recordStart + 5);
						pathActor.posY = GameWorld.readShortAt(records, recordStart + 7);
						pathActor.groundY = pathActor.posY;
						if (pathActor == this && frame == 0) {
							GameWorld.setCameraTarget(GameWorld.cameraTarget, true);
							GameWorld.cameraDirty = true;
						}
					} else if (frame <= GameWorld.readShortAt(records, (records.length - 10) + 0)
							&& (frame <= GameWorld.readShortAt(records, recordStart + 0)
									|| frame >= GameWorld.readShortAt(records, (recordStart + 0) + 10))) {
						// At or past the next keyframe's frame, pathIndex moves on and the next
						// record is tried; before the current record, the actor is left alone.
						if (frame >= GameWorld.readShortAt(records, (recordStart + 0) + 10)) {
							pathActor.pathIndex++;
							continue;
						}
						break;
					}
					if (pathActor.pathIndex < recordCount - 1) {
						// step toward the next keyframe in fixed point
						short nextX = GameWorld.readShortAt(records, (recordStart + 5) + 10);
						short nextY = GameWorld.readShortAt(records, (recordStart + 7) + 10);
						int frameGap = GameWorld.readShortAt(records, (recordStart + 0) + 10)
								- GameWorld.readShortAt(records, recordStart + 0);
						short recordX = GameWorld.readShortAt(records, recordStart + 5);
						short recordY = GameWorld.readShortAt(records, recordStart + 7);
						// Fixed-point step per frame: going from x 100 at frame 0 to x 150 at
						// frame 10 gives 50 / 10, a step of 5 per frame, added to the current
						// position.
						int stepX = MathUtil.divide(MathUtil.toFixed(nextX - recordX), MathUtil.toFixed(frameGap));
						int stepY = MathUtil.divide(MathUtil.toFixed(nextY - recordY), MathUtil.toFixed(frameGap));
						pathActor.posX = MathUtil.toInt(MathUtil.add(MathUtil.toFixed(pathActor.posX), stepX));
						pathActor.posY = MathUtil.toInt(MathUtil.add(MathUtil.toFixed(pathActor.posY), stepY));
						pathActor.groundY = recordY;
						if (pathActor == this) {
							velX = MathUtil.toInt(stepX);
							velY = MathUtil.toInt(stepY);
						}
					}
					break;
				}
			}
		}

	}

	/**
	 * Spawns the type 19 effect at this actor; update destroys that effect once its animation
	 * ends.
	 */
	private void spawnDeathEffect() {
		Actor actor;
		(actor = GameWorld.spawnObject(19, 0, this)).copyPosFrom(this);
		actor.activate();
		GameWorld.playOnce(10);
	}

	/**
	 * Marks the actor dead and launches it; the hero or enemy routine then handles the fall and
	 * the removal.
	 */
	public final void kill() {
		setFlag(4, true);
		setAction(9);
	}

	/**
	 * Puts a level actor back into its loaded state and restarts it. Flags, start position, queued
	 * entry action, timers and motion are restored, the type setup runs again, and health and
	 * energy are refilled.
	 */
	private void respawn() {
		hit = false;
		struck = false;
		hitCount = 0;
		movingToTarget = false;
		hitTargets.clear();
		target = null;
		flags = savedFlags;
		posX = startX;
		posY = startY;
		groundY = startGroundY;
		pendingAction = baseAction;
		actionTimer = 0;
		stateTimer = 0;
		aiState = 4;
		accelX = 0;
		accelZ = 0;
		offsetY = 0;
		target = null;
		hit = false;
		struck = false;
		pathIndex = 0;
		moveDirection = 0;
		comboAction = 0;
		// setAnimation(spawnAnimation) restores the original animation before choosing the entry
		// action. Enemies use spawnAnimation as the action, everything else uses startAction.
		setAnimation(spawnAnimation, true);
		if ((spriteData.typeFlags & 4) != 0) {
			setAction((byte) spawnAnimation);
		} else {
			setAction(startAction);
		}
		// 84 clears bits 4, 16 and 64, so the actor is alive, hittable and updated; activate then
		// also clears bit 8.
		setFlag(84, false);
		initialize();
		activate();
		// Entry codes 11 and 12 start hidden. Their actions 41 and 42 clear bit 16 after 11 ticks.
		if (baseAction == 11 || baseAction == 12) {
			setFlag(16, true);
		}
		refillHealth();
		refillEnergy();
	}

	/**
	 * Creates a type 5 spark with animation 4 at the given point and activates it, which runs
	 * initHitSpark.
	 */
	private static Actor spawnHitSpark(Actor parent, int x, int y, int ground) {
		Actor spark;
		(spark = GameWorld.spawnObject(5, 4, parent)).posX = x;
		spark.posY = y;
		spark.groundY = ground;
		spark.activate();
		return spark;
	}

	/**
	 * Faces the spark like its owner. When owner.target is the hero, the hero's action picks the
	 * animation: 0 for action 3, 1 for 4, 2 for 5 or 6, 3 for the power-up actions 24 and 25, and
	 * 4 otherwise. Other attackers give animation 4.
	 */
	private void initHitSpark() {
		moveDirection |= owner.hasFlag(1) ? MOVE_LEFT : MOVE_RIGHT;
		setFlag(1, owner.hasFlag(1));
		if (owner.target != null) {
			byte attackerAction = owner.target.action;
			if (owner.target == player) {
				if (attackerAction == 3) {
					setAnimation(0, true);
				} else if (attackerAction == 4) {
					setAnimation(1, true);
				} else if (attackerAction == 5) {
					setAnimation(2, true);
				} else if (attackerAction == 6) {
					setAnimation(2, true);
				} else if (attackerAction == 24 || attackerAction == 25) {
					setAnimation(3, true);
				} else {
					setAnimation(4, true);
				}
			} else {
				setAnimation(4, true);
			}
		}
	}

	/**
	 * 68 is 4 | 64, so a finished spark is dead and no longer updated.
	 */
	private void updateHitSpark() {
		if (animationDone) {
			setFlag(68, true);
		}
	}

	/**
	 * Spawns a spark at a struck actor. An aggroed enemy struck on the first tick of its state,
	 * with drops left, also throws out a kind 3 pickup and uses up one drop.
	 */
	private static Actor spawnHitEffects(Actor actor) {
		if (actor.aggroed && (actor.spriteData.typeFlags & 4) != 0
				&& actor.stateTimer == 1 && actor.shotDelay > 0) {
			dropPickup(actor, 3);
			actor.shotDelay--;
		}
		spawnHitSpark(actor, actor.posX, actor.posY, actor.groundY);
		return actor;
	}

	/**
	 * Gives the spawners 1000 ticks of searching, counted through the shared static counters.
	 */
	private static void resetSearchCounters() {
		searchLimit = 1000;
		searchCount = 0;
	}

	/**
	 * Type 6 spawner. It settles on the floor and looks for a hero-type actor whose bounds contain
	 * its position; on contact it jumps to the hero and removes itself. Every spawner adds to the
	 * shared searchCount, so two spawners use up the 1000-tick limit in about 500 ticks.
	 */
	private void updateSpawner() {
		searchCount++;
		if (posY >= groundY) {
			posY = groundY;
			velX = 0;
			velZ = 0;
			if (searchLimit >= searchCount) {
				Actor hero = null;
				boolean heroFound = false;
				for (int i = 0; i < GameWorld.actorCount; i++) {
					if ((hero = GameWorld.activeActors[i]) == this
							|| !containsPoint(posX, posY, hero.getBounds()) || hero.typeId != 7) {
						continue;
					}
					heroFound = true;
					break;
				}

				if (heroFound) {
					posX = hero.posX;
					posY = hero.posY;
					destroy();
				}
			} else {
				destroy();
			}
		}
		applyMovement();
	}

	/**
	 * Spawns the child linked to type 44 or 45 (type 47 or 48) three units left of the parent.
	 */
	private static Actor spawnChild(Actor actor) {
		Actor actor1 = null;
		switch (actor.typeId) {
		case 44:
			actor1 = GameWorld.spawnObject(47, 0, actor);
			break;

		case 45:
			actor1 = GameWorld.spawnObject(48, 0, actor);
			break;
		}
		actor1.activate();
		actor1.copyPosFrom(actor);
		actor1.posY = actor.posY;
		actor1.posX = actor.posX - 3;
		return actor1;
	}

	/**
	 * Clearing typeFlags makes a hook neither solid nor hittable. It also restarts the shared
	 * 10-tick lifetime.
	 */
	private void initHook() {
		spriteData.typeFlags = 0;
		hookTimer = 10;
	}

	/**
	 * Turns left with its owner while the shared timer runs. It goes when the timer drops below
	 * zero, 11 ticks after a start at 10, or when the owner dies, and it clears the owner's aggro.
	 * Every live hook decrements the same timer.
	 */
	private void updateHook() {
		if (owner.hasFlag(1)) {
			setFlag(1, true);
		}
		hookTimer--;
		if (hookTimer < 0 || owner.hasFlag(4)) {
			owner.aggroed = false;
			destroy();
		}
		applyMovement();
	}

	/**
	 * The thrown object sits 20 units above the thrower; a throwDuration of 3 keeps it for 30
	 * ticks.
	 */
	private static Actor spawnThrow(Actor thrower) {
		Actor thrown;
		(thrown = GameWorld.spawnObject(50, 0, thrower)).activate();
		thrown.copyPosFrom(thrower);
		thrown.posY = thrower.posY - 20;
		// The throw lasts throwDuration × 10 ticks, using a shared static timer, so only one throw
		// is timed at a time.
		throwTimer = thrower.throwDuration * 10;
		return thrown;
	}

	private void initThrow() {
		spriteData.typeFlags = 0;
	}

	/**
	 * Tracks its owner 20 units up and ends the same way a hook does.
	 */
	private void updateThrow() {
		posX = owner.posX;
		posY = owner.posY - 20;
		throwTimer--;
		if (throwTimer < 0 || owner.hasFlag(4)) {
			owner.aggroed = false;
			destroy();
		}
		applyMovement();
	}

	/**
	 * Stores the hero's state and entry point, then starts the transition. Sections from 1000 up
	 * start scene 8. A different non-negative section is a level change; otherwise only the
	 * sub-section changes. enterStage reads the flags set here.
	 */
	private static void loadScene(short section, short subSection, int entryX, int entryY, boolean faceLeft) {
		GameWorld.spawnX = entryX;
		GameWorld.spawnY = entryY;
		GameWorld.targetSub = subSection;
		GameWorld.targetSection = section;
		GameWorld.heroFacingLeft = faceLeft;
		GameWorld.storeHeroState();
		if (section >= 1000) {
			GameWorld.getGame().startScene(8, true, true, false,
					new Object[] { new Integer(4) });
			return;
		}
		if (GameWorld.currentSection != section && section >= 0) {
			GameWorld.levelChange = true;
			GameWorld.getGame().startScene(10, true, true, true, null);
			return;
		} else {
			GameWorld.currentSub = subSection;
			GameWorld.sceneChange = true;
			GameWorld.getGame().startScene(10, true, true, true, null);
			return;
		}
	}

	private void applyAction(int actionId, boolean force) {
		busy = false;
		byte animation;
		// Action row actionId has 5 bytes in actionData. A negative first byte marks an action this
		// actor lacks, and the request is then ignored entirely, so no timers are reset.
		if ((animation = actionData[actionId * 5 + 0]) >= 0) {
			pendingAction = -1;
			actionTimer = 0;
			stateTimer = 0;
			strikeDamage = 0;
			if (actionId >= 3 && actionId <= 6 && (typeId == 7)) {
				// The hero's four attack actions (3 to 6) take their animation from comboAnimations by
				// heroStyle, instead of from the action table.
				animation = comboAnimations[GameWorld.heroStyle][actionId - 3];
				setAnimation(animation, force);
			} else if (this == player && lowHealth && actionId == 0) {
				setAnimation(11, true);
			} else {
				setAnimation(animation, force);
			}
			looping = (actionData[actionId * 5 + 4] == 1);
			action = (byte) actionId;
			// A partner mirrors every hero action change: same animation, looping and facing.
			if ((this == player) && partner != null) {
				partner.looping = looping;
				partner.setAnimation(animation, force);
				partner.setFlag(1, hasFlag(1));
				partner.hitTargets.clear();
			}
			hitTargets.clear();
		}
	}

	public final void setAction(int actionId) {
		applyAction(actionId, true);
	}

	public final void setAnimation(int animation, boolean force) {

		playAnimation(animation, force, true);
		// setAnimation also loads motion from spriteData.seqParams. When not forced, motion is
		// loaded only if the new animation differs from the current one.
		if (force || getAnimation() != animation) {
			applyMotion(animation);
		}
	}

	/**
	 * Sets motion directly; horizontal speed and acceleration are mirrored when the actor faces
	 * left.
	 */
	private void setMotion(int vx, int ax, int vy, int vz, int az) {
		velX = vx;
		accelX = ax;
		velZ = vz;
		accelZ = az;
		velY = vy;
		if ((hasFlag(1))) {
			velX = -velX;
			accelX = -accelX;
		}
	}

	private void applyMotion(int animation) {
		byte[] motionTable = spriteData.seqParams;
		int rowStart = animation * 5;
		byte mask;
		// seqParams rows are 5 bytes: a mask, then vx, vy, vz and az. Bits 1, 2, 4 and 8 of the
		// mask choose which of these fields overwrite the current motion.
		if (((mask = motionTable[0 + rowStart]) & 1) != 0) {
			velX = motionTable[1 + rowStart];
			if ((moveDirection & MOVE_LEFT) != 0
					|| (hasFlag(1))) {
				velX = -velX;
			}
		}
		if ((mask & 2) != 0) {
			velY = motionTable[2 + rowStart];
		}
		if ((mask & 4) != 0) {
			velZ = motionTable[3 + rowStart];
		}
		if ((mask & 8) != 0) {
			accelZ = motionTable[4 + rowStart];
		}
		// The depth velocity is negated when MOVE_UP is set, so the same row moves the actor up
		// or down depending on input.
		if ((moveDirection & MOVE_UP) != 0
				&& (mask & 2) != 0) {
			velY = -velY;
		}
		// Horizontal acceleration and the extra depth offset are cleared on every motion load.
		accelX = 0;
		offsetY = 0;
	}

	/**
	 * Returns the vx, vy, vz and az of an animation row. Callers check index 2 to see whether an
	 * animation has vertical motion.
	 */
	private byte[] getMotion(int animation) {
		byte[] motionTable = spriteData.seqParams;
		int rowStart = animation * 5;
		return new byte[] { motionTable[1 + rowStart], motionTable[2 + rowStart],
				motionTable[3 + rowStart], motionTable[4 + rowStart] };
	}

	/**
	 * True when the attacker's attack region, mirrored by the attacker's facing, overlaps this
	 * actor's body box, mirrored by this actor's facing.
	 */
	private boolean canReach(Actor attacker) {
		return overlaps(
				attacker.attackBox(attacker.hasFlag(1)),
				bodyBox(hasFlag(1)));
	}

	/**
	 * Checks every active actor near the camera as a possible attacker and registers at most one
	 * hit per tick. While cooldown is non-zero, it registers nothing.
	 */
	private void scanTargets() {
		if (cooldown != 0) {
			return;
		}
		for (int i = 0; i < GameWorld.actorCount; i++) {
			Actor attacker;
			if (!GameWorld.isNearCamera((attacker = GameWorld.activeActors[i]).posX, attacker.groundY)) {
				continue;
			}
			// If this actor is already in someone's hitTargets list this tick, it was already hit, so
			// scanning stops and no double hit can occur.
			if (attacker.hitTargets.indexOf(this) != -1) {
				return;
			}
			// A hit is registered when this actor's crop box overlaps the attacker's region box.
			// The attacker's action must be flagged as attacking in column 2, or the two must be
			// within 12 depth, or the attacker must be marked. Two actors with typeFlags bit 4
			// never hit each other.
			if (canReach(attacker) && (attacker != this)
					&& attacker.owner != this && owner != attacker && !hasFlag(8)
					&& !hasFlag(16) && (spriteData.typeFlags & 8) != 0
					&& ((attacker.actionData != null && attacker.getActionValue(
							attacker.action, 2) == 1)
							|| withinDepth(attacker, 12) || attacker.isMarked)
					&& ((attacker.spriteData.typeFlags & 4) == 0 || (spriteData.typeFlags & 4) == 0)
					&& cooldown == 0 && !struck) {
				// A non-player attacker is also struck back, so both sides register the contact.
				if (canReach(attacker) && (attacker != player)) {
					attacker.takeHit(this);
				}
				takeHit(attacker);
				return;
			}
		}

	}

	/**
	 * Records a hit on this actor, which reacts on its own next update through struck and target.
	 * The attacker is flagged and a hit sound plays. A hero hit counts toward the combo, and an
	 * enemy victim joins GameWorld.activeList.
	 */
	private void takeHit(Actor attacker) {
		struck = true;
		target = attacker;
		// When the attacker is stuck, the victim is not added to its hitTargets list, so the same
		// victim can be hit again later.
		if (!attacker.stuck) {
			attacker.hitTargets.add(this);
		}
		GameWorld.aggroList.indexOf(this);
		if (attacker == player) {
			GameWorld.comboHit = true;
		}
		GameWorld.playOnce(5);
		attacker.hit = true;
		if (GameWorld.activeList.indexOf(this) == -1 && (spriteData.typeFlags & 4) != 0) {
			GameWorld.activeList.add(this);
		}
	}

	/**
	 * AI states: 0 idle, 1 wander, 2 an attack chosen and being approached, 3 attacking, 4 just
	 * respawned, 5 a check of distance from the start point, 6 walking to a target.
	 */
	private void resetState() {
		stateTimer = 0;
		actionTimer = 0;
		nextAction = -1;
		aiState = 0;
	}

	private void enterIdleState() {
		stateTimer = 0;
		aiState = 0;
	}

	private void enterWanderState() {
		stateTimer = 0;
		aiState = 1;
	}

	/**
	 * Chooses nextAction among the four attacks and actions 37 and 30. Those two are re-rolled
	 * into one of the four attacks 30% of the time. A choice the actor lacks is re-rolled up to
	 * about 100 times, after which the last pick stays.
	 */
	private void pickRandomAction() {
		aiState = 2;
		stateTimer = 0;
		nextAction = 3;
		byte[] attackChoices = { 3, 4, 5, 6, 37, 30 };
		int tries = 0;
		do {
			nextAction = attackChoices[GameWorld.randomInRange(0, attackChoices.length - 1)];
			if (nextAction == 37 && GameWorld.randomInRange(0, 99) < 30) {
				nextAction = attackChoices[GameWorld.randomInRange(0, 3)];
			} else if (nextAction == 30 && GameWorld.randomInRange(0, 99) < 30) {
				nextAction = attackChoices[GameWorld.randomInRange(0, 3)];
			}
			if (getActionValue(nextAction, 0) != -1) {
				break;
			}
		} while (tries++ <= 100);
	}

	/**
	 * Waits while the hero is in action 11; otherwise turns toward the hero and starts the chosen
	 * attack.
	 */
	private void faceAndAttack() {
		if (player.action != 11) {
			setFlag(1, posX > player.posX);
			applyAction(nextAction, true);
			aiState = 3;
		}
	}

	/**
	 * Walks toward (x, y) in action 1, and state 6 steers the walk each tick.
	 */
	private void walkTo(int x, int y) {
		setAction(1);
		stateTimer = 0;
		aiState = 6;
		targetX = (short) x;
		targetY = (short) y;
	}

	/**
	 * True within 16 units of the start point on both axes.
	 */
	private boolean isNearStart() {
		int dx = posX - startX;
		int dz = groundY - startGroundY;
		if (dx < 0) {
			dx = -dx;
		}
		if (dz < 0) {
			dz = -dz;
		}
		if (dz < 16 && dx < 16) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Enemy AI, run only while the enemy is idle or walking (actions 0 to 2). Idle waits, wander
	 * times out, state 2 approaches and attacks, and state 6 walks to a point.
	 */
	private void updateAI() {
		if (action == 0 || action == 1 || action == 2) {
			// After 10 idle ticks: 20% of rolls wander. Otherwise the enemy attacks when it is
			// aggressive, when the hero has hit nothing this action, or on a further 20% roll, and
			// wanders in the remaining case. Attacks are held off while the hero is down or
			// getting up.
			if (aiState == 0 && stateTimer >= 10) {
				if (GameWorld.randomInRange(0, 99) >= 80) {
					enterWanderState();
				} else if (hasFlag(256) || player.hitTargets.size <= 0
						|| GameWorld.randomInRange(0, 99) >= 80) {
					// wait while the player is knocked down or getting up
					if (player.action == 11 || player.action == 12
							|| player.action == 10) {
						stateTimer = (short) GameWorld.randomInRange(0, 4);
						return;
					}
					pickRandomAction();
				} else {
					enterWanderState();
				}
			} else if (aiState == 1) {
				if (hasFlag(256)) {
					if (stateTimer >= 14) {
						pickRandomAction();
					}
				} else if (stateTimer >= 18) {
					enterIdleState();
				}
			} else if (aiState == 2) {
				// reach is column 3 × 10, so 4 gives 40 units. The depth reach equals reach for
				// actions flagged in column 2, and is 14 otherwise.
				int reach = getActionValue(nextAction, 3) * 10;
				int depthReach = getActionValue(nextAction, 2) == 1 ? reach : 14;
				int attackRoll = GameWorld.randomInRange(0, 99);
				// In range, half of the rolls attack, with a 10% chance of stepping back to reach
				// distance when very close. The rest reposition around the hero or go idle.
				if (inRangeOf(player, reach, depthReach)) {
					if (attackRoll < 50) {
						if (inRangeOf(player, 40, 10)
								&& GameWorld.randomInRange(0, 99) < 10) {
							if (posX > player.posX) {
								walkTo(player.posX + reach,
										player.groundY + GameWorld.randomInRange(-5, 5));
							} else {
								walkTo(player.posX - reach,
										player.groundY + GameWorld.randomInRange(-5, 5));
							}
						} else {
							faceAndAttack();
						}

					} else {

						moveDirection = directionTo(player);
						if (GameWorld.randomInRange(0, 99) < 20) {
							walkTo(posX + GameWorld.randomInRange(4, 12), groundY
									+ GameWorld.randomInRange(4, 12));
						} else if (GameWorld.randomInRange(0, 99) < 50) {
							walkTo(player.posX + GameWorld.randomInRange(-40, 40), player.groundY
									+ GameWorld.randomInRange(-20, 20));
						} else if (GameWorld.randomInRange(0, 99) < 70) {
							if (posX > player.posX) {
								walkTo(((player.posX + reach) + GameWorld
										.randomInRange(-10, 10)), player.groundY
										+ GameWorld.randomInRange(-10, 10));
							} else {
								walkTo(((player.posX - reach) + GameWorld
										.randomInRange(-10, 10)), player.groundY
										+ GameWorld.randomInRange(-10, 10));
							}
						} else {
							enterIdleState();
						}
					}
				} else {
					// Out of range, 90% of rolls walk to a point near the hero at about reach
					// distance; the rest go idle.
					int moveRoll = GameWorld.randomInRange(0, 99);
					if (inRangeOf(player, 30, 12) && moveRoll < 40) {
						if (GameWorld.randomInRange(0, 99) < 20) {
							moveDirection ^= 0xf;
							walkTo(player.posX + reach + GameWorld.randomInRange(-20, 20), player.groundY
									+ GameWorld.randomInRange(-5, 5));
						} else {
							walkTo(player.posX + reach + GameWorld.randomInRange(-20, 20), player.groundY
									+ GameWorld.randomInRange(-5, 5));
						}
					} else if (moveRoll < 90) {
						moveDirection = directionTo(player);
						if (GameWorld.randomInRange(0, 99) < 40) {
							if (posX > player.posX) {
								walkTo(player.posX + reach + GameWorld.randomInRange(-20, 20), player.groundY
										+ GameWorld.randomInRange(-20, 20));
							} else {
								walkTo(
										(player.posX - reach)
												+ GameWorld.randomInRange(-20, 20),
										player.groundY + GameWorld.randomInRange(-20, 20));
							}
						} else if (GameWorld.randomInRange(0, 99) < 80) {
							if (posX > player.posX) {
								walkTo(player.posX - reach + GameWorld.randomInRange(-10, 10), player.groundY
										+ GameWorld.randomInRange(-10, 10));
							} else {
								walkTo(
										(player.posX + reach)
												+ GameWorld.randomInRange(-10, 10),
										player.groundY + GameWorld.randomInRange(-10, 10));
							}
						} else {
							walkTo((player.posX)
									+ GameWorld.randomInRange(-30, 30), player.groundY
									+ GameWorld.randomInRange(-15, 15));
						}
					} else {
						enterIdleState();
					}
				}
			} else if (aiState == 3) {
				if (action == 0) {
					enterIdleState();
				}
			} else if (aiState == 4) {
				if (action == 0) {
					enterIdleState();
				}
			} else if (aiState == 5) {
				if (withinRange(startX, startGroundY, player.posX, player.groundY,
						260, 320)) {
					enterIdleState();
				} else if (isNearStart()) {
					setAction(0);
					actionTimer = 0;
					enterIdleState();
				} else {
					setAction(0);
					actionTimer = 0;
					enterIdleState();
				}
			} else if (aiState == 6) {
				if (animationDone) {
					moveDirection = player.posX - posX < 0 ? MOVE_LEFT : MOVE_RIGHT;
					setFlag(1, moveDirection == MOVE_LEFT);
					enterIdleState();
				} else {
					int dx = Math.abs(targetX - posX);
					int dy = Math.abs(targetY - groundY);
					int steps;

					// Same step rule as scripted walks: velocity is the remaining offset divided
					// by distance / speedDivisor steps. A blocked tile at the next position ends
					// the walk. Once fewer than one step remains, the actor faces the hero and
					// stops.
					if ((steps = MathUtil.distance(dx, dy) / speedDivisor) > 0) {
						moveDirection = player.posX - posX < 0 ? MOVE_LEFT : MOVE_RIGHT;
						setFlag(1, moveDirection == MOVE_LEFT);
						velX = (targetX - posX) / steps;
						velY = (targetY - groundY) / steps;
						if (probe(posX + velX, groundY + velY) == -1) {
							setAction(0);
							actionTimer = 0;
							enterIdleState();
						}
					} else {
						moveDirection = player.posX - posX < 0 ? MOVE_LEFT : MOVE_RIGHT;
						setFlag(1, moveDirection == MOVE_LEFT);
						setAction(0);
						actionTimer = 0;
						if (hasFlag(256)) {
							enterIdleState();
						} else if (GameWorld.randomInRange(0, 99) < 70) {
							enterIdleState();
						} else {
							enterWanderState();
						}
					}
				}
			}
		}
	}

	/**
	 * The attack actions that prevent relaunching a juggled enemy.
	 */
	private boolean isAttacking() {
		if (action != 3 && action != 4 && action != 5
				&& action != 6 && action != 22
				&& action != 23) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Enemy tick: death check, cooldown and health bar timers, hit scan, hit reaction, then the
	 * action logic.
	 */
	private void updateEnemy() {
		checkDeath();
		if (cooldown > 0) {
			cooldown--;
		}
		if (healthBarTimer > 0) {
			healthBarTimer--;
		}
		scanTargets();
		if (hit && animationDone) {
			hit = false;
		}
		if (struck) {
			if (stateTimer == 1) {
				healthBarTimer = 127;
			}
			rollAggro(target);
			// Enemies that have both stagger actions 7 and 8 react by hit type. Others only take
			// the damage and fall on death.
			if (getActionValue(7, 0) != -1 && getActionValue(8, 0) != -1) {
				byte hitType = target.actionData != null
						? target.actionData[target.action * 5 + 1] : 1;
				moveDirection = target.hasFlag(1) ? MOVE_RIGHT
						: MOVE_LEFT;
				setFlag(1, !target.hasFlag(1));
				// A knocked-down or airborne enemy is juggled: hitCount grows, and it is
				// relaunched only when the attacker is not in an attack action. Hit type 2
				// launches unless the launch action has no vertical motion, type 1 gives action 8,
				// and other types give action 7.
				boolean knockedDown = action == 11 || action == 9
						|| action == 10 || posY != groundY;
				dealDamage(target, this);
				checkDeath();
				if (knockedDown) {
					hitCount++;
					if (!target.isAttacking()) {
						setAction(9);
					}
				} else if (hitType == 2) {
					if (getMotion(getActionValue(9, 0))[2] == 0) {
						setAction(8);
					} else {
						setAction(9);
					}
				} else if (hitType == 1) {
					setAction(8);
				} else {
					setAction(7);
				}
				// Hits by the hero or by objects the hero owns score 10 + hitType × 10, so type 2
				// gives 30.
				if (target == player || target.owner == player) {
					GameWorld.addScore(10 + hitType * 10);
				}
			} else {
				dealDamage(target, this);
				checkDeath();
				if (hasFlag(4)) {
					hitCount++;
					setAction(9);
				}

				if (target == player || target.owner == player) {
					GameWorld.addScore(30);
				}
			}
			target = null;
			struck = false;
		}
		updateEnemyAction();
	}

	/**
	 * Runs the AI unless aggroed, then the per-action logic, then movement.
	 */
	private void updateEnemyAction() {
		if (!aggroed) {
			updateAI();
		}
		switch (action) {
		// An aggroed enemy starts a throw and a hit effect on its first idle tick.
		case 0:
			if (aggroed && action == 0 && stateTimer == 1) {
				spawnThrow(this);
				spawnHitEffects(this);
			}
			break;

		case 1:
		case 2:
			if (this.posX >= player.posX) {
				this.setFlag(1, true);
			} else if (this.posX < player.posX) {
				this.setFlag(1, false);
			}
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			if (stateTimer == 1 && this.typeId == 21 && this.getAnimation() == 3) {
				GameWorld.startShake(4, GameWorld.diagonalShakeRow);
			}
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				setAction(0);
				actionTimer = 0;
			} else {
				if (animationDone && posY == groundY) {
					setAction(0);
					actionTimer = 0;
				}
			}
			break;

		// A stagger ends in one of three ways: death, a fall when airborne, or, on completion, a
		// return to the entry behaviour. Entry code 6 walks off in action 29, facing toward its
		// start x. Entry code 34 vanishes through action 36, and the rest idle.
		case 7:
		case 8:
			checkDeath();
			if (hasFlag(4)) {
				spawnDeathEffect();
				setAction(14);
				GameWorld.killCounts[typeId]++;
			} else if (posY != groundY) {
				setAction(9);
			} else if (animationDone) {
				resetState();
				actionTimer = 0;
				stateTimer = 0;
				if (this.baseAction == 6) {
					if (this.posX < this.startX) {
						this.setFlag(1, false);
					} else {
						this.setFlag(1, true);
					}
					setAction(29);
				} else if (this.baseAction == 34) {
					setAction(36);
				} else {
					if (hasFlag(256)) {
						pickRandomAction();
					}
					setAction(0);
				}
			}

			break;

		// Aggressive dead enemies more than 30 units outside the view are turned back toward it.
		// Landing, or an animation with no vertical motion, moves to action 10 with a thud and a
		// shake.
		case 9:
		case 11:
			if (landed) {
				posY = groundY;
				landed = true;
			}
			if (hasFlag(256) && hasFlag(4)) {
				if (posX + 30 < GameWorld.cameraX) {
					velX = Math.abs(velX);
				} else if (posX - 30 > GameWorld.cameraX + GameWorld.viewWidth) {
					velX = -Math.abs(velX);
				}
			}
			if ((posY >= groundY && velZ > 0)
					|| getMotion(getActionValue(action, 0))[2] == 0) {
				posY = groundY;
				setAction(10);
				GameWorld.playOnce(7);
				GameWorld.startShake(1, GameWorld.verticalShakeRow);
			}
			break;

		// Action 10 ends on landing or when its animation finishes. A dead enemy then leaves a
		// death effect and starts action 14.
		case 10:
			if ((posY >= groundY && velZ > 0)
					|| getMotion(getActionValue(action, 0))[2] == 0
					|| animationDone) {
				posY = groundY;
				actionTimer = 0;
				stateTimer = 0;
				checkDeath();
				if (hasFlag(4)) {
					spawnDeathEffect();
					setAction(14);
					GameWorld.killCounts[typeId]++;
				} else {
					setAction(0);
				}
			}
			break;

		// Getting up: aggressive enemies get a 20-tick cooldown and pick an attack at once, and
		// others get 6 ticks.
		case 12:
			if (animationDone) {
				resetState();
				target = null;
				setAction(0);
				if (hasFlag(256)) {
					cooldown = 20;
					pickRandomAction();
				} else {
					cooldown = 6;
				}
			}
			break;

		// hitCount resets after 8 juggles.
		case 13:
			if (animationDone) {
				if (hitCount >= 8) {
					hitCount = 0;
				}
				checkDeath();
				if (hasFlag(4)) {
					spawnDeathEffect();
					setAction(14);
					GameWorld.killCounts[typeId]++;
				} else if (this.baseAction == 6) {
					setAction(29);
				} else if (this.baseAction == 34) {
					setAction(36);
				} else if (this.baseAction == 7) {
					setAction(23);
				} else {
					if (this.posX >= player.posX) {
						this.setFlag(1, true);
					} else if (this.posX < player.posX) {
						this.setFlag(1, false);
					}
					setAction(0);
				}
			}
			break;

		// Death. When the animation ends, a drop may appear, and then bit 64 removes the actor
		// from updates. params[3] is a percent chance: with 25, kind params[2] drops on a 0 to 99
		// roll under 25.
		case 14:
			if (animationDone) {
				if (params.length >= 4 && params[2] != -1) {
					if (GameWorld.randomInRange(0, 99) < params[3]) {
						dropPickup(this, params[2]);
					}
				} else if (baseAction == 6 || baseAction == 9
						|| baseAction == 7) {
					if (GameWorld.randomInRange(0, 99) < 40)
						dropPickup(this, 3);
				}
				setFlag(64, true);
			}
			break;

		case 16:
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				setAction(0);
				GameWorld.startShake(1, GameWorld.verticalShakeRow);
				GameWorld.playOnce(7);
			}
			break;

		case 17:
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				GameWorld.playOnce(7);
				GameWorld.startShake(1, GameWorld.verticalShakeRow);
				setAction(0);
			}
			break;

		case 18:
			if (stateTimer >= 8) {
				setAction(0);
			}
			break;

		case 19:
			if (stateTimer >= 10) {
				setAction(0);
			}
			break;

		case 20:
			if (stateTimer >= 30) {
				setAction(0);
			}
			break;

		// Actions 21 and 22 alternate. cycleCount rises before each 22, so after five rounds of 22
		// the actor switches to action 23.
		case 21:
			if (stateTimer > 10) {
				cycleCount++;
				setAction(22);
			}
			break;

		case 22:
			if (animationDone) {
				if (cycleCount > 4) {
					setAction(23);
					cycleCount = 0;
				} else {
					setAction(21);
				}
			}
			break;
		// Rises 6 units per tick until 80 above its floor, and is removed once 30 units beyond
		// either camera bound.
		case 23:
			if (posY > groundY - 80) {
				posY -= 6;
			} else {
				posY = groundY - 80;
			}
			if (posX < GameWorld.cameraBounds[0] - 30
					|| posX > GameWorld.cameraBounds[2] + 30) {
				setFlag(84, true);
			}
			break;

		// Waits 30 ticks, then leaps forward at 2 units per tick in action 25 until it lands.
		case 24:
			if (stateTimer >= 30) {
				setAction(25);
				velX = 2;
				if (hasFlag(1)) {
					velX = -2;
				}
			}
			break;

		case 25:
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				GameWorld.startShake(1, GameWorld.verticalShakeRow);
				setAction(26);
			}
			break;

		case 26:
			if (animationDone) {
				setAction(0);
			}
			break;

		// Walks in until 40 units inside the far camera bound, pauses in action 28 for 30 ticks,
		// then turns and leaves in action 29.
		case 27:
			if (hasFlag(1)) {
				if (posX < GameWorld.cameraBounds[2] - 40) {
					setAction(28);
				}
			} else {
				if (posX > GameWorld.cameraBounds[0] + 40) {
					setAction(28);
				}
			}
			break;

		case 28:
			if (animationDone && actionTimer == 0) {
				actionTimer = 1;
				stateTimer = 0;
				setAnimation(0, true);
			} else if (actionTimer == 1 && stateTimer > 30) {
				this.setFlag(1, !this.hasFlag(1));
				setAction(29);
			}
			break;

		case 29:
			if (posX < GameWorld.cameraBounds[0] - 30
					|| posX > GameWorld.cameraBounds[2] + 30) {
				setFlag(84, true);
			}
			break;

		// Leap at the hero: action 30 fixes the hero's position as the target, and action 31
		// steers toward it.
		case 30:
			if (animationDone) {
				setAction(31);
				setFlag(1, player.posX < posX);
				targetX = (short) player.posX;
				targetY = (short) player.groundY;
			}
			break;

		case 31: {
			int dx = Math.abs(targetX - posX + velX);
			int dy = Math.abs(targetY - groundY + velY);
			int leapDivisor = 8;
			if (hasFlag(256)) {
				leapDivisor = 14;
			}
			// Aggressive enemies use divisor 14 instead of 8, so they cover more ground per tick.
			// accelZ grows while falling, and a blocked tile cancels only that axis.
			int steps = MathUtil.distance(dx, dy) / leapDivisor;
			if (velZ > 0) {
				accelZ++;
			}
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				GameWorld.startShake(1, GameWorld.verticalShakeRow);
				GameWorld.playOnce(7);
				setAction(32);
			} else if (steps > 0) {
				velX = (targetX - posX) / steps;
				velY = (targetY - groundY) / steps;
				int depthTile = probe(posX, groundY + velY);
				int sideTile = probe(posX + velX, groundY);
				if (depthTile == -1) {
					velY = 0;
				}
				if (sideTile == -1) {
					velX = 0;
				}
			}
			break;
		}

		case 32:
			if (animationDone) {
				posY = groundY;
				checkDeath();
				if (hasFlag(4)) {
					spawnDeathEffect();
					setAction(14);
					GameWorld.killCounts[typeId]++;
				} else {
					setAction(0);
				}
				GameWorld.startShake(1, GameWorld.verticalShakeRow);
			}
			break;

		case 33:
			if (animationDone) {
				setAction(0);
			}
			break;

		// Dashes 3 units per tick for 84 ticks, about 252 units, then vanishes.
		case 34:
			looping = true;
			if (hasFlag(1))
				dashingLeft = true;
			else
				dashingRight = true;

			if (dashingLeft) {
				posX -= 3;
				if (stateTimer >= 84) {
					setAction(36);
					dashingLeft = false;
				}
			} else if (dashingRight) {
				posX += 3;
				if (stateTimer >= 84) {
					setAction(36);
					dashingRight = false;
				}
			}
			break;
		// actionTimer marks the stage: 1 while the first animation plays, 2 once it has switched
		// to animation 0. The actor leaves through action 36 when stateTimer passes 30.
		case 35:
			if (actionTimer == 0) {
				actionTimer = 1;
			}
			if (animationDone && actionTimer == 1) {
				actionTimer = 2;
				stateTimer = 0;
				setAnimation(0, true);
			} else if (stateTimer > 30) {
				setAction(36);
			}
			break;

		case 36:
			if (animationDone) {
				destroy();
			}
			break;
		// Homing strike: action 37 aims at a point 20 to 40 units beside the hero and stores the
		// step count. At about 7 units per tick, a 70-unit trip takes 10 steps.
		case 37:
			strikeDamage = 10;
			setFlag(1, posX > player.posX);
			if (animationDone) {
				setAction(38);
				targetX = (short) (player.posX + (hasFlag(1)
						? -GameWorld.randomInRange(20, 40) : GameWorld.randomInRange(20, 40)));
				targetY = (short) (player.groundY + (groundY > player.groundY
						? -GameWorld.randomInRange(20, 40) : GameWorld.randomInRange(20, 40)));
				actionTimer = (short) (MathUtil.distance(Math.abs(targetX - posX), Math.abs(targetY - groundY)) / 7);
			}
			break;

		case 38: {
			strikeDamage = 10;
			// Types 44 and 45 leave a child every second tick while homing.
			if ((typeId == 44 || typeId == 45) && stateTimer % 2 == 0) {
				spawnChild(this);
			}
			// Homing re-aims each tick at a speed of about 7 per tick. The value retreatSteps
			// captures the initial step count so type 45 can retreat the same number of steps.
			int steps = MathUtil.distance(Math.abs(targetX - posX), Math.abs(targetY - groundY)) / 7;
			if (stateTimer == 1) {
				retreatSteps = actionTimer;
			}
			actionTimer--;
			if (actionTimer > 0 && steps > 0) {
				velX = (targetX - posX) / steps;
				velY = (targetY - groundY) / steps;
			} else if (typeId == 45 && retreatSteps > 0 && steps > 0) {
				retreatSteps--;
				spawnChild(this);
				velX = -(targetX - posX) / steps;
				velY = -(targetY - groundY) / steps;
			} else {
				setAction(39);
			}
			break;
		}

		case 39:
			velX = 0;
			velZ = 0;
			velY = 0;
			strikeDamage = 10;
			if (animationDone) {
				setAction(0);
			}
			break;

		case 40:
			if (animationDone) {
				resetState();
				if (getAnimation() == -1) {
					setAction(0);
				} else {
					setAction(3);
				}
			}

			break;

		// Hidden for 11 ticks. After that its floor moves 6 units per tick in depth under a
		// 100-tick cooldown, and it returns to idle once stateTimer passes 20.
		case 41:
			velX = 0;
			velY = 0;
			if (stateTimer < 11) {
				setFlag(16, true);
			} else {
				setFlag(16, false);
				groundY += 6;
				posY = groundY;
				cooldown = 100;
				if (stateTimer > 20) {
					cooldown = 0;
					setAction(0);
				}
			}
			break;

		// Hidden for 11 ticks, then dropped with setMotion: no horizontal speed, depth speed 4,
		// falling speed 16 and gravity 3, until it lands.
		case 42:
			if (stateTimer < 11) {
				setFlag(16, true);
			} else {
				if (stateTimer == 11) {
					setMotion(0, 0, 4, 16, 3);
					setFlag(16, false);
					GameWorld.playOnce(13);
				}
			}
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				GameWorld.startShake(1, GameWorld.verticalShakeRow);
				setAction(0);
			}
			break;

		default:
			if (animationDone) {
				setAction(0);
			}
			break;
		}
		applyMovement();
	}

	/**
	 * Marks death as soon as health is zero or below.
	 */
	private void checkDeath() {
		if (health <= 0) {
			setFlag(4, true);
		}
	}

	/**
	 * Health below half of maxHealth counts as low: 249 of 500 is low, while 250 is not.
	 */
	private boolean checkLowHealth() {
		if (health < maxHealth / 2) {
			lowHealth = true;
		} else {
			lowHealth = false;
		}
		return lowHealth;
	}

	/**
	 * Two separate rolls are made: the first passes unless it is 1, and the second must fall under
	 * the window. With aggroChance 50 and aggroOffset 10, rolls 1 to 39 pass, about a 39% chance.
	 */
	private void rollAggro(Actor attacker) {
		// The random 1..100 roll must be under the attacker's aggroChance minus this actor's
		// aggroOffset. With a range of 0 or less, aggro never triggers.
		if (GameWorld.randomInRange(1, 100) > 1 && GameWorld.randomInRange(1, 100) < attacker.aggroChance - aggroOffset) {
			aggroed = true;
		}
	}

	/**
	 * Damage for a non-player victim is attacker.heroAttack + strikeDamage − victim.enemyDefense,
	 * with 5 as the minimum. For example, 35 + 3 + 0 − 20 gives 18. Against the player,
	 * enemyAttack and heroDefense are used instead.
	 */
	private static void dealDamage(Actor attacker, Actor victim) {
		if (victim != player) {
			int amount;
			if ((amount = attacker.heroAttack + attacker.strikeDamage
					- victim.enemyDefense) <= 0) {
				amount = 5;
			}
			victim.damage(amount);
			spawnHitEffects(victim);
			return;
		}
		int amount;
		if ((amount = attacker.enemyAttack + attacker.strikeDamage
				- victim.heroDefense) <= 0) {
			amount = 5;
		}
		victim.damage(amount);
		spawnHitEffects(victim);
	}

	private void refillHealth() {
		health = maxHealth;
	}

	private void refillEnergy() {
		energy = maxEnergy;
	}

	/**
	 * Adds health and caps it at maxHealth; damage floors health at 0.
	 */
	private void heal(int amount) {
		health += amount;
		if (health >= maxHealth) {
			health = maxHealth;
		}
	}

	private void damage(int amount) {
		health -= amount;
		if (health < 0) {
			health = 0;
		}
	}

	/**
	 * Energy works the same way, capped at maxEnergy and floored at 0.
	 */
	private void restoreEnergy(int amount) {
		energy += amount;
		if (energy >= maxEnergy) {
			energy = maxEnergy;
		}
	}

	private void drainEnergy(int amount) {
		energy -= amount;
		if (energy < 0) {
			energy = 0;
		}
	}

	/**
	 * True within 10 units of the left camera bound; isRightOfScene mirrors this for the right
	 * bound.
	 */
	private static boolean isLeftOfScene(int x) {
		if (x < GameWorld.cameraBounds[0] + 10) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isRightOfScene(int x) {
		if (x > GameWorld.cameraBounds[2] - 10) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts a scripted walk to (x, y) that update drives. stepSize becomes speedDivisor and sets
	 * the speed, and walkAnimation plays while moving.
	 */
	public final void setTarget(int x, int y, int stepSize, int walkAnimation) {
		targetX = (short) x;
		targetY = (short) y;
		movingToTarget = true;
		speedDivisor = (byte) stepSize;
		moveAnimation = (byte) walkAnimation;
		actionTimer = 0;
	}

	/**
	 * Integrates one tick of motion. The hero is clamped 10 units inside the camera bounds, and
	 * solid actors check other actors at the proposed spot. A tile probe returning -1 blocks an
	 * axis only when that axis has speed. busy freezes vertical motion, and landing snaps posY to
	 * the floor.
	 */
	private void applyMovement() {
		int oldX = posX;
		int oldGroundY = groundY;
		int nextX = posX + velX + accelX;
		int nextGroundY = groundY + velY + offsetY;
		boolean canMoveX = true;
		boolean canMoveDepth = true;
		if (this == player) {
			if (isLeftOfScene(nextX)) {
				posX = GameWorld.cameraBounds[0] + 10;
				canMoveX = false;
			} else if (isRightOfScene(nextX)) {
				posX = GameWorld.cameraBounds[2] - 10;
				canMoveX = false;
			}
		}
		// Solid actors test the move first by writing the proposed position, then restore it. Only
		// the blocked axis, chosen by the moveDirection bits, is cancelled.
		if ((spriteData.typeFlags & 2) != 0) {
			posX = nextX;
			groundY = nextGroundY;
			Actor other = null;
			for (int i1 = 0; i1 < GameWorld.actorCount; i1++) {
				if ((other = GameWorld.activeActors[i1]) == this || other.slot <= -1
						|| owner == other || hasFlag(8)
						|| !overlaps(getHitBounds(), other.getHitBounds())
						|| hasFlag(16) || hasFlag(4)) {
					continue;
				}
				if ((moveDirection & MOVE_UP) != 0 || (moveDirection & MOVE_DOWN) != 0) {
					canMoveDepth = false;
				} else if ((moveDirection & MOVE_LEFT) != 0 || (moveDirection & MOVE_RIGHT) != 0) {
					canMoveX = false;
				}
			}

			posX = oldX;
			groundY = oldGroundY;
		}
		// Each axis is probed on its own: depth at the current x, and horizontal at the current
		// floor line.
		int depthTile = probe(posX, nextGroundY);
		int sideTile = probe(nextX, groundY);
		if (depthTile == -1 && (velY != 0 || offsetY != 0)) {
			canMoveDepth = false;
		}
		if (sideTile == -1 && (velX != 0 || accelX != 0)) {
			canMoveX = false;
		}
		if (canMoveX) {
			velX += accelX;
			posX += velX;
		}
		// busy freezes height and velZ, but depth velocity still moves groundY.
		if (!busy) {
			velZ += accelZ;
		}
		if (canMoveDepth) {
			if (!busy) {
				posY += velZ + velY;
			}
			groundY += velY;
		} else if (posY != groundY) {
			posY += velZ;
		}
		if (posY >= groundY && velZ > 0) {
			posY = groundY;
		}
	}

	/**
	 * Type 3 trigger. The animation picks the condition. Once the condition is met, the trigger
	 * applies its scroll mode, runs its wave action once and stays active for params[12] more
	 * ticks. It then disables itself unless flag 32 is set, and respawns the children listed in
	 * params 6 to 11.
	 */
	private void updateTrigger() {
		switch (getAnimation()) {
		// Condition 0: the hero's feet enter the trigger bounds.
		case 0:
			if (!triggered && overlaps(getBounds(), player.getFootBounds())) {
				triggered = true;
			}
			break;

		// Condition 1: every child in params 0 to 5 is dead and hidden. With no children, it fires
		// at once.
		case 1:
			if (!triggered) {
				int deadChildren = 0;
				int childCount = 0;
				for (int l = 0; l <= 5; l++) {
					Actor child;
					if ((child = getChild(l)) != null) {
						childCount++;
						if (child.hasFlag(4)
								&& child.hasFlag(16)) {
							deadChildren++;
						}
					}
				}

				triggered = childCount == deadChildren;
			}
			break;

		// Condition 2: every enemy in GameWorld.activeActors is dead or disabled.
		case 2:
			if (!triggered) {
				ObjectList enemies = new ObjectList();
				ObjectList finishedEnemies = new ObjectList();
				for (int i2 = 0; i2 < GameWorld.actorCount; i2++) {
					Actor actor3;
					if ((actor3 = GameWorld.activeActors[i2]) != null
							&& (actor3.spriteData.typeFlags & 4) != 0) {
						enemies.add(actor3);
						if (actor3.hasFlag(4) || actor3.hasFlag(8)) {
							finishedEnemies.add(actor3);
						}
					}
				}

				// This triggers when every actor with typeFlags bit 4 is dead or disabled. An empty
				// scene also triggers it.
				if (enemies.size == finishedEnemies.size) {
					triggered = true;
				}
			}
			break;

		// Conditions 3, 5 and 7 need at least 1, 2 or 3 listed children dead and hidden.
		// Conditions 4, 6 and 8 count active enemies the same way, and condition 9 fires
		// immediately.
		case 3:
		case 5:
		case 7:
			if (!triggered) {
				int deadChildren = 0;
				for (int k2 = 0; k2 <= 5; k2++) {
					Actor child;
					if ((child = getChild(k2)) != null
							&& child.hasFlag(4) && child.hasFlag(16)) {
						deadChildren++;
					}
				}

				if (getAnimation() == 3) {
					triggered = deadChildren != 0;
				} else if (getAnimation() == 5) {
					triggered = deadChildren >= 2;
				} else if (getAnimation() == 7) {
					triggered = deadChildren >= 3;
				}
			}
			break;

		case 4:
		case 6:
		case 8:
			if (!triggered) {
				int deadEnemies = 0;
				for (int i3 = 0; i3 < GameWorld.actorCount; i3++) {
					Actor actor6;
					if ((actor6 = GameWorld.activeActors[i3]) != null
							&& (actor6.spriteData.typeFlags & 4) != 0
							&& actor6.hasFlag(4)
							&& actor6.hasFlag(16)) {
						deadEnemies++;
					}
				}

				if (getAnimation() == 4) {
					triggered = deadEnemies != 0;
				} else if (getAnimation() == 6) {
					triggered = deadEnemies >= 2;
				} else if (getAnimation() == 8) {
					triggered = deadEnemies >= 3;
				}
			}
			break;

		case 9:
			triggered = true;
			break;

		default:
			break;
		}
		if (triggered) {
			byte previousScrollMode = GameWorld.scrollMode;
			// params[15] is the scroll mode; -1 keeps the current one.
			GameWorld.scrollMode = (byte) params[15];
			if (GameWorld.scrollMode == -1) {
				GameWorld.scrollMode = previousScrollMode;
			}
			if (GameWorld.scrollMode != 1 && GameWorld.scrollMode != 2 && GameWorld.scrollMode == 3) {
				GameWorld.cameraBounds[3] = GameWorld.mapHeight;
			}
			// params[13] picks the wave action: 0 for the next wave, 1 for the end of the level, 2
			// for a boss wave. It runs only on the first triggered tick, and while a boss is
			// active only if params[13] is not -1.
			if (actionTimer == 0 && (!GameWorld.bossActive || params[13] != -1)) {
				if (params[13] == 0) {
					GameWorld.nextWave();
				} else if (params[13] == 1) {
					GameWorld.endLevel();
				} else if (params[13] == 2) {
					GameWorld.bossWave();
				}
			}
			// With params[12] set to 5, the trigger stays on for six ticks before it resets.
			actionTimer++;
			if (actionTimer > params[12]) {
				triggered = false;
				actionTimer = 0;
				if (!hasFlag(32)) {
					setFlag(8, true);
				}
				for (int l3 = 6; l3 <= 11; l3++) {
					Actor child;
					if ((child = getChild(l3)) != null) {
						child.respawn();
					}
				}

			}
		}
	}

	/**
	 * Per-type setup after loading or respawn. It clears the AI and range state, finds this slot's
	 * script, selects the action table, applies type-specific stats or hit boxes and starts the
	 * queued entry action. spriteData and params must already be loaded.
	 */
	public final void initialize() {
		inRange = false;
		healthBarTimer = 0;
		aggroed = false;
		if ((spriteData.typeFlags & 4) != 0 || (this == player)) {
			baseAction = pendingAction;
		}
		scriptPos = 0;
		// scriptIndex keeps its previous value when no script id matches this slot.
		for (int i = 0; i < GameWorld.scriptIds.length; i++) {
			if (GameWorld.scriptIds[i] != slot) {
				continue;
			}
			scriptIndex = i;
			break;
		}

		if ((this != player)) {
			actionData = spriteData.actionTable;
		}
		switch (typeId) {
		case 1:
		case 3:
		case 5:
			break;

		case 2:
			if (getAnimation() == 2) {
				velX = 12;
				chaser = this;
			}
			break;

		case 6:
			resetSearchCounters();
			break;

		case 7:
			actionData = heroActionTable;
			enterStage();
			break;

		// Breakable types take health from params[0] and use a thin hit box that is wide in x and
		// 2 deep; type 38 is narrow and tall instead.
		case 24:
			resetHealth();
			hitBox[0] = (-65);
			hitBox[1] = (-2);
			hitBox[2] = 65;
			hitBox[3] = 2;
			break;

		case 26:
			resetHealth();
			hitBox[0] = (-17);
			hitBox[1] = (-2);
			hitBox[2] = 17;
			hitBox[3] = 2;
			break;

		case 29:
			resetHealth();
			hitBox[0] = (-13);
			hitBox[1] = (-2);
			hitBox[2] = 13;
			hitBox[3] = 2;
			break;

		case 31:
			resetHealth();
			hitBox[0] = (-25);
			hitBox[1] = (-2);
			hitBox[2] = 25;
			hitBox[3] = 2;
			break;

		case 33:
			resetHealth();
			hitBox[0] = (-22);
			hitBox[1] = (-2);
			hitBox[2] = 22;
			hitBox[3] = 2;
			break;

		case 35:
			resetHealth();
			hitBox[0] = (-65);
			hitBox[1] = (-2);
			hitBox[2] = 65;
			hitBox[3] = 2;
			break;

		case 38:
			resetHealth();
			hitBox[0] = (-2);
			hitBox[1] = (-25);
			hitBox[2] = 2;
			hitBox[3] = 2;
			break;

		case 39:
			resetHealth();
			hitBox[0] = (-25);
			hitBox[1] = (-2);
			hitBox[2] = 25;
			hitBox[3] = 2;
			break;

		// Hooks and thrown objects clear their typeFlags here.
		case 47:
		case 48:
			initHook();
			break;

		case 50:
			initThrow();
			break;

		case 56:
			resetHealth();
			hitBox[0] = (-30);
			hitBox[1] = (-2);
			hitBox[2] = 30;
			hitBox[3] = 2;
			break;

		case 57:
			resetHealth();
			hitBox[0] = (-27);
			hitBox[1] = (-2);
			hitBox[2] = 27;
			hitBox[3] = 2;
			break;

		case 58:
			resetHealth();
			hitBox[0] = (-33);
			hitBox[1] = (-2);
			hitBox[2] = 33;
			hitBox[3] = 2;
			break;

		case 59:
			resetHealth();
			hitBox[0] = (-27);
			hitBox[1] = (-2);
			hitBox[2] = 27;
			hitBox[3] = 2;
			break;

		default:
			if ((spriteData.typeFlags & 4) != 0) {
				// The enemy stat layout in params: 0 health, 1 spawn behaviour, 4 enemyAttack, 6
				// aggroOffset, 7 throwDuration, 8 ammo, 9 shotPower. The last five apply only with
				// at least 10 params.
				if (params.length > 0) {
					health = params[0];
					pendingAction = (byte) params[1];
					baseAction = pendingAction;
					if (params.length >= 10) {
						aggroOffset = params[6];
						throwDuration = params[7];
						ammo = params[8];
						shotPower = params[9];

						enemyAttack = params[4];
						enemyDefense = 20;
					}
				}
				// shotDelay is the number of drops an aggroed enemy can throw out when struck:
				// shotPower 10 with ammo 2 gives 5.
				if (ammo != 0) {
					shotDelay = (short) (shotPower / ammo);
				}
				maxHealth = health;
				refillHealth();
			}
			break;
		}

		// actionData is set again here because the switch above can replace it. The player alone
		// keeps heroActionTable from case 7.
		if (this != player) {
			actionData = spriteData.actionTable;
		}
		handleQueuedAction();
	}

	/**
	 * Maps the queued entry code to a starting action and clears the code. 0 idles; 1 and 2 give
	 * actions 19 and 20; 3 gives action 17. 4 drops from above the view in action 16. 5 and 7
	 * start 80 units up; 6 walks in. 8 to 12 give actions 33, 34, 37, 41 and 42.
	 */
	private void handleQueuedAction() {
		if (pendingAction != -1) {
			if (pendingAction == 0) {
				setAction(0);
				pendingAction = -1;
			} else if (pendingAction == 1) {
				setAction(19);
				pendingAction = -1;
			} else if (pendingAction == 2) {
				setAction(20);
				pendingAction = -1;
			} else if (pendingAction == 4) {
				posY = GameWorld.cameraY - GameWorld.randomInRange(0, 50);
				setAction(16);
				pendingAction = -1;
			} else if (pendingAction == 3) {
				setAction(17);
				pendingAction = -1;
			} else if (pendingAction == 5) {
				posY -= 80;
				setAction(24);
				pendingAction = -1;
			} else if (pendingAction == 6) {
				setAction(27);
				pendingAction = -1;
			} else if (pendingAction == 7) {
				posY -= 80;
				setAction(21);
				pendingAction = -1;
			} else if (pendingAction == 8) {
				setAction(33);
				pendingAction = -1;
			} else if (pendingAction == 9) {
				setAction(34);
				pendingAction = -1;
			} else if (pendingAction == 10) {
				setAction(37);
				pendingAction = -1;
			} else if (pendingAction == 11) {
				setAction(41);
				pendingAction = -1;
			} else if (pendingAction == 12) {
				setAction(42);
				pendingAction = -1;
				posY -= 60;
				resetVelocity();
				setFlag(16, true);
			}
		}
	}

	/**
	 * 92 clears bits 4, 8, 16 and 64, making the actor live, updated and visible. A hit spark also
	 * picks its look here.
	 */
	private void activate() {
		setFlag(92, false);
		switch (typeId) {
		case 3:
			return;

		case 5:
			initHitSpark();
			break;
		}
	}

	/**
	 * Per-tick entry for every actor. Actors in a finished level and inactive actors do nothing.
	 * Otherwise a scripted walk moves first, then the animation advances. Disabled actors stop
	 * there; the rest run their script, increment stateTimer and run their type's routine.
	 */
	public final void update() {
		if (GameWorld.getGame().levelOver || hasFlag(64)) {
			return;
		}
		if (movingToTarget) {
			int distX = Math.abs(targetX - posX);
			int distY = Math.abs(targetY - groundY);
			// Arrival stops the walk and resumes any script waiting on it.
			if (distX <= 0 && distY <= 0) {
				velX = 0;
				velY = 0;
				movingToTarget = false;
				setAction(0);
				if (callerSlot != -1) {
					GameWorld.objects[callerSlot].resumeScript();
					callerSlot = -1;
				}
			} else {
				if (actionTimer == 0) {
					setAnimation(moveAnimation, true);
					moveDirection = targetX - posX < 0 ? MOVE_LEFT : MOVE_RIGHT;
					setFlag(1, moveDirection == MOVE_LEFT);
					actionTimer = 1;
				}
				int steps;
				// A distance of 12 with speedDivisor 4 gives 3 steps, so an x offset of 12 gives
				// velX 4. Once fewer than one step remains, the walk ends where the actor stands.
				if ((steps = MathUtil.distance(distX, distY) / speedDivisor) > 0) {
					velX = (targetX - posX) / steps;
					velY = (targetY - groundY) / steps;
					posX += velX;
					groundY += velY;
					posY = groundY;
				} else {
					velX = 0;
					velY = 0;
					movingToTarget = false;
					setAction(0);
					if (callerSlot != -1) {
						GameWorld.objects[callerSlot].resumeScript();
						callerSlot = -1;
					}
				}
				// The partner copies the hero's walk animation, facing and position.
				if (this == player && partner != null) {
					partner.setAnimation(moveAnimation, false);
					partner.setFlag(1, player.hasFlag(1));
					partner.copyPosFrom(player);
				}
			}
			// A disabled actor on a scripted walk still runs its script and ticks, then stops.
			if (this.hasFlag(8)) {
				runScript();
				stateTimer++;
				updateFrame();
				return;
			}
		}

		updateFrame();
		if (this.hasFlag(8)) {
			return;
		}
		runScript();
		stateTimer++;
		switch (typeId) {
		case 1:
			updateCutscene();
			return;

		// Type 2 chase actor: animation 2 just moves. Animation 3 ends the chase once the camera
		// reaches its 16-unit column; cameraX 320 and posX 330 both give column 20.
		case 2:
			if (getAnimation() == 2) {
				applyMovement();
				return;
			}
			if (getAnimation() == 3 && GameWorld.cameraX / 16 >= posX / 16
					&& !triggered) {
				triggered = true;
				GameWorld.endingType = 1;
				velX = 0;
				Actor.chaser.velX = 0;
				Actor.chaser = null;
				GameWorld.finishChase(true);
				return;
			}
			break;

		case 3:
			updateTrigger();
			return;

		// Type 4 blocks the hero: if the hero's next position falls inside its bounds, the hero's
		// last step is undone.
		case 4:
			if (containsPoint(player.posX + player.velX, player.groundY + player.velY, getBounds())) {
				player.posX -= player.velX;
				player.groundY -= player.velY;
				player.posY -= player.velY;
				return;
			}
			break;

		case 5:
			updateHitSpark();
			return;

		case 6:
			updateSpawner();
			return;

		case 7:
			updatePlayer();
			return;

		// These types advance from animation 0 to animation 1 once, without looping.
		case 11:
		case 40:
		case 60:
		case 61:
			if (getAnimation() != 0 && getAnimation() != 0 && getAnimation() != 0) {
				break;
			}
			setAnimation(getAnimation() + 1, true);
			looping = false;
			return;

		case 17:
			updatePickup();
			return;

		case 19:
			if (animationDone) {
				destroy();
				return;
			}
			break;

		case 24:
		case 26:
		case 29:
		case 31:
		case 33:
		case 35:
		case 38:
		case 39:
		case 56:
		case 57:
		case 58:
		case 59:
			updateBreakable();
			return;

		case 47:
		case 48:
			updateHook();
			return;

		case 50:
			updateThrow();
			return;

		default:
			if ((spriteData.typeFlags & 4) != 0) {
				updateEnemy();
			}
			break;
		}
	}

	/**
	 * Breakables take their health and maximum from params[0].
	 */
	private void resetHealth() {
		health = params[0];
		maxHealth = health;
	}

	/**
	 * Breakable tick. The hero's attack box, within 12 units of depth, strikes it once per hero
	 * action, and damage steps its look from animation 1 through 3. It is removed once animation 3
	 * finishes at zero health.
	 */
	private void updateBreakable() {
		Actor hero = player;
		if (overlaps(hero.attackBox(hero.hasFlag(1)),
				bodyBox(hasFlag(1)))
				&& hero.hitTargets.indexOf(this) == -1 && !struck
				&& withinDepth(hero, 12)) {
			struck = true;
			target = hero;
			if (!hero.stuck) {
				hero.hitTargets.add(this);
			}
			GameWorld.comboHit = true;
			hero.hit = true;
			GameWorld.playOnce(7);
		}
		scanTargets();
		if (hit && animationDone) {
			hit = false;
		}
		if (struck) {
			dealDamage(target, this);
			checkDeath();
			if (hasFlag(4)) {
				GameWorld.playOnce(10);
				setAnimation(3, true);
			} else if (health < maxHealth / 4) {
				setAnimation(3, true);
			} else if (health < maxHealth / 2) {
				setAnimation(2, true);
			} else if (health < maxHealth / 4 * 3) {
				setAnimation(1, true);
			}
			target = null;
			struck = false;
		}
		switch (getAnimation()) {
		case 3:
			if (this.animationDone && this.health <= 0) {
				this.destroy();
			}
			break;
		}
	}

	/**
	 * Starts script index from its first command; a negative index is ignored.
	 */
	private void startScript(int index) {
		if (index < 0) {
			return;
		} else {
			scriptRunning = true;
			scriptIndex = index;
			scriptPos = 0;
			scriptWaiting = false;
			return;
		}
	}

	/**
	 * Moves past a waiting command without running the next one, which then runs on the next
	 * runScript. Advancing onto the last entry returns to the caller instead.
	 */
	public final void resumeScript() {
		scriptWaiting = false;
		if (++scriptPos < GameWorld.scripts[scriptIndex].length
				- 1) {
			return;
		} else {
			returnFromScript();
			return;
		}
	}

	/**
	 * Returns to the calling script at its saved position. With an empty stack, it ends the script
	 * and sets scriptWaiting so that no command runs.
	 */
	private void returnFromScript() {
		if (!callStack.empty()) {
			int returnPoint[] = (int[]) callStack.pop();
			startScript(returnPoint[0]);
			scriptPos = returnPoint[1];
			return;
		} else {
			scriptRunning = false;
			scriptWaiting = true;
			return;
		}
	}

	/**
	 * Type 0 actors start their script on their own while enabled. Other actors start theirs each
	 * time the hero's floor point enters their bounds, and leaving the bounds re-arms this.
	 * Commands are held while a message is shown.
	 */
	private void runScript() {
		if (!scriptRunning) {
			if (typeId == 0) {
				if (!hasFlag(8) && !scriptRunning) {
					startScript(scriptIndex);
				}
			} else if (containsPoint(player.posX, player.groundY, getBounds())
					&& !inRange) {
				inRange = true;
				startScript(scriptIndex);
			} else if (inRange
					&& !containsPoint(player.posX, player.groundY, getBounds())) {
				inRange = false;
			}
		}
		if (!scriptRunning) {
			return;
		}
		if (GameWorld.getGame().messageShown) {
			return;
		} else {
			runScriptCmd(GameWorld.scripts[scriptIndex][scriptPos]);
			return;
		}
	}

	/**
	 * Runs one command, where command[0] is the opcode. Commands that break fall through to
	 * nextScriptStep, which runs the next command at once in the same tick. Commands that return
	 * have either already advanced or wait for a resume.
	 */
	private void runScriptCmd(short[] command) {
		if (scriptWaiting) {
			return;
		}
		switch (command[0]) {
		case -1:
			nextScriptStep();
			return;
		case 0:
			// Command 0 waits command[1] ticks. loopCount is shared, so only one wait can be active
			// per actor.
			if (loopCount++ < command[1]) {
				return;
			} else {
				loopCount = 0;
				break;
			}
		// Command 1 waits for key 1 << command[1].
		case 1:
			if (GameWorld.isKeyPressed(1 << command[1])) {
				break;
			} else {
				return;
			}
		// Command 2 changes variable command[1] with op command[2]. command[3] picks the operand:
		// 0 for the literal command[4], 1 for variable command[5].
		case 2: {
			short varIndex = command[1];
			short op = command[2];
			switch (command[3]) {
			case 0:
				GameWorld.variables[varIndex] = applyOp(
						GameWorld.variables[varIndex], op, command[4]);
				break;

			case 1:
				GameWorld.variables[varIndex] = applyOp(
						GameWorld.variables[varIndex], op, GameWorld.variables[command[5]]);
				break;

			default:
				break;
			}
			nextScriptStep();
			return;
		}
		// Command 3 tests in the same way. A false test jumps to the index in the last element,
		// and the step after that index runs next.
		case 3: {
			boolean conditionMet = false;
			short varIndex = command[1];
			short op = command[2];
			switch (command[3]) {
			case 0:
				conditionMet = compareOp(
						GameWorld.variables[varIndex], op, command[4]);
				break;

			case 1:
				conditionMet = compareOp(
						GameWorld.variables[varIndex], op,
						GameWorld.variables[command[5]]);
				break;

			default:
				break;
			}
			if (conditionMet) {
				break;
			}
			scriptPos = command[command.length - 1];
			break;
		}
		// Jumps set scriptPos to the target, and nextScriptStep then adds one, so a jump to 5 runs
		// command 6 next.
		case 4:
			scriptPos = command[1];
			break;
		case 5:
			nextScriptStep();
			return;
		case 6:
			nextScriptStep();
			return;
		case 7:
			scriptPos = command[1];
			break;
		case 8:
			scriptPos = command[1];
			break;
		case 9:
			returnFromScript();
			return;
		case 10:
			// The call pushes a return to the next position. If no script id matches, scriptIndex
			// is left unchanged and startScript restarts the current script at position 0.
			for (int k = 0; k < GameWorld.scriptIds.length; k++) {
				if (GameWorld.scriptIds[k] == command[1]) {
					callStack
							.push(new int[] { scriptIndex, scriptPos + 1 });
					scriptIndex = k;
					break;
				}
			}

			if (scriptIndex >= 0) {
				startScript(scriptIndex);
				return;
			} else {
				return;
			}
		// UI commands set scriptWaiting and pass this actor to the screen; the script stays paused
		// until it is resumed.
		case 11:
			GameWorld.showDialog(GameWorld.getGame(),
					GameWorld.texts[command[1]],
					GameWorld.texts[command[2]], command[3], command[4] == 1,
					this, null);
			scriptWaiting = true;
			return;
		// Text pages from up to nine text ids, framed by an empty line at each end; command[12] of
		// 1 is passed on as a flag.
		case 12: {
			scriptWaiting = true;
			ObjectList lineList = new ObjectList();
			lineList.add("");
			for (int i1 = 1; i1 <= 9; i1++) {
				if (command[i1] != -1) {
					lineList.add(GameWorld.texts[command[i1]]);
				}
			}

			lineList.add("");
			String lines[] = new String[lineList.size];
			lineList.copyTo(lines);
			Screens.showTextPages(GameWorld.getGame(),
					lines, command[12] == 1, this, null);
			return;
		}
		case 13:
			GameWorld.getGame().showMessage(
					GameWorld.texts[command[1]],
					GameWorld.texts[command[2]],
					GameWorld.texts[command[3]], false, true, 13);
			break;
		// Shows a fixed confirmation prompt with command[1] and waits.
		case 14:
			scriptWaiting = true;
			Screens.showMessageBox(GameWorld.getGame(),
					"\u786e\u8ba4\u5417?", command[1], 0, false, this, null);
			return;
		case 15:
			scriptWaiting = true;
			GameWorld.getGame().connection.showScreen(1, this);
			return;
		// Builds a choice list from command[1] to the second-to-last entry, skipping -1, and
		// passes command[7] to the menu.
		case 16: {
			scriptWaiting = true;
			ObjectList choiceList = new ObjectList();
			for (int j1 = 1; j1 < command.length - 1; j1++) {
				if (command[j1] != -1) {
					choiceList.add(GameWorld.texts[command[j1]]);
				}
			}

			String choices[] = new String[choiceList.size];
			choiceList.copyTo(choices);
			GameWorld.openItemMenu(GameWorld.getGame(), null, choices,
					this, command[7]);
			return;
		}
		case 17:
			scriptWaiting = true;
			Screens.showScoreTally(GameWorld.getGame(),
					this, null);
			return;
		case 18:
			scriptWaiting = true;
			Screens.showControlsTutorial(GameWorld.getGame(), this, "");
			return;
		case 19:
			if (GameWorld.getGame().getTopScene() != null) {
				GameWorld.getGame().getTopScene().close();
			}
			nextScriptStep();
			return;
		// Halts an actor: the hero by locking input, any other actor by bit 8. The actor is then
		// put on its floor and set to idle.
		case 20: {
			Actor halted;
			if ((halted = GameWorld.objects[command[1]]) == player) {
				GameWorld.inputLocked = true;
			} else {
				halted.setFlag(8, true);
			}
			halted.posY = halted.groundY;
			halted.setAction(0);
			break;
		}
		case 21: {
			Actor released;
			if ((released = GameWorld.objects[command[1]]) == player) {
				GameWorld.inputLocked = false;
			}
			// Bit 8 is cleared directly, which suffices because setFlag only rebuilds the visible
			// list for bits 16 and 64.
			released.flags &= ~8;
			break;
		}
		case 22:
			GameWorld.objects[command[1]].playAnimation(command[2], true, true);
			break;
		case 23: {
			Actor placed;
			(placed = GameWorld.objects[command[1]]).posX = command[2];
			placed.posY = command[3];
			placed.groundY = placed.posY;
			break;
		}
		// command[2] is a bit position, so 4 sets or clears flag 16.
		case 24:
			GameWorld.objects[command[1]].setFlag(1 << command[2],
					command[3] == 1);
			break;
		// Spawns type command[2] at (command[3], command[4]), owned by object command[1] unless
		// that is -1, and respawn runs its setup.
		case 25: {
			Actor spawned = GameWorld.spawnObject(command[2],
					0, null);
			if (command[1] != -1) {
				spawned.owner = GameWorld.objects[command[1]];
			}
			spawned.posX = command[3];
			spawned.posY = command[4];
			spawned.groundY = spawned.posY;
			spawned.respawn();
			break;
		}
		// Stores 1 in variable command[3] if object command[1] has bit command[2], and 0
		// otherwise.
		case 26:
			GameWorld.variables[command[3]] = 0;
			if (GameWorld.objects[command[1]].hasFlag(1 << command[2])) {
				GameWorld.variables[command[3]] = 1;
			}
			nextScriptStep();
			return;
		// Scripted walk. -9999 keeps the current coordinate on that axis; command[3] is the speed
		// and command[2] the animation.
		case 27: {
			Actor mover;
			(mover = GameWorld.objects[command[1]]).targetX = command[4];
			if (mover.targetX == -9999) {
				mover.targetX = (short) mover.posX;
			}
			mover.targetY = command[5];
			if (mover.targetY == -9999) {
				mover.targetY = (short) mover.groundY;
			}
			mover.movingToTarget = true;
			mover.speedDivisor = (byte) command[3];
			mover.moveAnimation = (byte) command[2];
			mover.actionTimer = 0;
			// With command[6] equal to 1, the script waits until the mover calls resumeScript
			// through callerSlot.
			if (command[6] == 1) {
				scriptWaiting = true;
				mover.callerSlot = slot;
				return;
			} else {
				nextScriptStep();
				return;
			}
		}
		case 28: {
			Actor respawned;
			(respawned = GameWorld.objects[command[1]]).respawn();
			respawned.setFlag(8, command[2] != 1);
			break;
		}
		// Plays a path for object command[1], with the camera on command[2] when that is
		// non-negative. The path's end resumes this script.
		case 29:
			scriptWaiting = true;
			GameWorld.objects[command[1]].bindTo(this,
					command[2] >= 0 ? GameWorld.objects[command[2]] : null);
			return;
		// command[2] of -1 plays a track; any other value plays a one-shot sound.
		case 30:
			if (command[2] == -1) {
				GameWorld.playTrack(command[1], command[2]);
			} else {
				GameWorld.playOnce(command[1]);
			}
			nextScriptStep();
			return;
		case 31:
			GameWorld.lockCameraToTarget();
			break;
		case 32:
			GameWorld.endStage();
			return;
		case 33:
			scriptWaiting = true;
			GameWorld.startTransitionIn(this);
			return;
		case 34:
			scriptWaiting = true;
			GameWorld.startTransitionOut(this);
			return;
		case 35:
			GameWorld.cutsceneMode = true;
			break;
		case 36:
			GameWorld.cutsceneMode = false;
			break;
		// Changes scene using the section, sub-section, entry point and facing given in commands 3
		// to 7.
		case 37:
			loadScene(command[3],
					command[4],
					command[5],
					command[6],
					command[7] == 1);
			break;
		// The camera follows object command[1], or the hero when that slot is empty; command[2] of
		// 0 passes true to setCameraTarget.
		case 38:
			if (command[2] == 0) {
				GameWorld.cameraTarget = GameWorld.objects[command[1]];
				if (GameWorld.cameraTarget == null) {
					GameWorld.cameraTarget = player;
				}
				GameWorld.setCameraTarget(GameWorld.cameraTarget, true);
			} else {
				GameWorld.cameraTarget = GameWorld.objects[command[1]];
				if (GameWorld.cameraTarget == null) {
					GameWorld.cameraTarget = player;
				}
				GameWorld.setCameraTarget(GameWorld.cameraTarget, false);
			}
			break;
		// Sets the last variable to 1 when every listed object is dead; an empty list counts as
		// all dead.
		case 39: {
			int deadCount = 0;
			int listedCount = 0;
			GameWorld.variables[command[command.length - 1]] = 0;
			for (int i3 = 1; i3 <= command.length - 2; i3++) {
				Actor listed;
				if (command[i3] != -1 && (listed = GameWorld.objects[command[i3]]) != null) {
					listedCount++;
					if (listed.hasFlag(4)) {
						deadCount++;
					}
				}
			}
			if (listedCount == deadCount) {
				GameWorld.variables[command[command.length - 1]] = 1;
			}
			nextScriptStep();
			return;
		}
		// Same test over the enemy objects in slots 1 to levelObjectCount, counting dead or hidden
		// ones.
		case 40: {
			GameWorld.variables[command[command.length - 1]] = 0;
			int deadOrHiddenCount = 0;
			int enemyCount = 0;
			GameWorld.variables[command[command.length - 1]] = 0;
			for (int i3 = 1; i3 <= GameWorld.levelObjectCount; i3++) {
				Actor enemy;
				if ((enemy = GameWorld.objects[i3]) != null
						&& enemy.spriteData != null
						&& (enemy.spriteData.typeFlags & 4) != 0) {
					enemyCount++;
					if (enemy.hasFlag(4) || enemy.hasFlag(16)) {
						deadOrHiddenCount++;
					}
				}
			}

			if (enemyCount == deadOrHiddenCount) {
				GameWorld.variables[command[command.length - 1]] = 1;
			}
			nextScriptStep();
			return;
		}
		case 41:
			GameWorld.updateObjects(false, command[1] != 1);
			break;

		case 42:
			GameWorld.disableEnemies();
			break;

		case 43:
			GameWorld.enableEnemies();
			break;
		case 44:
			GameWorld.startShake(command[1], command[2]);
			break;

		case 46:
			GameWorld.setBackgroundScroll(command[1]);
			break;

		// Opens a shop with 40 item ids taken from command[3] onward; command[1] of 0 and
		// command[2] are passed on.
		case 48: {
			scriptWaiting = true;
			short itemIds[] = new short[40];
			for (int j3 = 0; j3 < itemIds.length; j3++) {
				itemIds[j3] = command[j3 + 3];
			}

			GameWorld.showShopPanel(GameWorld.getGame(),
					command[1] == 0, command[2], itemIds, this, null);
			return;
		}
		// Endings: command 49 picks type 2 or 4 by command[1], and command 50 picks type 3; both
		// end the level.
		case 49:
			GameWorld.endingType = command[1] == 1 ? 2 : 4;
			GameWorld.cameraDirty = true;
			GameWorld.endLevel();
			break;
		case 50:
			GameWorld.endingType = 3;
			GameWorld.cameraDirty = true;
			GameWorld.endLevel();
			break;
		// Title card from a type 22 actor. Each sprite element's field 9 gets command[1] + 1, and
		// command 52 also sets field 5 to 10.
		case 51:
		case 52: {
			scriptWaiting = true;
			Actor titleCard = new Actor().spawn(-1, 22, 0);
			for (int k1 = 0; k1 < titleCard.spriteData.elements.length; k1++) {
				short element[];
				(element = titleCard.spriteData.elements[k1])[9] = (short) (command[1] + 1);
				if (52 == command[0]) {
					element[5] = 10;
				}
			}

			Screens.showActorAnimation(GameWorld.getGame(), titleCard, true,
					this, null);
			return;
		}
		case 53:
			returnFromScript();
			GameWorld.getGame().startScene(4, true, true, true, null);
			return;
		case 54:
			scriptWaiting = true;
			GameWorld.openTrainingDialog(GameWorld.getGame(), this,
					null);
			return;
		case 55:
			GameWorld.getGame().showMessage(
					GameWorld.texts[command[1]],
					GameWorld.texts[command[2]],
					GameWorld.texts[command[3]], false, true, 55);
			break;
		// Gives command[3] of item command[2] to object command[1], equipping it when command[4]
		// is 1. When command[5] is 1, the item name and count are shown and the script waits.
		case 56: {
			Actor receiver = GameWorld.objects[command[1]];
			short itemKey = command[2];
			if (command[4] == 1) {
				receiver.obtainItem(itemKey, command[3], true);
			} else {
				receiver.addItem(itemKey, command[3]);
			}
			if (command[5] == 1) {
				scriptWaiting = true;
				Screens.showMessageBox(
						GameWorld.getGame(),
						(new StringBuffer())
								.append(GameWorld.itemTable[itemKey].name)
								.append(" ").append(command[3]).toString(), -1,
						1, false, this, null);
				return;
			} else {
				nextScriptStep();
				return;
			}
		}
		// Adds gold; when command[3] is 1, text command[2] is shown with a wait.
		case 57:
			GameWorld.gold += command[1];
			if (command[3] == 1) {
				scriptWaiting = true;
				Screens.showMessageBox(GameWorld.getGame(),
						GameWorld.texts[command[2]], -1, 1, true, this, null);
				return;
			} else {
				break;
			}
		// An unknown opcode neither advances nor waits, so the script tries it again every tick.
		default:
			return;
		}
		nextScriptStep();
	}

	/**
	 * Moves to the next command and runs it at once. Non-waiting commands therefore chain through
	 * recursion within one tick until one waits or the script ends.
	 */
	private void nextScriptStep() {
		scriptWaiting = false;
		if (++scriptPos < GameWorld.scripts[scriptIndex].length
				- 1) {
			runScriptCmd(GameWorld.scripts[scriptIndex][scriptPos]);
		} else {
			returnFromScript();
		}
	}

	/**
	 * Ops: 0 is <, 1 is <=, 2 is >, 3 is >=, 4 is == and 5 is !=; any other op is false.
	 */
	private static boolean compareOp(int value, int op, int operand) {
		switch (op) {
		case 0:
			if (value < operand) {
				return true;
			} else {
				return false;
			}

		case 1:
			if (value <= operand) {
				return true;
			} else {
				return false;
			}

		case 2:
			if (value > operand) {
				return true;
			} else {
				return false;
			}

		case 3:
			if (value >= operand) {
				return true;
			} else {
				return false;
			}

		case 4:
			if (value == operand) {
				return true;
			} else {
				return false;
			}

		case 5:
			if (value != operand) {
				return true;
			} else {
				return false;
			}

		default:
			return false;
		}
	}

	/**
	 * Ops: 0 set, 1 and 6 add, 2 subtract, 3 multiply, 4 divide, 5 remainder, 7 absolute value of
	 * the operand, 8 and, 9 or, 10 xor, 11 not of the operand, 12 shift left, 13 shift right.
	 * Other ops keep the value. Value 5 with op 12 and operand 3 gives 40.
	 */
	private static short applyOp(int value, int op, int operand) {
		int result = value;
		switch (op) {
		case 0:
			result = operand;
			break;

		case 1:
			result = value + operand;
			break;

		case 2:
			result = value - operand;
			break;

		case 3:
			result = value * operand;
			break;

		case 4:
			result = value / operand;
			break;

		case 5:
			result = value % operand;
			break;

		case 6:
			result = value + operand;
			break;

		case 7:
			result = Math.abs(operand);
			break;

		case 8:
			result = value & operand;
			break;

		case 9:
			result = value | operand;
			break;

		case 10:
			result = value ^ operand;
			break;

		case 11:
			result = ~operand;
			break;

		case 12:
			result = value << operand;
			break;

		case 13:
			result = value >> operand;
			break;

		default:
			break;
		}
		// Results are stored in short variables. Anything above 32767 throws, while a negative
		// overflow below −32768 is cast without a check. Ops 4 and 5 throw ArithmeticException
		// when operand is 0.
		if (result > Short.MAX_VALUE) {
			throw new NumberFormatException("script");
		} else {
			return (short) result;
		}
	}

	/**
	 * Draws at the camera-relative position. Blinking actors skip even ticks, and bits 16 or 64 or
	 * sprite typeFlags bit 1 hide the actor. Enemies with a running bar timer get a health bar
	 * above them.
	 */
	public final void draw(Graphics graphics) {
		if (this.blinking && this.stateTimer % 2 == 0) {
			return;
		}
		if (!this.hasFlag(80) && (this.spriteData.typeFlags & 1) == 0) {
			int x = this.posX - GameWorld.cameraX + GameWorld.viewOffsetX;
			int y = this.posY - GameWorld.cameraY + GameWorld.viewOffsetY;

			switch (this.typeId) {
			case 5:
			case 6:
				this.drawAt(graphics, x, y, hasFlag(1), false);
				return;
			default:
				this.drawAt(graphics, x, y, hasFlag(1), false);
				if ((this.spriteData.typeFlags & 4) != 0 && this.healthBarTimer > 0) {
					graphics.setColor(0xff0000);
					// The bar fill is health × 40 / maxHealth + 1 pixels, so 30 of 120 health
					// gives 11.
					graphics.fillRect(x - 25, y - 80, (this.health * 40 / this.maxHealth) + 1, 5);
					graphics.setColor(0xffffff);
					graphics.drawRect(x - 25, y - 80, 40, 5);
				}
				break;
			}
		}
	}

	/**
	 * Spawns a type 17 pickup whose animation is the kind, at the source's position, with 16-unit
	 * bounds, kept 10 units inside the camera bounds.
	 */
	private static void dropPickup(Actor source, int kind) {
		Actor pickup;
		(pickup = GameWorld.spawnObject(17, kind, source)).owner = source;
		pickup.copyPosFrom(source);
		pickup.action = 0;
		pickup.spriteData.typeFlags = 0;
		pickup.activate();
		pickup.boundsRel = new short[] { -8, -8, 8, 8 };
		if (isLeftOfScene(pickup.posX)) {
			pickup.posX = GameWorld.cameraBounds[0] + 10;
		} else if (isRightOfScene(pickup.posX)) {
			pickup.posX = GameWorld.cameraBounds[2] - 10;
		}
	}

	/**
	 * Pickup states in action: 0 pops up, 1 falls until it lands, 2 waits for the hero's touch, 4
	 * shows the collection and 3 removes it. An untouched pickup blinks after 100 ticks and goes
	 * after 108. Its motion is integrated here without tile checks.
	 */
	private void updatePickup() {
		switch (this.action) {
		case 0:
			velZ = -20;
			accelZ = 3;
			this.action = 1;
			break;

		case 1:
			if (posY >= groundY && velZ > 0) {
				resetVelocityZ();
				this.action = 2;
			}
			break;

		case 2:
			if (overlaps(player.getBounds(), getBounds())) {
				blinking = false;
				this.action = 4;
				stateTimer = 0;
				switch (getAnimation()) {
				// Kinds 0 to 2 heal a quarter, half or all of max health, and add score only at
				// full health. Kinds 3 to 5 add score and gold and hop away. Kinds 9 and 10 bring
				// a partner with 20 or 12 turns.
				case 0:
					// Taken at full health, the pick-up also adds a score bonus.
					if (player.health == player.maxHealth) {
						GameWorld.score += 100;
					}
					player.heal(player.maxHealth / 4);
					break;

				case 1:
					if (player.health == player.maxHealth) {
						GameWorld.score += 500;
					}
					player.heal(player.maxHealth / 2);
					break;

				case 2:
					if (player.health == player.maxHealth) {
						GameWorld.score += 1000;
					}
					player.heal(player.maxHealth);
					break;

				case 3:
					velZ = -20;
					accelZ = 3;
					GameWorld.score += 100;
					GameWorld.gold += 50;
					break;

				case 4:
					velZ = -20;
					accelZ = 3;
					GameWorld.score += 200;
					GameWorld.gold += 80;
					break;

				case 5:
					velZ = -20;
					accelZ = 3;
					GameWorld.score += 500;
					GameWorld.gold += 100;
					break;

				case 6:
					velZ = -20;
					accelZ = 3;
					break;

				case 7:
					velZ = -20;
					accelZ = 3;
					break;

				case 8:
					velZ = -20;
					accelZ = 3;
					break;

				case 9:
				case 10:
					if (partner != null) {
						partner.stateTimer = 0;
						partner.velX = 0;
						partner.velZ = -12;
						partner.accelZ = 4;
						partner.actionTimer = 0;
						partner.destroy();
						GameWorld.releaseSpriteImages(partner.typeId);
					}
					partner = GameWorld.spawnObject(slot, player.getAnimation(), player);
					partner.activate();
					partner.copyPosFrom(player);
					this.action = 3;
					if (getAnimation() == 9) {
						partner.actionTimer = 20;
					} else {
						partner.actionTimer = 12;
					}
					GameWorld.storeHeroState();
					break;

				default:
					break;
				}
			} else {
				if (stateTimer > 100) {
					blinking = true;
				}
				if (stateTimer > 108) {
					stateTimer = 0;
					this.action = 3;
				}
			}
			break;

		case 3:
			destroy();
			break;

		case 4:
			if (getAnimation() == 0 || getAnimation() == 1
					|| getAnimation() == 2) {
				destroy();
			} else if (stateTimer > 6) {
				destroy();
			}
			break;

		default:
			break;
		}
		velX += accelX;
		posX += velX;
		velZ += accelZ;
		posY += velZ + velY;
		groundY += velY;
		if (posY >= groundY && velZ > 0) {
			posY = groundY;
		}
	}

	private void resetVelocity() {
		offsetY = 0;
		velY = 0;
		accelZ = 0;
		velZ = 0;
		accelX = 0;
		velX = 0;
	}

	private void resetVelocityZ() {
		accelZ = 0;
		velZ = 0;
	}

	/**
	 * 76 sets bits 4, 8 and 64: dead, disabled and not updated.
	 */
	public final void destroy() {
		setFlag(76, true);
	}

	/**
	 * World-space bounds from boundsRel around posX and groundY; the array is shared with
	 * getFootBounds.
	 */
	private short[] getBounds() {
		boundsOut[0] = (short) (boundsRel[0] + posX);
		boundsOut[1] = (short) (boundsRel[1] + groundY);
		boundsOut[2] = (short) (boundsRel[2] + posX);
		boundsOut[3] = (short) (boundsRel[3] + groundY);
		return boundsOut;
	}

	/**
	 * A 2-by-2 box around the floor point.
	 */
	private short[] getFootBounds() {
		boundsOut[0] = (short) (-1 + posX);
		boundsOut[1] = (short) (-1 + groundY);
		boundsOut[2] = (short) (1 + posX);
		boundsOut[3] = (short) (1 + groundY);
		return boundsOut;
	}

	/**
	 * World-space hit box used for solid collision.
	 */
	private short[] getHitBounds() {
		hitBoxWorld[0] = (short) (hitBox[0] + posX);
		hitBoxWorld[1] = (short) (hitBox[1] + groundY);
		hitBoxWorld[2] = (short) (hitBox[2] + posX);
		hitBoxWorld[3] = (short) (hitBox[3] + groundY);
		return hitBoxWorld;
	}

	private boolean overlaps(short first[], short second[]) {
		return overlapsRect(first[0], first[1], first[2], first[3],
				second[0], second[1], second[2], second[3]);
	}

	private boolean inRangeOf(Actor actor, int rangeX, int rangeY) {
		return withinRange(posX, posY, actor.posX, actor.groundY, rangeX, rangeY);
	}

	/**
	 * Inclusive on both axes.
	 */
	private static boolean withinRange(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
		x2 -= x1;
		y2 -= y1;
		if (x2 < 0) {
			x2 = -x2;
		}
		if (y2 < 0) {
			y2 = -y2;
		}
		if (y2 <= rangeY && x2 <= rangeX) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Inclusive bounds test; a null array, or noClip on this actor, gives false.
	 */
	private boolean containsPoint(int x, int y, short bounds[]) {
		if (!noClip && bounds != null
				&& x <= bounds[2] && y <= bounds[3]
				&& x >= bounds[0] && y >= bounds[1]) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Depth gap measured between floor lines, inclusive.
	 */
	private boolean withinDepth(Actor actor, int range) {
		int gap;
		if ((gap = groundY - actor.groundY) < 0) {
			gap = -gap;
		}
		if (gap <= range) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tile index on layer 2 at (x, y); callers treat -1 as blocked.
	 */
	private static int probe(int x, int y) {
		if (GameWorld.halfHeightTiles) {
			return GameWorld.tileIndexAt(x, y, 2, true, false);
		} else {
			return GameWorld.tileIndexAt(x, y, 2, false, false);
		}
	}

	/**
	 * Copies the start positions too, so a spawned actor that respawns returns to its source's
	 * origin.
	 */
	private void copyPosFrom(Actor actor) {
		posX = actor.posX;
		groundY = actor.groundY;
		posY = actor.posY;
		startX = actor.startX;
		startY = actor.startY;
		startGroundY = actor.startGroundY;
	}

	/**
	 * Restarts when forced or when the animation changes; otherwise the running animation
	 * continues untouched.
	 */
	public final void playAnimation(int animation, boolean restart, boolean loop) {
		if (restart | animation != this.frameState[1]) {
			this.frameState[1] = animation;
			this.frameState[3] = 0;
			this.frameState[2] = 0;
			// playAnimation restarts the animation when forced or when the animation id differs;
			// frameState holds frame id, animation, frame index and tick, and resetting index and
			// tick to 0 means frame id is always re-read from frame 0.
			this.frameState[0] = spriteData.getFrameIndex(this.frameState[1], this.frameState[2]);
			this.animationDone = false;
			this.frameOverride = -1;
			this.looping = loop;
			this.frameChanged = true;
		}
	}

	/**
	 * busy freezes the animation along with vertical motion.
	 */
	public final void updateFrame() {
		if (busy) {
			return;
		}
		if (this.frameChanged) {
			this.frameChanged = false;
		} else {
			// The first update after playAnimation skips the advance so that frame 0 is shown for
			// one tick. After that, advance moves frameState along and reports whether a
			// non-looping animation has finished.
			this.animationDone = this.spriteData.advance(this.frameState, this.looping);
		}
	}

	/**
	 * Draws frameOverride when it is set and the current frame otherwise, unless the actor is
	 * hidden.
	 */
	public final void drawAt(Graphics g, int x, int y, boolean mirrorX,
			boolean mirrorY) {
		if (!(this.hidden)) {
			this.drawFrameIdx(g, x, y, frameOverride != -1
					? frameOverride : this.frameState[0],
					mirrorX, mirrorY);
		}
	}

	/**
	 * Switches to animation k without restarting. For a non-zero anchor, the position is shifted
	 * by an offset packed as x in the high 16 bits and y in the low 16.
	 */
	public final void drawFrame(Graphics g, int x, int y, int k, int anchor,
			boolean mirrorX, boolean mirrorY) {
		this.playAnimation(k, false, true);
		if (anchor != 0) {
			k = FrameSprite.computeAnchor(
					anchor, 0x00,
					this.spriteData.seqParams[(0x01) + k * 0x05] & 0xff, 0x01);
			x -= (k & 0xffff0000) >> 16;
			y -= (k & 0xffff);
		}
		this.drawAt(g, x, y, mirrorX, mirrorY);
	}

	public final void drawFrameIdx(Graphics g, int x, int y, int frame,
			boolean mirrorX, boolean mirrorY) {
		if (!(this.hidden)) {
			this.spriteData.draw(g, this.frameImages, x, y, frame,
					mirrorX, mirrorY);
		}
	}

	public final int getAnimation() {
		return this.frameState[1];
	}

	private int getFrameIndex() {
		return this.frameState[2];
	}

	/**
	 * Frame count of the current animation.
	 */
	private int getFrameCount() {
		return this.spriteData.seqLengths[this.frameState[1]];
	}

	/**
	 * Attack region of the current frame in world space, mirrored when flip is set. It follows
	 * posY, so it rises while airborne; bodyBox does the same with the crop bounds.
	 */
	private short[] attackBox(boolean flip) {
		int frame = this.frameState[0];
		this.attackBoxOut[0] = (short) (this.spriteData.getRegionBound(frame, 0, flip) + posX);
		this.attackBoxOut[1] = (short) (this.spriteData.getRegionBound(frame, 1, flip) + posY);
		this.attackBoxOut[2] = (short) (this.spriteData.getRegionBound(frame, 2, flip) + posX);
		this.attackBoxOut[3] = (short) (this.spriteData.getRegionBound(frame, 3, flip) + posY);
		return this.attackBoxOut;
	}

	private short[] bodyBox(boolean flip) {
		int frame = this.frameState[0];
		this.bodyBoxOut[0] = (short) (this.spriteData.getCropBound(frame, 0, flip) + posX);
		this.bodyBoxOut[1] = (short) (this.spriteData.getCropBound(frame, 1, flip) + posY);
		this.bodyBoxOut[2] = (short) (this.spriteData.getCropBound(frame, 2, flip) + posX);
		this.bodyBoxOut[3] = (short) (this.spriteData.getCropBound(frame, 3, flip) + posY);
		return this.bodyBoxOut;
	}

	// rectangles given as corners (x1, y1, x2, y2)
	private boolean overlapsRect(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
		// Strict edge test: touching rectangles do not overlap, and a zero-size box never
		// overlaps. Gives false when this actor is hidden or has noClip.
		if (!noClip && !this.hidden) {
			if (left1 == right1 && top1 == bottom1 || left2 == right2 && top2 == bottom2) {
				return false;
			}
			if (left2 < right1 && top2 < bottom1 && right2 > left1 && bottom2 > top1) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Position-and-size test with inclusive edges, so touching rectangles count as overlapping.
	 */
	public static boolean overlapsRaw(int x1, int y1, int w1, int h1, int x2, int y2, int w2,
			int h2) {
		if (y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds count of item key. Advanced items share one entry per itemId. Other items add one copy
	 * per unit, at least one. equip puts new entries in their slot.
	 */
	private boolean obtainItem(int key, int count, boolean equip) {
		if (inventory == null) {
			inventory = new ObjectList();
		}
		if (inventory == null) {
			return false;
		}
		UnitData def;
		if ((def = GameWorld.itemTable[key]).isAdvanced()) {
			int i;
			if ((i = indexOfItem(def)) == -1) {
				UnitData data = def.copy();
				data.quantity += count;
				inventory.add(data);
				if (equip) {
					equip(data, -1);
				}
			} else {
				UnitData data = inventory.getEntry(i);
				data.quantity += count;
				equip(data, -1);
				// An existing stack is capped at 99.
				if (data.quantity > 99) {
					data.quantity = 99;
				}
			}
		} else {
			if (count == 0) {
				count = 1;
			}
			for (int j = 0; j < count; j++) {
				UnitData data = def.copy();
				inventory.add(data);
				if (equip) {
					equip(data, -1);
				}
			}
		}
		return true;
	}

	/**
	 * Same as obtainItem but without equipping.
	 */
	public final boolean addItem(int key, int count) {
		if (inventory == null) {
			inventory = new ObjectList();
		}
		if (inventory == null) {
			return false;
		}
		UnitData def;
		if ((def = GameWorld.itemTable[key]).isAdvanced()) {
			int i;
			if ((i = indexOfItem(def)) == -1) {
				UnitData data = def.copy();
				data.quantity += count;
				inventory.add(data);
			} else {
				UnitData data = inventory.getEntry(i);
				data.quantity += count;
				if (data.quantity > 99) {
					data.quantity = 99;
				}
			}
		} else {
			if (count == 0) {
				count = 1;
			}
			for (int j = 0; j < count; j++) {
				inventory.add(def.copy());
			}
		}
		return true;
	}

	/**
	 * Category 3 heals and category 4 restores energy, each using up one unit; basic items are
	 * equipped; anything else is consumed. Returns false only when a category 3 or 4 item has none
	 * left.
	 */
	public final boolean useItem(UnitData item) {
		if (item.category == 3) {
			if (item.quantity <= 0) {
				return false;
			}
			consumeItem(item, 1);
			heal(item.healAmount);
		} else if (item.category == 4) {
			if (item.quantity <= 0) {
				return false;
			}
			consumeItem(item, 1);
			restoreEnergy(item.energyAmount);
		} else if (item.isBasic()) {
			equip(item, -1);
		} else {
			consumeItem(item, 1);
		}
		return true;
	}

	/**
	 * Equips only items present in the inventory by itemId. A basic item replaces the slot's
	 * current item, which is unequipped, while categories 3 and 4 take their slot directly.
	 */
	public final void equip(UnitData item, int index) {
		if (indexOfItem(item) == -1) {
			return;
		}
		if (item.category != 3 && item.category != 4) {
			if (item.isBasic()) {
				item.equipped = true;
				if (equipment[item.category] != null) {
					unequip(equipment[item.category]);
				}
				equipment[item.category] = item;
			}
		} else {
			equipment[item.category] = item;
			item.equipped = true;
		}
		if (item.category == 0) {
			return;
		}
		if (item.category == 6) {
			return;
		}
		if (item.category == 1) {
			return;
		}
		item.equipped = true;
	}

	/**
	 * Only the hero's slots are cleared, but the item loses its equipped mark for any actor.
	 */
	public final void unequip(UnitData item) {
		if (this == player) {
			for (int i = 0; i < equipment.length; i++) {
				if (equipment[i] == item) {
					equipment[i] = null;
					break;
				}
			}
			if (item.category == 3 || item.category == 4) {
				equipment[item.category] = null;
			}
		}
		item.equipped = false;
	}

	/**
	 * Advanced items lose amount and, at zero, leave both the inventory and their slot; other
	 * items are unequipped and removed.
	 */
	private void consumeItem(UnitData item, int amount) {
		if (item.isAdvanced()) {
			if (item.quantity > 0) {
				item.quantity -= amount;
			}
			if (item.quantity <= 0) {
				unequip(item);
				item.quantity = 0;
				inventory.remove(item);
				item.equipped = false;
				return;
			}
		} else {
			unequip(item);
			item.equipped = false;
			inventory.remove(item);
		}
	}

	/**
	 * Consumes from the first entry whose itemId matches the definition of key.
	 */
	public final void removeItem(int key, int amount) {
		int i;
		if ((i = indexOfItem(GameWorld.itemTable[key])) > -1) {
			consumeItem(inventory.getEntry(i), amount);
		}
	}

	/**
	 * Copies the inventory into a new array; an empty or missing inventory gives a zero-length
	 * array.
	 */
	public final UnitData[] getItems() {
		if (inventory != null && inventory.size != 0) {
			UnitData[] items = new UnitData[inventory.size];
			for (int i = 0; i < items.length; i++) {
				items[i] = inventory.getEntry(i);
			}
			return items;
		}
		return new UnitData[0];
	}

	/**
	 * First inventory index with the same itemId, or -1 when there is none.
	 */
	private int indexOfItem(UnitData item) {
		for (int i = 0; i < inventory.size; i++) {
			if (item.itemId == inventory.getEntry(i).itemId) {
				return i;
			}
		}
		return -1;
	}

	public final int indexOfItemId(int id) {
		for (int i = 0; i < inventory.size; i++) {
			if (id == inventory.getEntry(i).itemId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the list entry with this id, or the table definition when the list has none.
	 */
	public static UnitData findItem(ObjectList list, int id) {
		int size = list.size;
		for (int i = 0; i < size; i++) {
			UnitData item = list.getEntry(i);
			if (id == item.itemId) {
				return item;
			}
		}
		return GameWorld.itemTable[id];
	}
}
