/*
 * Entity is an Actor placed from a five-int spawn record, with its stats and attributes read from
 * GameCore's tables. It runs a per-tick state machine whose states are kept in mode. setup and
 * spawn load the record, refresh picks the idle mode, and update advances one tick and then
 * refreshes when an action, stun or fall ends. Hits come in through applyDamage and die, and draw
 * and drawTop paint the shadow pass and the body pass. Most coordination goes through bits in
 * flags, plus the shared counters delay, timer, counter, knockback and altitude.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Actor built from a five-int record (x, y, kind, type, link). Kinds 1 and 2 read their per-type
 * row from entityTable (16 entries per type), kind 3 from objectTable (5 per type). Bit 0x8 of
 * flags marks it active.
 */
public class Entity
  extends Actor {
  /**
   * Index into GameCore.pieceHandles that bindSprite uses. setup takes it from table column 0 and
   * spawnTyped sets it to 2; release keeps animData only while it is below 3.
   */
  public int pieceIndex;
  public int typeId;
  public int linkId;
  /**
   * This type's row start in spriteTable. updateAnimation adds selector 0, 1, 2, 4 or 5 to it,
   * while indices 1 and 3 of spriteTable give the transform for getFacing's result.
   */
  public int frameBase;
  public int layer;
  public int traits;
  public int maxHealth;
  public int hitCounter;
  /**
   * Cooldown in ticks: entityTable column 7 times 10 (column 7 = 3 gives 30). It counts down in
   * mode 1, and tryAction runs only once it is 0 or less.
   */
  public int timer;
  public int depth;
  /**
   * Per-tick height change used by updateFall. A stun sets it to column 4 << 10, and die adds
   * 1280.
   */
  public int knockback;
  /**
   * Hit-stun ticks. A positive value holds the frame and shakes it for that many ticks; a negative
   * value counts back up to 0.
   */
  public int delay;
  /**
   * Horizontal slide speed in 1/256 px per tick, kept within ±3072 by moveHorizontally.
   */
  public int velocityX;
  public int airTime;
  public int hitPoints;
  /**
   * Step per tick in mode 2: entityTable column 4 << 8, so 3 gives 768, which is 3 px.
   */
  public int speed;
  // Read by GameCore.updateSprites (0x800 keep, 0x200 respawn at home, moving modes); never set here.
  public int kindFlags, homeX, homeY, dirX, dirY;
  
  /**
   * The slot number that bindSprite and spawnTyped use for this actor.
   */
  public Entity(int index) {
    actorIndex = index;
  }
  
  public void reset() {
    init();
  }
  
  /**
   * Also resets to animation 0, frame 0, so a reused slot never starts in the old animation.
   */
  public void release(boolean release) {
    remove();
    setAnimationWord(0);
    // Frames are kept for reuse unless the caller asks for release or pieceIndex is 3 or more.
    if (release || pieceIndex >= 3) {
      animData = null;
    }
  }
  
  public void resetFields() {
    super.resetFields();
    // Clears kind and traits so a reused slot does not keep the previous type.
    kind = 0;
    traits = 0;
  }
  
  public void setup(int[] data) {
    posX = data[0];
    posY = data[1];
    // The byte cast keeps the low 8 bits only, so 0x103 becomes kind 3.
    kind = (byte) data[2];
    typeId = data[3];
    linkId = data[4];
    // 0x9 sets bit 0x8, which update, draw and drawTop require before doing anything,
    // plus bit 0x1.
    flags = 0x9;
    traits = 0;
    maxHealth = 0;
    hitCounter = 0;
    // With no link there is no spawn slot, so bit 0x200 makes destroy and die skip the bookkeeping
    // that would index trackIndex -1.
    if (linkId == -1) {
      flags |= 0x200;
      trackIndex = -1;
    }
    if (kind == 3) {
      // Object rows: column 0 is the piece, column 1 is the spriteTable link that refresh uses,
      // and column 2 holds the attribute bits. objectTraits has 2 entries per type.
      pieceIndex = GameCore.objectTable[(typeId * 5 + 0)];
      traits = GameCore.objectTraits[(typeId * 2 + 0)];
      setAttributes(this, 63, GameCore.objectTable[(typeId * 5 + 2)]);
    } else if (kind == 1 || kind == 2) {
      pieceIndex = GameCore.entityTable[(typeId * 16 + 0)];
      traits = GameCore.entityStats[(typeId * 4 + 3)];
      setAttributes(this, 63, GameCore.entityTable[(typeId * 16 + 8)]);
      timer = (GameCore.entityTable[(typeId * 16 + 7)] * 10);
      // spriteTable rows are read 9 entries in, the same shift refresh applies with link + 9.
      frameBase = (GameCore.entityTable[(typeId * 16 + 1)] + 9);
      // Column 6 = 5 gives 50. Kinds other than 1 to 3 keep maxHealth 0, so they start with 0 hit
      // points.
      maxHealth = (10 * GameCore.entityTable[(typeId * 16 + 6)]);
    }
    hitPoints = maxHealth;
    layer = 3;
    lastDirection = 3;
  }
  
  /**
   * Clearing bit 0x8 makes update, draw and drawTop return at once. Clearing all six attribute
   * bits stops any collision or hit test.
   */
  public void remove() {
    flags &= 0xFFFFFFF7;
    mode = 0;
    setAttributes(this, 63, 0);
  }
  
  /**
   * Removes the enemy: frees its spawn slot, clears its collision box, and, if asked, drops a kind
   * 3 object where it stood. Then it either turns into the effect set up by spawnTyped or is removed.
   */
  public void destroy(boolean withEffect, boolean dropObject) {
    if ((flags & 0x200) == 0) {
      GameCore.markActor(this);
    }
    // Undoes the solid box that refresh stamped. A value of 0 gives wall cells back their solid
    // value.
    if ((attributes & 0x10) != 0) {
      Screen.setCollision(Screen.mainLayer, posX + bounds[0], posY + bounds[1], posX + bounds[2], posY + bounds[3], (byte) 0);
    }
    if (dropObject) {
      // Drops an object of kind 3 at the enemy's position, in a free slot that findFreeActor
      // picks.
      GameCore.findFreeActor(posX, posY, 3, -1, 0, -1, false);
    }
    if (withEffect) {
      // Traits 0x800 picks effect sprite 4 instead of 7.
      spawnTyped((traits & 0x800) != 0 ? 4 : 7, posX, posY, -1, 0, 0);
    } else {
      remove();
    }
  }
  
  /**
   * Picks the mode to return to after spawning or after an action, stun or fall ends. It also
   * clears the pushed bit 0x10.
   */
  public void refresh() {
    counter = 0;
    mode = 0;
    flags &= 0xFFFFFFEF;
    if (kind == 3) {
      short link = GameCore.objectTable[(typeId * 5 + 1)];
      if (link != -1) {
        flags &= 0xFFFFFFFB;
        setAnimation(GameCore.spriteTable[(link + 9)]);
      }
    } else if (kind == 1 || kind == 2) {
      // Order of checks: a pending stun (0x1000) gives mode 8. Traits 0x1 waits in mode 1 unless
      // 0x2000 is set, which gives mode 2. All other enemies wait in mode 1.
      if ((flags & 0x20000) == 0) {
        if ((flags & 0x1000) != 0) {
          flags &= 0xFFFFEFFF;
          mode = 8;
          knockback = 0;
        } else if ((traits & 0x1) != 0) {
          if ((flags & 0x2000) == 0) {
            mode = 1;
            // Wait length is random in timer..timer+16 inclusive, so timer 30 gives 30 to 46
            // ticks.
            counter = Screen.random(timer, timer + 16);
          } else {
            mode = 2;
          }
        } else {
          mode = 1;
          counter = Screen.random(timer, timer + 16);
        }
        updateAnimation();
      } else {
        // An enemy already dead (0x20000) goes straight back into the death sequence.
        die();
      }
    }
    // A live actor with attribute 0x10 stamps its body box as solid, and destroy clears it again.
    if ((attributes & 0x10) != 0) {
      if ((flags & 0x20000) == 0) {
        Screen.setCollision(Screen.mainLayer, posX + bounds[0], posY + bounds[1], posX + bounds[2], posY + bounds[3], (byte) 1);
      }
    }
  }
  
  /**
   * Turns this slot into an effect: mode 6 plays until its animation ends, then update calls
   * destroy(false, false), which deactivates it.
   */
  public void spawnTyped(int kindId, int x0, int y0, int initialDepth, int reserved, int variant) {
    pieceIndex = 2;
    GameCore.bindSprite(kindId, actorIndex, GameCore.pieceHandles[pieceIndex]);
    posX = x0;
    posY = y0;
    delay = 0;
    traits = 0;
    // 0x9 makes the effect active. Clearing the attributes next keeps it out of every collision
    // and hit test.
    flags = 0x9;
    mode = 6;
    depth = initialDepth;
    setAttributes(this, 63, 0);
    // A non-zero variant sets sideBits 8. The effect is mirrored when the player's lastDirection
    // is 3.
    setOrientation(variant == 0 ? (byte) 0 : (byte) 8,  (byte) (GameCore.player.lastDirection == 3 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE));
    setAnimation(0);
  }
  
  /**
   * Reloads this same slot as another record through the shared spawnData, so the buffer only
   * holds this record until setup returns.
   */
  public void spawn(int x0, int y0, int kindId, int type, int link) {
    // Clearing delay keeps the new type from starting stunned.
    delay = 0;
    GameCore.spawnData[0] = x0;
    GameCore.spawnData[1] = y0;
    GameCore.spawnData[2] = kindId;
    GameCore.spawnData[3] = type;
    GameCore.spawnData[4] = link;
    setup(GameCore.spawnData);
    // Uses kind and pieceIndex as setup has just set them.
    GameCore.bindSprite(kind, actorIndex, GameCore.pieceHandles[pieceIndex]);
    // refresh sets the starting mode and animation for the new type.
    refresh();
  }
  
  public void die() {
    // A first death counts as a defeat: kind-14 points, and onActorHit for trait-2 entities.
    if ((flags & 0x20000) == 0 && kind != 3) {
      // The guard on 0x20000 makes sure a second call for the same enemy gives no more points.
      GameCore.player.points++;
      GameCore.onActorHit(-1, this);
    }
    if ((flags & 0x200) == 0) {
      // Records the death in this actor's spawn slot entry.
      GameCore.itemFlags[trackIndex] |= 0x10;
    }
    // updateFall subtracts knockback from altitude, so adding 1280 launches the body upward before
    // it falls.
    knockback += 1280;
    setAttributes(this, 63, 0);
    // 3072 is the largest speed moveHorizontally allows, so the body slides away along the
    // player's direction at full speed.
    velocityX = GameCore.player.direction == 1 ? 3072 : -3072;
    flags |= 0x20000;
    // Clears bits 0x1000 and 0x400, so a pending stun cannot send refresh into mode 8.
    flags &= 0xFFFFEBFF;
    // 16777215 is 0xFFFFFF (white).
    GameCore.shadowColor = 16777215;
    GameCore.roundFlags |= 0x4000000;
    mode = 9;
    updateAnimation();
  }
  
  /**
   * Returns false only when maxHealth is negative, and then nothing is applied. Traits 0x8 skips
   * the hit point loss but still allows stun and push.
   */
  public boolean applyDamage(int sourceX, int sourceY, int damage, boolean push, int pushX, int extra) {
    int rnd = Screen.random(0, 255) & 0xFF;
    if (maxHealth < 0) {
      return false;
    }
    if ((traits & 0x8) == 0) {
      hitPoints -= damage;
    }
    if (hitPoints <= 0) {
      die();
    } else if ((hitCounter > GameCore.entityTable[(typeId * 16 + 5)]) && ((traits & 0x100) == 0)) {
      mode = 7;
      flags &= 0xFFFBFFFF;
      flags |= 0x1000;
      updateAnimation();
      // A column 4 of 2 gives 2048, which starts the fall traced in updateFall.
      knockback = (GameCore.entityTable[(typeId * 16 + 4)] << 10);
      hitCounter = 0;
    } else if (push) {
      // Only traits 0x2 can be pushed. Bit 0x10 makes mode 3 slide the actor until
      // moveHorizontally reports it stopped.
      if ((traits & 0x2) != 0) {
        flags |= 0x10;
        if (GameCore.player.direction == 1) {
          velocityX += pushX;
        } else {
          velocityX += -pushX;
        }
      }
    }
    return true;
  }
  
  /**
   * Tick order: skip when inactive or when 0x2 is set, then trait triggers, then stun and delay
   * handling for live actors, then the mode switch, then facing, then enemy sensing and AI, then
   * depth. It always returns 0.
   */
  public int update() {
    int rnd = Screen.random(0, 255) & 0xFF;
    if ((flags & 0x8) == 0) {
      return 0;
    }
    if ((flags & 0x2) != 0) {
      return 0;
    }
    // Traits 0x4000 hit the player every tick while the frame has an attack box.
    if (((traits & 0x4000) != 0) && (bounds[8] != bounds[10])) {
      notifyHit(5);
    }
    if (((traits & 0x20) != 0) && (Actor.isTriggerFrame(this))) {
      GameCore.setShake(true, true, 2);
    }
    if (((traits & 0x400) != 0) && (Actor.isAnimationDone(this))) {
      delay = 0;
      if (GameCore.entityTable[(typeId * 16 + 9)] != -1) {
        // Turns this same slot into the type in column 9, keeping the link. With -1 it only clears
        // delay.
        spawn(posX, posY, 1, GameCore.entityTable[(typeId * 16 + 9)], linkId);
      }
    }
    if ((flags & 0x20000) == 0) {
      // Mode 8 is the stun wait. Clearing 0x1000 before refresh stops refresh from choosing mode 8
      // again.
      if (mode == 8) {
        if (delay > 0) {
          delay -= 1;
        } else {
          flags &= 0xFFFFEFFF;
          refresh();
        }
      } else if (mode == 7) {
        resumeAnimation(this);
      } else if (mode != 7) {
        // Bits 0x40000 and 0x200000 are set by isFree over low terrain. With a selector-2
        // animation present, the actor enters the fall mode 3 and holds its frame.
        if ((((flags & 0x40000) != 0) || ((flags & 0x200000) != 0)) && (GameCore.spriteTable[(frameBase + 2)] != -1) && (mode != 3)) {
          mode = 3;
          updateAnimation();
          holdAnimation(this);
        }
        if (delay > 0) {
          if ((GameCore.spriteTable[(frameBase + 2)] != -1) && (mode != 3)) {
            mode = 3;
            updateAnimation();
          }
          // While delay runs, the frame is held and the sprite shakes sideways. It resumes on the
          // tick delay reaches 0.
          toggleShake();
          holdAnimation(this);
          delay -= 1;
          if (delay == 0) {
            resumeAnimation(this);
          }
        } else {
          shakeOffset = 0;
          if (GameCore.player.mode != 10) {
            hitCounter = 0;
          }
          if (delay < 0) {
            delay += 1;
            resumeAnimation(this);
          }
        }
      }
    }
    switch (mode) {
    
    case 3: 
      if (((flags & 0x10) != 0) && 
        (moveHorizontally())) {
        flags &= 0xFFFFFFEF;
      }
      // On landing the fall bit is cleared. refresh waits until both the stun delay and the slide
      // have ended.
      if (updateFall()) {
        flags &= 0xFFFBFFFF;
        if ((delay <= 0) && ((flags & 0x10) == 0)) {
          refresh();
        }
      }
      break;
    case 5: 
      if (Actor.isAnimationDone(this)) {
        // Traits 0x20000 set 0x8000 after one attack, and tryAction then never picks mode 5 again.
        if ((traits & 0x20000) != 0) {
          flags |= 0x8000;
        }
        refresh();
      } else if (Actor.isTriggerFrame(this)) {
        // Fires on each action frame, and during a stun only with traits 0x10000.
        if ((delay == 0) || ((traits & 0x10000) != 0)) {
          fire(rnd);
        }
      }
      break;
    case 4: 
      if (Actor.isAnimationDone(this)) {
        refresh();
      }
      break;
    case 6: 
      if (kind == 4) {
        notifyHit(4);
      }
      if (Actor.isAnimationDone(this)) {
        destroy(false, false);
      }
      break;
    
    case 7: 
      if (updateFall()) {
        // refresh runs right after this and, seeing 0x1000, sets mode 8 with knockback 0.
        mode = 8;
        refresh();
      }
      break;
    // Death slide: once it lands, destroy(true, true) removes it and leaves an object behind.
    case 9: 
      // Clears bits 0x2 and 0x4, so nothing skips the death slide until destroy runs.
      frameTransform = (byte) (GameCore.spriteTable[(0 + getFacing())]);
      delay = 0;
      flags &= 0xFFFFFFF9;
      moveHorizontally();
      airTime = 0;
      if (updateFall()) {
        destroy(true, true);
      }
      break;
    }
    // Faces the player each tick: spriteTable[3] when it is right of the player, else
    // spriteTable[1].
    setOrientation(sideBits, (byte) (GameCore.spriteTable[(0 + getFacing())]));
    if (kind == 1 || kind == 2) {
      // Clears 0x40, 0x80 and 0x80000 each tick, then sets 0x40 again, so sensing starts fresh.
      flags &= 0xFFF7FF3F;
      flags |= 0x40;
      // Player overlaps this enemy's detection area
      if ((GameCore.player.posX + GameCore.player.bounds[2] >= posX + bounds[4]) && (GameCore.player.posY + GameCore.player.bounds[3] >= posY + bounds[5]) && (GameCore.player.posX + GameCore.player.bounds[0] <= posX + bounds[6]) && (GameCore.player.posY + GameCore.player.bounds[1] <= posY + bounds[7]))
      {
        // Sets 0x80 (player sensed) and 0x80000. Clearing 0x2000 makes a traits-1 enemy go back to
        // waiting.
        flags |= 0x80080;
        flags &= 0xFFFFDFFF;
      }
      if ((flags & 0x40) != 0) {
        updateAnimation();
      }
      if (timer < 0) {
        timer = 0;
      }
      if (mode == 1) {
        timer -= 1;
        counter -= 1;
        if (counter <= 0) {
          // When the wait ends without the player sensed, 0x2000 makes refresh choose the chase
          // mode 2.
          if ((flags & 0x80000) == 0) {
            flags |= 0x2000;
          }
          refresh();
        } else if ((timer <= 0) && ((flags & 0x80) != 0)) {
          tryAction(rnd);
        }
      } else if (mode == 2) {
        int dy = 0;
        int dx = 0;
        if (delay > 0) {
          speed = 0;
        } else {
          speed = (GameCore.entityTable[(typeId * 16 + 4)] << 8);
        }
        // Closes the vertical gap first and then the horizontal one, one axis per tick. Once
        // within speed on both axes it tries an action.
        if (posY - speed > GameCore.player.posY) {
          dy = -speed;
        } else if (posY + speed < GameCore.player.posY) {
          dy = speed;
        } else if (posX - speed > GameCore.player.posX) {
          dx = -speed;
        } else if (posX + speed < GameCore.player.posX) {
          dx = speed;
        } else if (((flags & 0x80) != 0) && (tryAction(rnd))) {
          refresh();
        }
        // Moves only onto non-solid cells whose terrain is floor (above 4).
        if ((Screen.solidAt(Screen.mainLayer, posX + dx, posY + dy) == 0) && (Screen.tileAt(Screen.mainLayer, posX + dx, posY + dy, false) > 4))
        {
          posX += dx;
          posY += dy;
        }
        updateAnimation();
      }
    }
    updateDepth();
    return 0;
  }
  
  public boolean tryAction(int rnd) {
    boolean acted = false;
    // If the ranged test passes but selector 5 has no animation, the mode 4 branch is not tried.
    if (((traits & 0x4) != 0) && (GameCore.anyIdle()) && (GameCore.countActive() < 3) && ((flags & 0x8000) == 0))
    {
      if (GameCore.spriteTable[(frameBase + 5)] != -1) {
        mode = 5;
        acted = true;
      }
    } else if (((traits & 0x40) != 0) && (GameCore.spriteTable[(frameBase + 4)] != -1)) {
      mode = 4;
      acted = true;
    }
    if (acted) {
      // 0x100000 forces updateAnimation to restart even when the animation id is unchanged.
      flags |= 0x100000;
      updateAnimation();
      timer = (10 * GameCore.entityTable[(typeId * 16 + 7)]);
    }
    return acted;
  }
  
  public void fire(int rnd) {
    short link = GameCore.entityTable[(typeId * 16 + 9)];
    // No projectile is spawned when 3 or more are active, but the cooldown is reset anyway.
    if (GameCore.countActive() < 3) {
      int px = posX + bounds[12];
      int py = posY + bounds[13];
      // Keep the spawn point inside the level
      if (px < 0) {
        px = 0;
      } else if (px >= Screen.layerData[(22 * Screen.mainLayer + 4)] << 8) {
        // For a 320-px-wide layer the x is clamped to 319 << 8, which is 81664.
        px = (Screen.layerData[(22 * Screen.mainLayer + 4)] - 1 << 8);
      }
      if (py < 0) {
        py = 0;
      } else if (py >= Screen.layerData[(22 * Screen.mainLayer + 5)] << 8) {
        py = (Screen.layerData[(22 * Screen.mainLayer + 5)] - 1 << 8);
      }
      GameCore.findFreeActor(px, py, 1, -1, link, -1, false);
    }
    timer = (10 * GameCore.entityTable[(typeId * 16 + 7)]);
  }
  
  public int getFacing() {
    // An actor at the same x as the player counts as facing 1.
    return posX - GameCore.player.posX > 0 ? 3 : 1;
  }
  
  public void updateAnimation() {
    int sel;
    switch (mode)
    {
    case 2: 
      sel = 1;
      break;
    case 3: 
    case 7: 
    case 8: 
    case 9: 
      sel = 2;
      break;
    case 4: 
      sel = 4;
      break;
    case 5: 
      sel = 5;
      break;
    default: 
      sel = 0;
    }
    int facing = getFacing();
    short s = GameCore.spriteTable[(frameBase + sel)];
    // A missing animation (-1) falls back to selector 0.
    if (s == -1) {
      s = GameCore.spriteTable[(frameBase + 0)];
    }
    if ((animationOf(this) != s) || ((flags & 0x100000) != 0)) {
      flags &= 0xFFEFFFFF;
      setOrientation(sideBits, (byte) (GameCore.spriteTable[(0 + facing)]));
      setAnimation(s);
    }
  }
  
  public boolean isFree(int x1, int y1) {
    // Walls, ramps, hazards and any point outside the map count as not free and set both fall
    // bits.
    if (Screen.tileAt(Screen.mainLayer, x1, y1, false) <= 4) {
      flags |= 0x240000;
      return false;
    }
    return true;
  }
  
  public boolean moveHorizontally() {
    boolean stopped = false;
    if (velocityX >= 3072) {
      velocityX = 3072;
    } else if (velocityX <= -3072) {
      velocityX = -3072;
    }
    // Example: 3072 loses 768 per tick (2304, 1536, 768). Then 768 - 768 < 32 gives 32, and the
    // next call zeroes it and returns true.
    int nx = posX + velocityX;
    // Bounces only off solid tiles outside the band starting at the main layer's layerData[10]
    // with width layerData[12]. Flag 0x10000 types never bounce.
    if ((velocityX != 0) && (Screen.solidAt(Screen.mainLayer, nx, posY) != 0) && ((nx >> 8 <= Screen.layerData[(22 * Screen.mainLayer + 10)]) && ((traits & 0x10000) == 0) || (nx >> 8 >= Screen.layerData[(22 * Screen.mainLayer + 10)] + Screen.layerData[(22 * Screen.mainLayer + 12)]) && ((traits & 0x10000) == 0)))
    {
      // Bounce off the obstacle
      nx = posX;
      velocityX = (-velocityX);
    }
    if (nx < 0) {
      nx = 0;
    } else if (nx >= Screen.layerData[(22 * Screen.mainLayer + 4)] << 8) {
      nx = (Screen.layerData[(22 * Screen.mainLayer + 4)] - 1 << 8);
    }
    posX = nx;
    if (!isFree(posX, posY)) {
      velocityX = 0;
      airTime = 0;
    }
    if (velocityX != 0) {
      if (Math.abs(velocityX) <= 32) {
        stopped = true;
        velocityX = 0;
      } else {
        // A sliding body hits what it touches, using hit type 5.
        notifyHit(5);
        if (Math.abs(velocityX) - 768 < 32) {
          velocityX = (velocityX > 0 ? 32 : -32);
        } else {
          velocityX -= (velocityX > 0 ? 768 : -768);
        }
      }
    }
    return stopped;
  }
  
  public int updateDepth() {
    depth = Screen.toScreenY(Screen.mainLayer, posY >> 8);
    return depth;
  }
  
  public void draw(Graphics graphics) {
    if ((flags & 0x8) == 0) return;
    // The shadow needs traits 0x200 and flags bit 0x1, and it is skipped while falling (0x200000).
    int shadow = ((traits & 0x200) != 0) && ((flags & 0x1) != 0) ? 1 : 0;
    screenX = Screen.toScreenFixedX(Screen.mainLayer, posX);
    screenY = Screen.toScreenFixedY(Screen.mainLayer, posY);
    if (((flags & 0x200000) == 0) && (shadow != 0)) {
      int sx = Screen.viewX + (screenX >> 8) - 8;
      int sy = Screen.viewY + (screenY >> 8) - 3;
      // 20 is Graphics.TOP | Graphics.LEFT.
      graphics.drawImage(GameCore.icons[1].frames[0], sx + Screen.shakeX, sy + Screen.shakeY, 20);
    }
  }
  
  public void drawTop(Graphics graphics) {
    if ((flags & 0x8) == 0) return;
    // Sets the positions in 1/256 px that Actor.drawTop reads before it draws.
    screenX = Screen.toScreenFixedX(Screen.mainLayer, posX);
    screenY = Screen.toScreenFixedY(Screen.mainLayer, posY);
    super.drawTop(graphics);
    // A one-shot mark, drawn for a single frame and then cleared.
    if ((flags & 0x1000000) != 0) {
      flags &= 0xFEFFFFFF;
      int ex = Screen.viewX + (screenX >> 8) - 12;
      int ey = Screen.viewY + (screenY >> 8) - 24;
      graphics.drawImage(GameCore.icons[1].frames[0], ex + Screen.shakeX, ey + Screen.shakeY, 20);
    }
    if ((mode == 8) && ((traits & 0x100) == 0)) {
      // While stunned, animation 6 of piece 1 is drawn above the body, switching between frames 0
      // and 1 with frameCounter.
      Screen.drawFrame(graphics, Screen.toScreenX(Screen.mainLayer, posX >> 8), Screen.toScreenY(Screen.mainLayer, posY + altitude >> 8) - frameHeight, 6, GameCore.frameCounter & 0x1, -1, true, 0, (byte[]) Screen.resources[GameCore.pieceHandles[1]]);
    }
  }
  
  public int calcDamage(int power) {
    int dmg = GameCore.scaleValue(GameCore.entityTable[(typeId * 16 + 6)], GameCore.entityStats[(typeId * 4 + 1)], power, 0, false, 1);
    // Never more than a quarter of the player's maximum
    if (dmg > GameCore.player.maxHealth >> 2) {
      // For a player maxHealth of 100, damage is capped at 25.
      dmg = GameCore.player.maxHealth >> 2;
    }
    return dmg;
  }
  
  public void toggleShake() {
    flags ^= 0x4000;
    // Calls alternate +768 and -768. update zeroes shakeOffset once delay runs out.
    shakeOffset += ((flags & 0x4000) != 0 ? 768 : -768);
  }
  
  public void notifyHit(int hitType) {
    // Uses the attack box (8-11) when the frame has one, else the body box (0-3).
    int off = bounds[8] != bounds[10] ? 8 : 0;
    GameCore.player.tryAttack(posX + bounds[(0 + off)], posY + bounds[(1 + off)], posX + bounds[(2 + off)], posY + bounds[(3 + off)], this, hitType);
  }
  
  public boolean updateFall() {
    // Column 15 is the depth past the ground that still counts as a safe landing.
    short fall = GameCore.entityTable[(typeId * 16 + 15)];
    // Each tick knockback drops by 200 and is subtracted from altitude; negative altitude means
    // airborne. Starting from 2048, altitude goes -1848, then -3496, and so on, until it climbs
    // back to 0 or more.
    knockback -= 200;
    if (((GameCore.player.flags & 0x80) == 0) || ((GameCore.player.flags & 0x400000) == 0) || ((flags & 0x20000) != 0))
    {
      int ny = altitude - knockback - fall + posY;
      // The actor rises only while its new screen y stays below mapY, the top limit.
      if (Screen.toScreenFixedY(Screen.mainLayer, ny) >> 8 > Screen.mapY) {
        altitude -= knockback;
      }
    }
    if (altitude >= 0) {
      if ((flags & 0x200000) == 0) {
        altitude = 0;
      } else if ((altitude > fall) && ((flags & 0x20000) == 0)) {
        die();
        flags &= 0xFFDFFFFF;
        return false;
      }
      return true;
    }
    return false;
  }
}
