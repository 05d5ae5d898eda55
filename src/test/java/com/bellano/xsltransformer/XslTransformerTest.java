/*
 * Builds input and stylesheet files in a temporary folder, runs the transformer in a separate JVM
 * with that folder as its working directory, and checks the exit status, console output and
 * written file. Each test writes its files, calls run, then asserts on the returned status and on
 * printed, which the latest run sets.
 */
package com.bellano.xsltransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as its users do: a child java process on target/classes, with stubs/ first on PATH.
 */
public class XslTransformerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Merged stdout and stderr of the most recent run; the assertions also pass it as the failure
     * message.
     */
    private String printed;

    private void write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // Creates subfolders such as style/lib named in a relative path, which a nested write
        // would otherwise fail on.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String xsl(String body) {
        return "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">" + body + "</xsl:stylesheet>";
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "UTF-8");
    }

    private int run(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                new File("target/classes").getAbsolutePath(), XslTransformer.class.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true);
        // Puts stubs ahead of the inherited PATH, so a command found there is picked before any
        // system one.
        builder.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        Process process = builder.start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        printed = new String(process.getInputStream().readAllBytes(), "UTF-8");
        return process.waitFor();
    }

    @Test
    public void transformsAndOpensTheOutput() throws Exception {
        write("in.xml", "<list><item>apple</item><item>pear</item></list>");
        write("style.xsl", xsl("<xsl:template match=\"/\"><ul><xsl:apply-templates select=\"list/item\"/></ul></xsl:template>"
                + "<xsl:template match=\"item\"><li><xsl:value-of select=\".\"/></li></xsl:template>"));
        // The space in the folder name checks that the URL handed to the opener percent-encodes
        // it.
        File out = new File(tmp.newFolder("out dir"), "out.html");
        assertEquals(printed, 0, run("in.xml", "style.xsl", out.getPath()));
        assertTrue(read("out dir/out.html").contains("<ul><li>apple</li><li>pear</li></ul>"));
        assertTrue(printed, printed.contains("Transformation took "));
        assertTrue(printed, printed.contains("xdg-open: file://" + out.getAbsolutePath().replace(" ", "%20") + "\n"));
    }

    @Test
    public void wrongArgumentCountPrintsUsage() throws Exception {
        // Passes two arguments instead of three; 255 is the status every failure case here
        // expects.
        assertEquals(255, run("in.xml", "style.xsl"));
        assertTrue(printed, printed.contains("Usage: <xml file> <xslt file> <output file>"));
    }

    @Test
    public void missingInputIsReported() throws Exception {
        write("style.xsl", xsl(""));
        assertEquals(255, run("none.xml", "style.xsl", "out.html"));
        // The message must show the path resolved against the child's working directory, the
        // temporary folder.
        assertTrue(printed, printed.contains("The specified xml file is not found or not a file: " + new File(tmp.getRoot(), "none.xml")));
        write("in.xml", "<list/>");
        assertEquals(255, run("in.xml", "none.xsl", "out.html"));
        assertTrue(printed, printed.contains("The specified xsl file is not found or not a file: " + new File(tmp.getRoot(), "none.xsl")));
    }

    @Test
    public void malformedStylesheetFails() throws Exception {
        write("in.xml", "<list/>");
        write("style.xsl", "<xsl:stylesheet");
        assertEquals(255, run("in.xml", "style.xsl", "out.html"));
        assertTrue(printed, printed.contains("XSL transformation failed due to the following error:"));
    }

    @Test
    public void includeAndDocumentBesideTheStylesheetAreFound() throws Exception {
        write("in.xml", "<list/>");
        write("style/main.xsl", xsl("<xsl:include href=\"inc.xsl\"/><xsl:template match=\"/\"><p><xsl:call-template name=\"inc\"/>"
                + "<xsl:value-of select=\"document('data.xml')/d\"/></p></xsl:template>"));
        write("style/inc.xsl", xsl("<xsl:template name=\"inc\">included</xsl:template>"));
        // data.xml sits beside main.xsl rather than in the working directory, so document() must
        // resolve relative to the stylesheet.
        write("style/data.xml", "<d>-data</d>");
        assertEquals(printed, 0, run("in.xml", "style/main.xsl", "out.html"));
        assertTrue(read("out.html").contains("<p>included-data</p>"));
    }

    @Test
    public void includeInsideAnIncludedFileIsFoundBesideIt() throws Exception {
        write("in.xml", "<list/>");
        write("style/main.xsl", xsl("<xsl:include href=\"lib/a.xsl\"/><xsl:template match=\"/\"><p><xsl:call-template name=\"b\"/></p></xsl:template>"));
        write("style/lib/a.xsl", xsl("<xsl:include href=\"b.xsl\"/>"));
        write("style/lib/b.xsl", xsl("<xsl:template name=\"b\">lib-b</xsl:template>"));
        // A decoy b.xsl beside main.xsl; getting lib-b proves the nested include resolved against
        // lib/a.xsl and not against main.xsl.
        write("style/b.xsl", xsl("<xsl:template name=\"b\">style-b</xsl:template>"));
        assertEquals(printed, 0, run("in.xml", "style/main.xsl", "out.html"));
        assertTrue(read("out.html").contains("<p>lib-b</p>"));
    }
}
