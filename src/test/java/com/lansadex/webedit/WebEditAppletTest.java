/*
 * Drives WebEditApplet through its public openDocument and main entry points and checks what the
 * stubbed script writes to a log file. Each test starts with that log deleted and then reads it
 * back line by line, except one that captures standard output to see the reported script error.
 */
package com.lansadex.webedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Calls the applet as a page's JavaScript does, with stubs/cscript on the PATH
 * standing in for Windows Script Host and Office (see pom.xml).
 */
public class WebEditAppletTest {
	/**
	 * CSCRIPT_LOG must be set, or new File(null) throws NullPointerException when the test class
	 * is instantiated.
	 */
	private final File log = new File(System.getenv("CSCRIPT_LOG"));

	@Before
	public void clearLog() {
		// Removes lines left by earlier tests; deleting a missing file just returns false.
		log.delete();
	}

	private List<String> openedDocuments() throws Exception {
		// ISO-8859-1 maps every byte to one char, so reading never fails on malformed bytes.
		return Files.readAllLines(log.toPath(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void opensEachDocumentInItsApplication() throws Exception {
		WebEditApplet applet = new WebEditApplet();
		applet.openDocument(applet.MSWORD(), "http://docs.example/a.doc");
		applet.openDocument(applet.MSEXCEL(), "http://docs.example/b.xls");
		applet.openDocument(applet.MSPOWERPOINT(), "http://docs.example/c.ppt");
		assertEquals(Arrays.asList(
				"Word.Application opened http://docs.example/a.doc",
				"Excel.Application opened http://docs.example/b.xls",
				"PowerPoint.Application opened http://docs.example/c.ppt"),
				openedDocuments());
	}

	@Test
	public void keepsQuotesAndDropsLineBreaksInTheUrl() throws Exception {
		WebEditApplet applet = new WebEditApplet();
		// Quotes pass through unchanged while the CR LF pair is dropped, so "a"\r\nb becomes "a"b.
		applet.openDocument(applet.MSWORD(), "http://docs.example/\"a\"\r\nb.doc");
		assertEquals(Arrays.asList("Word.Application opened http://docs.example/\"a\"b.doc"),
				openedDocuments());
	}

	@Test
	public void printsTheScriptErrorForAnUnknownApplicationCode() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// The finally block restores System.out even if openDocument throws.
		System.setOut(new PrintStream(printed, true));
		try {
			new WebEditApplet().openDocument(99, "http://docs.example/a.doc");
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text, text.contains("returnCode=1"));
		assertTrue(text, text.contains("Error message returned from script:"));
		assertTrue(text, text.contains("ActiveX component can't create object: 'Unknown.appCode'"));
		// A missing log means nothing was opened for code 99.
		assertFalse(log.exists());
	}

	@Test
	public void mainOpensItsTestUrlInWord() throws Exception {
		WebEditApplet.main(new String[0]);
		List<String> opened = openedDocuments();
		assertEquals(1, opened.size());
		// Only the host prefix and file name are pinned; "%20" shows the space arrives encoded.
		assertTrue(opened.get(0), opened.get(0).startsWith("Word.Application opened http://portalhost.example/"));
		assertTrue(opened.get(0), opened.get(0).endsWith("/APEX%20TODOx.doc"));
	}
}
