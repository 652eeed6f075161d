/*
 * Runs the source indexer, KB loader and Freebase cleanup on the shared fixtures, opens QueryUi,
 * and drives its Swing frames by selecting table rows and posting clicks. Frames are found by
 * title and widgets by a depth-first walk. A mention counts as marked when its characters have a
 * light grey background.
 */
package cc.dornetix.user.dietz.tackbp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cc.dornetix.user.dietz.tackbp.TacTestData;
import cc.dornetix.user.dietz.tackbp.freebase.FreebaseCleanup;
import cc.dornetix.user.dietz.tackbp.triplestore.ReadAllTacSource;
import cc.dornetix.user.dietz.tackbp.triplestore.ReadTacKb;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/** Job 8: the query browser, on the source index, KB and Freebase relations that jobs 1, 2 and 6 store. */
public class QueryUiTest {

  @Test
  public void selectingAQueryShowsItsDocumentKbEntrySlotFillsAndFreebaseFacts() throws Exception {
    // The frames need a display, so the test is skipped rather than failed when AWT is headless.
    Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
    TacTestData.writeCorpus();
    // db(1) and db(3) are called only to flush those databases before the jobs refill them.
    TacTestData.db(1).disconnect();
    ReadAllTacSource.main(new String[0]);
    ReadTacKb.main(new String[0]);
    TacTestData.writeFreebase();
    TacTestData.db(3).disconnect();
    FreebaseCleanup.main(new String[0]);

    QueryUi.main(new String[0]);
    final JTable queries = find(frame("Tac kbp queries"), JTable.class);
    assertEquals(2, queries.getRowCount());
    assertEquals("[SF501, Bill Gates, PER, XIN_ENG_20071001.0111, null]",
        ((DefaultTableModel) queries.getModel()).getDataVector().get(1).toString());
    // Selecting row 0, SF500, fills the document, KB, Freebase and slot-fill frames.
    click(queries);

    JTextPane doc = find(frame("Tac kbp source document"), JTextPane.class);
    // The pane shows the doctype source and text, a blank line, then the full text, with the
    // query's name marked.
    assertTrue(doc.getText(), doc.getText().startsWith("newswire\nNEWS STORY\n\nObama in Chicago"));
    assertEquals("Barack Obama", marked(doc));
    JTable kbTable = find(frame("Tac kbp knowledge base"), JTable.class);
    assertEquals("Barack_Obama", cell(kbTable, "witkititle"));
    assertEquals("Honolulu, Hawaii", cell(kbTable, "birth_place"));
    JTable fb = find(frame("Freebase facts"), JTable.class);
    assertEquals("/m/michelle", cell(fb, "spouse 0"));
    assertEquals("Michelle Obama", fb.getValueAt(row(fb, "spouse 0"), 2));

    JTable fills = find(frame("Tac kbp slot fills"), JTable.class);
    // Only SF500's annotation matches, so one fill shows; clicking it marks the span computed in
    // writeCorpus and switches the Freebase table to the other side of the marriage.
    assertEquals(1, fills.getRowCount());
    assertEquals("per:spouse", fills.getValueAt(0, 1));
    click(fills);
    assertEquals("Michelle Obama\nvisited", marked(doc));
    assertEquals("/m/obama", cell(fb, "spouse 0"));
  }

  @After
  public void closeFrames() {
    for (Frame f : Frame.getFrames()) {
      f.dispose();
    }
  }

  private static void click(final JTable table) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      table.setRowSelectionInterval(0, 0);
      // The click is dispatched on the event thread after the selection, so the table's mouse
      // listener sees row 0 selected.
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
    });
  }

  /** The text shown with the grey background of a marked mention. */
  private static String marked(JTextPane pane) throws Exception {
    StyledDocument d = pane.getStyledDocument();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < d.getLength(); i++) {
      // Characters are tested one at a time, so separate marked runs are joined into one string.
      if (Color.LIGHT_GRAY.equals(StyleConstants.getBackground(d.getCharacterElement(i).getAttributes()))) {
        sb.append(d.getText(i, 1));
      }
    }
    return sb.toString();
  }

  private static int row(JTable t, String key) {
    for (int r = 0; r < t.getRowCount(); r++) {
      if (key.equals(t.getValueAt(r, 0))) {
        return r;
      }
    }
    throw new AssertionError(key + " not in the table");
  }

  private static Object cell(JTable t, String key) {
    return t.getValueAt(row(t, key), 1);
  }

  private static Frame frame(String title) {
    for (Frame f : Frame.getFrames()) {
      // Disposed frames can still be listed by getFrames, so only displayable ones match.
      if (title.equals(f.getTitle()) && f.isDisplayable()) {
        return f;
      }
    }
    throw new AssertionError(title);
  }

  /**
   * Returns the first match in depth-first order, or null when the tree has none.
   */
  private static <T> T find(Component c, Class<T> type) {
    if (type.isInstance(c)) {
      return type.cast(c);
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        T found = find(child, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
