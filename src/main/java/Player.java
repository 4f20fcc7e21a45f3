/*
 * Runs the player actor on a scrolling map. Each tick, `update` picks a mode from flags and input,
 * then runs `tryAttack` as a contact query over the body box. It then steps that mode, runs a
 * strike query over the attack box, and moves through `updateMove`, which clamps to the map,
 * handles enemy blocking and boarding, and checks terrain. Health lives in slot 2 of
 * `GameCore.saveState` rather than in the actor; `reset`, `takeDamage` and `tryAttack` read or
 * write it there. The `mount` entity shadows a boarded enemy: `updateMove` copies the enemy into
 * it and `dismount` writes it back. Positions and speeds are fixed point with 8 fractional bits.
 */
import javax.microedition.lcdui.Graphics;

public class Player extends Actor
{
	/**
	 * Set to 0, 1 or 2 by the code below. It is added to mode to pick the animation row, and four
	 * times its value is the stage bonus passed to `calcAttackPower`.
	 */
	public int		stage;
	public int		maxHealth;
	/**
	 * The larger of |velX| and |velY| after `updateMove` clamps them. Over 1280 it keeps mode 1,
	 * and in mode 5 any value above 0 selects mount mode 2.
	 */
	public int		speedMagnitude;
	/**
	 * A positive value counts down once per tick in `update`, blinking the sprite and, in mode 3,
	 * swinging `shakeOffset`. A negative value counts back up to 0. Each touch in `tryAttack` adds
	 * 4.
	 */
	public int		cooldown;
	/**
	 * `update` sets this to -5 when all keys are released, then adds 1 each tick. While it is
	 * negative, `applyInput` steps by only 256 unless riding, and reaching 0 clears the remembered
	 * key.
	 */
	public int		airTime;
	/**
	 * Stored by `takeDamage` in place of an immediate push while flag 0x10 is set.
	 */
	public int		pendingKnockbackX;
	public int		pendingKnockbackY;
	/**
	 * `applyInput` sets 1 for right and 3 for left. `1 << direction` forms the orientation bits,
	 * and the value also indexes row 0 of `spriteTable`.
	 */
	public int		direction;
	/**
	 * Created in the constructor so the code can read `mount` without a null test until `dispose`
	 * releases it.
	 */
	public Entity	mount;
	/**
	 * Upward speed. `checkLanded` subtracts it from altitude, so altitude 0 is the ground,
	 * negative values are above it and positive values are below it, as over a pit.
	 */
	public int		verticalSpeed;
	// Used by GameCore: pose is set to 24 on hub levels, impact feeds shakeScreen, points rate kind 14.
	public int		pose, impact, points, pointsTimer;
	/**
	 * `touchMap` compares each tick's code against this and changes `GameCore.onLink` only when
	 * the code differs.
	 */
	public int		linkCode = -1;

	/**
	 * The player takes actor slot 0; slots 1 to 16 of `GameCore.actors` are the entities every
	 * loop here scans.
	 */
	public Player()
    {
        this.actorIndex = 0;
		this.mount = new Entity( -1 );
		this.lastDirection = 2;
    }

	/**
	 * Callers pass 4 * stage as `stageBonus`, so it is 0, 4 or 8.
	 */
	public int calcAttackPower( final Entity target, final int basePower, final int extraPower, final int attackMode, final int stageBonus, final boolean rushAttack )
	{
		// Only the low byte of saveState[1] is used; entityStats holds four entries per type id.
		// extraPower and attackMode are not read.
		return GameCore.scaleValue( GameCore.saveState[1] & 0xFF, basePower, GameCore.entityStats[target.typeId * 4 + 0], 0, rushAttack, stageBonus );
	}

	@Override
	public void setup( final int[] spawnData )
	{
		// With null spawn data the position is left as it was.
		if ( spawnData != null )
		{
			this.posX = spawnData[0];
			this.posY = spawnData[1];
		}
		// Overwrites every flag bit, dropping any state left from before.
		this.flags = 9;
		this.direction = 1;
	}

	@Override
	public void dispose()
	{
		super.dispose();
		if ( this.mount != null )
		{
			this.mount.dispose();
			// After this, mount is null, and update, tryAttack and drawTop read mount
			// without a check, so none of them may run on a released player.
			this.mount = null;
		}
	}

	@Override
	public void release( final boolean all )
	{
		// The mount is released with the same argument as the player.
		super.release( all );
		if ( this.mount != null )
		{
			this.mount.release( all );
		}
	}

	public void reset()
	{
		// Bit 0x40000 is set by `die`, so only a dead player has the health slot refilled.
		if ( ( this.flags & 0x40000 ) != 0x0 )
		{
			// The slot gets the old maxHealth because maxHealth is set only below.
			Screen.writeShort( GameCore.saveState, 2, ( short ) this.maxHealth );
		}
		// Clears the falling, airborne, dead, riding, skid and action bits (0x20000000, 0x400000,
		// 0x40000, 0x1000, 0x800, 0x200, 0x100, 0x40, 0x20, 0x10); bits 0x80000 and 0x80 are kept.
		this.flags &= 0xDFBBE48F;
		this.flags |= 0x1;
		this.counter = 0;
		this.shakeOffset = 0;
		this.altitude = 0;
		this.accX = 0;
		this.accY = 0;
		this.stage = 0;
		this.resetStance();
		this.mode = 0;
		this.airTime = 24;
		this.shakeOffset = 0;
		this.altitude = 0;
		this.direction = 1;
		this.maxHealth = GameCore.maxHealth();
		// Kind-14 points count the defeats of this level only.
		this.points = 0;
		// A link flag left from the last level would enter the next door without its info box.
		this.linkCode = -1;
		GameCore.onLink = false;
		// The start point is (40, 24) map units; `updateCamera` then scrolls the view to it.
		this.posX = ( 40 << 8 );
		this.posY = ( 24 << 8 );
		this.velY = 0;
		this.velX = 0;
		this.updateCamera();
	}

    /**
     * Mode 10 is handled by the default branch of `update`. There, bit 0x10 routes each tick
     * through `updateAI` until it reports the action done. While 0x10 is set, `takeDamage` stores
     * knockback instead of pushing.
     */
    public void enterRecovery()
	{
		this.flags |= 0x10;
		this.airTime = 24;
		this.flags &= 0xFFFFFF7F;
		this.mode = 10;
		this.stage = 0;
	}
	
	public void resetStance()
	{
		stage = 0;
		// Clears bits 0x40 and 0x10.
		flags &= 0xFFFFFFAF;
		// Resets to mode 0 unless a direction key is held and one velocity axis is exactly 1280,
		// as under the forced walk from `move`. In that case the mode is kept and `airTime`
		// becomes 16. Boarding (0x80000) also keeps the mode.
		if ( ( Screen.keysHeld & 30 ) == 0x0 || ( this.velX != 1280 && this.velY != 1280 ) )
		{
			if ( ( this.flags & 0x80000 ) == 0x0 )
            {
                this.clearSkid();
                this.mode = 0;
            }
		}
		else
		{
			this.airTime = 16;
			this.clearKeyMemory();
		}
	}

	/**
	 * Returns false, and sets stage 1, only when fire is remembered (0x800000) and the player is
	 * airborne or a connected strike's animation has ended. Every other case returns true.
	 */
	public boolean isBlocked()
	{
		final boolean blocked = ( this.flags & 0x800000 ) != 0x0;
		if ( blocked && ( ( this.flags & 0x400000 ) != 0x0 || ( ( this.flags & 0x80 ) != 0x0 && isAnimationDone( this ) ) ) )
		{
			stage = 1;
			return false;
		}
		return true;
	}

