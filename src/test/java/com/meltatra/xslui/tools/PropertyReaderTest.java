/*
 * Tests a property reader over a properties file that is written into a fresh temporary folder
 * before each test. The tests cover key enumeration by prefix and suffix, trimmed comma lists,
 * paths resolved against the folder, and classes that are instantiated and initialised. Plugin
 * keeps the file its init received in a static field, so a test can see which path was passed, and
 * it rejects the name "refuse" so that refusal can be tested.
 */
package com.meltatra.xslui.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyReaderTest {

    /** A plug-in whose init(File) remembers its file and refuses "refuse". */
    public static class Plugin {
        /**
         * Static, so it is shared by every Plugin instance and keeps its value between calls; the
         * last test clears it before checking that init was skipped.
         */
        static File initFile;

        public boolean init(File file) {
            initFile = file;
            // Returns false only when the file name is exactly "refuse".
            return !file.getName().equals("refuse");
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PropertyReader reader;

    @Before
    public void setUp() throws Exception {
        File config = tmp.newFile("test.properties");
        // The lines are joined with \n and have no trailing newline; "list" keeps its spaces so
        // that trimming can be checked.
        Files.write(config.toPath(), String.join("\n",
            "sessionobjfactory.mail.class=x",
            "sessionobjfactory.mail.sessionid=m",
            "messagingsso.uwc.url=http://localhost/?",
            "messagingsso.url=none",
            "list= a , b,c ",
            "relative=sub/file.xml",
            "absolute=" + new File("/abs/file.xml").getAbsolutePath(),
            "empty=",
            "plain.class=" + Plugin.class.getName(),
            "named.class=" + Plugin.class.getName(),
            "named.configpath=other",
            "refused.class=" + Plugin.class.getName(),
            "refused.configpath=refuse").getBytes("UTF-8"));
        // Relative path values are expected to resolve against the folder given here, as the file
        // test shows.
        reader = new PropertyReader(tmp.getRoot(), "test.properties");
    }

    @Test
    public void keyPropertyGivesTheMiddlePartsOfMatchingKeys() {
        // Of the keys that start with "sessionobjfactory.", only "sessionobjfactory.mail.class"
        // also ends in ".class", which leaves "mail"; the sessionid key does not match.
        List<Object> keys = Collections.list(
            reader.getKeyProperty("sessionobjfactory.", ".class"));
        assertEquals(Collections.singletonList("mail"), keys);
        // "messagingsso.url" leaves only "url" after the prefix, which does not end with ".url",
        // so "uwc" is the only match.
        keys = Collections.list(reader.getKeyProperty("messagingsso.", ".url"));
        assertEquals(Collections.singletonList("uwc"), keys);
    }

    @Test
    public void stringArraysAreTrimmedAndNullWithoutValue() {
        // " a , b,c " splits on commas and each piece is trimmed, giving a, b and c.
        assertArrayEquals(new String[] {"a", "b", "c"},
                          reader.getStringArrayProperty("list", null));
        assertNull(reader.getStringArrayProperty("missing", null));
    }

    @Test
    public void filesAreRelativeToTheConfigFolderAndNullWhenEmpty() {
        assertEquals(new File(tmp.getRoot(), "sub/file.xml"),
                     reader.getFileProperty("relative", null));
        // An absolute value is expected back unchanged rather than joined to the folder.
        assertEquals(new File("/abs/file.xml").getAbsoluteFile(),
                     reader.getFileProperty("absolute", null));
        // An empty value gives null even though a non-empty default is supplied.
        assertNull(reader.getFileProperty("empty", "ignored"));
        assertNull(reader.getFileProperty("missing", ""));
    }

    @Test
    public void objectsAreInitialisedWithTheirConfigPath() throws Exception {
        // A name with no ".class" key gives null.
        assertNull(reader.getObjectProperty("missing", true));

        // named.configpath = "other" is resolved against the config folder before it is passed to
        // init.
        assertTrue(reader.getObjectProperty("named", true) instanceof Plugin);
        assertEquals(new File(tmp.getRoot(), "other"), Plugin.initFile);

        // With no configpath key, init receives the config folder itself.
        assertTrue(reader.getObjectProperty("plain", true) instanceof Plugin);
        assertEquals(tmp.getRoot(), Plugin.initFile);

        // init returns false for "refuse", so with initialisation requested the reader gives null.
        assertNull(reader.getObjectProperty("refused", true));
        Plugin.initFile = null;
        // With false, the object is still returned, and initFile staying null shows that init was
        // never called.
        assertTrue(reader.getObjectProperty("refused", false) instanceof Plugin);
        assertNull(Plugin.initFile);
    }
}
