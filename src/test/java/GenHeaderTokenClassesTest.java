/*
 * Runs the header token class generator on a temporary folder and checks the source it writes. The
 * test lays out the folder, calls main with the folder path, reads the generated
 * HeaderTokenClasses.java as UTF-8, and asserts that certain constants and table rows appear word
 * for word.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenHeaderTokenClassesTest {

  /**
   * JUnit gives each test a fresh folder and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesTableIntoFolder() throws Exception {
    File root = tmp.getRoot();
    // The generator needs its sources and the package folder in the target folder.
    new File(root, "GenHeaderTokenClasses.java").createNewFile();
    File dir = new File(root, "com/raldevik/protocol/header");
    dir.mkdirs();

    GenHeaderTokenClasses.main(new String[] {root.getPath()});

    String text = new String(Files.readAllBytes(new File(dir, "HeaderTokenClasses.java").toPath()),
                             StandardCharsets.UTF_8);
    // Each needle includes the newlines around it, so a match fixes the whole line, spacing
    // included; the file text is the failure message.
    assertTrue(text, text.contains("\n    public static final int CL_LWS     = 0x0100;\n"));
    assertTrue(text, text.contains("\n    public static final int CL_ALNUM   = 0x0070;\n"));
    assertTrue(text, text.contains(
        "\n        /*  65 'A' */ CL_CHAR | CL_TEXT | CL_TOKEN | CL_UPALPHA | CL_HEX,\n"));
    assertTrue(text, text.contains(
        "\n        /*  57 '9' */ CL_CHAR | CL_TEXT | CL_TOKEN | CL_DIGIT | CL_HEX,\n"));
    assertTrue(text, text.contains("\n        /*  59 ';' */ CL_CHAR | CL_TEXT | CL_SEP | CL_LISTSEP,\n"));
    // The row for character 0 has blanks where other rows quote the character.
    assertTrue(text, text.contains("\n        /*   0     */ CL_CHAR | CL_CTL,\n"));
  }
}