    /**
     * Steps a fire action. `update` calls it while fire is held or bit 0x10 is set, and `launch`
     * calls it too. A true result means the action finished: bit 0x10 is dropped, the stance is
     * reset, and `update` goes back to normal input handling.
     */
    public boolean updateAI() {
        boolean ready = false;
        Entity nearest = null;
        Entity candidate = null;
        if (this.stage == 1) {
            // Squared distance in whole units, so enemies within 64 units qualify.
            final int maxDistance = 4096;
            int bestDistance = maxDistance;
            // Steer toward the closest eligible enemy within range
            for ( int i = 0; i < 16; i++ )
            {
                candidate = (Entity)GameCore.actors[i + 1];
                final int flags = candidate.flags;
                if ( ( flags & 8 ) != 0x0 && ( flags & 131072 ) == 0x0 && ( candidate.kind == 1 || candidate.kind == 2 ) && ( candidate.traits & 262144 ) == 0x0 )
                {
                    final int dx = Math.abs( this.posX - candidate.posX >> 8 );
                    final int dy = Math.abs( this.posY - candidate.posY >> 8 );
                    final int distance = dx * dx + dy * dy;
                    if ( distance < maxDistance && distance < bestDistance )
                    {
                        nearest = candidate;
                        bestDistance = distance;
                    }
                }
            }
            if ( nearest != null )
            {

                // Moves a quarter of the offset per tick. An enemy 32 units to the right (8192)
                // gives velX 2048, which `updateMove` clamps to 1536.
                this.velX = -( this.posX - nearest.posX ) >> 2;
                this.velY = -( this.posY - nearest.posY ) >> 2;
            }
            else
            {

                this.velY = 0;
                this.velX = 0;
            }
        }
        // Starting a fresh action (no 0x200 and no 0x10) enters recovery mode 10.
        if ( ( this.flags & 0x210 ) == 0x0 )
        {

            this.enterRecovery();
        }
        // The key is stored when the last tick had no input, or when nothing is stored and fire is
        // up.
        if ( ( this.flags & 0x4000 ) != 0x0 || ( ( this.flags & 0xF000000 ) == 0x0 && ( Screen.keysHeld & 0x1 ) == 0x0 ) )
        {

            this.rememberKey();
        }
        boolean actionFrame = false;
        if ( isAnimationDone( this ) || isTriggerFrame( this ) )
        {

            actionFrame = true;
        }

        // Bit 0x200 means the action has already started; it is judged only on a trigger frame or
        // a finished animation.
        if ( ( this.flags & 0x200 ) != 0x0 && actionFrame )
        {
            if ( ( this.flags & 0x4000 ) != 0x0  )
            {
                if ( !this.isBlocked() )
                {
                    this.flags |= 0x10000;
                }
                else
                {
                    ready = false;
                    if ( ( this.flags & 0x400000 ) != 0x0 )
                    {
                        this.flags |= 0x10000;
                        this.stage = 2;
                    }
                    else if ( actionFrame )
                    {
                        ready = true;
                    }
                }
            }
            else if ( ( this.flags & 0x400000 ) == 0x0 )
            {
                ready = true;
            }
        }
        if ( isAnimationDone( this ) )
        {
            this.flags &= 0xFFFFFF7F;
        }
        // First tick of an action. With fire held on the ground it becomes stage 1 and clears
        // 0x800 and 0x40; in the air it is stage 2 with upward speed 4096.
        if ( ( this.flags & 0x200 ) == 0x0 )
        {
            if ( ( Screen.keysHeld & 0x1 ) != 0x0 )
            {
                if ( ( this.flags & 0x8000 ) != 0x0 )
                {

                    this.isBlocked();
                }
                else if ( ( this.flags & 0x400000 ) == 0x0 )
                {

                    this.stage = 1;
                    this.flags &= 0xFFFFF7BF;
                }
            }
            if ( ( this.flags & 0x400000 ) != 0x0 )
            {

                this.stage = 2;
                this.verticalSpeed = 4096;
            }
        }
        // Clears the key memory and bits 0x80 and 0x40, then marks the action started. This also
        // runs when a restart is pending and the action is not yet ready.
        if ( ( this.flags & 0x200 ) == 0x0 || ( !ready && ( this.flags & 0x10000 ) != 0x0 ) )
        {
            this.flags &= 0xF07FFF3F;
            this.flags |= 0x200;
        }
        if ( ready )
        {
            this.flags &= 0xFFFFFFEF;
            this.clearSkid();
            this.resetStance();
            return true;
        }


        return false;
    }
	
