import javax.microedition.lcdui.Graphics;

/**
 * Actor built from a five-int record (x, y, kind, type, link). Kind 1 reads its per-type row from
 * enemyData (16 entries per type), kind 2 from objectData (5 per type). Bit 0x8 of state marks it
 * active.
 */
public class Enemy
  extends Sprite {
  public int stateIndex;
  public int typeId;
  public int linkId;
  public int frameBase;
  public int layer;
  public int flags;
  public int maxHealth;
  public int hitCounter;
  public int timer;
  public int tile;
  public int knockback;
  public int delay;
  public int velocityX;
  public int airTime;
  
  public Enemy(int index) {
    spawnIndex = index;
  }
  
  public void reset() {
    resetSprite();
  }
  
  public void release(boolean release) {
    deactivate();
    setFrame(0);
    // Frames are kept for reuse unless the caller asks for release or stateIndex is 3 or more.
    if (release || stateIndex >= 3) {
      frames = null;
    }
  }
  
  public void resetFields() {
    super.resetFields();
    kind = 0;
    flags = 0;
  }
  
  public void load(int[] data) {
    x = data[0];
    y = data[1];
    kind = (byte) data[2];
    typeId = data[3];
    linkId = data[4];
    // 0x9 sets bit 0x8, which update, drawShadow and paintSprite require before doing anything,
    // plus bit 0x1.
    state = 0x9;
    flags = 0;
    maxHealth = 0;
    hitCounter = 0;
    // With no link there is no spawn slot, so bit 0x100 makes draw and die skip the bookkeeping
    // that would index spawnSlot -1.
    if (linkId == -1) {
      state |= 0x100;
      spawnSlot = -1;
    }
    if (kind == 2) {
      stateIndex = GameLogic.objectData[(typeId * 5 + 0)];
      flags = GameLogic.objectFlags[(typeId * 1 + 0)];
      setAttributes(this, 63, GameLogic.objectData[(typeId * 5 + 2)]);
    } else if (kind == 1) {
      stateIndex = GameLogic.enemyData[(typeId * 16 + 0)];
      flags = GameLogic.enemyStats[(typeId * 3 + 2)];
      setAttributes(this, 63, GameLogic.enemyData[(typeId * 16 + 8)]);
      // Table values are scaled by 10: an entry of 4 gives a timer of 40 ticks, and a health entry
      // of 3 gives 30 health.
      timer = (GameLogic.enemyData[(typeId * 16 + 7)] * 10);
      // animTable rows are read 9 entries in, the same shift refresh applies with link + 9.
      frameBase = (GameLogic.enemyData[(typeId * 16 + 1)] + 9);
      maxHealth = (10 * GameLogic.enemyData[(typeId * 16 + 6)]);
    }
    health = maxHealth;
    layer = 3;
    phase = 3;
  }
  
  public void deactivate() {
    state &= 0xFFFFFFF7;
    mode = 0;
    setAttributes(this, 63, 0);
  }
  
  /**
   * Removes the enemy: frees its spawn slot, clears its collision box, and, if asked, drops a kind
   * 2 object where it stood. Then it either turns into the effect set up by init or deactivates.
   */
  public void draw(boolean visible, boolean drawShadowFlag) {
    if ((state & 0x100) == 0) {
      GameLogic.despawn(this);
    }
    if ((drawFlags & 0x10) != 0) {
      // Value 0 undoes the box that refresh stamps with 1 over the same bounds[0..3].
      LevelMap.setCollision(LevelMap.currentLevel, x + bounds[0], y + bounds[1], x + bounds[2], y + bounds[3], (byte) 0);
    }
    if (drawShadowFlag) {
      GameLogic.spawnObject(x, y, 2, -1, 0, -1, false);
    }
    if (visible) {
      init((flags & 0x800) != 0 ? 4 : 3, x, y, -1, 0, 0);
    } else {
      deactivate();
    }
  }
  
  /**
   * Picks the resting mode. A pending stun (0x1000) gives mode 8. Flag-0x1 types chase in mode 2
   * once 0x2000 is set. Everything else wanders in mode 1 for a random timer to timer + 16 ticks.
   */
  public void refresh() {
    counter = 0;
    mode = 0;
    state &= 0xFFFFFFEF;
    if (kind == 2) {
      short link = GameLogic.objectData[(typeId * 5 + 1)];
      if (link != -1) {
        state &= 0xFFFFFFFB;
        setTile(GameLogic.animTable[(link + 9)]);
      }
    } else if (kind == 1) {
      if ((state & 0x10000) == 0) {
        if ((state & 0x1000) != 0) {
          state &= 0xFFFFEFFF;
          mode = 8;
          knockback = 0;
        } else if ((flags & 0x1) != 0) {
          if ((state & 0x2000) == 0) {
            mode = 1;
            counter = LevelMap.randomRange(timer, timer + 16);
          } else {
            mode = 2;
          }
        } else {
          mode = 1;
          counter = LevelMap.randomRange(timer, timer + 16);
        }
        updateAnimation();
      } else {
        // An enemy already dead (0x10000) goes straight back into the death sequence.
        die();
      }
    }
    if ((drawFlags & 0x10) != 0) {
      if ((state & 0x10000) == 0) {
        LevelMap.setCollision(LevelMap.currentLevel, x + bounds[0], y + bounds[1], x + bounds[2], y + bounds[3], (byte) 1);
      }
    }
  }
  
  /**
   * Turns this slot into an effect: mode 6 plays until its animation ends, then update calls
   * draw(false, false), which deactivates it.
   */
  public void init(int type, int posX, int posY, int tileValue, int reserved, int variant) {
    stateIndex = 2;
    GameLogic.loadResource(type, spawnIndex, GameLogic.resourceIds[stateIndex]);
    x = posX;
    y = posY;
    delay = 0;
    flags = 0;
    state = 0x9;
    mode = 6;
    tile = tileValue;
    setAttributes(this, 63, 0);
    setOrientation(variant == 0 ? (byte) 0 : (byte) 8,  (byte) (GameLogic.player.phase == 3 ? 2 : 0));
    setTile(0);
  }
  
  /**
   * Reloads this same slot as another record through the shared spawnBuffer, so the buffer only
   * holds this record until load returns.
   */
  public void spawn(int posX, int posY, int kindId, int type, int link) {
    int unused = 0;
    delay = 0;
    GameLogic.spawnBuffer[0] = posX;
    GameLogic.spawnBuffer[1] = posY;
    GameLogic.spawnBuffer[2] = kindId;
    GameLogic.spawnBuffer[3] = type;
    GameLogic.spawnBuffer[4] = link;
    load(GameLogic.spawnBuffer);
    // Uses kind and stateIndex as load has just set them.
    GameLogic.loadResource(kind, spawnIndex, GameLogic.resourceIds[stateIndex]);
    refresh();
  }
  
  public void die() {
    if ((state & 0x100) == 0) {
      GameLogic.spawnFlags[spawnSlot] |= 0x10;
    }
    // Launches the body at the maximum speed moveHorizontally allows (3072), in the direction the
    // player faces.
    knockback += 1280;
    setAttributes(this, 63, 0);
    velocityX = GameLogic.player.direction == 1 ? 3072 : -3072;
    state |= 0x10000;
    // Clears bits 0x1000 and 0x200, so a pending stun cannot send refresh into mode 8.
    state &= 0xFFFFEDFF;
    GameLogic.flashColor = 16777215;
    GameLogic.effectFlags |= 0x4;
    mode = 9;
    updateAnimation();
  }
  
  /**
   * Returns false only when maxHealth is negative. Flag 0x8 types take no damage but still report
   * a hit.
   */
  public boolean applyDamage(int type, int value, int damage, boolean push, int pushX, int extra) {
    int rnd = Resources.nextRandom() & 0xFF;
    int unused = 0;
    if (maxHealth < 0) {
      return false;
    }
    if ((flags & 0x8) == 0) {
      health -= damage;
    }
    if (health <= 0) {
      die();
    } else if ((hitCounter > GameLogic.enemyData[(typeId * 16 + 5)]) && ((flags & 0x100) == 0)) {
      mode = 7;
      state &= 0xFFFBFFFF;
      state |= 0x1000;
      updateAnimation();
      knockback = (GameLogic.enemyData[(typeId * 16 + 4)] << 10);
      hitCounter = 0;
    } else if (push) {
      // Only flag-0x2 types are pushed. Bit 0x10 makes mode 3 apply velocityX through
      // moveHorizontally.
      if ((flags & 0x2) != 0) {
        state |= 0x10;
        if (GameLogic.player.direction == 1) {
          velocityX += pushX;
        } else {
          velocityX += -pushX;
        }
      }
    }
    return true;
  }
  
  public int update() {
    int unusedA = 0;
    int unusedB = 0;
    int rnd = Resources.random.nextInt() & 0xFF;
    if ((state & 0x8) == 0) {
      return 0;
    }
    if ((state & 0x2) != 0) {
      return 0;
    }
    if (((flags & 0x4000) != 0) && (bounds[8] != bounds[10])) {
      notifyHit(5);
    }
    if (((flags & 0x20) != 0) && (Sprite.isTriggerFrame(this))) {
      GameLogic.triggerEffect(true, true, 2);
    }
    // Flag-0x400 types become the type in column 9 when their animation ends, keeping the same
    // linkId.
    if (((flags & 0x400) != 0) && (Sprite.isAnimationDone(this))) {
      delay = 0;
      if (GameLogic.enemyData[(typeId * 16 + 9)] != -1) {
        spawn(x, y, 1, GameLogic.enemyData[(typeId * 16 + 9)], linkId);
      }
    }
    if ((state & 0x10000) == 0) {
      if (mode == 8) {
        if (delay > 0) {
          delay -= 1;
        } else {
          state &= 0xFFFFEFFF;
          refresh();
        }
      } else if (mode == 7) {
        advance(this);
      } else if (mode != 7) {
        if ((((state & 0x40000) != 0) || ((state & 0x200000) != 0)) && (GameLogic.animTable[(frameBase + 2 + 9)] != -1) && (mode != 3)) {
          mode = 3;
          updateAnimation();
          step(this);
        }
        if (delay > 0) {
          if ((GameLogic.animTable[(frameBase + 2)] != -1) && (mode != 3)) {
            mode = 3;
            updateAnimation();
          }
          toggleFacing();
          step(this);
          delay -= 1;
          if (delay == 0) {
            advance(this);
          }
        } else {
          angle = 0;
          if (GameLogic.player.mode != 10) {
            hitCounter = 0;
          }
          if (delay < 0) {
            delay += 1;
            advance(this);
          }
        }
      }
    }
    int unusedC = 0;
    int unusedD = 0;
    switch (mode) {
    
    // The slide ends when moveHorizontally reports a stop. The enemy returns to rest only after
    // landing, with delay spent and no slide left.
    case 3: 
      if (((state & 0x10) != 0) && 
        (moveHorizontally())) {
        state &= 0xFFFFFFEF;
      }
      if (updateFall()) {
        state &= 0xFFFBFFFF;
        if ((delay <= 0) && ((state & 0x10) == 0)) {
          refresh();
        }
      }
      break;
    case 5: 
      if (Sprite.isAnimationDone(this)) {
        // Flag 0x20000 sets 0x8000 after the first shot, and tryAction then refuses further ranged
        // attacks.
        if ((flags & 0x20000) != 0) {
          state |= 0x8000;
        }
        refresh();
      } else if (Sprite.isTriggerFrame(this)) {
        if ((delay == 0) || ((flags & 0x10000) != 0)) {
          fire(rnd);
        }
      }
      break;
    case 4: 
      if (Sprite.isAnimationDone(this)) {
        refresh();
      }
      break;
    case 6: 
      if (kind == 4) {
        notifyHit(4);
      }
      if (Sprite.isAnimationDone(this)) {
        draw(false, false);
      }
      break;
    
    case 7: 
      // refresh still sees the 0x1000 stun bit, so the enemy stays in mode 8.
      if (updateFall()) {
        mode = 8;
        refresh();
      }
      break;
    // Death slide: once it lands, draw(true, true) removes it and leaves an object behind.
    case 9: 
      frameIndex = (byte) (GameLogic.animTable[(0 + getFacing())]);
      delay = 0;
      state &= 0xFFFFFFF9;
      int temp = 0;
      moveHorizontally();
      airTime = 0;
      if (updateFall()) {
        draw(true, true);
      }
      break;
    }
    setOrientation(animSet, (byte) (GameLogic.animTable[(0 + getFacing())]));
    if (kind == 1) {
      // Clears 0x80000, 0x80 and 0x40 each tick, so the detection bits only hold while the
      // player's box overlaps bounds[4..7].
      state &= 0xFFF7FF3F;
      state |= 0x40;
      // Player overlaps this enemy's detection area
      if ((GameLogic.player.x + GameLogic.player.bounds[2] >= x + bounds[4]) && (GameLogic.player.y + GameLogic.player.bounds[3] >= y + bounds[5]) && (GameLogic.player.x + GameLogic.player.bounds[0] <= x + bounds[6]) && (GameLogic.player.y + GameLogic.player.bounds[1] <= y + bounds[7]))
      {
        state |= 0x80080;
        state &= 0xFFFFDFFF;
      }
      if ((state & 0x40) != 0) {
        updateAnimation();
      }
      // Mode 1 keeps decrementing timer, so it is held at 0.
      if (timer < 0) {
        timer = 0;
      }
      if (mode == 1) {
        timer -= 1;
        counter -= 1;
        if (counter <= 0) {
          if ((state & 0x80000) == 0) {
            // A wander that ends with the player unseen sets 0x2000, which switches flag-0x1 types
            // to chasing on refresh. Overlap clears it again.
            state |= 0x2000;
          }
          refresh();
        } else if ((timer <= 0) && ((state & 0x80) != 0)) {
          tryAction(rnd);
        }
      } else if (mode == 2) {
        // Chases along one axis per tick, y before x, by column 4 << 8 (2 gives 512). Within range
        // on both axes it tries an action instead. A step is taken only onto non-solid terrain
        // above 4, the same limit isFree uses.
        int dy = 0;
        int dx = 0;
        if (delay > 0) {
          range = 0;
        } else {
          range = (GameLogic.enemyData[(typeId * 16 + 4)] << 8);
        }
        if (y - range > GameLogic.player.y) {
          dy = -range;
        } else if (y + range < GameLogic.player.y) {
          dy = range;
        } else if (x - range > GameLogic.player.x) {
          dx = -range;
        } else if (x + range < GameLogic.player.x) {
          dx = range;
        } else if (((state & 0x80) != 0) && (tryAction(rnd))) {
          refresh();
        }
        if ((LevelMap.solidAt(LevelMap.currentLevel, x + dx, y + dy) == 0) && (LevelMap.terrainAt(LevelMap.currentLevel, x + dx, y + dy, false) > 4))
        {
          x += dx;
          y += dy;
        }
        updateAnimation();
      }
    }
    updateTile();
    return 0;
  }
  
  public boolean tryAction(int rnd) {
    boolean acted = false;
    // The melee branch is tried only when the ranged checks fail. A type that passes them but has
    // no ranged frame does nothing this tick.
    if (((flags & 0x4) != 0) && (GameLogic.getDifficulty() > 1) && (GameLogic.projectileCount() < 3) && ((state & 0x8000) == 0))
    {
      if (GameLogic.animTable[(frameBase + 5)] != -1) {
        mode = 5;
        acted = true;
      }
    } else if (((flags & 0x40) != 0) && (GameLogic.animTable[(frameBase + 4)] != -1)) {
      mode = 4;
      acted = true;
    }
    if (acted) {
      // Forces updateAnimation to call setTile even if the frame already matches.
      state |= 0x100000;
      updateAnimation();
      timer = (10 * GameLogic.enemyData[(typeId * 16 + 7)]);
    }
    return acted;
  }
  
  public void fire(int rnd) {
    short link = GameLogic.enemyData[(typeId * 16 + 9)];
    // The cooldown below is reset even when the three-projectile limit blocks the shot.
    if (GameLogic.projectileCount() < 3) {
      int px = x + bounds[12];
      int py = y + bounds[13];
      // Keep the spawn point inside the level
      if (px < 0) {
        px = 0;
      } else if (px >= LevelMap.levelInfo[(22 * LevelMap.currentLevel + 4)] << 8) {
        px = (LevelMap.levelInfo[(22 * LevelMap.currentLevel + 4)] - 1 << 8);
      }
      if (py < 0) {
        py = 0;
      } else if (py >= LevelMap.levelInfo[(22 * LevelMap.currentLevel + 5)] << 8) {
        py = (LevelMap.levelInfo[(22 * LevelMap.currentLevel + 5)] - 1 << 8);
      }
      GameLogic.spawnObject(px, py, 1, -1, link, -1, false);
    }
    timer = (10 * GameLogic.enemyData[(typeId * 16 + 7)]);
  }
  
  public int getFacing() {
    // Equal x counts as facing 1.
    return x - GameLogic.player.x > 0 ? 3 : 1;
  }
  
  public void updateAnimation() {
    int index = 0;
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
    short s = GameLogic.animTable[(frameBase + sel)];
    // A mode without its own frame falls back to column 0.
    if (s == -1) {
      s = GameLogic.animTable[(frameBase + 0)];
    }
    if ((frameOf(this) != s) || ((state & 0x100000) != 0)) {
      state &= 0xFFEFFFFF;
      setOrientation(animSet, (byte) (GameLogic.animTable[(0 + facing)]));
      setTile(s);
    }
  }
  
  public boolean isFree(int x1, int y1) {
    // Terrain of 4 or below blocks movement and sets 0x40000 | 0x200000, which update and
    // updateFall react to.
    if (LevelMap.terrainAt(LevelMap.currentLevel, x1, y1, false) <= 4) {
      state |= 0x240000;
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
    int nx = x + velocityX;
    // Bounces only off solid tiles outside the band starting at levelInfo[10] with width
    // levelInfo[12]. Flag 0x10000 types never bounce.
    if ((velocityX != 0) && (LevelMap.solidAt(LevelMap.currentLevel, nx, y) != 0) && ((nx >> 8 <= LevelMap.levelInfo[(22 * LevelMap.currentLevel + 10)]) && ((flags & 0x10000) == 0) || (nx >> 8 >= LevelMap.levelInfo[(22 * LevelMap.currentLevel + 10)] + LevelMap.levelInfo[(22 * LevelMap.currentLevel + 12)]) && ((flags & 0x10000) == 0)))
    {
      // Bounce off the obstacle
      nx = x;
      velocityX = (-velocityX);
    }
    if (nx < 0) {
      nx = 0;
    } else if (nx >= LevelMap.levelInfo[(22 * LevelMap.currentLevel + 4)] << 8) {
      nx = (LevelMap.levelInfo[(22 * LevelMap.currentLevel + 4)] - 1 << 8);
    }
    x = nx;
    if (!isFree(x, y)) {
      velocityX = 0;
      airTime = 0;
    }
    // Speed decays by 768 per tick and is floored at 32 before stopping: 3072, 2304, 1536, 768,
    // 32, then 0 with true returned. A blocked move zeroes velocity without reporting a stop.
    if (velocityX != 0) {
      if (Math.abs(velocityX) <= 32) {
        stopped = true;
        velocityX = 0;
      } else {
        // A moving body can hit the player on every tick of the slide.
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
  
  public int updateTile() {
    tile = LevelMap.toScreenY(LevelMap.currentLevel, y >> 8);
    return tile;
  }
  
  public void drawShadow(Graphics graphics) {
    int unusedA = 0;
    int unusedB = 0;
    if ((state & 0x8) == 0) return;
    int shadow = ((flags & 0x200) != 0) && ((state & 0x1) != 0) ? 1 : 0;
    screenX = LevelMap.viewX(LevelMap.currentLevel, x);
    screenY = LevelMap.viewY(LevelMap.currentLevel, y);
    // Anchor 20 is Graphics.TOP | LEFT.
    if (((state & 0x200000) == 0) && (shadow != 0)) {
      int sx = LevelMap.originX + (screenX >> 8) - 8;
      int sy = LevelMap.originY + (screenY >> 8) - 3;
      graphics.drawImage(GameLogic.icons[0].images[0], sx + LevelMap.shiftX, sy + LevelMap.shiftY, 20);
    }
  }
  
  public void paintSprite(Graphics graphics) {
    int unusedA = 0;
    int unusedB = 0;
    if ((state & 0x8) == 0) return;
    screenX = LevelMap.viewX(LevelMap.currentLevel, x);
    screenY = LevelMap.viewY(LevelMap.currentLevel, y);
    int cx = bounds[8] + bounds[10] >> 1;
    int cy = bounds[9] + bounds[11] >> 1;
    super.paintSprite(graphics);
    // Bit 0x1000000 is cleared when drawn, so the icon shows for one frame each time the bit is
    // set.
    if ((state & 0x1000000) != 0) {
      state &= 0xFEFFFFFF;
      int ex = LevelMap.originX + (screenX >> 8) - 12;
      int ey = LevelMap.originY + (screenY >> 8) - 24;
      graphics.drawImage(GameLogic.icons[1].images[0], ex + LevelMap.shiftX, ey + LevelMap.shiftY, 20);
    }
    if ((mode == 8) && ((flags & 0x100) == 0)) {
      LevelMap.drawGlyphs(graphics, LevelMap.toScreenX(LevelMap.currentLevel, x >> 8), LevelMap.toScreenY(LevelMap.currentLevel, y + fallSpeed >> 8) - offsetY, 6, GameLogic.tick & 0x1, -1, true, 0, (byte[]) (byte[]) LevelMap.fontData[GameLogic.resourceIds[1]]);
    }
  }
  
  public int calcDamage(int power) {
    int dmg = GameLogic.computeDamage(GameLogic.enemyData[(typeId * 16 + 6)], GameLogic.enemyStats[(typeId * 3 + 1)], power, false, 1);
    // Never more than a quarter of the player's maximum
    if (dmg > GameLogic.player.maxHealth >> 2) {
      dmg = GameLogic.player.maxHealth >> 2;
    }
    return dmg;
  }
  
  public void toggleFacing() {
    state ^= 0x4000;
    // Calls alternate +768 and -768. update zeroes angle once delay runs out.
    angle += ((state & 0x4000) != 0 ? 768 : -768);
  }
  
  public void notifyHit(int hitType) {
    // Uses the bounds[8..11] box when it has width, otherwise bounds[0..3].
    int off = bounds[8] != bounds[10] ? 8 : 0;
    GameLogic.player.checkHit(x + bounds[(0 + off)], y + bounds[(1 + off)], x + bounds[(2 + off)], y + bounds[(3 + off)], this, hitType);
  }
  
  public boolean updateFall() {
    short fall = GameLogic.enemyData[(typeId * 16 + 15)];
    // Each tick knockback drops by 200 and is subtracted from fallSpeed; negative fallSpeed means
    // airborne. Starting from 2048, fallSpeed goes -1848, then -3496, and so on, until it climbs
    // back to 0 or more.
    knockback -= 200;
    // Live enemies freeze in the air while the player has both 0x80 and 0x400000 set.
    if (((GameLogic.player.state & 0x80) == 0) || ((GameLogic.player.state & 0x400000) == 0) || ((state & 0x10000) != 0))
    {
      int ny = fallSpeed - knockback - fall + y;
      if (LevelMap.viewY(LevelMap.currentLevel, ny) >> 8 > LevelMap.minY) {
        fallSpeed -= knockback;
      }
    }
    if (fallSpeed >= 0) {
      if ((state & 0x200000) == 0) {
        fallSpeed = 0;
      } else if ((fallSpeed > fall) && ((state & 0x10000) == 0)) {
        die();
        state &= 0xFFDFFFFF;
        return false;
      }
      return true;
    }
    return false;
  }
}
