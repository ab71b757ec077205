/*
 * Unit tests of Actor's combat arithmetic, attack timing, falling, stamina and level-up, run on
 * bare actors without a canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActorTest {
	/** An enemy beside a hero, neither able to dodge nor block, so every blow lands whole. */
	private static Actor[] besideEachOther() {
		// Hero and kind-1 enemy stand 20 pixels apart, inside the 40-pixel reach.
		Actor hero = new Actor(0, 8);
		Actor enemy = new Actor(1, 10);
		hero.dodge = 0;
		hero.defense = 0;
		enemy.dodge = 0;
		enemy.defense = 0;
		enemy.worldX = 20;
		return new Actor[] { hero, enemy };
	}

	/**
	 * Puts the hero on the strike tick of an attack, when act resolves a blow.
	 */
	private static void blow(Actor hero, int attackType) {
		hero.state = 6;
		hero.attackType = attackType;
		hero.stateTicks = 2;
	}

	@Test
	public void blowsDealAttackByPowerLessResistAndNeverUnderOne() {
		Actor[] pair = besideEachOther();
		Actor hero = pair[0];
		Actor enemy = pair[1];
		blow(hero, 0);
		enemy.act(hero);
		// Hero attack 10 less enemy resist 1 takes 9.
		assertEquals(enemy.maxHp - (hero.attack - enemy.resist), enemy.hp);
		assertEquals("the enemy reels", 2, enemy.state);

		enemy.hp = enemy.maxHp;
		blow(hero, 4);
		enemy.act(hero);
		// A heavy blow at 200 percent doubles the attack before resist.
		assertEquals(enemy.maxHp - (hero.attack * 2 - enemy.resist), enemy.hp);

		enemy.hp = enemy.maxHp;
		enemy.resist = 100;
		blow(hero, 0);
		enemy.act(hero);
		// Resist 100 would make damage negative, so the floor of 1 applies.
		assertEquals(enemy.maxHp - 1, enemy.hp);

		enemy.hp = enemy.maxHp;
		// Back to idle so a later reel cannot be mistaken for the earlier one.
		enemy.state = 0;
		// A miss chance of 200 - 5 exceeds any roll under 100, so every blow is dodged.
		enemy.dodge = 100;
		enemy.act(hero);
		assertEquals("dodged: no harm", enemy.maxHp, enemy.hp);
		assertTrue("and no reeling", enemy.state != 2);
		enemy.dodge = 0;

		// 50 pixels is past the 40-pixel reach but within the spin's 56, and resist is still 100,
		// hence 1.
		enemy.worldX = 50;
		enemy.act(hero);
		assertEquals("a strike does not reach 50 px", enemy.maxHp, enemy.hp);
		blow(hero, 6);
		enemy.act(hero);
		assertEquals("the spin does", enemy.maxHp - 1, enemy.hp);
	}

	@Test
	public void enemiesStrikeAtMostAboutOnceASecond() {
		Actor[] pair = besideEachOther();
		Actor hero = pair[0];
		Actor enemy = pair[1];
		hero.maxHp = 1000;
		hero.hp = 1000;
		int blows = 0;
		// The enemy starts at tick 0 and hits on tick 2, waits out the 15-update cooldown, starts
		// again at 15 and hits at 17; the next start would be at tick 30.
		for (int tick = 0; tick < 30; tick++) {
			int hp = hero.hp;
			enemy.act(hero);
			enemy.update();
			hero.update();
			if (hero.hp < hp) {
				blows++;
			}
		}
		assertEquals(2, blows);
	}

	@Test
	public void aFallenActorIsCountedOnceAndOnlyAnEnemyFreesItsSlot() {
		Actor[] pair = besideEachOther();
		Actor hero = pair[0];
		Actor enemy = pair[1];
		assertFalse(enemy.isDefeated());
		enemy.hp = 0;
		assertTrue(enemy.isDefeated());
		assertEquals(8, enemy.state);
		assertFalse("counted once", enemy.isDefeated());
		// An enemy leaves state 8 only after 31 updates.
		for (int tick = 0; tick < 10; tick++) {
			enemy.update();
		}
		assertEquals("a chief's fall is seen after 5 ticks", 8, enemy.state);
		for (int tick = 0; tick < 30; tick++) {
			enemy.update();
		}
		assertEquals("the slot is free", 5, enemy.state);

		hero.hp = 0;
		assertTrue(hero.isDefeated());
		for (int tick = 0; tick < 50; tick++) {
			hero.update();
		}
		assertEquals(8, hero.state);
	}

	@Test
	public void tooLittleStaminaExhaustsUntilRested() {
		Actor hero = new Actor(0, 8);
		hero.state = 6;
		hero.stateTicks = 0;
		hero.update();
		// The first update of an attack charges the primary cost of 5 from 75.
		assertEquals("a strike costs stamina", hero.maxStamina - 5, hero.stamina);

		hero.stamina = 4;
		hero.state = 6;
		hero.stateTicks = 0;
		hero.update();
		assertEquals(4, hero.state);
		// Exhaustion lasts 20 updates; the 20th ends it with stamina full.
		for (int tick = 0; tick < 19; tick++) {
			hero.update();
		}
		assertEquals(4, hero.state);
		hero.update();
		assertEquals(0, hero.state);
		assertEquals(hero.maxStamina, hero.stamina);
	}

	@Test
	public void aLevelKeepsTheExpPastItAndDerivesStatsAgain() {
		Actor hero = new Actor(0, 8);
		hero.exp = 150;
		// 150 against 100 gives level 2 with 50 over, short of the new 200.
		assertTrue(hero.checkLevelUp());
		assertEquals(2, hero.level);
		assertEquals(50, hero.exp);
		assertFalse(hero.checkLevelUp());
		hero.strength += 1;
		hero.constitution += 1;
		hero.hp = 1;
		hero.resetState();
		// Strength 6 doubles to attack 12, and resetState also refills hp.
		assertEquals(12, hero.attack);
		assertEquals(hero.maxHp, hero.hp);
		assertTrue(hero.maxHp > new Actor(0, 8).maxHp);
	}
}