	/**
	 * The first four arguments are the query box's left, top, right and bottom in fixed point, as
	 * update passes them. A null enemy means the player's own attack; otherwise hits are
	 * applied on behalf of that enemy.
	 */
	public boolean tryAttack( final int boxLeft, final int boxTop, final int boxRight, final int boxBottom, final Entity enemy, final int attackMode )
	{
		boolean hit = false;
		boolean selfInRange = true;

		// After a strike that connected on the previous call (0x80), this call skips the player's
		// own altitude test and clears the mark.
		if ( ( this.flags & 0x80 ) != 0x0 && attackMode != 3 && enemy == null )
		{
			selfInRange = false;
			this.flags &= 0xFFFFFF7F;
		}
		
		// `hit` is reset on every pass, so each target is judged on its own.
		for ( int i = 0; i < 16; i++ )
		{
			boolean touched = false;
			hit = false;
			final Entity target = (Entity)GameCore.actors[i + 1];

			// Skips the entity acting as attacker, modes 9 and 7, targets without bit 0x1, and any
			// ridden actor (0x400).
			if ( enemy != target && target.mode != 9 && target.mode != 7 && ( target.flags & 0x1 ) != 0x0  && ( target.flags & 0x400 ) == 0x0  )
			{

				// The vertical test treats each actor as spanning from altitude - (frameHeight <<
				// 8) up to altitude, inclusive, and requires the two spans to overlap.
				if ( ( target.flags & 0x8 ) != 0x0 && ( target.kind == 1 || target.kind == 2 || target.kind == 3 )
						&& ( attackMode == 3
							|| ( enemy != null && enemy.altitude - ( enemy.frameHeight << 8 ) <= target.altitude && enemy.altitude >= target.altitude - ( target.frameHeight << 8 ) )
							|| ( selfInRange && this.altitude - ( this.frameHeight << 8 ) <= target.altitude && this.altitude >= target.altitude - ( target.frameHeight << 8 ) ) )
						&& boxLeft != boxRight
						&& ( ( target.attributes & 0x8 ) != 0x0 || ( ( target.attributes & 0x20 ) != 0x0 && ( target.collisionMask & 0x4 ) != 0x0 ) ) )
				{
					// Targets with attribute 0x20 are tested with their attack box (`bounds` 8 to
					// 11) rather than their body box (0 to 3).
					int boundsOffset = 0;
					if ( ( target.attributes & 0x20 ) != 0x0 )
					{
						boundsOffset = 8;
					}
					if ( target.posX + target.bounds[boundsOffset + 2 ] >= boxLeft && target.posY + target.bounds[boundsOffset + 3] >= boxTop &&
							target.posX + target.bounds[boundsOffset + 0] <= boxRight && target.posY + target.bounds[boundsOffset + 1] <= boxBottom )
					{
						hit = true;
					}
					// A zero-width box never counts as a hit
					if ( target.posX + target.bounds[boundsOffset + 2] == target.posX + target.bounds[boundsOffset + 0] )
					{
						hit = false;
					}

					// A touched kind-3 target without attribute 0x4 goes to `tryGrab` and takes no
					// damage.
					if ( hit && attackMode != 3 && target.kind == 3 && ( target.attributes & 0x4 ) == 0x0 )
					{
						this.tryGrab( target, enemy );
						continue;
					}
					// The contact query (mode 3) only records an overlap in 0x100000; `update`
					// clears that bit before each query.
					if ( attackMode == 3 && hit )
					{
						this.flags |= 0x100000;
						continue;
					}
					if ( attackMode == 3 )
					{
						continue;
					}
				}
				// Touch test for the player's own strike call: the target's attack box against the
				// player's body. Targets with trait 0x100000 are skipped while the player is
				// airborne.
				if ( attackMode != 3 && enemy == null && this.altitude - ( this.frameHeight << 8 ) <= target.altitude && this.altitude >= target.altitude - ( target.frameHeight << 8 ) && ( ( target.traits & 0x100000 ) == 0x0 || ( this.flags & 0x400000 ) == 0x0 ) )
				{
                    int left = this.posX + this.bounds[0];
					int top = this.posY + this.bounds[1];
					int right = this.posX + this.bounds[2];
					int bottom = this.posY + this.bounds[3];
					if ( ( target.kind == 1 || target.kind == 2 || target.kind == 3 || target.kind == 4 ) && ( ( ( target.traits & 0x40 ) == 0x0 && target.bounds[10] != target.bounds[8] ) || ( ( target.traits & 0x40 ) != 0x0 && target.mode == 4 ) ) )
					{
						// While riding, the mount's body box is the one that can be touched.
						if ( this.mode == 5 )
						{
							left = this.mount.posX + this.mount.bounds[0];
							top = this.mount.posY + this.mount.bounds[1];
							right = this.mount.posX + this.mount.bounds[2];
							bottom = this.mount.posY + this.mount.bounds[3];
						}

						if ( target.posX + target.bounds[10] >= left && target.posY + target.bounds[11] >= top && target.posX + target.bounds[8] <= right && target.posY + target.bounds[9] <= bottom && ( target.flags & 0x40000 ) == 0x0 )
						{
							// Attribute 0x4 targets add one point to the health slot and vanish.
							// `roundFlags` bit 2 is raised whenever the health slot changes.
							if ( ( target.attributes & 0x4 ) != 0x0 )
							{
								Screen.writeShort( GameCore.saveState, 2, ( short ) ( Screen.readShort( GameCore.saveState, 2 ) + 1 ) );
								GameCore.roundFlags |= 2;
								target.destroy( false, false );
							}
							else if ( ( ( this.flags & 0x20 ) == 0x0 && ( target.attributes & 0x2 ) != 0x0 ) || target.kind == 4 )
							{
								this.flags |= 0x100;
								touched = true;
							}
						}
					}
				}
				if ( !hit && !touched )
				{
					continue;
				}
                if ( enemy != null )
				{
                    if ( ( target.flags & 0x40000 ) == 0x0 )
					{
						// Mode 5 kills outright, except targets with trait 0x2000 and the current
						// mount. Those take a plain hit instead, unless either side has trait 0x8.
						if ( attackMode == 5 )
						{
							if ( ( target.traits & 0x2000 ) == 0x0 && target != this.mount )
							{
								target.die();
							}
							else if ( ( target.traits & 0x8 ) == 0x0 && ( enemy.traits & 0x8 ) == 0x0 )
							{
								target.applyDamage( target.posX, target.posY, target.calcDamage( 1 ), true, 1, 1280 );
							}
						}
						else
						{
							if ( attackMode == 4 )
							{
								target.die();
							}
							else
							{
								int attackPower = this.calcAttackPower( target, 1, 0, attackMode, 4 * this.stage, enemy != null );
								if ( ( target.traits & 0x2000 ) != 0x0 )
								{
									attackPower = 0;
								}
								++target.hitCounter;
                                if ( target.mode != 10 )
                                {
                                    target.applyDamage( this.posX, this.posY, attackPower, true, 1, 1280 );
                                    target.delay += 2;
                                }
							}
						}
					}
					target.flags |= 0x1000000;
				}
				else if ( hit )
				{
					// Overlay is skipped for a strike that already connected and during boarding
					// (`roundFlags` 0x4000000).
					if ( ( this.flags & 0x80 ) == 0x0 && ( GameCore.roundFlags & 0x4000000 ) == 0x0 )
					{
						GameCore.setOverlay( true, 1, true );
					}
					int attackPower;
					// While riding, the base power is the mount's stat column 1 instead of 1.
					if ( ( this.flags & 0x1000 ) == 0x0 )
					{

						attackPower = this.calcAttackPower( target, 1, 0, attackMode, 4 * this.stage, enemy != null );

					}
					else
					{
						attackPower = this.calcAttackPower( target, GameCore.entityStats[ this.mount.typeId * 4 + 1], 0, attackMode, 4 * this.stage, enemy != null );

					}

                    if ( ( target.traits & 0x2000 ) != 0x0 )
					{
						attackPower = 0;
					}
					++target.hitCounter;
					target.delay = 8;
					GameCore.setShake( true, false, 1 );
					// A hit while airborne bounces the player upward at the target's speed.
					if ( ( this.flags & 0x400000 ) != 0x0 )
					{
						this.verticalSpeed = target.speed;
					}
					if ( ( this.mount.traits & 0x80000 ) != 0x0 && ( this.flags & 0x1000 ) != 0x0 )
					{
						target.die();
					}
					else
					{
                        // Knockback strength 1024, with the target's stat column 0 as the last
                        // argument.
                        target.applyDamage( this.posX, this.posY, attackPower, true, 1024, GameCore.entityStats[ target.typeId * 4 + 0] );

					}
					// The target bar in drawTopBar follows the entity just hit: slot, spriteTable row, health.
					GameCore.playerStats[0] = (short) ( i + 1 );
					GameCore.playerStats[1] = (short) ( target.frameBase - 9 );
					GameCore.playerStats[2] = (short) target.hitPoints;
					GameCore.playerStats[3] = (short) target.maxHealth;

                    // A successful hit refills the ride timer that case 5 counts down.
                    this.mount.delay = 100;
					// The player stops on a hit; 0x80 marks the connection for the next call.
					this.velY = 0;
					this.velX = 0;
					this.flags |= 0x80;
					target.flags |= 0x1000000;
				}
				else if ( touched )
				{
					int damage = 8;
					if ( target.kind != 4 )
					{
						damage = target.calcDamage( 1 );
					}
					// The added cooldown starts the blink and, in mode 3, the sideways shake in
					// `update`.
					this.cooldown += 4;
					// A rider loses the mount instead of health: the mount takes the damage and
					// the player vaults off.
					if ( ( this.flags & 0x1000 ) != 0x0 )
					{
						if ( target.kind != 4 )
						{
							damage = target.calcDamage( 1 );
						}
						this.mount.applyDamage( this.posX, this.posY, damage, true, 1, 1280 );
						this.dismount( true );
					}
					else
					{
						this.resetStance();
						this.mode = 3;
						// Knockback opposes facing: facing right (1) gives -1536.
						this.takeDamage( damage, true, ( this.direction == 1 ) ? -1536 : 1536, 0 );
					}
					// Bit 0x10000000 makes `drawTop` draw the hit icon once, then clear it.
					this.flags |= 0x10000000;
				}
			}
		}
		return hit;
	}
	
