/*
 * Checks the packed game data after ResourceManager has read it all. It covers entry counts, table
 * cells, an entry that loads on demand and reloads after unload, text in each language, and the
 * resource type behind every id the code reads. Ids are checked directly from the TYPES list and
 * also through tables whose cells name other entries. expect accepts -1 where a cell may name
 * nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The packed data (res.bin, r<id>.bin, text.lng on the class path) read back by ResourceManager. */
public class GameDataTest {

  /** "type:ids" groups: every id the code reads directly, with the type it needs. */
  private static final String TYPES = "1:2,9-14,17,19-22,26-30,46-49 2:3,102,103 9:60,61,63,64"
      + " 3:8,50-54,104-108,158,290,294 4:65,101,289,292,293 5:66";

  /**
   * Runs once for the class, so the data stays loaded for every test.
   */
  @BeforeClass
  public static void load() throws Exception {
    // Images need a device: the game booted in MicroEmulator's headless host has one.
    Harness.boot();
    ResourceManager.loadAll();
  }

  @Test
  public void readsEveryEntry() {
    assertTrue(ResourceManager.getCount() >= 295);
    // Every entry read by loadAll counts as loaded.
    assertEquals(ResourceManager.getCount(), ResourceManager.getLoadedCount());
    assertEquals(19, ResourceTables.menus.length);
    assertEquals(132, ResourceTables.menus[1][0] & 0xFF);
    assertEquals(19, Engine.rows.length);
  }

  @Test
  public void tablesHoldTheirRows() {
    // getHeight is a table's row count and getWidth its column count, as the column index width /
    // 2 below relies on.
    assertEquals(9, ResourceManager.getHeight(50));
    assertEquals(19, ResourceManager.getWidth(292));
    assertEquals(24, ResourceManager.getHeight(293));
    assertEquals(89, ResourceManager.getCell(54, 6, 0)); // mode 6 is named by text 89
    // -1 in a cell names no entry.
    assertEquals(-1, ResourceManager.getCell(51, 0, 1));
    assertEquals(1024, ResourceManager.getCell(104, 0, 0));
    assertEquals(0, ResourceManager.getCell(105, 0, ResourceManager.getWidth(105) / 2));
  }

  @Test
  public void lazyEntryLoadsAgainAfterUnload() {
    // Column 1 of table 290 names a type 2 entry that loadAll leaves unloaded. getBytes loads it,
    // and after unloading it is read again with 33 * 32 bytes.
    int id = ResourceManager.getCell(290, 0, 1);
    assertEquals(2, ResourceManager.getType(id));
    assertFalse(ResourceManager.isLoaded(id));
    assertNotNull(ResourceManager.getBytes(id));
    assertEquals(33, ResourceManager.getWidth(id));
    assertEquals(32, ResourceManager.getHeight(id));
    ResourceManager.unloadResource(id);
    assertFalse(ResourceManager.isLoaded(id));
    assertEquals(33 * 32, ResourceManager.getBytes(id).length);
    assertNotNull(ResourceManager.getImage(46));
  }

  @Test
  public void readsEveryLanguage() {
    // Each call replaces the texts; the test ends on English so later reads see English.
    ResourceManager.loadLanguage("FR");
    assertEquals(1, ResourceManager.languageIndex);
    assertEquals("Carri\u00e8re", ResourceManager.getText(26));
    ResourceManager.loadLanguage("ES");
    assertEquals("Salir", ResourceManager.getText(31));
    ResourceManager.loadLanguage("EN");
    assertEquals("Loading...", ResourceManager.getText(106));
    assertTrue(ResourceManager.getTextCount() >= 184);
  }

  @Test
  public void idsHaveTheirTypes() {
    for (String group : TYPES.split(" ")) {
      int type = Integer.parseInt(group.substring(0, group.indexOf(':')));
      // "1:2,9-14" gives type 1 for id 2 and for ids 9 to 14. A single id splits into one end,
      // which serves as both bounds.
      for (String range : group.substring(group.indexOf(':') + 1).split(",")) {
        String[] ends = range.split("-");
        for (int id = Integer.parseInt(ends[0]); id <= Integer.parseInt(ends[ends.length - 1]); id++) {
          assertEquals("type of " + id, type, ResourceManager.getType(id));
        }
      }
    }
    // Ids reached through the tables: models, themes, layouts, kinds, skins, icons.
    for (int m = 0; m < ResourceManager.getHeight(101); m++) {
      // Column 0 of each model row must name a type 4 entry; columns 1 to 3 may be -1.
      for (int c = 0; c < 4; c++) expect(4, ResourceManager.getCell(101, m, c), c > 0);
    }
    for (int t = 0; t < ResourceManager.getHeight(289); t++) {
      expect(5, ResourceManager.getCell(289, t, 0), false);
      expect(3, ResourceManager.getCell(289, t, 1), false);
      expect(3, ResourceManager.getCell(289, t, 2), false);
      // The kinds and types lists hold records of 4 and 7 shorts, whose first short names a type 1
      // entry or -1.
      short[] kinds = ResourceManager.getShorts(ResourceManager.getCell(289, t, 1));
      for (int k = 0; k < kinds.length; k += 4) expect(1, kinds[k], true);
      short[] types = ResourceManager.getShorts(ResourceManager.getCell(289, t, 2));
      for (int k = 0; k < types.length; k += 7) expect(1, types[k], true);
    }
    for (int r = 0; r < ResourceManager.getHeight(290); r++) {
      // -1 in needs leaves that column unchecked.
      int[] needs = { -1, 2, -1, 2, 3, 3, 3, 3, -1, 3 };
      for (int c = 0; c < needs.length; c++) expect(needs[c], ResourceManager.getCell(290, r, c), false);
    }
    for (int s = 0; s < ResourceManager.getHeight(158); s++) expect(1, ResourceManager.getCell(158, s, 0), false);
    for (int t = 1; t < 4; t++) expect(1, ResourceManager.getCell(51, t, 1), false);
    for (int f = 0; f < 4; f++) expect(2, ResourceManager.getCell(8, f, 1), false);
  }

  private static void expect(int type, int id, boolean noneAllowed) {
    // && binds tighter than ||, so a negative type always skips, and id -1 skips only where none
    // is allowed.
    if (type < 0 || id == -1 && noneAllowed) return;
    assertEquals("type of " + id, type, ResourceManager.getType(id));
  }
}
