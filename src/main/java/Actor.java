/*
 * A fighting figure, the hero when kind is 0 and an enemy otherwise, holding world and screen
 * position, four attributes with the combat stats resetState derives from them, and a small state
 * machine: 0 idle, 1 walking, 2 reeling, 4 exhausted, 6 attacking, 8 fallen, and 5 for an enemy
 * that has stayed fallen long enough. Each update advances the state's timers, animate picks the
 * frame for that state, chase steers an enemy toward the hero and act trades blows between them.
 * drawSprite records the drawn rectangle and drawIcon then widens it for an enemy's health bar, so
 * drawIcon must come second.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
	/**
	 * One generator shared by all actors for the dodge, halving and taunt rolls.
	 */
	public static Random random = new Random();

	// 每种招式的体力消耗和威力（百分比），按 attackType 排列：
	// 0 主要攻击, 1 冲撞, 2 二连击, 3 三连击, 4 重击, 5 冲刺, 6 旋转攻击, 7 次要攻击
	private static final int[] ATTACK_COST = { 5, 10, 8, 15, 12, 10, 20, 5 };
	/**
	 * Percent multipliers on the base damage, so 200 doubles it.
	 */
	private static final int[] ATTACK_POWER = { 100, 180, 150, 220, 200, 150, 120, 100 };
	/**
	 * An attack lasts four updates, and its blow is resolved only while stateTicks equals
	 * STRIKE_TICK.
	 */
	private static final int ATTACK_TICKS = 4;
	private static final int STRIKE_TICK = 2;
	private static final int STRIKE_INTERVAL = 15;
	private static final int EXHAUSTED_TICKS = 20;
	/**
	 * A fallen enemy moves to state 5 once stateTicks exceeds this; the hero never does.
	 */
	private static final int DEAD_TICKS = 30;
	/**
	 * Half-sizes, in world pixels, of the box a normal attack reaches; a spin uses SPIN_REACH on
	 * both axes.
	 */
	private static final int REACH_X = 40;
	private static final int REACH_Y = 24;
	private static final int SPIN_REACH = 56;
	private static final String[] TAUNTS = { "汉狗受死！", "哪里走！", "纳命来！", "看刀！" };

	public int worldX;
	public int worldY;
	public int screenX;
	public int screenY;
	public int screenRight;
	public int screenBottom;
	public int moveDx;
	public int moveDy;
	public int drawX;
	public int drawY;
	public int drawWidth;
	public int drawHeight;
	/**
	 * Four ints per frame: source x, source y, width and height within the sprite sheet.
	 */
	public int[] frameData;
	public int frame;
	public int state;
	public int moveDir;
	public int attackType;
	public int stateTicks;
	public int subTicks;
	public int hp;
	public int maxHp;
	public int stamina;
	public int maxStamina;
	public int exp;
	public int maxExp;
	public int level;
	public int potions;
	public int strength;
	public int agility;
	public int constitution;
	public int intellect;
	public int attack;
	public int defense;
	public int dodge;
	public int hit;
	public int resist;

	private final int kind;
	/**
	 * A quarter of this is added to attack in damage, so 20 adds 5.
	 */
	private int equip;
	private int strikeCooldown;

	public Actor(int kind, int frames) {
		this.kind = kind;
		// Frames sit side by side as 32 by 32 cells in one row, frame i starting at x = i * 32.
		this.frameData = new int[frames * 4];
		for (int i = 0; i < frames; i++) {
			this.frameData[i * 4] = i * 32;
			this.frameData[i * 4 + 1] = 0;
			this.frameData[i * 4 + 2] = 32;
			this.frameData[i * 4 + 3] = 32;
		}
		// 主角各项属性为 5；士兵和头目随关卡的敌人种类变强
		int base = (kind == 0) ? 5 : 2 + (kind / 3) * 2 + (kind % 3 - 1) * 4;
		// Worked values: kind 1 gives 2, kind 2 gives 6, kind 4 gives 4 and kind 5 gives 8.
		this.strength = base;
		this.agility = base;
		this.constitution = base;
		this.intellect = base;
		this.level = 1;
		this.maxExp = 100;
		if (kind == 0) {
			this.potions = 3;
		}
		resetState();
	}

	public void setEquip(int equip) {
		this.equip = equip;
		this.hp = this.maxHp;
		this.stamina = this.maxStamina;
		setState(0);
	}

	public void updateView(int cameraX, int cameraY) {
		this.screenX = this.worldX - cameraX;
		this.screenY = this.worldY - cameraY;
		updateBounds();
	}

	/**
	 * Shifts the screen position with the world one, so the camera is not needed until the next
	 * updateView.
	 */
	public void moveBy(int dx, int dy) {
		this.worldX += dx;
		this.worldY += dy;
		this.screenX += dx;
		this.screenY += dy;
		updateBounds();
	}

	public void tick() {
		// Stamina comes back one point per call, but not while attacking.
		if ((this.state != 6) && (this.stamina < this.maxStamina)) {
			this.stamina++;
		}
	}

	public void update() {
		// Cleared every update so moveDx and moveDy report only this update's step.
		this.moveDx = 0;
		this.moveDy = 0;
		this.stateTicks++;
		this.subTicks++;
		if (this.strikeCooldown > 0) {
			this.strikeCooldown--;
		}
		switch (this.state) {
		case 1:
			// Walking speed in pixels per update: 4 for the hero, 2 + kind / 3 for enemies, so 3
			// for kind 4.
			step(this.kind == 0 ? 4 : 2 + this.kind / 3);
			// Walking lapses to idle after two updates; chase sets it again from idle or on a
			// change of direction.
			if (this.stateTicks >= 2) {
				setState(0);
			}
			break;
		case 6:
			// The cost is charged once, on the attack's first update; with too little stamina,
			// such as 4 against a primary attack's 5, the actor is exhausted instead.
			if (this.stateTicks == 1) {
				if (this.stamina < ATTACK_COST[this.attackType]) {
					setState(4);
					break;
				}
				this.stamina -= ATTACK_COST[this.attackType];
			}
			// A dash also carries the attacker 8 pixels per update along moveDir.
			if (this.attackType == 5) {
				step(8);
			}
			if (this.stateTicks >= ATTACK_TICKS) {
				setState(0);
			}
			break;
		case 2:
			if (this.stateTicks >= 3) {
				setState(0);
			}
			break;
		case 4:
			if (this.stateTicks >= EXHAUSTED_TICKS) {
				this.stamina = this.maxStamina;
				setState(0);
			}
			break;
		case 7:
			if (this.stateTicks >= 5) {
				setState(0);
			}
			break;
		case 8:
			if ((this.kind != 0) && (this.stateTicks > DEAD_TICKS)) {
				setState(5);
			}
			break;
		}
	}

	public void animate() {
		int frames = this.frameData.length / 4;
		switch (this.state) {
		case 1:
			// Alternates frames 1 and 2 every two updates: subTicks 0 and 1 give 1, 2 and 3 give
			// 2.
			this.frame = 1 + this.subTicks / 2 % 2;
			break;
		case 6:
			this.frame = (this.stateTicks < STRIKE_TICK) ? 3 : 4;
			break;
		case 2:
			this.frame = 5;
			break;
		case 4:
		case 7:
			this.frame = 6;
			break;
		case 8:
			this.frame = frames - 1;
			break;
		default:
			this.frame = 0;
		}
		// Frame sizes can differ, so the screen bounds follow the new frame.
		updateBounds();
	}

	public void chase(Actor hero) {
		if ((this.state != 0) && (this.state != 1)) {
			return;
		}
		int dx = hero.worldX - this.worldX;
		int dy = hero.worldY - this.worldY;
		// Halts inside a box 8 pixels smaller than the reach, while the hero is still reachable;
		// dx 30 and dy 10 halt.
		if ((Math.abs(dx) < REACH_X - 8) && (Math.abs(dy) < REACH_Y - 8)) {
			setState(0);
			return;
		}
		int dir;
		// Offsets within 8 pixels count as zero on that axis; both zero is already caught by the
		// halt above.
		int h = (dx > 8) ? 1 : ((dx < -8) ? -1 : 0);
		int v = (dy > 8) ? 1 : ((dy < -8) ? -1 : 0);
		// Directions match step's tables: 0 left, 1 right, 2 up, 3 down, 4 up-left, 5 down-right,
		// 6 up-right, 7 down-left.
		if (v < 0) {
			dir = (h < 0) ? 4 : ((h > 0) ? 6 : 2);
		} else if (v > 0) {
			dir = (h < 0) ? 7 : ((h > 0) ? 5 : 3);
		} else {
			dir = (h < 0) ? 0 : 1;
		}
		// Setting walking only on a change keeps its timers running instead of restarting them
		// each call.
		if ((this.state != 1) || (this.moveDir != dir)) {
			this.moveDir = dir;
			setState(1);
		}
	}

	/**
	 * The hero's blow is judged on its strike tick against a 56-pixel box for a spin and the
	 * normal reach otherwise; then this enemy either starts its own attack or resolves it.
	 */
	public void act(Actor hero) {
		if ((hero.state == 6) && (hero.stateTicks == STRIKE_TICK)
				&& (this.hp > 0) && inReach(hero, hero.attackType == 6)) {
			int dealt = damage(hero, hero.attackType, this);
			this.hp -= dealt;
			if (this.hp <= 0) {
				this.hp = 0;
			} else if ((dealt > 0) && (this.state != 6)) {
				// A dodge deals 0 and causes no reeling, and an attacking actor is not
				// interrupted.
				setState(2);
			}
		}
		if ((hero.state == 8) || (this.hp <= 0)) {
			return;
		}
		if (((this.state == 0) || (this.state == 1))
				&& (this.strikeCooldown == 0) && inReach(hero, false)) {
			// Starting an attack sets the cooldown, so a nearby enemy starts at most one attack
			// per 15 updates.
			this.attackType = 0;
			this.strikeCooldown = STRIKE_INTERVAL;
			setState(6);
		} else if ((this.state == 6) && (this.stateTicks == STRIKE_TICK)
				&& inReach(hero, false)) {
			// The enemy's own blow is a primary attack, landing only if the hero is still within
			// reach on the strike tick.
			int dealt = damage(this, 0, hero);
			hero.hp -= dealt;
			if (hero.hp < 0) {
				hero.hp = 0;
			}
			if ((dealt > 0) && ((hero.state == 0) || (hero.state == 1))) {
				hero.setState(2);
			}
		}
	}

	public String speak(Actor hero) {
		// Within 60 pixels on both axes, each call has about a 2 in 100 chance of a taunt;
		// otherwise null.
		if ((Math.abs(hero.worldX - this.worldX) < 60)
				&& (Math.abs(hero.worldY - this.worldY) < 60)
				&& (Math.abs(random.nextInt()) % 100 < 2)) {
			return TAUNTS[Math.abs(random.nextInt()) % TAUNTS.length];
		}
		return null;
	}

	public boolean isDefeated() {
		// True only on the call that first finds hp at 0; it sets state 8, so later calls return
		// false and a fall is counted once.
		if ((this.hp > 0) || (this.state == 8)) {
			return false;
		}
		setState(8);
		return true;
	}

	public boolean checkLevelUp() {
		if (this.exp < this.maxExp) {
			return false;
		}
		// The surplus carries over and the threshold grows by 100: 150 of 100 leaves level 2 with
		// 50 of 200. One call adds at most one level.
		this.exp -= this.maxExp;
		this.maxExp += 100;
		this.level++;
		return true;
	}

	public void resetState() {
		// For the hero's attributes of 5: attack 10, maxHp 100, maxStamina 75, resist 2, defense
		// 10.
		this.attack = this.strength * 2;
		this.dodge = this.agility;
		this.maxHp = this.constitution * 10 + (this.kind == 0 ? 50 : 10);
		// Kinds 2, 5, 8 and so on get four times the health, so kind 2 has 70 * 4 = 280.
		if (this.kind % 3 == 2) {
			this.maxHp *= 4;
		}
		this.maxStamina = 50 + this.constitution * 5;
		this.resist = this.constitution / 2;
		this.hit = this.intellect;
		this.defense = this.intellect * 2;
		this.hp = this.maxHp;
		this.stamina = this.maxStamina;
		setState(0);
	}

	/**
	 * Clips to the frame's rectangle and draws the whole sheet offset by the frame's source
	 * corner, so only that frame shows; the old clip is then restored.
	 */
	public void drawSprite(Graphics g, Image sheet) {
		int w = this.frameData[this.frame * 4 + 2];
		int h = this.frameData[this.frame * 4 + 3];
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(this.screenX, this.screenY, w, h);
		g.drawImage(sheet, this.screenX - this.frameData[this.frame * 4],
				this.screenY - this.frameData[this.frame * 4 + 1], 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		this.drawX = this.screenX;
		this.drawY = this.screenY;
		this.drawWidth = w;
		this.drawHeight = h;
	}

	public void drawIcon(Graphics g, Image icon) {
		if (this.kind == 0) {
			g.drawImage(icon, 2, 2, 0);
			drawBar(g, 24, 4, 50, this.hp, this.maxHp, 0xff0000);
			drawBar(g, 24, 12, 50, this.stamina, this.maxStamina, 0x00c000);
		} else {
			drawBar(g, this.screenX, this.screenY - 5, 32, this.hp, this.maxHp, 0xff0000);
			// 血条画在人物上方，下一帧要一起用地图盖掉
			this.drawY -= 5;
			this.drawHeight += 5;
		}
	}

	/**
	 * A black 4-pixel strip filled in color in proportion to value: 30 of 75 on a 50-pixel bar
	 * fills 20.
	 */
	private static void drawBar(Graphics g, int x, int y, int width, int value,
			int max, int color) {
		g.setColor(0);
		g.fillRect(x, y, width, 4);
		g.setColor(color);
		g.fillRect(x, y, width * value / max, 4);
	}

	private static int damage(Actor attacker, int attackType, Actor target) {
		// The miss chance in percent is twice the target's dodge less the attacker's hit; the
		// hero's hit of 5 against a dodge of 2 never misses.
		if (Math.abs(random.nextInt()) % 100 < target.dodge * 2 - attacker.hit) {
			return 0;
		}
		// Hero attack 10, no equipment, primary attack at 100 percent, against resist 1 gives 9;
		// the defense roll halves it to 4, and it never drops below 1.
		int amount = (attacker.attack + attacker.equip / 4)
				* ATTACK_POWER[attackType] / 100 - target.resist;
		if (Math.abs(random.nextInt()) % 100 < target.defense) {
			amount /= 2;
		}
		return (amount < 1) ? 1 : amount;
	}

	private boolean inReach(Actor other, boolean spin) {
		int dx = Math.abs(other.worldX - this.worldX);
		int dy = Math.abs(other.worldY - this.worldY);
		if (spin) {
			// Both box tests include their edges.
			return (dx <= SPIN_REACH) && (dy <= SPIN_REACH);
		}
		return (dx <= REACH_X) && (dy <= REACH_Y);
	}

	private void step(int speed) {
		int[] dx = { -1, 1, 0, 0, -1, 1, 1, -1 };
		int[] dy = { 0, 0, -1, 1, -1, 1, -1, 1 };
		this.moveDx = dx[this.moveDir] * speed;
		this.moveDy = dy[this.moveDir] * speed;
		moveBy(this.moveDx, this.moveDy);
	}

	private void setState(int state) {
		// Resets both counters even when the state is unchanged.
		this.state = state;
		this.stateTicks = 0;
		this.subTicks = 0;
	}

	private void updateBounds() {
		this.screenRight = this.screenX + this.frameData[this.frame * 4 + 2];
		this.screenBottom = this.screenY + this.frameData[this.frame * 4 + 3];
	}
}