	public boolean takeDamage( final int attackPower, final boolean agro, final int knockbackX, final int knockbackY )
	{
        // Example: health 3 and power 5 gives -2, which is clamped to 0, so the check below calls
        // `die` and returns true.
        if ( attackPower != 0 )
		{
			int hitPoints = Screen.readShort( GameCore.saveState, 2 );
			hitPoints -= attackPower;

            if ( hitPoints < 0 )
			{
                hitPoints = 0;
			}
			Screen.writeShort( GameCore.saveState, 2, ( short ) hitPoints );
			GameCore.roundFlags |= 2;
		}
		if ( Screen.readShort( GameCore.saveState, 2 ) <= 0 )
		{
			this.die();
			return true;
		}
        // The push follows `lastDirection`: 0 and 2 move on y, 1 and 3 on x, 1536 each. With 0x10
        // set, the given knockback is stored instead.
        if ( agro )
		{
			this.flags |= 0x40;
            if ( attackPower > 0 )
			{
				this.flags |= 0x20;
			}
			if ( ( this.flags & 0x10 ) == 0x0 )
			{
				if ( this.lastDirection == 0 )
				{
					this.velY = -1536;
				}
				else if ( this.lastDirection == 2 )
				{
					this.velY = 1536;
				}
				else if ( this.lastDirection == 3 )
				{
					this.velX = -1536;
				}
				else if ( this.lastDirection == 1 )
				{
					this.velX = 1536;
				}
			}
			else
			{
				this.pendingKnockbackX = knockbackX;
				this.pendingKnockbackY = knockbackY;
			}
		}
		return false;
	}

	public void tryGrab( final Entity target, final Entity attacker )
	{
		// Only trait 0x8000 targets can be grabbed. Trait 0x80 targets also need a grabber whose
		// type matches `objectTable` column 3 or which has trait 0x10.
		if ( ( target.traits & 0x8000 ) != 0x0 )
		{
			if ( attacker != null )
			{
				if ( ( target.traits & 0x80 ) == 0x0 || ( ( target.traits & 0x80 ) != 0x0 && ( GameCore.objectTable[target.typeId * 5 + 3] == attacker.typeId || ( attacker.traits & 0x10 ) != 0x0 ) ))
				{
					target.destroy( true, true );
				}
			}
			else if ( ( target.traits & 0x80 ) == 0x0 || ( ( target.traits & 0x80 ) != 0x0 &&  ( GameCore.objectTable[target.typeId * 5 + 3] == this.mount.typeId || ( this.mount.traits & 0x10 ) != 0x0 ) && ( this.flags & 0x1000 ) != 0x0 ))
			{
				target.destroy( true, true );
				// Kind 15 levels count the player's grabs in timeBudget.
				if ( GameCore.levelKindOf( GameCore.readLevelByte( 28 ) ) == 15 )
				{
					++GameCore.timeBudget;
				}
			}
		}
	}
	
	public void updateTerrainEffect( final int px, final int py )
	{
		final int terrain = Screen.tileAt( Screen.mainLayer, px, py, false );
		// Terrain 3 to 4 marks a pit (0x400), which makes `update` run `checkLanded` each tick.
		if ( terrain >= 3 && terrain <= 4 )
		{
			this.flags |= 0x400;
			return;
		}
		this.flags &= 0xFFFFFBFF;
        final int tileFlags = Screen.tileFlags( Screen.mainLayer, px, py );

		// Terrain 1 to 2 launches a grounded player; tile flags 0 or 1 mean the rightward
		// direction.
		if ( terrain >= 1 && terrain <= 2 && this.altitude == 0 )
		{
			this.launch( tileFlags == 0 || tileFlags == 1 );
		}
	}


	public void launch( final boolean rightward )
	{
		// Nothing happens while airborne, boarding or hurt, or unless velX moves in the launch
		// direction: velX > 0 for rightward, velX < 0 otherwise.
		if ( ( this.flags & 0x400000 ) != 0x0 || ( this.flags & 0x80000 ) != 0x0 || this.mode == 3 || ( rightward && this.velX <= 0 ) || ( !rightward && this.velX >= 0 ) )
		{
			return;
		}

		// Clears the pit and skid bits.
		this.flags &= 0xFFFFF3FF;

		if ( ( this.flags & 0x1000 ) == 0x0 )
		{
			this.flags |= 0x400000;
			if ( this.mode == 10 || ( this.flags & 0x20 ) != 0x0  )
			{
				this.verticalSpeed = 4096;
			}
			else
			{
				this.verticalSpeed = 4096;
				// Clearing 0x200 lets `updateAI` treat this as a fresh action; since the player is
				// already airborne, it picks stage 2.
				this.flags &= 0xFFFFFDFF;
				this.updateAI();
			}
		}
		else
		{
			// A rider only gets upward speed, without the airborne bit.
			this.verticalSpeed = 3072;

		}
	}

	public boolean checkNoInput()
	{
		// Mask 0x1F covers fire and the four direction keys; bit 0x4000 mirrors "no key held" for
		// the next tick.
		final boolean noInput = ( Screen.keysHeld & 0x1F ) == 0x0;
		if ( noInput )
		{
			this.flags |= 0x4000;
		}
		else
		{
			this.flags &= 0xFFFFBFFF;		}
		return noInput;
	}
	
	public void clearKeyMemory()
	{
		// Clears bits 0x0F800000, the five key-memory bits that `rememberKey` sets.
		this.flags &= 0xF07FFFFF;
	}
	
	public void rememberKey()
	{
		// Stores at most one key, with fire taking priority, then keys 0x2, 0x4, 0x8 and 0x10.
		this.flags &= 0xF07FFFFF;

		if ( ( Screen.keysHeld & 0x1 ) != 0x0 )
		{
            this.flags |= 0x800000;
		}
		else if ( ( Screen.keysHeld & 0x2 ) != 0x0 )
		{
            this.flags |= 0x1000000;
		}
		else if ( ( Screen.keysHeld & 0x4 ) != 0x0 )
		{
            this.flags |= 0x2000000;
		}
		else if ( ( Screen.keysHeld & 0x8 ) != 0x0 )
		{
            this.flags |= 0x4000000;
		}
		else if ( ( Screen.keysHeld & 0x10 ) != 0x0 )
		{
            this.flags |= 0x8000000;
		}
	}
	
	public int applyInput()
	{
		int direction = -1;
		int stepX;
		// The step is 768 below speed 768 and 250 above it. Example: velX 1000 with right held
		// gives 1250.
		if ( this.velX < 768 && this.velX > -768 )
		{
			stepX = 768;
		}
		else
		{
			stepX = 250;
		}
		int stepY;
		if ( this.velY < 768 && this.velY > -768 )
		{
			stepY = 768;
        }
		else
		{
			stepY = 250;
		}
		if ( ( Screen.keysHeld & 0x2 ) != 0x0 )
		{
			direction = this.direction;
			// Key 0x2 lowers velY and key 0x4 raises it. A remembered opposite key means a
			// reversal, which clears the skid and takes the full step.
			if ( ( this.flags & 0x2000000 ) != 0x0 )
			{
				this.clearSkid();
				this.velY -= stepY;
			}
			else if ( this.airTime < 0 && this.mode != 5 )
			{
				this.velY -= 256;
			}
			else
			{
				this.velY -= stepY;
			}
		}
		else if ( ( Screen.keysHeld & 0x4 ) != 0x0 )
		{
			direction = this.direction;
			if ( ( this.flags & 0x1000000 ) != 0x0 )
			{
				this.clearSkid();
				this.velY += stepY;
			}
			else if ( this.airTime < 0 && this.mode != 5 )
			{
				this.velY += 256;
			}
			else
			{
				this.velY += stepY;
			}
		}
		if ( ( Screen.keysHeld & 0x8 ) != 0x0 )
		{
			direction = ( this.direction = 3 );
			if ( ( this.flags & 0x8000000 ) != 0x0 )
			{
				this.clearSkid();
				this.velX -= stepX;
			}
			else if ( this.airTime < 0 && this.mode != 5 )
			{
				this.velX -= 256;
			}
			else
			{
				this.velX -= stepX;
			}
		}
		else if ( ( Screen.keysHeld & 0x10 ) != 0x0 )
		{
			direction = ( this.direction = 1 );
			if ( ( this.flags & 0x4000000 ) != 0x0 )
			{
				this.clearSkid();
				this.velX += stepX;
			}
			else if ( this.airTime < 0 && this.mode != 5 )
			{
				this.velX += 256;
			}
			else
			{
				this.velX += stepX;
			}
		}
		// -1 when no direction key is held. Vertical keys return the current facing without
		// changing it.
		return direction;
	}
	
