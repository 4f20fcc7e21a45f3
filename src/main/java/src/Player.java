import javax.microedition.lcdui.Graphics;

public class Player extends Sprite
{
	public int		stage;
	public int		stamina;
	public int		speedMagnitude;
	public int		cooldown;
	public int		airTime;
	public int		pendingDir;
	public int		pendingFlags;
	public int		facing;
	public Enemy	mount;
	public int		verticalSpeed;

	public Player()
    {
        this.actorIndex = 0;
		this.mount = new Enemy( -1 );
		this.lastDirection = 2;
    }

	public int calcAttackPower( final Enemy target, final int mode, final int extraPower, final int attackMode, final int stageBonus, final boolean rushAttack )
	{
		// Only the low byte of saveData[1] is used; paletteA holds three entries per type id.
		// extraPower and attackMode are not read.
		return GameLogic.computeDuration( GameLogic.saveData[1] & 0xFF, mode, GameLogic.paletteA[target.typeId * 3 + 0], rushAttack, stageBonus );
	}

	@Override
	public void loadState( final int[] spawnData )
	{
		if ( spawnData != null )
		{
			this.x = spawnData[0];
			this.y = spawnData[1];
		}
		this.spriteFlags = 9;
		this.facing = 1;
	}

	@Override
	public void release()
	{
		this.releaseSprite();
		if ( this.mount != null )
		{
			this.mount.releaseSprite();
			// After this, mount is null, and moveAndCollide, tryAttack and paintSprite read mount
			// without a check, so none of them may run on a released player.
			this.mount = null;
		}
	}

	@Override
	public void setPaused( final boolean paused )
	{
		this.pauseSprite();
		if ( this.mount != null )
		{
			this.mount.pauseSprite();
		}
	}

	public void reset()
	{
		if ( ( this.spriteFlags & 0x40000 ) != 0x0 )
		{
			// The slot gets the old stamina because stamina is reset to 9 only below.
			LevelMap.writeSaveValue( GameLogic.saveData, 2, ( short ) this.stamina );
		}
		this.spriteFlags &= 0xDFBBE48F;
		this.spriteFlags |= 0x1;
		this.phaseTimer = 0;
		this.z = 0;
		this.altitude = 0;
		this.carryX = 0;
		this.carryY = 0;
		this.stage = 0;
		this.resetStance();
		this.state = 0;
		this.airTime = 24;
		this.z = 0;
		this.altitude = 0;
		this.facing = 1;
		this.stamina = 9;
		this.x = ( 40 << 8 );
		this.y = ( 24 << 8 );
		this.velY = 0;
		this.velX = 0;
		// Must run after x and y are set so the camera centres on the start position.
		this.updateCamera();
	}

    public void enterRecovery()
	{
		this.spriteFlags |= 0x10;
		this.airTime = 24;
		this.spriteFlags &= 0xFFFFFF7F;
		this.state = 10;
		this.stage = 0;
	}
	
	public void resetStance()
	{
		stage = 0;
		spriteFlags &= 0xFFFFFFAF;
		// Motion is kept only when a direction is held and one axis moves at exactly 1280.
		if ( ( LevelMap.inputState & 30 ) == 0x0 || ( this.velX != 1280 && this.velY != 1280 ) )
		{
			if ( ( this.spriteFlags & 0x80000 ) == 0x0 )
            {
                this.clearSkid();
                this.state = 0;
            }
		}
		else
		{
			this.airTime = 16;
			this.clearAirFlags();
		}
	}

	public boolean isBlocked()
	{
		final int top = this.spriteFlags & 0x800000;
		final boolean blocked = ( top != 0x0 );
		if ( blocked && ( ( this.spriteFlags & 0x400000 ) != 0x0 || ( ( this.spriteFlags & 0x80 ) != 0x0 && isGrounded( this ) ) ) )
		{
			stage = 1;
			return false;
		}
		return true;
	}

