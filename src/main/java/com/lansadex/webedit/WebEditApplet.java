package com.lansadex.webedit;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

public class WebEditApplet extends JApplet {
	/**
	 * These codes are exposed through MSWORD(), MSEXCEL() and MSPOWERPOINT() so that callers need
	 * not hard-code the numbers.
	 */
	private final static int APP_CODE_MSWORD = 1;
	private final static int APP_CODE_MSEXCEL = 2;
	private final static int APP_CODE_MSPPT = 3;

	private final static String PROGID_MSWORD = "Word.Application";
	private final static String PROGID_MSEXCEL = "Excel.Application";
	private final static String PROGID_MSPPT = "PowerPoint.Application";

	private final static String OPEN_DOC_SCRIPT_MSWORD = "Documents.Open";
	private final static String OPEN_DOC_SCRIPT_MSEXCEL = "Workbooks.Open";
	private final static String OPEN_DOC_SCRIPT_MSPPT = "Presentations.Open";

	public int MSWORD() {
		return APP_CODE_MSWORD;
	}

	public int MSEXCEL() {
		return APP_CODE_MSEXCEL;
	}

	public int MSPOWERPOINT() {
		return APP_CODE_MSPPT;
	}

	/**
	 * Attempt to open the specified URL with the specified application. The
	 * appCode should be one of the application codes returned by MSWORD(),
	 * MSEXCEL() or MSPOWERPOINT().
	 * 
	 * @param appCode
	 *          The functional code of the application to launch, i.e. Word
	 *          (MSWORD) or Excel (MSEXCEL).
	 * @param url
	 *          The URL of the document to open.
	 * @throws Exception
	 */

	public void openDocument(int appCode, String url) throws Exception {
		/*
		 * The method is implemented such that it forces openDocument_internal to
		 * run on the Swing event dispatch thread.
		 */
		openDocument_InAppletThread(appCode, url);
	}

	/**
	 * This method calls openDocument_internal on the Swing event dispatch
	 * thread. See the description in openDocument(int, String).
	 * 
	 * @param appCode
	 *          see openDocument(int, String)
	 * @param url
	 *          see openDocument(int, String)
	 * @throws Exception
	 *           see openDocument(int, String)
	 */
	private void openDocument_InAppletThread(int appCode, String url)
			throws Exception {

		class Opener implements Runnable {
			private int appCode;
			private String url;

			/**
			 * run() cannot throw checked exceptions, so the failure is stored here and rethrown by
			 * the calling thread.
			 */
			public Exception caughtException = null;

			Opener(int appCode, String url) {
				this.appCode = appCode;
				this.url = url;
			}

			public void run() {
				try {
					openDocument_internal(this.appCode, this.url);
				} catch (Exception e) {
					caughtException = e;
				}
			}
		}
		Opener o = new Opener(appCode, url);
		// invokeAndWait blocks until run() has finished, so caughtException is set before it is
		// checked. It throws an Error if called on the event dispatch thread itself.
		SwingUtilities.invokeAndWait(o);

		if (null != o.caughtException) {
			throw o.caughtException;
		}
	}