	public void clearSkid()
	{
		this.clearKeyMemory();
		// Bit 0x800 is the skid mark that `updateMove` sets above velX 1280.
		this.flags &= 0xFFFFF7FF;
	}
	
	public int update()
	{
		int right = 0;
		int bottom = 0;
		int top = 0;
		int left = 0;
		boolean checkAttack = true;
		boolean updateLogic = true;

		// Bit 0x2 suspends the whole update.
		if ( ( this.flags & 0x2 ) != 0x0 )
        {
            return 0;
        }
		if ( ( this.flags & 0x20000000 ) != 0x0 )
		{
			this.mode = 4;
		}
		else if ( ( this.flags & 0x40000 ) != 0x0 )
		{
			this.mode = 7;
		}
		else if ( ( this.flags & 0x80000 ) != 0x0 && this.mode != 12 )
		{
			this.resetStance();
			this.mode = 12;
			// Clears airborne, action-started, connected and 0x40 before boarding.
			this.flags &= 0xFFBFFD3F;
            // Evaluates as ((12 - (bounds[13] >> 8)) << 8) >> 2. With `bounds[13]` at 0 that is
            // 768; at 1024 it is 512.
            this.verticalSpeed = -( this.mount.bounds[13] >> 8 )+12 << 8 >> 2;
			this.velY = 0;
			this.velX = 0;
		}
		if ( this.mode != 7 )
		{
			if ( this.mode != 5 )
			{
				left   = this.posX + this.bounds[4];
				top    = this.posY + this.bounds[5];
				right  = this.posX + this.bounds[6];
				bottom = this.posY + this.bounds[7];
			}
			else
			{
				left   = this.mount.posX + this.mount.bounds[4];
				top    = this.mount.posY + this.mount.bounds[5];
                right  = this.mount.posX + this.mount.bounds[6];
				bottom = this.mount.posY + this.mount.bounds[7];
			}
			// Bit 0x200000 means the body box lies within 0 and the width in field 4 of the main
			// layer's 22-int record.
			if ( left > 0 && right <= Screen.layerData[ 22 * Screen.mainLayer + 4] << 8 )
			{
				this.flags |= 0x200000;
			}
			else
			{
				this.flags &= 0xFFDFFFFF;
			}
			// Clears 0x100000 and 0x8000 so the contact query reports this tick only.
			this.flags &= 0xFFEF7FFF;
			int attackMode = 3;
			this.tryAttack( left, top, right, bottom, null, attackMode );
			if ( this.cooldown <= 0 || this.mode == 7 )
			{
				this.resumeAnimation( mount );
				this.resumeAnimation( this );
				if ( this.cooldown == 0 )
				{
					// shakeOffset returns to 0 once the cooldown has run out.
					this.shakeOffset = 0;
				}
			}
			else
				if ( this.cooldown > 0 )
				{
					// While cooling down, each tick toggles the 0x4 bit on player and mount,
					// giving a blink.
					this.setLinked( false );
					this.cooldown--;
					if ( this.mode == 3 )
					{
						this.toggleSide();
					}
				}
			if ( this.cooldown < 0 )
			{
				this.cooldown++;
			}
		}
		switch ( this.mode )
		{
		case 12:
		case 13:
		{
            // Boarding modes 12 and 13 skip strikes and movement. Raising `roundFlags` 0x4000000
            // also keeps `tryAttack` from showing its overlay.
            checkAttack = false;
            updateLogic = false;
			GameCore.shadowColor = 0;
            GameCore.roundFlags |= 0x4000000;
			GameCore.setOverlay( true, 1, false );
			if ( this.mode == 12 )
			{
				// Mode 12 rises until level with the mount's top (`bounds[13]`), then mode 13 sits
				// with that offset in `accY`.
				if ( this.checkLanded( this.mount.altitude + this.mount.bounds[13] ) )
				{
					this.mode = 13;
					this.flags &= 0xFFF7FFFF;
					this.accY = this.mount.bounds[13] >> 8;
				}
			}
			else
                if ( isAnimationDone( this ) )
                {
                    // Mode 13 becomes riding mode 5 after its animation ends, once 0x80000 is
                    // clear.
                    if ( ( this.flags & 0x80000 ) == 0x0 )
                    {
                        this.mode = 5;
                    }
                }
                else
                {
                    this.flags &= 0xFFF7FFFF;
                }
			break;
		}
		case 3:
		{
			checkAttack = false;
			// Hurt mode waits until landed, cooled down and alive. It then recovers in the air or
			// stands, and clears 0x100 and 0x20.
			if ( this.checkLanded( 0 ) && this.cooldown == 0 && ( this.flags & 0x40000 ) == 0x0 )
			{
				if ( ( this.flags & 0x400000 ) != 0x0 )
				{
					this.enterRecovery();
				}
				else
				{
					this.mode = 0;
				}
				this.flags &= 0xFFFFFEDF;
			}
			break;
		}
		case 5:
		{
			updateLogic = true;
			// Fire jumps off with a stomp that damages the ridden enemy.
			if ( ( Screen.keysHeld & 0x1 ) != 0x0 )
			{
				this.dismount( false );
				break;
			}
			this.checkLanded( 0 );
			if ( ( this.flags & 0x40000 ) != 0x0 )
			{
				return 0;
			}
            this.mount.altitude = this.altitude;
			// The mount animates its contact, walking or standing pose.
			if ( ( this.flags & 0x100000 ) != 0x0 )
			{
				this.mount.mode = 4;
			}
			else 	if ( this.speedMagnitude > 0 )
			{
				this.mount.mode = 2;
			}
			else
			{
				this.mount.mode = 1;
			}
			this.mount.updateAnimation();
			if ( this.applyInput() != -1 && this.mount.mode == 2 )
			{
				this.mount.notifyHit( 6 );
			}
			if ( isAnimationDone( this.mount ) || ( 1 << this.direction ) != this.mount.sideBits )
			{
				this.mount.flags |= 0x100000;
			}
			// The mount's top offset is kept in whole units for `dismount`.
			this.accX = this.mount.bounds[12] >> 8;
			this.accY = this.mount.bounds[13] >> 8;
            // The ride lasts 100 ticks from boarding or from the last hit; at zero the player
            // vaults off.
            if ( this.mount.delay <= 0 )
            {
                this.dismount( true );
            }
            else
            {
                this.mount.delay--;
            }
            // The side bar in drawTopBar shows the ride timer.
            GameCore.roundFlags |= 0x1000000;
            GameCore.playerStats[4] = (short) this.mount.delay;
            GameCore.playerStats[5] = 100;
            this.mount.setOrientation( (byte) ( 1 << this.direction ), (byte) GameCore.spriteTable[ 0 + this.direction ] );

            break;
		}
		case 7:
		{
			checkAttack = false;
			this.flags &= 0xFFFFFF6F;
			// The death state sinks 768 per frame; die sets counter to 40, so the next game
			// state follows 40 frames later.
			this.altitude -= 768;
			this.counter--;
			if ( this.counter <= 0 )
			{
				GameCore.phase = 5;
			}
			break;
		}
		case 6:
		{
			this.counter--;
			if ( this.counter <= 0 )
			{
				this.counter = 4;
				this.mode = 0;
			}
			break;
		}
		case 4:
		{
            checkAttack = false;
			updateLogic = false;
			break;
		}
		default:
		{
			this.lastDirection = this.direction;
			// Normal movement runs when fire is up and no recovery is pending, or when `updateAI`
			// reports its action done.
			if ( this.mode == 3 || ( ( Screen.keysHeld & 0x1 ) == 0x0 && ( this.flags & 0x10 ) == 0x0 ) || this.updateAI() )
			{
				this.rememberKey();
				// On the first tick with no keys after input, `airTime` drops to -5. The increment
				// below makes it -4, and the fifth tick counting that one reaches 0 and clears the
				// key memory.
				if ( Screen.keysHeld == 0x0 && ( this.flags & 0x4000 ) == 0x0 && this.airTime >= 0 )
				{
					this.airTime = -5;
				}
				this.airTime++;
				if ( this.airTime == 0 )
				{
					this.clearKeyMemory();
				}
				this.applyInput();
				if ( ( Screen.keysHeld & 0x1 ) == 0x0 )
				{
					// Releasing fire clears 0x200, so the next press starts a new action.
					this.flags &= 0xFFFFFDFF;
				}
				if ( ( this.flags & 0x40 ) == 0x0 )
				{
					this.flags &= 0xFFFFFEFF;
				}
				if ( ( Screen.keysHeld & 0x1E ) != 0x0 )
				{
					this.mode = 2;
				}
				else if ( this.speedMagnitude > 1280 )
				{
					this.mode = 1;
				}
				else
				{
					this.mode = 0;
				}
			}
			this.checkNoInput();
		}
		}
		// The animation row is 15 + mode + stage of `spriteTable`; -1 means no change.
		final short animId = GameCore.spriteTable[ 6 + this.mode + this.stage + 9];
		this.setOrientation( (byte) ( 1 << this.direction ), (byte) GameCore.spriteTable[ 0 + this.direction ] );
		// The animation restarts when it differs or when a restart (0x10000) was requested; the
		// request is cleared just below.
		if ( animId != -1 && ( animationOf( this ) != animId || ( this.flags & 0x10000 ) != 0x0 ) )
		{
			setAnimation( animId );
		}
		this.flags &= 0xFFFEFFFF;
		if ( checkAttack )
		{
			if ( this.mode == 5 )
			{
				// While riding, the mount's attack box offsets are applied at the player's
				// position, where the mount is placed at the end of this tick.
				left   = this.posX + this.mount.bounds[8];
				top    = this.posY + this.mount.bounds[9];
				right  = this.posX + this.mount.bounds[10];
				bottom = this.posY + this.mount.bounds[11];
			}
			else
			{
				left   = this.posX + this.bounds[8];
				top    = this.posY + this.bounds[9];
				right  = this.posX + this.bounds[10];
				bottom = this.posY + this.bounds[11];
			}
			this.tryAttack( left, top, right, bottom, null, 0 );
		}
		if ( updateLogic && this.mode != 7 )
		{
			this.updateMove();
		}
		// Airborne players without 0x20, or players over a pit, land here. Modes 12, 13, 5 and 7
		// handle landing themselves.
		if ( this.mode != 12 && this.mode != 13 && this.mode != 5 && this.mode != 7 &&
				( ( ( this.flags & 0x400000 ) != 0x0 && ( this.flags & 0x20 ) == 0x0)
				|| ( this.flags & 0x400 ) != 0x0 ) )
		{
			if ( this.checkLanded( 0 ) )
			{
				this.flags &= 0xFFBFFFFF;
			}
		}

		// Evaluates as (width - 24) << 8, so crossing 24 units before the right edge checks the
		// exit to the next level.
		if ( this.posX > Screen.layerData[ 22 * Screen.mainLayer + 4] - 24 << 8 )
		{
			GameCore.checkExit( GameCore.readLevelByte( 28 ) + 1 );
		}

        this.mount.posX = this.posX;
        this.mount.posY = this.posY;

		return 0;
	}

