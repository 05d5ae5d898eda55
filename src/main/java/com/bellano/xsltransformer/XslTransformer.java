package com.bellano.xsltransformer;

import com.bellano.util.BrowserLauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XslTransformer {

    /**
     * Executes the XSL Transformation on the given input. Usage: <xml file> <xslt file> <output file>
     * 
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // Any bad argument, missing input or failure exits with -1; 0 only follows a completed
        // transform and browser launch.
        if (args.length != 3) {
            System.out.println("Acme XSL Transformer Application.");
            System.out.println("Usage: <xml file> <xslt file> <output file>");
            System.exit(-1);
        }

        try {
            File xmlFile = new File(args[0]);
            if (!xmlFile.exists() || !xmlFile.isFile()) {
                System.out.println("The specified xml file is not found or not a file: "+xmlFile.getAbsolutePath());
                System.exit(-1);
            }
            
            File xslFile = new File(args[1]);
            if (!xslFile.exists() || !xslFile.isFile()) {
                System.out.println("The specified xsl file is not found or not a file: "+xslFile.getAbsolutePath());
                System.exit(-1);
            }
            
            File outFile = new File(args[2]);
            
            // The timing includes factory setup and stylesheet compilation, not just the
            // transform.
            long start = System.currentTimeMillis();

            TransformerFactory tFactory = TransformerFactory.newInstance();

            // A bare name like "a.xsl" has no parent, so baseFolder is null and relative hrefs
            // then resolve against the working directory.
            final File baseFolder = xslFile.getParentFile();
            
            // Resolves relative hrefs against the stylesheet's folder; anything else is left to the default resolution
            tFactory.setURIResolver(new URIResolver() {
                // A relative href is looked up in the folder of the file that holds it (base), or in the
                // main stylesheet's folder when base is no file, as for the main stylesheet, which is read
                // from its stream. Returning null hands resolution back to the processor's default.
                public Source resolve(String href, String base) throws TransformerException {
                    try {
                        URI uri = new URI(href);
                        if (uri.isAbsolute())
                            return null;
                        File file = new File(base != null && base.startsWith("file:") ? new File(new URI(base)).getParentFile() : baseFolder, href);
                        if (!file.exists() || !file.isFile())
                            return null;
                        return new StreamSource(new FileInputStream(file), file.toURI().toString());
                    } catch (URISyntaxException urisex) {
                        urisex.printStackTrace();
                    } catch (FileNotFoundException fnfex) {
                        fnfex.printStackTrace();
                    }
                    // A malformed href or a file that vanished after the check is logged and falls
                    // back to default resolution.
                    return null;
                }
            });
            
            Transformer transformer = tFactory.newTransformer(new StreamSource(new FileInputStream(xslFile)));
            
            FileOutputStream out = new FileOutputStream(outFile);
            transformer.transform(new StreamSource(new FileInputStream(xmlFile)), new StreamResult(out));
            out.close();

            long end = System.currentTimeMillis();
            System.out.println("Transformation took " + (end - start) + "ms.");

            BrowserLauncher.openURL("file://" + escape(outFile.getAbsolutePath()));
        } catch (Exception ex) {
            System.out.println("XSL transformation failed due to the following error:");
            System.out.println(ex);
            System.exit(-1);
        }
        
        System.exit(0);
    }
    
    private static String escape(String url) {
        String osName = System.getProperty("os.name").toLowerCase();
        // Windows paths pass through unchanged; elsewhere only spaces are percent-encoded.
        if (osName.startsWith("windows"))
            return url;
        StringBuffer sb = new StringBuffer(url.length());
        char ch;
        for (int i=0; i<url.length(); i++)
            if ((ch = url.charAt(i)) == ' ')
                sb.append("%20");
            else 
                sb.append(ch);
        return sb.toString();
    }
}
