package com.lanvebex.taodttransformxsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs MainClass as its users do, in a new JVM per run, since main ends with System.exit.
 */
public class MainClassTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder ();

	/** stdout and stderr of the last run, together. */
	private String output;

	private int run (String... args) throws Exception
	{
		List<String> cmd = new ArrayList<> (Arrays.asList (
			System.getProperty ("java.home") + "/bin/java", "-cp", "target/classes",
			"com.lanvebex.taodttransformxsl.MainClass"));
		cmd.addAll (Arrays.asList (args));
		Process p = new ProcessBuilder (cmd).redirectErrorStream (true).start ();
		output = new String (p.getInputStream ().readAllBytes (), StandardCharsets.UTF_8);
		return p.waitFor ();
	}

	/** The path of a file named name in the temporary folder. */
	private String path (String name)
	{
		return new File (tmp.getRoot (), name).getPath ();
	}

	private String write (String name, String text) throws IOException
	{
		Files.writeString (Path.of (path (name)), text);
		return path (name);
	}

	private String read (String path) throws IOException
	{
		return Files.readString (Path.of (path));
	}

	/** An XSL file whose only template gives the HTML between its <html> tags. */
	private String xsl (String name, String htmlContent) throws IOException
	{
		return write (name, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:output method=\"html\" indent=\"no\"/>"
			+ "<xsl:template match=\"/\"><html>" + htmlContent + "</html></xsl:template></xsl:stylesheet>");
	}

	private String items () throws IOException
	{
		return write ("items.xml", "<items><item>Apple</item><item>Pear</item></items>");
	}

	@Test
	public void helpPrintsUsageAndExitsZero () throws Exception
	{
		assertEquals (0, run ("-h"));
		assertTrue (output.startsWith ("Usage: TAODTTransformXSL -xsl xxx -xml xxx -oHTML xxx"));
	}

	@Test
	public void wrongCommandLinesPrintUsageWithErrorCode () throws Exception
	{
		assertEquals (255, run ());
		assertTrue (output.contains ("Usage:"));
		assertEquals (255, run ("-xsl", "a.xsl", "-xml", "a.xml"));
		assertTrue (output.contains ("Usage:"));
		assertEquals (255, run ("-xsl", "a.xsl", "-xml", "a.xml", "-oHTML"));
		assertTrue (output.contains ("Usage:"));
		String out = path ("out.html");
		assertEquals (1, run ("-xsl", "a.xsl", "-xml", "a.xml", "-oHTML", out, "-z"));
		assertTrue (output.startsWith ("## ERROR: unknown option -z"));
		assertTrue (output.contains ("Usage:"));
	}

	@Test
	public void transformWritesEachItem () throws Exception
	{
		String style = xsl ("list.xsl", "<body><xsl:for-each select=\"items/item\"><p><xsl:value-of select=\".\"/></p></xsl:for-each></body>");
		String out = path ("out.html");
		assertEquals (0, run ("-xsl", style, "-xml", items (), "-oHTML", out));
		assertTrue (read (out).contains ("<p>Apple</p><p>Pear</p>"));
	}

	@Test
	public void htmlHeadIsInsertedInEachCase () throws Exception
	{
		String head = write ("head.html", "<head>\n<meta name=\"x\">\n</head>\n");
		String xml = items ();
		String out = path ("out.html");

		// The result has <head>: only the head file's inner content goes right after it.
		run ("-xsl", xsl ("head.xsl", "<head><title>T</title></head><body/>"), "-xml", xml, "-oHTML", out, "-htmlHead", head);
		String html = read (out);
		assertTrue (html, html.startsWith ("<html><head><meta name=\"x\">"));
		assertTrue (html, html.contains ("<title>T</title></head>"));
		// A head file without <head> tags is inserted whole.
		assertEquals (0, run ("-xsl", xsl ("head.xsl", "<head><title>T</title></head>"), "-xml", xml, "-oHTML", out, "-htmlHead", write ("bare.html", "<meta name=\"y\">\n")));
		html = read (out);
		assertTrue (html, html.startsWith ("<html><head><meta name=\"y\"><META"));

		// No <head>, but <body>: the whole head file, lines joined, goes before the line break in front of <body>.
		run ("-xsl", xsl ("body.xsl", "<xsl:text>&#10;</xsl:text><body>b</body>"), "-xml", xml, "-oHTML", out, "-htmlHead", head);
		assertEquals ("<html><head><meta name=\"x\"></head>\n<body>b</body></html>\n\n", read (out));

		// Neither <head> nor <body>: the head file goes at position 6, after "<html>".
		run ("-xsl", xsl ("bare.xsl", "<p>x</p>"), "-xml", xml, "-oHTML", out, "-htmlHead", head);
		assertEquals ("<html><head><meta name=\"x\"></head><p>x</p></html>\n\n", read (out));
	}

	@Test
	public void missingXmlIsPrintedWithErrorCodeAndNothingIsWritten () throws Exception
	{
		String style = xsl ("list.xsl", "<body/>");
		String out = path ("out.html");
		String missing = path ("missing.xml");
		assertEquals (1, run ("-xsl", style, "-xml", missing, "-oHTML", out));
		assertTrue (output.contains ("TransformerException"));
		assertTrue (output.contains ("missing.xml"));
		assertFalse (read (out).contains ("<body"));
	}
}