	public boolean checkLanded( final int altitudeCap )
	{
		// Looks at a point 32 units (8192) above where the next vertical step would put the
		// player.
		int projectedY = this.altitude - this.verticalSpeed - 8192 + this.posY;
		int projectedScreenY = Screen.toScreenFixedY( Screen.mainLayer, projectedY ) >> 8;
		final int max = 3072;
        // The ±3072 clamp and the altitude step below only apply while that projected position is
        // at or below Screen.mapY.
        if ( projectedScreenY >= Screen.mapY )
        {
            if ( this.verticalSpeed > max )
            {
                this.verticalSpeed = max;
            }
            else if ( this.verticalSpeed < -max )
            {
                this.verticalSpeed = -max;
            }
        }
		if ( ( this.flags & 0x80 ) == 0x0 )
		{
			// Gravity of 325 per tick applies unless a strike just connected (0x80). Example:
			// starting at 3072, speed falls to 2747, then 2422, and so on, about 10 ticks up.
			this.verticalSpeed -= 325;
            if ( projectedScreenY >= Screen.mapY )
            {
                this.altitude -= this.verticalSpeed;
            }
		}
		if ( this.altitude >= altitudeCap && this.verticalSpeed <= 0 )
		{
			if ( this.mode == 7 )
			{
				return true;
			}
			// Over a pit the player stops. Below ground up to 8192 it falls in mode 4, after
			// leaving any mount; deeper than 8192 it dies. Either way it is not reported as
			// landed.
			if ( ( this.flags & 0x400 ) != 0x0 && ( this.flags & 0x80000 ) == 0x0 )
			{
				this.velY = 0;
				this.velX = 0;
				if ( this.altitude > 0 && this.altitude < 8192 )
				{
					if ( ( this.flags & 0x1000 ) != 0x0 )
					{
						this.dismount( false );
					}
					this.resetStance();
					this.stage = 0;
					this.flags |= 0x20000000;
					this.mode = 4;
				}
				else if ( this.altitude > 8192 && this.mode != 7 )
				{
					this.die();
				}
				return false;
			}
			// Landing sets altitude to the ground, clears airborne and stops vertical motion.
			this.altitude = 0;
			this.flags &= 0xFFBFFFFF;
			this.verticalSpeed = 0;
			return true;
		}
		return false;
	}
	