	/**
	 * @see #openDocument(int, String)
	 */
	private void openDocument_internal(int appCode, String url) throws Exception {

		// create vbs file with vba code that attempts to open the doc
		File vbsFile = File.createTempFile("PTwebEdit", ".vbs");

		String pathToVbsFile = vbsFile.getAbsolutePath();
		writeVBSFileContents(vbsFile, appCode, url);

		// run the script, which opens the document
		Process p = Runtime.getRuntime().exec(
				new String[] { "cscript", pathToVbsFile, "//NoLogo" });

		// Capture any errors that are returned
		boolean errorOccurred = false;

		InputStream errorStream = p.getErrorStream();
		byte[] errorByteBuffer = null;
		StringBuffer errorStringBuffer = null;
		int bytesRead = -1;

		// This read blocks until the script writes to stderr or closes it, which is usually when
		// cscript exits.
		int firstByte = errorStream.read();
		if (-1 != firstByte) {
			errorOccurred = true;
			// allocate buffers to hold error message
			errorByteBuffer = new byte[1024];
			errorStringBuffer = new StringBuffer(1024);
			// one byte was already read
			errorByteBuffer[0] = (byte) firstByte;
			bytesRead = 1;
		}
		// The loop runs only when a first byte arrived. Otherwise bytesRead stays -1 and the null
		// buffers are never touched.
		while (-1 != bytesRead) {
			// convert error bytes to String
			String errorString = new String(errorByteBuffer, 0, bytesRead);
			errorStringBuffer.append(errorString);
			// read next buffer
			bytesRead = errorStream.read(errorByteBuffer);
		}
		// clean up error stream reader
		errorStream.close();

		// The wait comes after stderr is drained and before the delete, because cscript reads the
		// script file until it exits.
		int returnCode = p.waitFor();
		// returnCode should be zero
		
		if (!vbsFile.delete()) {
		  // the file was not deleted and will be left around
		  System.out.println("Unable to delete the file " + pathToVbsFile);
		}
		
		if (0 != returnCode) {
			System.out.println("returnCode=" + returnCode);
		}

		if (errorOccurred) {
			System.out.println("Error message returned from script:");
			System.out.println(errorStringBuffer.toString());
		}
	}

	private static String getProgID(int appCode) {
		switch (appCode) {
		case APP_CODE_MSWORD:
			return PROGID_MSWORD;
		case APP_CODE_MSEXCEL:
			return PROGID_MSEXCEL;
		case APP_CODE_MSPPT:
			return PROGID_MSPPT;
		default:
			return "Unknown.appCode";
		}
	}

	private static String getOpenDocScript(int appCode) {
		switch (appCode) {
		case APP_CODE_MSWORD:
			return OPEN_DOC_SCRIPT_MSWORD;
		case APP_CODE_MSEXCEL:
			return OPEN_DOC_SCRIPT_MSEXCEL;
		case APP_CODE_MSPPT:
			return OPEN_DOC_SCRIPT_MSPPT;
		default:
			return "Unknown.appCode";
		}
	}

	// double quotes and drop line breaks so the value stays inside the VBScript string literal
	private static String toVbsStringContent(String value) {
		if (value == null) {
			return null;
		}
		// Doubling a quote is how VBScript escapes it inside a literal. For example, a"b becomes
		// a""b.
		return value.replace("\"", "\"\"").replace("\r", "").replace("\n", "");
	}

	private static void writeVBSFileContents(Writer writer, int appCode,
			String pathToDocument) throws IOException {
		writer.write("Dim app\r\n");
		// For MSWORD this writes Set app = CreateObject("Word.Application"). An unknown code
		// yields a name that CreateObject cannot resolve, so the failure shows up on the script's
		// stderr.
		writer.write("Set app = CreateObject(\"" + getProgID(appCode) + "\")\r\n");
		writer.write("app.visible=true\r\n");
		writer.write("app." + getOpenDocScript(appCode) + "(\""
				+ toVbsStringContent(pathToDocument) + "\")\r\n");
	}

	private static void writeVBSFileContents(File vbsFile, int appCode,
			String pathToDocument) throws IOException {

		OutputStream outputStream = new FileOutputStream(vbsFile);
		// Characters outside ISO-8859-1 are written as replacement characters, so such a path will
		// not match the original.
		Writer writer = new BufferedWriter(new OutputStreamWriter(
				outputStream, "ISO-8859-1"));
		
		writeVBSFileContents(writer, appCode, pathToDocument);

		writer.flush();
		writer.close();
		outputStream.close();
	}

	/**
	 * This method is provided as a means for testing the Applet outside of a
	 * Browser.
	 */
	public static void main(String[] args) throws Exception {
		// test code
		final String testURL = "http://portalhost.example/portal/server.pt/gateway/PTARGS_0_1_210_0_-1_43/http%3B/docserver.example%3B1234/collab/WebEdit/55264072056080495/1915/APEX%20TODOx.doc";

		WebEditApplet applet = new WebEditApplet();

		// main runs off the event dispatch thread, so invokeAndWait is allowed here.
		applet.openDocument(APP_CODE_MSWORD, testURL);
	}
}