    public boolean updateAI() {
        boolean ready = false;
        Enemy nearest = null;
        Enemy candidate = null;
        if (this.stage == 1) {
            final int maxDistance = 4096;
            int bestDistance = maxDistance;
            // Steer toward the closest eligible enemy within range
            for ( int i = 0; i < 16; i++ )
            {
                // Actor slot 0 is the player (actorIndex 0); slots 1 to 16 hold enemies.
                candidate = (Enemy)GameLogic.actors[i + 1];
                final int spriteFlags = candidate.spriteFlags;
                if ( ( spriteFlags & 8 ) != 0x0 && ( spriteFlags & 65536 ) == 0x0 && candidate.kind == 1 && ( candidate.flags & 262144 ) == 0x0 )
                {
                    final int dx = Math.abs( this.x - candidate.x >> 8 );
                    final int dy = Math.abs( this.y - candidate.y >> 8 );
                    // Squared distance in whole units; 4096 is a 64-unit radius, so dx 30 and dy
                    // 40 (2500) is in range.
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

                // Moves a quarter of the remaining offset per call; an offset of 20 units (5120)
                // gives velX 1280. The arithmetic shift rounds toward negative infinity.
                this.velX = -( this.x - nearest.x ) >> 2;
                this.velY = -( this.y - nearest.y ) >> 2;
            }
            else
            {

                this.velY = 0;
                this.velX = 0;
            }
        }
        if ( ( this.spriteFlags & 0x210 ) == 0x0 )
        {

            this.enterRecovery();
        }
        if ( ( this.spriteFlags & 0x4000 ) != 0x0 || ( ( this.spriteFlags & 0xF000000 ) == 0x0 && ( LevelMap.inputState & 0x1 ) == 0x0 ) )
        {

            this.updateAirState();
        }
        boolean touching = false;
        if ( isGrounded( this ) || isAgainstWall( this ) )
        {

            touching = true;
        }

        if ( ( this.spriteFlags & 0x200 ) != 0x0 && touching )
        {
            if ( ( this.spriteFlags & 0x4000 ) != 0x0  )
            {
                if ( !this.isBlocked() )
                {
                    this.spriteFlags |= 0x10000;
                }
                else
                {
                    ready = false;
                    if ( ( this.spriteFlags & 0x400000 ) != 0x0 )
                    {
                        this.spriteFlags |= 0x10000;
                        this.stage = 2;
                    }
                    else if ( touching )
                    {
                        ready = true;
                    }
                }
            }
            else if ( ( this.spriteFlags & 0x400000 ) == 0x0 )
            {
                ready = true;
            }
        }
        if ( isGrounded( this ) )
        {
            this.spriteFlags &= 0xFFFFFF7F;
        }
        if ( ( this.spriteFlags & 0x200 ) == 0x0 )
        {
            if ( ( LevelMap.inputState & 0x1 ) != 0x0 )
            {
                if ( ( this.spriteFlags & 0x8000 ) != 0x0 )
                {

                    this.isBlocked();
                }
                else if ( ( this.spriteFlags & 0x400000 ) == 0x0 )
                {

                    this.stage = 1;
                    this.spriteFlags &= 0xFFFFF7BF;
                }
            }
            if ( ( this.spriteFlags & 0x400000 ) != 0x0 )
            {

                this.stage = 2;
                this.verticalSpeed = 4096;
            }
        }
        if ( ( this.spriteFlags & 0x200 ) == 0x0 || ( !ready && ( this.spriteFlags & 0x10000 ) != 0x0 ) )
        {
            this.spriteFlags &= 0xF07FFF3F;
            this.spriteFlags |= 0x200;
        }
        if ( ready )
        {
            this.spriteFlags &= 0xFFFFFFEF;
            this.clearSkid();
            this.resetStance();
            return true;
        }


        return false;
    }
	
	/**
	 * The first four arguments are the query box's left, top, right and bottom in fixed point, as
	 * moveAndCollide passes them. A null enemy means the player's own attack; otherwise hits are
	 * applied on behalf of that enemy.
	 */
	public boolean tryAttack( final int attackModeRect, final int rushAttack, final int x, final int y, final Enemy enemy, final int attackMode )
	{
		boolean hit = false;
		boolean selfInRange = true;

		if ( ( this.spriteFlags & 0x80 ) != 0x0 && attackMode != 3 && enemy == null )
		{
			selfInRange = false;
			this.spriteFlags &= 0xFFFFFF7F;
		}
		
		for ( int i = 0; i < 16; i++ )
		{
			boolean touched = false;
			hit = false;
			final Enemy effect = (Enemy)GameLogic.actors[i + 1];

			if ( enemy != effect && effect.state != 9 && effect.state != 7 && ( effect.spriteFlags & 0x1 ) != 0x0  && ( effect.spriteFlags & 0x200 ) == 0x0  )
			{

				// The vertical test treats each actor as spanning from altitude - (heightTiles <<
				// 8) up to altitude, inclusive, and requires the two spans to overlap.
				if ( ( effect.spriteFlags & 0x8 ) != 0x0 && ( effect.kind == 1 || effect.kind == 2 )
						&& ( attackMode == 3
							|| ( enemy != null && enemy.altitude - ( enemy.heightTiles << 8 ) <= effect.altitude && enemy.altitude >= effect.altitude - ( effect.heightTiles << 8 ) )
							|| ( selfInRange && this.altitude - ( this.heightTiles << 8 ) <= effect.altitude && this.altitude >= effect.altitude - ( effect.heightTiles << 8 ) ) )
						&& attackModeRect != x
						&& ( ( effect.roleFlags & 0x8 ) != 0x0 || ( ( effect.roleFlags & 0x20 ) != 0x0 && ( effect.collisionMask & 0x4 ) != 0x0 ) ) )
				{
					int boundsOffset = 0;
					if ( ( effect.roleFlags & 0x20 ) != 0x0 )
					{
						boundsOffset = 8;
					}
					if ( effect.x + effect.bounds[boundsOffset + 2 ] >= attackModeRect && effect.y + effect.bounds[boundsOffset + 3] >= rushAttack &&
							effect.x + effect.bounds[boundsOffset + 0] <= x && effect.y + effect.bounds[boundsOffset + 1] <= y )
					{
						hit = true;
					}
					// A zero-width box never counts as a hit
					if ( effect.x + effect.bounds[boundsOffset + 2] == effect.x + effect.bounds[boundsOffset + 0] )
					{
						hit = false;
					}

					if ( hit && attackMode != 3 && effect.kind == 2 && ( effect.roleFlags & 0x4 ) == 0x0 )
					{
						this.tryGrab( effect, enemy );
						// Skips body contact and damage for this actor once it has been handed to
						// tryGrab.
						continue;
					}
					if ( attackMode == 3 && hit )
					{
						this.spriteFlags |= 0x100000;
						continue;
					}
					if ( attackMode == 3 )
					{
						continue;
					}
				}
				if ( enemy == null && this.altitude - ( this.heightTiles << 8 ) <= effect.altitude && this.altitude >= effect.altitude - ( effect.heightTiles << 8 ) && ( ( effect.flags & 0x100000 ) == 0x0 || ( this.spriteFlags & 0x400000 ) == 0x0 ) )
				{
                    int left = this.x + this.bounds[0];
					int top = this.y + this.bounds[1];
					int right = this.x + this.bounds[2];
					int bottom = this.y + this.bounds[3];
					if ( ( effect.kind == 1 || effect.kind == 2 || effect.kind == 4 ) && ( ( ( effect.flags & 0x40 ) == 0x0 && effect.bounds[10] != effect.bounds[8] ) || ( ( effect.flags & 0x40 ) != 0x0 && effect.state == 4 ) ) )
					{
						if ( this.state == 7 )
						{
							left = this.mount.x + this.mount.bounds[0];
							top = this.mount.y + this.mount.bounds[1];
							right = this.mount.x + this.mount.bounds[2];
							bottom = this.mount.y + this.mount.bounds[3];
						}

						if ( effect.x + effect.bounds[10] >= left && effect.y + effect.bounds[11] >= top && effect.x + effect.bounds[8] <= right && effect.y + effect.bounds[9] <= bottom && ( effect.spriteFlags & 0x40000 ) == 0x0 )
						{
							if ( ( effect.roleFlags & 0x4 ) != 0x0 )
							{
								// Role flag 0x4 adds 1 to save slot 2, which takeDamage uses as
								// the player's hit points.
								LevelMap.writeSaveValue( GameLogic.saveData, 2, ( short ) ( LevelMap.readSaveValue( GameLogic.saveData, 2 ) + 1 ) );
								effect.draw( false, false );
							}
							else if ( ( ( this.spriteFlags & 0x20 ) == 0x0 && ( effect.roleFlags & 0x2 ) != 0x0 ) || effect.kind == 4 )
							{
								this.spriteFlags |= 0x100;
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
                    if ( ( effect.spriteFlags & 0x40000 ) == 0x0 )
					{
						if ( attackMode == 5 )
						{
							if ( ( effect.flags & 0x2000 ) == 0x0 && effect != this.mount )
							{
								effect.die();
							}
							else if ( ( effect.flags & 0x8 ) == 0x0 && ( enemy.flags & 0x8 ) == 0x0 )
							{
								final int calcDamage = effect.calcDamage( 1 );
								effect.spawn( effect.x, effect.y, calcDamage, true, 1, 1280 );
							}
						}
						else
						{
							if ( attackMode == 4 )
							{
								effect.die();
							}
							else
							{
								int calcAttackPower = this.calcAttackPower( effect, 1, 0, attackMode, 4 * this.stage, enemy != null );
								if ( ( effect.flags & 0x2000 ) != 0x0 )
								{
									calcAttackPower = 0;
								}
								++effect.hitCounter;
                                if ( effect.state != 10 )
                                {
                                    effect.spawn( this.x, this.y, calcAttackPower, true, 1, 1280 );
                                    effect.delay += 2;
                                }
							}
						}
					}
					effect.spriteFlags |= 0x1000000;
				}
				else if ( hit )
				{
					if ( ( this.spriteFlags & 0x80 ) == 0x0 && ( GameLogic.gameFlags & 0x4 ) == 0x0 )
					{
						GameLogic.setTimedMode( true, 1, true );
					}
					int mountedPower;
					if ( ( this.spriteFlags & 0x1000 ) == 0x0 )
					{

						mountedPower = this.calcAttackPower( effect, 1, 0, attackMode, 4 * this.stage, enemy != null );

					}
					else
					{
						mountedPower = this.calcAttackPower( effect, GameLogic.paletteA[ this.mount.typeId * 3 + 1], 0, attackMode, 4 * this.stage, enemy != null );

					}

                    if ( ( effect.flags & 0x2000 ) != 0x0 )
					{
						mountedPower = 0;
					}
					++effect.hitCounter;
					effect.delay = 8;
					GameLogic.setCameraOffset( true, false, 1 );
					if ( ( this.spriteFlags & 0x400000 ) != 0x0 )
					{
						this.verticalSpeed = effect.anchor;
					}
					if ( ( this.mount.flags & 0x80000 ) != 0x0 && ( this.spriteFlags & 0x1000 ) != 0x0 )
					{
						effect.die();
					}
					else
					{
                        effect.spawn( this.x, this.y, mountedPower, true, 1024, GameLogic.paletteA[ effect.typeId * 3 + 0] );

					}

                    // A successful hit refills the ride timer that case 7 counts down.
                    this.mount.delay = 100;
					this.velY = 0;
					this.velX = 0;
					this.spriteFlags |= 0x80;
					effect.spriteFlags |= 0x1000000;
				}
				else if ( touched )
				{
					int damage = 8;
					if ( effect.kind != 4 )
					{
						damage = effect.calcDamage( 1 );
					}
					this.cooldown += 4;
					if ( ( this.spriteFlags & 0x1000 ) != 0x0 )
					{
						if ( effect.kind != 4 )
						{
							damage = effect.calcDamage( 1 );
						}
						// When riding, the mount takes the contact damage and the player is thrown
						// off instead of being hurt.
						this.mount.spawn( this.x, this.y, damage, true, 1, 1280 );
						this.dismount( true );
					}
					else
					{
						this.resetStance();
						this.state = 3;
						this.takeDamage( damage, true, ( this.facing == 1 ) ? -1536 : 1536, 0 );
					}
					this.spriteFlags |= 0x10000000;
				}
			}
		}
		return hit;
	}
	
	/**
	 * Returns true only when the hit points in save slot 2 reach zero. A zero attackPower still
	 * runs the death check and the knockback.
	 */
	public boolean takeDamage( final int attackPower, final boolean agro, final int knockbackX, final int knockbackY )
	{
        if ( attackPower != 0 )
		{
			int currPlayerInfo = LevelMap.readSaveValue( GameLogic.saveData, 2 );
			currPlayerInfo -= attackPower;

            if ( currPlayerInfo < 0 )
			{
                currPlayerInfo = 0;
			}
			LevelMap.writeSaveValue( GameLogic.saveData, 2, ( short ) currPlayerInfo );
		}
		if ( LevelMap.readSaveValue( GameLogic.saveData, 2 ) <= 0 )
		{
			this.die();
			return true;
		}
        if ( agro )
		{
			this.spriteFlags |= 0x40;
            if ( attackPower > 0 )
			{
				this.spriteFlags |= 0x20;
			}
			if ( ( this.spriteFlags & 0x10 ) == 0x0 )
			{
				// The push follows lastDirection's own axis and sign: 0 up, 2 down, 3 left, 1
				// right, at the same 1536 cap updateMove enforces.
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
				this.pendingDir = knockbackX;
				this.pendingFlags = knockbackY;
			}
		}
		return false;
	}

	public void tryGrab( final Enemy target, final Enemy attacker )
	{
		if ( ( target.flags & 0x8000 ) != 0x0 )
		{
			if ( attacker != null )
			{
				if ( ( target.flags & 0x80 ) == 0x0 || ( ( target.flags & 0x80 ) != 0x0 && ( GameLogic.mapTable[target.typeId * 5 + 3] == attacker.typeId || ( attacker.flags & 0x10 ) != 0x0 ) ))
				{
					target.draw( true, true );
				}
			}
			else if ( ( target.flags & 0x80 ) == 0x0 || ( ( target.flags & 0x80 ) != 0x0 &&  ( GameLogic.mapTable[target.typeId * 5 + 3] == this.mount.typeId || ( this.mount.flags & 0x10 ) != 0x0 ) && ( this.spriteFlags & 0x1000 ) != 0x0 ))
			{
				target.draw( true, true );
			}
		}
	}
	
	public void updateTerrainEffect( final int px, final int py )
	{
		final int currentMap = LevelMap.currentMap;
		final int mx = px;
		final int my = py;
		final int mapId = LevelMap.tileAt( currentMap, mx, my, false );
		// Tiles 3-4 set the hazard bit and return before any ramp launch; tiles 1-2 launch only at
		// ground level.
		if ( mapId >= 3 && mapId <= 4 )
		{
			this.spriteFlags |= 0x400;
			return;
		}
		this.spriteFlags &= 0xFFFFFBFF;
        final int mapIdTileFlags = LevelMap.tileFlags( LevelMap.currentMap, px, py );

		if ( mapId >= 1 && mapId <= 2 && this.altitude == 0 )
		{
			this.launch( mapIdTileFlags == 0 || mapIdTileFlags == 1 );
		}
	}


	public void launch( final boolean rightward )
	{
		// A ramp only launches when velocity already points its way; it is ignored while airborne,
		// boarding or in hit stun.
		if ( ( this.spriteFlags & 0x400000 ) != 0x0 || ( this.spriteFlags & 0x80000 ) != 0x0 || this.state == 3 || ( rightward && this.velX <= 0 ) || ( !rightward && this.velX >= 0 ) )
		{
			return;
		}

		this.spriteFlags &= 0xFFFFF3FF;

		if ( ( this.spriteFlags & 0x1000 ) == 0x0 )
		{
			this.spriteFlags |= 0x400000;
			if ( this.state == 10 || ( this.spriteFlags & 0x20 ) != 0x0  )
			{
				this.verticalSpeed = 4096;
			}
			else
			{
				this.verticalSpeed = 4096;
				this.spriteFlags &= 0xFFFFFDFF;
				this.updateAI();
			}
		}
		else
		{
			this.verticalSpeed = 3072;

		}
	}

	public boolean checkNoInput()
	{
		final boolean noInput = ( LevelMap.inputState & 0x1F ) == 0x0;
		if ( noInput )
		{
			this.spriteFlags |= 0x4000;
		}
		else
		{
			this.spriteFlags &= 0xFFFFBFFF;		}
		return noInput;
	}
	
	public void clearAirFlags()
	{
		this.spriteFlags &= 0xF07FFFFF;
	}
	
	public void updateAirState()
	{
		// Clears bits 23-27 so only one direction is remembered, chosen by the priority of the
		// checks below.
		this.spriteFlags &= 0xF07FFFFF;

		if ( ( LevelMap.inputState & 0x1 ) != 0x0 )
		{
            this.spriteFlags |= 0x800000;
		}
		else if ( ( LevelMap.inputState & 0x2 ) != 0x0 )
		{
            this.spriteFlags |= 0x1000000;
		}
		else if ( ( LevelMap.inputState & 0x4 ) != 0x0 )
		{
            this.spriteFlags |= 0x2000000;
		}
		else if ( ( LevelMap.inputState & 0x8 ) != 0x0 )
		{
            this.spriteFlags |= 0x4000000;
		}
		else if ( ( LevelMap.inputState & 0x10 ) != 0x0 )
		{
            this.spriteFlags |= 0x8000000;
		}
	}
	
	public int applyInput()
	{
		int direction = -1;
		int stepX;
		// Acceleration is 768 per press below speed 768 and 250 above, so speed climbs quickly and
		// then slowly toward the 1536 cap.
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
		// Up beats down and left beats right because of the else-if chains; one vertical and one
		// horizontal key can combine.
		if ( ( LevelMap.inputState & 0x2 ) != 0x0 )
		{
			direction = this.facing;
			// Pressing against the remembered opposite direction clears that memory and applies
			// the full step.
			if ( ( this.spriteFlags & 0x2000000 ) != 0x0 )
			{
				this.clearSkid();
				this.velY -= stepY;
			}
			else if ( this.airTime < 0 && this.state != 7 )
			{
				this.velY -= 256;
			}
			else
			{
				this.velY -= stepY;
			}
		}
		else if ( ( LevelMap.inputState & 0x4 ) != 0x0 )
		{
			direction = this.facing;
			if ( ( this.spriteFlags & 0x1000000 ) != 0x0 )
			{
				this.clearSkid();
				this.velY += stepY;
			}
			else if ( this.airTime < 0 && this.state != 7 )
			{
				this.velY += 256;
			}
			else
			{
				this.velY += stepY;
			}
		}
		if ( ( LevelMap.inputState & 0x8 ) != 0x0 )
		{
			direction = ( this.facing = 3 );
			if ( ( this.spriteFlags & 0x8000000 ) != 0x0 )
			{
				this.clearSkid();
				this.velX -= stepX;
			}
			else if ( this.airTime < 0 && this.state != 7 )
			{
				this.velX -= 256;
			}
			else
			{
				this.velX -= stepX;
			}
		}
		else if ( ( LevelMap.inputState & 0x10 ) != 0x0 )
		{
			direction = ( this.facing = 1 );
			if ( ( this.spriteFlags & 0x4000000 ) != 0x0 )
			{
				this.clearSkid();
				this.velX += stepX;
			}
			else if ( this.airTime < 0 && this.state != 7 )
			{
				this.velX += 256;
			}
			else
			{
				this.velX += stepX;
			}
		}
		return direction;
	}
	
	public void clearSkid()
	{
		this.clearAirFlags();
		this.spriteFlags &= 0xFFFFF7FF;
	}
	
	public int moveAndCollide()
	{
		int right = 0;
		int bottom = 0;
		int top = 0;
		int left = 0;
		boolean checkAttack = true;
		boolean updateLogic = true;

		if ( ( this.spriteFlags & 0x2 ) != 0x0 )
        {
            return 0;
        }
		if ( ( this.spriteFlags & 0x20000000 ) != 0x0 )
		{
			this.state = 4;
		}
		else if ( ( this.spriteFlags & 0x40000 ) != 0x0 )
		{
			this.state = 5;
		}
		else if ( ( this.spriteFlags & 0x80000 ) != 0x0 && this.state != 8 )
		{
			this.resetStance();
			this.state = 8;
			this.spriteFlags &= 0xFFBFFD3F;
            // Operator precedence makes this ((12 - whole-unit bounds[13]) << 8) >> 2, i.e. (12 -
            // h) * 64; with bounds[13] = 4 << 8 the upward speed is 512.
            this.verticalSpeed = -( this.mount.bounds[13] >> 8 )+12 << 8 >> 2;
			this.velY = 0;
			this.velX = 0;
		}
		if ( this.state != 5 )
		{
			if ( this.state != 7 )
			{
				left   = this.x + this.bounds[4];
				top    = this.y + this.bounds[5];
				right  = this.x + this.bounds[6];
				bottom = this.y + this.bounds[7];
			}
			else
			{
				left   = this.mount.x + this.mount.bounds[4];
				top    = this.mount.y + this.mount.bounds[5];
                right  = this.mount.x + this.mount.bounds[6];
				bottom = this.mount.y + this.mount.bounds[7];
			}
			if ( left > 0 && right <= LevelMap.mapInfo[ 22 * LevelMap.currentMap + 4] << 8 )
			{
				this.spriteFlags |= 0x200000;
			}
			else
			{
				this.spriteFlags &= 0xFFFFFFBF;
			}
			// Clears 0x100000 and 0x8000 before the probe, so 0x100000 afterwards means only this
			// frame's overlap.
			this.spriteFlags &= 0xFFEF7FFF;
			int attackMode = 3;
			// Mode 3 is a probe pass: it sets 0x100000 on overlap and skips every damage and
			// contact branch in tryAttack.
			this.tryAttack( left, top, right, bottom, null, attackMode );
			// A positive cooldown suspends collision resolution and counts down, shaking the
			// sprite in state 3; a negative cooldown counts up toward 0.
			if ( this.cooldown <= 0 || this.state == 5 )
			{
				this.resolveCollision( mount );
				this.resolveCollision( this );
				if ( this.cooldown == 0 )
				{
					// z returns to 0 once the cooldown has run out.
					this.z = 0;
				}
			}
			else
				if ( this.cooldown > 0 )
				{
					// Calling setLinked(false) every cooldown frame makes bit 0x4 blink.
					this.setLinked( false );
					this.cooldown--;
					if ( this.state == 3 )
					{
						this.toggleSide();
					}
				}
			if ( this.cooldown < 0 )
			{
				this.cooldown++;
			}
		}
		switch ( this.state )
		{
		case 8:
		case 9:
		{
            checkAttack = false;
            updateLogic = false;
			GameLogic.clearColor = 0;
            GameLogic.gameFlags |= 4;
			GameLogic.setTimedMode( true, 1, false );
			if ( this.state == 8 )
			{
				if ( this.checkLanded( this.mount.altitude + this.mount.bounds[13] ) )
				{
					this.state = 9;
					this.spriteFlags &= 0xFFF7FFFF;
					this.carryY = this.mount.bounds[13] >> 8;
				}
			}
			else
                if ( isGrounded( this ) )
                {
                    if ( ( this.spriteFlags & 0x80000 ) == 0x0 )
                    {
                        this.state = 7;
                    }
                }
                else
                {
                    this.spriteFlags &= 0xFFF7FFFF;
                }
			break;
		}
		case 3:
		{
			checkAttack = false;
			if ( this.checkLanded( 0 ) && this.cooldown == 0 && ( this.spriteFlags & 0x40000 ) == 0x0 )
			{
				if ( ( this.spriteFlags & 0x400000 ) != 0x0 )
				{
					this.enterRecovery();
				}
				else
				{
					this.state = 0;
				}
				this.spriteFlags &= 0xFFFFFEDF;
			}
			break;
		}
		case 7:
		{
			updateLogic = true;
			if ( ( LevelMap.inputState & 0x1 ) != 0x0 )
			{
				this.dismount( false );
				break;
			}
			this.checkLanded( 0 );
			if ( ( this.spriteFlags & 0x40000 ) != 0x0 )
			{
				return 0;
			}
            this.mount.altitude = this.altitude;
			if ( ( this.spriteFlags & 0x100000 ) != 0x0 )
			{
				this.mount.state = 4;
			}
			else 	if ( this.speedMagnitude > 0 )
			{
				this.mount.state = 2;
			}
			else
			{
				this.mount.state = 1;
			}
			this.mount.clearAirFlags2();
			if ( this.applyInput() != -1 && this.mount.state == 2 )
			{
				this.mount.tryAction( 6 );
			}
			if ( isGrounded( this.mount ) || ( 1 << this.facing ) != this.mount.sideBits )
			{
				this.mount.spriteFlags |= 0x100000;
			}
			this.carryX = this.mount.bounds[12] >> 8;
			this.carryY = this.mount.bounds[13] >> 8;
            // The ride lasts until mount.delay, 100 when boarding, runs out, then ends with a
            // vault.
            if ( this.mount.delay <= 0 )
            {
                this.dismount( true );
            }
            else
            {
                this.mount.delay--;
            }
            this.mount.isFree( (byte) ( 1 << this.facing ), (byte) GameLogic.tileIndexTable[ 0 + this.facing ] );

            break;
		}
		case 5:
		{
			checkAttack = false;
			this.spriteFlags &= 0xFFFFFF6F;
			// The death state sinks 768 per frame; die sets phaseTimer to 40, so the next game
			// state follows 40 frames later.
			this.altitude -= 768;
			this.phaseTimer--;
			if ( this.phaseTimer <= 0 )
			{
				GameLogic.nextState = 8;
			}
			break;
		}
		case 6:
		{
			this.phaseTimer--;
			if ( this.phaseTimer <= 0 )
			{
				this.phaseTimer = 4;
				this.state = 0;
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
			this.lastDirection = this.facing;
			if ( this.state == 3 || ( ( LevelMap.inputState & 0x1 ) == 0x0 && ( this.spriteFlags & 0x10 ) == 0x0 ) || this.updateAI() )
			{
				this.updateAirState();
				if ( LevelMap.inputState == 0x0 && ( this.spriteFlags & 0x4000 ) == 0x0 && this.airTime >= 0 )
				{
					// Releasing all input sets airTime to -5, giving five frames of reduced steps;
					// at 0 the direction memory is cleared.
					this.airTime = -5;
				}
				this.airTime++;
				if ( this.airTime == 0 )
				{
					this.clearAirFlags();
				}
				this.applyInput();
				if ( ( LevelMap.inputState & 0x1 ) == 0x0 )
				{
					this.spriteFlags &= 0xFFFFFDFF;
				}
				if ( ( this.spriteFlags & 0x40 ) == 0x0 )
				{
					this.spriteFlags &= 0xFFFFFEFF;
				}
				if ( ( LevelMap.inputState & 0x1E ) != 0x0 )
				{
					this.state = 2;
				}
				else if ( this.speedMagnitude > 1280 )
				{
					this.state = 1;
				}
				else
				{
					this.state = 0;
				}
			}
			this.checkNoInput();
		}
		}
		// Index is 15 + state + stage, so a state and stage pair with the same sum share one
		// entry; state 2 with stage 1 reads entry 18. A value of -1 leaves the animation
		// unchanged.
		final short animId = GameLogic.tileIndexTable[ 6 + this.state + this.stage + 9];
		this.isFree( (byte) ( 1 << this.facing ), (byte) GameLogic.tileIndexTable[ 0 + this.facing ] );
		// Bit 0x10000 forces a restart even when the id is unchanged; it is cleared right after,
		// so it acts for one frame only.
		if ( animId != -1 && ( getAnimId( this ) != animId || ( this.spriteFlags & 0x10000 ) != 0x0 ) )
		{
			setAnimId( animId );
		}
		this.spriteFlags &= 0xFFFEFFFF;
		if ( checkAttack )
		{
			if ( this.state == 7 )
			{
				left   = this.x + this.mount.bounds[8];
				top    = this.y + this.mount.bounds[9];
				right  = this.x + this.mount.bounds[10];
				bottom = this.y + this.mount.bounds[11];
			}
			else
			{
				left   = this.x + this.bounds[8];
				top    = this.y + this.bounds[9];
				right  = this.x + this.bounds[10];
				bottom = this.y + this.bounds[11];
			}
			this.tryAttack( left, top, right, bottom, null, 0 );
		}
		if ( updateLogic && this.state != 5 )
		{
			this.updateMove();
		}
		if ( this.state != 8 && this.state != 9 && this.state != 7 && this.state != 5 &&
				( ( ( this.spriteFlags & 0x400000 ) != 0x0 && ( this.spriteFlags & 0x20 ) == 0x0)
				|| ( this.spriteFlags & 0x400 ) != 0x0 ) )
		{
			if ( this.checkLanded( 0 ) )
			{
				this.spriteFlags &= 0xFFBFFFFF;
			}
		}

		// Subtraction binds tighter than the shift: the transition fires within 24 units of the
		// map's right edge.
		if ( this.x > LevelMap.mapInfo[ 22 * LevelMap.currentMap + 4] - 24 << 8 )
		{
			GameLogic.startTransition( GameLogic.getSaveField( 26 ) + 1 );
		}

        // The mount copy always follows the player's position at the end of a frame.
        this.mount.x = this.x;
        this.mount.y = this.y;

		return 0;
	}

	public boolean checkLanded( final int altitudeCap )
	{
		// Projects the sprite's next vertical screen position: ground y plus the height about to
		// be gained, minus a fixed 8192 offset.
		int altitude = this.altitude - this.verticalSpeed - 8192 + this.y;
		int screenY = LevelMap.toScreenY( LevelMap.currentMap, altitude ) >> 8;
		final int max = 3072;
        // The ±3072 clamp and the altitude step below only apply while that projected position is
        // at or below LevelMap.groundY.
        if ( screenY >= LevelMap.groundY )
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
		if ( ( this.spriteFlags & 0x80 ) == 0x0 )
		{
			// Gravity is 325 per call and altitude falls by verticalSpeed, so rising means
			// negative altitude; a 4096 launch turns downward after 13 calls (4096 - 13 * 325 =
			// -129).
			this.verticalSpeed -= 325;
            if ( screenY >= LevelMap.groundY )
            {
                this.altitude -= this.verticalSpeed;
            }
		}
		if ( this.altitude >= altitudeCap && this.verticalSpeed <= 0 )
		{
			if ( this.state == 5 )
			{
				return true;
			}
			if ( ( this.spriteFlags & 0x400 ) != 0x0 && ( this.spriteFlags & 0x80000 ) == 0x0 )
			{
				this.velY = 0;
				this.velX = 0;
				// Only 0 < altitude < 8192 starts the fall state, and only altitude > 8192 kills;
				// a value of exactly 0 or 8192 does neither and just returns false.
				if ( this.altitude > 0 && this.altitude < 8192 )
				{
					if ( ( this.spriteFlags & 0x1000 ) != 0x0 )
					{
						this.dismount( false );
					}
					this.resetStance();
					this.stage = 0;
					this.spriteFlags |= 0x20000000;
					this.state = 4;
				}
				else if ( this.altitude > 8192 && this.state != 5 )
				{
					this.die();
				}
				return false;
			}
			this.altitude = 0;
			this.spriteFlags &= 0xFFBFFFFF;
			this.verticalSpeed = 0;
			return true;
		}
		return false;
	}
	
	public void die()
	{
		if ( ( this.spriteFlags & 0x1000 ) != 0x0 )
		{
			// Dismounts first, while 0x1000 is still set.
			this.dismount( false );
		}
		this.stage = 0;
		this.spriteFlags &= 0xDFFFFF8F;
		this.carryX = 0;
        GameLogic.gameFlags |= 8;
		GameLogic.loadTables();
		this.phaseTimer = 40;
		this.spriteFlags |= 0x40000;
		this.state = 5;
	}
	public boolean updateMove()
	{
		if ( ( this.spriteFlags & 0x400000 ) == 0x0 )
		{
			// Friction of 220 per call only on the ground; a speed within 220 of zero snaps to 0,
			// so 300 drops to 80 and then to 0.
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
		// Speed is the larger axis (Chebyshev), not the Euclidean length; velX 1000 and velY -1200
		// give 1200.
		this.speedMagnitude = ( ( absVelX > absVelY ) ? absVelX : absVelY );
		// Bit 0x800 tracks only fast rightward motion; leftward speed never sets it.
		if ( this.velX > 1280 )
		{
			this.spriteFlags |= 0x800;
		}
		else
		{
			this.spriteFlags &= 0xFFFFF7FF;
		}
		int nextX = this.x + this.velX;
		int nextY = this.y + this.velY;
		int nextLeft = nextX + this.bounds[0];
		int nextTop = nextY + this.bounds[1];
		int nextRight = nextX + this.bounds[2];
		int nextBottom = nextY + this.bounds[3];

        final int tilesWide = LevelMap.mapInfo[ 22 * LevelMap.currentMap + 1];
		final int tilesHigh = LevelMap.mapInfo[ 22 * LevelMap.currentMap + 2];
		final int minX = 0;
		final int minY = 0;
		final int maxX = tilesWide * LevelMap.mapInfo[ 22 * LevelMap.currentMap + 6] << 8;
		final int maxY = tilesHigh * LevelMap.mapInfo[ 22 * LevelMap.currentMap + 7] << 8;

		// Keep the box inside the map horizontally
		if ( nextLeft < minX )
		{
			final int overlap = ( nextLeft - minX ) >> 0;
			nextX -= overlap;
			nextLeft -= overlap;
			nextRight -= overlap;
		}
		else if ( nextRight >= maxX )
		{
			// The right edge is exclusive: nextRight = maxX + 5 gives overlap 6 and leaves the box
			// at maxX - 1.
			final int overlap = ( nextRight - maxX >> 0 ) + 1;
			nextX -= overlap;
			nextLeft -= overlap;
			nextRight -= overlap;
		}

		// Keep the box inside the map vertically
		if ( nextTop < minY )
		{
			final int overlap = ( nextTop - minY ) >> 0;
			nextY -= overlap;
			nextTop -= overlap;
			nextBottom -= overlap;
		}
		else if ( nextBottom >= maxY )
		{
			final int overlap = ( nextBottom - maxY >> 0 ) + 1;
            nextY -= overlap;
			nextTop -= overlap;
			nextBottom -= overlap;
		}


		boolean blocked = false;
		for ( int i = 0; i < 16; ++i )
		{
			final Enemy enemy = (Enemy)GameLogic.actors[ 1 + i ];
			if ( this.altitude - ( this.heightTiles << 8 ) <= enemy.altitude && this.altitude >= enemy.altitude - ( enemy.heightTiles << 8 ) )
			{
				if ( ( enemy.flags & 0x100 ) == 0x0 && ( enemy.hitMask & 0x2 ) != 0x0 && ( enemy.spriteFlags & 0x8 ) != 0x0 && enemy.state != 3 && ( enemy.spriteFlags & 0x10200 ) == 0x0 )
				{
					// The overlap is tested at the current position, not the proposed next one.
					if ( enemy.x + enemy.bounds[2] >= this.x + this.bounds[0] && enemy.y + enemy.bounds[3] >= this.y + this.bounds[1] && enemy.x + enemy.bounds[0] <= this.x + this.bounds[2] && enemy.y + enemy.bounds[1] <= this.y + this.bounds[3] )
					{
						if ( ( this.spriteFlags & 0x1000 ) != 0x0 || this.state == 5 || this.state == 3 || ( ( enemy.state != 8 || this.state >= 3 || LevelMap.inputState == 0 ) && ( ( this.spriteFlags & 0x400000 ) == 0x0 || this.verticalSpeed >= 0 || this.stage != 2 || enemy.state == 7) ) || ( enemy.spriteFlags & 0x50000 ) != 0x0 || enemy.kind != 1 )
						{
							if ( ( enemy.roleFlags & 0x1 ) != 0x0 )
							{
								blocked = true;
							}
						}
						else
						{
							// Take over the enemy as a mount
							this.resetStance();
							this.x = enemy.x;
							this.y = enemy.y;
							GameLogic.statBuffer[0] = this.x;
							GameLogic.statBuffer[1] = this.y;
							GameLogic.statBuffer[2] = 1;
							GameLogic.statBuffer[3] = enemy.typeId;
							GameLogic.statBuffer[4] = -1;
							this.mount.load( GameLogic.statBuffer );
							this.mount.animator = enemy.animator;
							this.mount.setSpeed( -65536 );
							this.mount.actorIndex = enemy.actorIndex;
							this.mount.spriteFlags |= 0x200;
							this.mount.altitude = enemy.altitude;
							// 0x80000 marks the boarding animation (states 8 and 9); 0x1000 marks
							// riding until dismount clears it.
							this.spriteFlags |= 0x81000;
							// Bit 0x200 removes the ridden actor from the collision and attack
							// loops until dismount clears it.
							enemy.spriteFlags |= 0x200;
							this.mount.state = 1;
							this.mount.clearAirFlags2();
							this.mount.animFrame = enemy.animFrame;
							this.mount.delay = 100;
							if ( enemy.slotIndex != -1 )
							{
								GameLogic.spawnFlags[enemy.slotIndex] |= 1;
							}
							blocked = true;
						}
					}
				}
			}
		}
		// Movement is all or nothing: a block stops both axes with no sliding, and the tile test
		// uses only the next origin point.
		if ( blocked || LevelMap.isSolid( LevelMap.currentMap, nextX, nextY ) == 1 )
		{
			this.velX = 0;
			this.velY = 0;
		}
		else
		{
			this.x = nextX;
			this.y = nextY;
		}


		this.updateTerrainEffect( this.x, this.y );
		return true;
	}

	public void updateCamera()
	{
		final int cameraX = this.x + 0 + this.z;
		final int cameraY = this.y - 3072 + this.altitude;

		LevelMap.scrollTo( LevelMap.currentMap, cameraX >> 8, cameraY >> 8, false, true );
		GameLogic.updateSpawns();
	}
	
	public void drawSelector( final Graphics graphics )
	{
		if ( ( this.spriteFlags & 0x1 ) != 0x0 && ( this.spriteFlags & 0x400 ) == 0x0 )
		{
			graphics.drawImage( GameLogic.preloadedSprites[ 0 ].frames[ 0 ], LevelMap.scrollX + LevelMap.offsetX + ( LevelMap.toScreenX( LevelMap.currentMap, this.x ) >> 8 ) - 8, LevelMap.scrollY + LevelMap.offsetY + ( LevelMap.toScreenY( LevelMap.currentMap, this.y ) >> 8 ) - 3, 20 );
		}
	}
	
	@Override
	public void paintSprite( final Graphics graphics )
	{
		this.screenX = LevelMap.toScreenX( LevelMap.currentMap, this.x );
		this.screenY = LevelMap.toScreenY( LevelMap.currentMap, this.y );

		if ( ( this.spriteFlags & 0x1000 ) != 0x0 )
		{
			this.mount.screenX = LevelMap.toScreenX( LevelMap.currentMap, this.mount.x );
			this.mount.screenY = LevelMap.toScreenY( LevelMap.currentMap, this.mount.y );
			// The mount is painted first so the player is drawn over it.
			this.mount.paintSprite( graphics );
		}
		super.paintSprite( graphics );
		if ( ( this.spriteFlags & 0x10000000 ) != 0x0 )
		{
			this.spriteFlags &= 0xEFFFFFFF;
			// The hit marker is drawn once per contact, since its flag is cleared just before.
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			graphics.drawImage( GameLogic.preloadedSprites[ 1 ].frames[ 0 ], LevelMap.offsetX + ( this.screenX >> 8 ) - 12 + LevelMap.scrollX, LevelMap.offsetY + ( this.screenY >> 8 ) - 24 + LevelMap.scrollY, 20 );
		}

        if ( this.mount.delay < 20 && ( this.spriteFlags & 0x1000 ) != 0x0 )
		{
		}
	}
	
	public void setLinked( final boolean linked )
	{
		if ( this.stage == 1 )
		{
			this.mount.spriteFlags &= 0xFFFFFFFB;
			this.spriteFlags &= 0xFFFFFFFB;
		}
		else if ( linked )
		{
			this.mount.spriteFlags |= 0x4;
            this.spriteFlags |= 0x4;
        }
		else
		{
			// Passing false flips bit 0x4 on both sprites rather than clearing it, so calling this
			// once per cooldown frame alternates the bit every frame.
			this.mount.spriteFlags ^= 0x4;
			this.spriteFlags ^= 0x4;
		}
	}
	
	public void toggleSide()
	{
		// Alternating calls move z by -768 and +768, so z swings between its start and 768 less.
		this.spriteFlags ^= 0x2000;
		if ( ( this.spriteFlags & 0x2000 ) != 0x0 )
		{
			this.z -= 768;
		}
		else
		{
			this.z += 768;
		}
	}

	public void dismount( final boolean vaultOff )
	{
		// mount.actorIndex is the actors slot of the ridden enemy, which gets back the mount's
		// position and frame.
		final Enemy enemy = (Enemy)GameLogic.actors[ this.mount.actorIndex ];
		enemy.altitude = this.mount.altitude;
		enemy.x = this.mount.x;
		enemy.y = this.mount.y;
		enemy.animFrame = this.mount.animFrame;
		enemy.spriteFlags &= 0xFFFFFDFF;
		enemy.spriteFlags |= 0x40000;
		enemy.state = 3;
		if ( enemy.slotIndex != -1 )
		{
			GameLogic.spawnFlags[enemy.slotIndex] &= 0xFFFFFFFE;
			GameLogic.spawnFlags[enemy.slotIndex] |= 0xC;
			// Spawn positions are stored as whole units in shorts.
			GameLogic.spawnX[enemy.slotIndex] = (short)( enemy.x >> 8 );
			GameLogic.spawnY[enemy.slotIndex] = (short)( enemy.y >> 8 );
		}
		// enterRecovery resets stage to 0, so the stage chosen below has to be set after this
		// call.
		this.enterRecovery();
		this.spriteFlags |= 0x200;
		if ( !vaultOff )
		{
			this.stage = 1;
			this.verticalSpeed = 256;
			// With stage 1 this passes a stage bonus of 4.
			final int calcAttackPower = this.calcAttackPower( enemy, 1, 0, 0, 4 * this.stage, true );
			enemy.spawn( this.x, this.y, calcAttackPower, true, 3072, GameLogic.paletteA[ enemy.typeId * 3 + 0] );
		}
		else
		{
			this.stage = 2;
			this.verticalSpeed = 2048;
			this.velX = -1280;
		}
		this.spriteFlags |= 0x400000;
		// carryX and carryY are whole units (mount bounds >> 8) and are shifted back to fixed
		// point here.
		this.altitude = this.mount.altitude + ( this.carryY << 8 );
		this.x += this.carryX << 8;
		this.carryX = 0;
		this.carryY = 0;
		// The riding flag is cleared last, so it stays set for every step above.
		this.spriteFlags &= 0xFFFFEFFF;
	}
}