	public void die()
	{
		if ( ( this.flags & 0x1000 ) != 0x0 )
		{
			this.dismount( false );
		}
		this.stage = 0;
		// Clears the falling bit and bits 0x40, 0x20 and 0x10.
		this.flags &= 0xDFFFFF8F;
		this.accX = 0;
        GameCore.roundFlags |= 0x10;
		GameCore.resetMusic();
		this.counter = 40;
		this.flags |= 0x40000;
		this.mode = 7;
	}
	public boolean updateMove()
	{
		// Ground friction of 220 per tick per axis. Example: velX 300 becomes 80, and any value
		// within ±220 becomes 0.
		if ( ( this.flags & 0x400000 ) == 0x0 )
		{
			if ( this.velX - 220 > 0 )
			{
				this.velX -= 220;
			}
			else if ( this.velX + 220 < 0 )
			{
				this.velX += 220;
			}
			else
			{
				this.velX = 0;
			}
			if ( this.velY - 220 > 0 )
			{
				this.velY -= 220;
			}
			else if ( this.velY + 220 < 0 )
			{
				this.velY += 220;
			}
			else
			{
				this.velY = 0;
			}
		}
		if ( this.velX > 1536 )
		{
            this.velX = 1536;
        }
		else if ( this.velX < -1536 )
		{
			this.velX = -1536;
		}
		if ( this.velY > 1536 )
		{
			this.velY = 1536;
		}
		else if ( this.velY < -1536 )
		{
			this.velY = -1536;
		}
		final int absVelX = Math.abs( this.velX );
		final int absVelY = Math.abs( this.velY );
		this.speedMagnitude = ( ( absVelX > absVelY ) ? absVelX : absVelY );
		// Only rightward speed above 1280 sets the skid bit.
		if ( this.velX > 1280 )
		{
			this.flags |= 0x800;
		}
		else
		{
			this.flags &= 0xFFFFF7FF;
		}
		int nextX = this.posX + this.velX;
		int nextY = this.posY + this.velY;
		int nextLeft = nextX + this.bounds[0];
		int nextTop = nextY + this.bounds[1];
		int nextRight = nextX + this.bounds[2];
		int nextBottom = nextY + this.bounds[3];

        final int tilesWide = Screen.layerData[ 22 * Screen.mainLayer + 1];
		final int tilesHigh = Screen.layerData[ 22 * Screen.mainLayer + 2];
		final int minX = 0;
		final int minY = 0;
		// The map size is tile count times tile size, in fixed point.
		final int maxX = tilesWide * Screen.layerData[ 22 * Screen.mainLayer + 6] << 8;
		final int maxY = tilesHigh * Screen.layerData[ 22 * Screen.mainLayer + 7] << 8;

		// Keep the box inside the map horizontally
		if ( nextLeft < minX )
		{
			final int overlap = nextLeft - minX;
			nextX -= overlap;
			nextLeft -= overlap;
			nextRight -= overlap;
		}
		else if ( nextRight >= maxX )
		{
			// Pushes the box back inside. Example: `nextRight` at maxX + 10 gives overlap 11,
			// leaving `nextRight` at maxX - 1.
			final int overlap = ( nextRight - maxX ) + 1;
			nextX -= overlap;
			nextLeft -= overlap;
			nextRight -= overlap;
		}

		// Keep the box inside the map vertically
		if ( nextTop < minY )
		{
			final int overlap = nextTop - minY;
			nextY -= overlap;
			nextTop -= overlap;
			nextBottom -= overlap;
		}
		else if ( nextBottom >= maxY )
		{
			final int overlap = ( nextBottom - maxY ) + 1;
            nextY -= overlap;
			nextTop -= overlap;
			nextBottom -= overlap;
		}


		boolean blocked = false;
		for ( int i = 0; i < 16; ++i )
		{
			final Entity enemy = (Entity)GameCore.actors[ 1 + i ];
			if ( this.altitude - ( this.frameHeight << 8 ) <= enemy.altitude && this.altitude >= enemy.altitude - ( enemy.frameHeight << 8 ) )
			{
				// Blockers need collision bit 0x2 and active bit 0x8, and must not be in mode 3,
				// flagged 0x20000 or ridden (0x400), or have trait 0x100.
				if ( ( enemy.traits & 0x100 ) == 0x0 && ( enemy.collisionMask & 0x2 ) != 0x0 && ( enemy.flags & 0x8 ) != 0x0 && enemy.mode != 3 && ( enemy.flags & 0x20400 ) == 0x0 )
				{
					// The overlap uses current positions, not the next ones.
					if ( enemy.posX + enemy.bounds[2] >= this.posX + this.bounds[0] && enemy.posY + enemy.bounds[3] >= this.posY + this.bounds[1] && enemy.posX + enemy.bounds[0] <= this.posX + this.bounds[2] && enemy.posY + enemy.bounds[1] <= this.posY + this.bounds[3] )
					{
						// Boarding happens only when this test fails. That requires a player on
						// foot who is not dead or hurt, and a kind 1 or 2 enemy without flags
						// 0x60000. The enemy must be in mode 8 with keys held and player mode
						// below 3, or be landed on at stage 2 while falling (verticalSpeed < 0)
						// and not dying.
						if ( ( this.flags & 0x1000 ) != 0x0 || this.mode == 7 || this.mode == 3 || ( ( enemy.mode != 8 || this.mode >= 3 || Screen.keysHeld == 0 ) && ( ( this.flags & 0x400000 ) == 0x0 || this.verticalSpeed >= 0 || this.stage != 2 || enemy.mode == 7) ) || ( enemy.flags & 0x60000 ) != 0x0 || ( enemy.kind != 1 && enemy.kind != 2 ) )
						{
							// Only attribute 0x1 enemies block movement.
							if ( ( enemy.attributes & 0x1 ) != 0x0 )
							{
								blocked = true;
							}
						}
						else
						{
							// Take over the enemy as a mount
							this.resetStance();
							this.posX = enemy.posX;
							this.posY = enemy.posY;
							// Spawn data for the mount: position, 1, the enemy's type and -1.
							GameCore.spawnData[0] = this.posX;
							GameCore.spawnData[1] = this.posY;
							GameCore.spawnData[2] = 1;
							GameCore.spawnData[3] = enemy.typeId;
							GameCore.spawnData[4] = -1;
							this.mount.setup( GameCore.spawnData );
							this.mount.animData = enemy.animData;
							this.mount.setAnimationWord( -65536 );
							this.mount.actorIndex = enemy.actorIndex;
							this.mount.flags |= 0x400;
							this.mount.altitude = enemy.altitude;
							// 0x80000 marks the boarding animation (modes 12 and 13); 0x1000 marks
							// riding until dismount clears it.
							this.flags |= 0x81000;
							// Bit 0x400 removes the ridden actor from the collision and attack
							// loops until dismount clears it.
							enemy.flags |= 0x400;
							this.mount.mode = 1;
							this.mount.updateAnimation();
							this.mount.animFrame = enemy.animFrame;
							// Starts the ride timer that case 5 counts down.
							this.mount.delay = 100;
							if ( enemy.trackIndex != -1 )
							{
								// Bit 1 of the tracked item marks it as ridden; `dismount` clears
								// it.
								GameCore.itemFlags[enemy.trackIndex] |= 1;
							}
							blocked = true;
						}
					}
				}
			}
		}
		// Only the centre point is tested against solid tiles. A block cancels the whole step and
		// both velocities, with no sliding along walls.
		if ( blocked || Screen.solidAt( Screen.mainLayer, nextX, nextY ) == 1 )
		{
			this.velX = 0;
			this.velY = 0;
		}
		else
		{
			this.posX = nextX;
			this.posY = nextY;
		}


		this.updateTerrainEffect( this.posX, this.posY );
		return true;
	}

	public void updateCamera()
	{
		final int cameraX = this.posX + this.shakeOffset;
		// The view is anchored 12 units (3072) above the player and follows altitude, so it rises
		// during a jump.
		final int cameraY = this.posY - 3072 + this.altitude;

		Screen.scrollLayer( Screen.mainLayer, cameraX >> 8, cameraY >> 8, false, true );
		GameCore.updateSprites();
	}

	/**
	 * GameCore's per-tick camera step while the player is not paused. The flag is not read.
	 */
	public void idle( final boolean flag )
	{
		this.touchMap();
		this.updateCamera();
	}

	/**
	 * Forced-move levels: keeps the player walking right at 1280 or faster. The flags are not read.
	 */
	public void move( final boolean flagA, final boolean flagB )
	{
		if ( this.velX < 1280 )
		{
			this.velX = 1280;
		}
		this.idle( flagA );
	}

