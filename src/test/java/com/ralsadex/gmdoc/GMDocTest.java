/*
 * Runs GMDoc's document method end to end against the sample project under the test resources,
 * writing into a fresh JUnit temporary directory and reading the result back as text. Each test
 * calls the document helper, which fixes the project, output file and header values and varies
 * only the folder filters and template, then checks both the returned flag and the written text.
 */
package com.ralsadex.gmdoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GMDocTest {
	/**
	 * Built from the basedir system property, so it must name the project root; if the property is
	 * unset, string concatenation makes the path begin with "null".
	 */
	private static final String RESOURCES = System.getProperty("basedir") + "/src/test/resources/";
	private static final String PROJECT = RESOURCES + "game/game.project.gmx";

	@TempDir
	Path dir;

	/**
	 * The header arguments "Game", "Sam" and "2026" give the expected first line "Game by Sam,
	 * 2026", and the last argument is a single backslash delimiter.
	 */
	private boolean document(String scriptsFolder, String objectsFolder, String template) {
		return new GMDoc().document(PROJECT, scriptsFolder, objectsFolder, template,
				dir.resolve("out.txt").toString(), "Game", "Sam", "2026", "\\");
	}

	private String output() throws Exception {
		return Files.readString(dir.resolve("out.txt"));
	}

	// The save job: every script and object of the chosen folders, in project order, with
	// parameters and variables in the order they are written and only the Create event read.
	@Test
	void documentsScriptsAndObjectsOfTheChosenFolders() throws Exception {
		assertTrue(document("scripts", "objects", RESOURCES + "template.txt"));
		// Text blocks always use \n, so the expected text is converted to the platform line
		// separator before the exact comparison.
		assertEquals("""
				Game by Sam, 2026
				[scr_move] scr_move(x, y)
				brief: Moves the instance.
				params: x {real} Target x.; y {real} Target y.;
				return: Whether it moved. (bool)
				note: Ignores walls.
				see: scr_clamp; scr_lerp;
				[scr_clamp] scr_clamp(val, lo, hi)
				brief: Clamps a value.
				params: val {real} The value.; lo {real} The lower bound.; hi {real} The upper bound.;
				[scr_lerp] scr_lerp(a, b, t)
				brief: Blends two values.
				[scr_after] scr_after()
				brief: Runs last.

				[obj_player]
				parent: obj_enemy
				desc: The player.
				vars: width Width in pixels.; height Height in pixels.; color Tint.;
				[obj_enemy]
				desc: An enemy.

				""".replace("\n", System.lineSeparator()), output());
	}

	// Only the chosen group and its entries are documented; an empty filter documents nothing.
	@Test
	void folderFilterKeepsOnlyTheChosenGroup() throws Exception {
		assertTrue(document("util", "", RESOURCES + "template.txt"));
		String text = output();
		assertTrue(text.contains("[scr_clamp]") && text.contains("[scr_lerp]"), text);
		assertFalse(text.contains("[scr_move]") || text.contains("[scr_after]") || text.contains("[obj_"), text);
	}

	@Test
	void brokenOrUnreadableTemplateFails() throws Exception {
		// The template opens a script section and never closes it, and the second call names a
		// file that was never written, so both must return false.
		Path unclosed = Files.writeString(dir.resolve("unclosed.txt"), "<gmdoc::script>gmdoc::name\n");
		assertFalse(document("scripts", "objects", unclosed.toString()));
		assertFalse(document("scripts", "objects", dir.resolve("missing.txt").toString()));
	}
}
