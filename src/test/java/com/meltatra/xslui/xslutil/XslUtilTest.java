/*
 * Tests the XML helpers on documents that are written to a temporary folder and parsed back from
 * disk. It checks that copyNode calls a content handler before and after each element's children
 * and leaves the source document unchanged. It also checks that XMLTranslator replaces known
 * {{key}} placeholders from a dictionary file in a copy. Finally, it checks that XSLProcessorPool
 * resolves an xsl:include through its cache handler once across two runs. A single log handler is
 * shared by every builder, translator and pool.
 */
package com.meltatra.xslui.xslutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XslUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final XSLXMLLogHandler log = new DefaultXSLXMLLogHandler();

    /**
     * Each document is written to a real file before parsing, so the translator and the stylesheet
     * test can refer to it by name.
     */
    private Document parse(String name, String xml) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        return new XMLDOMBuilder(log).parse(file);
    }

    /**
     * Serialises the node with dumpNode and decodes the bytes as UTF-8.
     */
    private static String text(Node node) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLDOMBuilder.dumpNode(node, out);
        return out.toString("UTF-8");
    }

    @Test
    public void copyCallsTheHandlerBeforeAndAfterTheChildren() throws Exception {
        Document doc = parse("t.xml",
            "<?xml-stylesheet type=\"text/xsl\" href=\"t.xsl\"?><a><b>x</b></a>");
        XMLDOMBuilder builder = new XMLDOMBuilder(log);
        List<String> calls = new ArrayList<>();
        Document copy = builder.newDocument(doc);
        // A document allows only one document element, so the element that newDocument left in the
        // copy is removed before the copied tree is appended.
        copy.removeChild(copy.getDocumentElement());
        copy.appendChild(builder.copyNode(doc.getDocumentElement(), copy,
            new XMLDOMContentHandler() {
                public void preElementHandler(Element element, Document d) {
                    // The pre-handler runs before any children are copied, so it always sees zero
                    // child nodes here.
                    calls.add("pre " + element.getTagName() + " " + element.getChildNodes().getLength());
                    // The attribute is set on the copy only; the last assertion confirms that the
                    // source element has no "seen" attribute.
                    element.setAttribute("seen", "yes");
                }
                public void elementHandler(Element element, Document d) {
                    calls.add("post " + element.getTagName() + " " + element.getChildNodes().getLength());
                }
            }));

        // b runs pre and post around its text child "x", and a's post call comes last, after b has
        // been added as its one child.
        assertEquals("[pre a 0, pre b 0, post b 1, post a 1]", calls.toString());
        String out = text(copy);
        assertTrue(out, out.contains("<?xml-stylesheet type=\"text/xsl\" href=\"t.xsl\"?>"));
        assertTrue(out, out.contains("<a seen=\"yes\"><b seen=\"yes\">x</b></a>"));
        assertEquals("", doc.getDocumentElement().getAttribute("seen"));
    }

    @Test
    public void translationReplacesKnownKeysInACopy() throws Exception {
        // The returned document is ignored; only the file on disk is needed, because the
        // translator reads the dictionary by path.
        parse("dictionary_en.xml", "<dictionary><entry key=\"hi\">Hello</entry>"
            + "<entry key=\"who\">World</entry></dictionary>");
        XMLTranslator translator = new XMLTranslator(
            new File(tmp.getRoot(), "dictionary_en.xml"), log);
        Document doc = parse("t.xml",
            "<a title=\"{{who}}\">{{hi}}, {{who}}! {{unknown}}</a>");

        // Both text and attribute values are expected to be translated, while {{unknown}} has no
        // entry and stays as written.
        Document translated = translator.translate(doc);

        assertTrue(text(translated).contains("<a title=\"World\">Hello, World! {{unknown}}</a>"));
        assertTrue(text(doc).contains("<a title=\"{{who}}\">{{hi}}, {{who}}! {{unknown}}</a>"));
    }

    @Test
    public void stylesheetIncludesAreResolvedThroughTheCacheHandler() throws Exception {
        String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">";
        // main.xsl includes inc.xsl by href and calls the named template "inc" that is defined
        // only there.
        Document main = parse("main.xsl", xsl
            + "<xsl:include href=\"inc.xsl\"/><xsl:output method=\"text\"/>"
            + "<xsl:template match=\"/\"><xsl:call-template name=\"inc\"/></xsl:template>"
            + "</xsl:stylesheet>");
        Document inc = parse("inc.xsl", xsl
            + "<xsl:template name=\"inc\">included <xsl:value-of select=\"/a\"/></xsl:template>"
            + "</xsl:stylesheet>");
        List<String> asked = new ArrayList<>();
        XSLProcessorPool pool = new XSLProcessorPool();
        pool.setXSLDoc(main);
        // Records every href the pool asks for and returns the already parsed inc.xsl document.
        pool.setCacheHandler(href -> { asked.add(href); return inc; });
        pool.setErrorHandler(log);
        pool.setId("main_xsl");

        // Two inputs go through the same pool, and each must print "included" followed by its own
        // value.
        for (String value : new String[] {"one", "two"}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pool.process(parse(value + ".xml", "<a>" + value + "</a>"), out, false);
            assertEquals("included " + value, out.toString("UTF-8"));
        }
        // A single request for inc.xsl over two process calls means the resolved include is
        // expected to be reused.
        assertEquals("[inc.xsl]", asked.toString());
    }
}