	/**
	 * Level links and talking, from what lies under the body. On a 0x4000 map record, arriving sets
	 * GameCore.onLink (leaving clears it) and checkExit runs with the record's code each tick.
	 * A spawned object whose kind has a text offset (objectTable column 4, -1 none) sets
	 * Screen.touchedObject and roundFlags 0x400000, so fire queues that text.
	 */
	public void touchMap()
	{
		int code = -1;
		int text = -1;
		// Map objects are 5 shorts each: a code word, then left, top, right and bottom in whole
		// units. The last matching link record wins.
		for ( int i = 0, o = 0; i < Screen.objectCount; i++, o += 5 )
		{
			if ( ( Screen.objects[o] & 0xe000 ) == 0x4000 && this.touches( Screen.objects[o + 1] << 8, Screen.objects[o + 2] << 8, Screen.objects[o + 3] << 8, Screen.objects[o + 4] << 8 ) )
			{
				code = Screen.objects[o] & 0xfff;
			}
		}
		for ( int i = 1; i < 17; i++ )
		{
			final Entity e = (Entity)GameCore.actors[i];
			if ( ( e.flags & 0x8 ) != 0x0 && e.kind == 3 && GameCore.objectTable[e.typeId * 5 + 4] != -1 && this.touches( e.posX + e.bounds[0], e.posY + e.bounds[1], e.posX + e.bounds[2], e.posY + e.bounds[3] ) )
			{
				text = GameCore.objectTable[e.typeId * 5 + 4];
			}
		}
		Screen.touchedObject = text;
		GameCore.roundFlags = text != -1 ? GameCore.roundFlags | 0x400000 : GameCore.roundFlags & ~0x400000;
		// `GameCore.onLink` changes only when the code changes, so arrival and leaving are each
		// seen once.
		if ( code != this.linkCode )
		{
			GameCore.onLink = code != -1;
			this.linkCode = code;
		}
		if ( code != -1 )
		{
			GameCore.checkExit( code );
		}
	}

	public boolean touches( final int left, final int top, final int right, final int bottom )
	{
		// Inclusive overlap with the body box (`bounds` 0 to 3). A box whose right edge equals the
		// player's left edge still counts.
		return right >= this.posX + this.bounds[0] && bottom >= this.posY + this.bounds[1] && left <= this.posX + this.bounds[2] && top <= this.posY + this.bounds[3];
	}

	/**
	 * Puts the player at (x0, y0); x1 and y1 are not read.
	 */
	public void teleport( final int x0, final int y0, final int x1, final int y1 )
	{
		this.posX = x0;
		this.posY = y0;
		this.updateCamera();
	}

	/**
	 * Before a dialog banner: no motion and the plain stance.
	 */
	public void stop()
	{
		this.velX = 0;
		this.velY = 0;
		this.resetStance();
	}

	/**
	 * After a dialog answer: bit 0x10000 makes update restart the mode's animation over the banner pose.
	 */
	public void resume()
	{
		this.flags |= 0x10000;
	}
	
	public void draw( final Graphics graphics )
	{
		// Not drawn before setup (bit 0x1) or over a pit (0x400). Anchor 20 is `Graphics.TOP |
		// Graphics.LEFT`.
		if ( ( this.flags & 0x1 ) != 0x0 && ( this.flags & 0x400 ) == 0x0 )
		{
			graphics.drawImage( GameCore.icons[ 1 ].frames[ 0 ], Screen.shakeX + Screen.viewX + ( Screen.toScreenFixedX( Screen.mainLayer, this.posX ) >> 8 ) - 8, Screen.shakeY + Screen.viewY + ( Screen.toScreenFixedY( Screen.mainLayer, this.posY ) >> 8 ) - 3, 20 );
		}
	}
	
	@Override
	public void drawTop( final Graphics graphics )
	{
		this.screenX = Screen.toScreenFixedX( Screen.mainLayer, this.posX );
		this.screenY = Screen.toScreenFixedY( Screen.mainLayer, this.posY );

		// The mount is drawn first, so the player appears on top of it.
		if ( ( this.flags & 0x1000 ) != 0x0 )
		{
			this.mount.screenX = Screen.toScreenFixedX( Screen.mainLayer, this.mount.posX );
			this.mount.screenY = Screen.toScreenFixedY( Screen.mainLayer, this.mount.posY );
			this.mount.drawTop( graphics );
		}
		super.drawTop( graphics );
		if ( ( this.flags & 0x10000000 ) != 0x0 )
		{
			this.flags &= 0xEFFFFFFF;
			graphics.drawImage( GameCore.icons[ 1 ].frames[ 0 ], Screen.viewX + ( this.screenX >> 8 ) - 12 + Screen.shakeX, Screen.viewY + ( this.screenY >> 8 ) - 24 + Screen.shakeY, 20 );
		}
	}
	
	public void setLinked( final boolean linked )
	{
		// Stage 1 forces both visible. Otherwise `linked` false toggles bit 0x4, so calling it
		// every cooldown tick blinks player and mount together.
		if ( this.stage == 1 )
		{
			this.mount.flags &= 0xFFFFFFFB;
			this.flags &= 0xFFFFFFFB;
		}
		else if ( linked )
		{
			this.mount.flags |= 0x4;
            this.flags |= 0x4;
        }
		else
		{
			this.mount.flags ^= 0x4;
			this.flags ^= 0x4;
		}
	}
	
	public void toggleSide()
	{
		// Alternating calls move shakeOffset by -768 and +768, so it swings between its start and 768
		// less.
		this.flags ^= 0x2000;
		if ( ( this.flags & 0x2000 ) != 0x0 )
		{
			this.shakeOffset -= 768;
		}
		else
		{
			this.shakeOffset += 768;
		}
	}

	public void dismount( final boolean vaultOff )
	{
		// The ridden enemy is found through the actor slot copied when boarding.
		final Entity enemy = (Entity)GameCore.actors[ this.mount.actorIndex ];
		enemy.altitude = this.mount.altitude;
		enemy.posX = this.mount.posX;
		enemy.posY = this.mount.posY;
		enemy.animFrame = this.mount.animFrame;
		// Clearing 0x400 returns the enemy to the collision and attack loops; 0x40000 and mode 3
		// leave it stunned.
		enemy.flags &= 0xFFFFFBFF;
		enemy.flags |= 0x40000;
		enemy.mode = 3;
		if ( enemy.trackIndex != -1 )
		{
			// The tracked item loses its ridden bit, gains bits 0xC and records the enemy's spot
			// in whole units.
			GameCore.itemFlags[enemy.trackIndex] &= 0xFFFFFFFE;
			GameCore.itemFlags[enemy.trackIndex] |= 0xC;
			GameCore.startX[enemy.trackIndex] = (short)( enemy.posX >> 8 );
			GameCore.startY[enemy.trackIndex] = (short)( enemy.posY >> 8 );
		}
		this.enterRecovery();
		// The recovery starts with 0x200 already set, so `updateAI` does not treat it as a new
		// fire action.
		this.flags |= 0x200;
		if ( !vaultOff )
		{
			// A plain jump-off is a small hop (256) that damages the former mount with knockback
			// 3072.
			this.stage = 1;
			this.verticalSpeed = 256;
			final int attackPower = this.calcAttackPower( enemy, 1, 0, 0, 4 * this.stage, true );
			enemy.applyDamage( this.posX, this.posY, attackPower, true, 3072, GameCore.entityStats[ enemy.typeId * 4 + 0] );
		}
		else
		{
			// A forced vault leaps higher (2048) and moves left at 1280.
			this.stage = 2;
			this.verticalSpeed = 2048;
			this.velX = -1280;
		}
		this.flags |= 0x400000;
		// accX and accY are whole units (mount bounds >> 8) and are shifted back to fixed
		// point here.
		this.altitude = this.mount.altitude + ( this.accY << 8 );
		this.posX += this.accX << 8;
		this.accX = 0;
		this.accY = 0;
		// Clears the riding bit last, after the mount's data has been copied back.
		this.flags &= 0xFFFFEFFF;
	}
}
