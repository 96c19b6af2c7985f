/*
 * Writes a schema with two skipdelete fields, a dynamicField and a field without the attribute,
 * runs MigrationHelper.main on it, and compares everything printed to standard output.
 */
package com.telnerex.test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MigrationHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void printsFieldMetadataOfSkipdeleteFields() throws Exception {
        File schema = tmp.newFile("schema.xml");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<schema name=\"test\" version=\"1.6\">\n"
                + "  <field name=\"contentid\" type=\"string\" skipdelete=\"true\"/>\n"
                + "  <field name=\"title\" type=\"text_general\"/>\n"
                + "  <dynamicField name=\"*_s\" type=\"string\" skipdelete=\"false\"/>\n"
                + "  <field name=\"url\" type=\"string\" skipdelete=\"true\"/>\n"
                + "</schema>\n";
        Files.write(schema.toPath(), xml.getBytes(StandardCharsets.UTF_8));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        try {
            // System.out is swapped for a UTF-8 buffer and restored in finally, so a failing main
            // cannot leave later output going into the buffer.
            System.setOut(new PrintStream(out, true, "UTF-8"));
            MigrationHelper.main(new String[] { schema.getAbsolutePath() });
        } finally {
            System.setOut(original);
        }

        String nl = System.lineSeparator();
        // Expects one fieldmetadata line per element with a skipdelete attribute, in file order,
        // dynamicField included and title left out, then one empty line; lineSeparator keeps this
        // platform-neutral.
        assertEquals("<fieldmetadata name=\"contentid\" skipdelete=\"true\" />" + nl
                + "<fieldmetadata name=\"*_s\" skipdelete=\"false\" />" + nl
                + "<fieldmetadata name=\"url\" skipdelete=\"true\" />" + nl + nl,
                out.toString("UTF-8"));
    }
}
