/*
 * Builds five linked Swing windows for browsing queries: a query list, a knowledge base attribute
 * table, a source document viewer, a slot fill table and a facts table with a text field. main
 * creates the windows, then hands each query parsed by a TacQueryReader to addQuery, which appends
 * one row. Clicking a query row drives the other windows: it loads the source document with the
 * mention highlighted, fills the knowledge base table from two Redis hashes, pulls the matching
 * lines from an annotation file and looks up facts for the mention. Clicking a slot fill row
 * reloads the document with a character span highlighted. Clicking a knowledge base row, or
 * pressing Enter in the text field, reruns the facts lookup. Each lookup opens its own local Redis
 * connection and replaces the rows or text of its target component.
 */
package cc.dornetix.user.dietz.tackbp.ui;

import cc.dornetix.user.dietz.tackbp.freebase.FbRedisBasics;
import cc.dornetix.user.dietz.tackbp.parse.TacSourceDocument;
import cc.dornetix.user.dietz.tackbp.parse.TacSourceHandler;
import cc.dornetix.user.dietz.tackbp.parse.TacSourceReader;
import cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo;
import cc.dornetix.user.dietz.tackbp.triplestore.RedisWrapping;
import cc.dornetix.user.dietz.tackbp.triplestore.TacQuery;
import cc.dornetix.user.dietz.tackbp.triplestore.TacQueryProcessor;
import cc.dornetix.user.dietz.tackbp.triplestore.TacQueryReader;
import cc.dornetix.user.dietz.tackbp.triplestore.sax.ResultFoundException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StringContent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.xml.sax.SAXException;

import redis.clients.jedis.Jedis;

/**
 * Keeps the tables, their models and the text pane as shared state; each show method first clears
 * one of these and then refills it, so a window only ever shows the result of the last click.
 */
public class QueryUi {

    private JTable queryTable;
    private JTable kbTable;
    private JTable sfTable;
    private JTextPane docTextPane;

    private DefaultTableModel queryTableModel;
    private DefaultTableModel kbTableModel;
    private DefaultTableModel sfTableModel;

    /**
     * The listeners are created when the fields are initialised, before the constructor body runs,
     * so they already exist when the constructor attaches them. They read the table fields only
     * when a click happens.
     */
    private QueryTableMouseListener querytableListener = new QueryTableMouseListener();
    private SlotfillTableMouseListener sftableListener = new SlotfillTableMouseListener();
    private KbTableMouseListener kbtableListener = new KbTableMouseListener();

    /**
     * Column indices into queryTableModel. They must match the addColumn order in the constructor
     * and the addRow order in addQuery: 0 queryId, 1 mention, 3 doc id, 4 node id, so
     * ENTITY_ID_COL reads the "node id" column.
     */
    private static final int ENTITY_ID_COL = 4;
    private static final int DOC_ID_COL = 3;
    private static final int MENTION_COL = 1;
    private static final int SFID_COL = 0;
    private DefaultTableModel fbTableModel;
    private JTable fbTable;
    private JTextField fbInput;

    /**
     * Builds and shows the frames one after another. The order matters because each later frame is
     * placed using the location and packed size of an earlier one: knowledge base to the right of
     * queries, document below queries, slot fills to the right of the knowledge base, facts below
     * slot fills. Closing any frame exits the program.
     */
    public QueryUi() {

        JFrame queryFrame = new JFrame("Tac kbp queries");

        JPanel queryPanel = new JPanel();
        queryPanel.setLayout(new BorderLayout());

        queryTableModel = new DefaultTableModel();
        queryTableModel.addColumn("queryId");
        queryTableModel.addColumn("mention");
        queryTableModel.addColumn("enttype");
        queryTableModel.addColumn("doc id");
        queryTableModel.addColumn("node id");
        queryTable = new JTable(queryTableModel);
        queryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        queryTable.addMouseListener(querytableListener);
        queryPanel.add(new JScrollPane(queryTable));

        queryFrame.setContentPane(queryPanel);
        queryFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        queryFrame.pack();
        queryFrame.setVisible(true);

        JFrame kbFrame = new JFrame("Tac kbp knowledge base");
        // Runs after queryFrame has been packed, so getSize returns its real width and the new
        // frame sits flush against its right edge.
        kbFrame.setLocation((int) (queryFrame.getLocation().getX() + queryFrame.getSize().getWidth()), (int) queryFrame.getLocation().getY());
        JPanel kbPanel = new JPanel();
        kbPanel.setLayout(new BorderLayout());
        kbTableModel = new DefaultTableModel();
        kbTableModel.addColumn("attr");
        kbTableModel.addColumn("value");
        kbTable = new JTable(kbTableModel);
        kbTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        kbPanel.add(new JScrollPane(kbTable));
        kbTable.addMouseListener(kbtableListener);
        kbFrame.setContentPane(kbPanel);
        kbFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        kbFrame.pack();
        kbFrame.setVisible(true);

        JFrame docFrame = new JFrame("Tac kbp source document");
        docFrame.setLocation((int) queryFrame.getLocation().getX(), (int) (queryFrame.getLocation().getY() + queryFrame.getSize().getHeight()));
        JPanel docPanel = new JPanel();
        docPanel.setLayout(new BorderLayout());
        docTextPane = new JTextPane();
        docTextPane.setEditable(false);
        JScrollPane jScrollPane = new JScrollPane(docTextPane);
        // Sizes the document viewer to the combined preferred width of the query and knowledge
        // base frames, at the query frame's height, so it spans the width of both windows above
        // it.
        jScrollPane.setPreferredSize(new Dimension(queryFrame.getPreferredSize().width + kbFrame.getPreferredSize().width, queryFrame.getPreferredSize().height));
        docPanel.add(jScrollPane);
        docFrame.setContentPane(docPanel);
        docFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        docFrame.pack();
        docFrame.setVisible(true);

        JFrame sfFrame = new JFrame("Tac kbp slot fills");
        sfFrame.setLocation((int) (kbFrame.getLocation().getX() + kbFrame.getSize().getWidth()), (int) kbFrame.getLocation().getY());
        // Fixed preferred size; the facts frame copies it, so the two right-hand windows match.
        sfFrame.setPreferredSize(new Dimension(800,450));
        JPanel sfPanel = new JPanel();
        sfPanel.setLayout(new BorderLayout());
        sfTableModel = new DefaultTableModel();
        sfTableModel.addColumn("sfid");
        sfTableModel.addColumn("property");
        sfTableModel.addColumn("provenance doc id");
        sfTableModel.addColumn("fromChar");
        sfTableModel.addColumn("toChar");
        sfTableModel.addColumn("response");
        sfTableModel.addColumn("norm response");
        sfTableModel.addColumn("correct?");
        sfTable = new JTable(sfTableModel);
        sfTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sfPanel.add(new JScrollPane(sfTable));
        sfTable.addMouseListener(sftableListener);
        sfFrame.setContentPane(sfPanel);
        sfFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        sfFrame.pack();
        sfFrame.setVisible(true);

        JFrame fbFrame = new JFrame("Freebase facts");
        fbFrame.setLocation((int) sfFrame.getLocation().getX(), (int) (sfFrame.getLocation().getY() + kbFrame.getSize().getHeight()));
        fbFrame.setPreferredSize(sfFrame.getPreferredSize());
        JPanel fbPanel = new JPanel();
        fbPanel.setLayout(new BorderLayout());
        fbTableModel = new DefaultTableModel();
        fbTableModel.addColumn("attr");
        fbTableModel.addColumn("value");
        fbTableModel.addColumn("name");
        fbTable = new JTable(fbTableModel);
        fbTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fbPanel.add(new JScrollPane(fbTable));

        JPanel compoundPanel  =new JPanel();
        compoundPanel.setLayout(new BorderLayout());
        fbInput = new JTextField(20);
        // Pressing Enter looks up whatever is typed. showFbEntry writes its argument back into
        // this field, so lookups started by clicks also show up here.
        fbInput.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                showFbEntry(fbInput.getText());
            }
        });
        compoundPanel.add(fbInput, BorderLayout.NORTH);
        compoundPanel.add(fbPanel, BorderLayout.CENTER);
        fbFrame.setContentPane(compoundPanel);
        fbFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        fbFrame.pack();
        fbFrame.setVisible(true);

    }

    /**
     * Appends one query row. The value order must stay aligned with the column constants, because
     * the click listener reads the cells back by index.
     */
    public void addQuery(TacQuery q) {
        Vector<String> row = new Vector<String>();
        row.add(q.getQueryId());
        row.add(q.getQueryName());
        row.add(q.getQueryEntType());
        row.add(q.getQueryDocId());
        row.add(q.getQueryNodeId());
        queryTableModel.addRow(row);
        System.out.println("added row = " + row);
    }


    /**
     * Creates the windows before reading, so each query appears in the table as soon as
     * processQuery receives it.
     */
    public static void main(String[] args) throws IOException, SAXException {
        final QueryUi queryUi = new QueryUi();

        TacQueryProcessor tacQueryProcessor = new TacQueryProcessor() {
            public void processQuery(TacQuery q) {
                queryUi.addQuery(q);
            }
        };

        TacQueryReader queryReader = new TacQueryReader(tacQueryProcessor, RedisInfo.sfQueryFile);
        queryReader.readQueryFile();
    }

    /**
     * Shows a document and highlights the first occurrence of the mention. The Redis lookup maps
     * docId to a stored file location, the pane gets a fresh empty document, and the file is
     * parsed with the handler below. The handler writes the two doctype info entries, a blank line
     * and then the full text, and moves the caret to the highlight so the pane scrolls to it.
     */
    private void showSourceDoc(String docId, final String mention) {

        System.out.println("docId = " + docId);
        System.out.println("mention = " + mention);

        Jedis jedis = RedisInfo.connectOnLocal();
        String fileLocation = jedis.get(RedisWrapping.keyDocIdLocation(docId));
        jedis.disconnect();

        StringContent content = new StringContent();
        // The fresh document is installed before the null check, so on an unknown docId the
        // message replaces the old text instead of being added to it.
        docTextPane.setDocument(new DefaultStyledDocument(content, StyleContext.getDefaultStyleContext()));

        if (fileLocation == null) {
            docTextPane.setText("Document location not found: " + docId);
            return;
        }
        // The stored location is expected to begin with one leading character, which is dropped
        // before joining it to sourceDir.
        String sourcefilename = RedisInfo.sourceDir + fileLocation.substring(1);
        System.out.println("loading source document \"" + sourcefilename + "\"");

        try {
            TacSourceHandler handler = new TacSourceHandler() {
                @Override
                public void foundDoc(TacSourceDocument doc) throws ResultFoundException {
                    try {
                        // scrollToOffset stays 0 when the mention is not found, which leaves the
                        // caret at the top.
                        int offset, scrollToOffset = 0;
                        String restLine = doc.getDoctypeInfo()[0] + "\n" + doc.getDoctypeInfo()[1] + "\n\n" + doc.getFulltext();
                        // Splits the text around the first occurrence. For "Hello Bob there" and
                        // mention "Bob", offset is 6: segment is "Hello ", delim is "Bob" and
                        // restLine becomes " there". If the mention is absent, the whole text is
                        // inserted unstyled.
                        if ((offset = restLine.indexOf(mention)) > -1) {
                            String segment = restLine.substring(0, offset);
                            String delim = restLine.substring(offset, offset + mention.length());
                            restLine = restLine.substring(offset + mention.length());
                            docTextPane.getDocument().insertString(docTextPane.getDocument().getLength(), segment, new SimpleAttributeSet());
                            // The document length right after the segment is inserted is where the
                            // highlighted mention will start.
                            scrollToOffset = docTextPane.getDocument().getLength();
                            SimpleAttributeSet attributeSet = new SimpleAttributeSet();
                            StyleConstants.setBackground(attributeSet, Color.LIGHT_GRAY);
                            docTextPane.getDocument().insertString(docTextPane.getDocument().getLength(), delim, attributeSet);
                        }
                        // Inserts at the current end, so if foundDoc is called more than once
                        // during a single read, each document is appended after the previous one.
                        docTextPane.getDocument().insertString(docTextPane.getDocument().getLength(), restLine + "\n", new SimpleAttributeSet());
                        docTextPane.setCaretPosition(scrollToOffset);
                    } catch (BadLocationException e) {
                        // foundDoc declares only ResultFoundException, so the checked
                        // BadLocationException has to be wrapped in an unchecked one.
                        throw new RuntimeException(e);
                    }
                }
            };

            TacSourceReader sourceReader = new TacSourceReader(handler);
            sourceReader.readSourceFile(sourcefilename);

        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (FileNotFoundException e) {
            // A missing file is reported inside the pane instead of failing, and the message is
            // appended to the empty document installed above.
            try {
                docTextPane.getDocument().insertString(docTextPane.getDocument().getLength(), "\nFile not found: " + RedisInfo.sourceDir + fileLocation.substring(1), new SimpleAttributeSet());
            } catch (BadLocationException e1) {
                throw new RuntimeException(e1);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Shows a document read as plain text and highlights the half-open character span
     * [beginOffset, endOffset). Each line is split into before, marked and after parts depending
     * on where the span starts and ends, and the marked part is given a gray background. Example
     * with lines "abc" and "defg", begin 2 and end 6: the first line gives before "ab" and marked
     * "c\n", then the counter becomes 4. The second line gives marked "de" and after "fg\n", so
     * "c\nde" is highlighted.
     */
    private void showSourceDoc(String docId, int beginOffset, int endOffset) {
        System.out.println("docId = " + docId);
        System.out.println("beginOffset = " + beginOffset);
        System.out.println("endOffset = " + endOffset);

        int offsetCounter = 0;

        Jedis jedis = RedisInfo.connectOnLocal();
        String fileLocation = jedis.get(RedisWrapping.keyDocIdLocation(docId));
        jedis.disconnect();

        StringContent content = new StringContent();
        docTextPane.setDocument(new DefaultStyledDocument(content, StyleContext.getDefaultStyleContext()));
        if (fileLocation == null) {
            docTextPane.setText("Document location not found: " + docId);
            return;
        }
        System.out.println("loading source document \"" + RedisInfo.sourceDir + fileLocation.substring(1) + "\"");
        try (BufferedReader reader = new BufferedReader(new FileReader(RedisInfo.sourceDir + fileLocation.substring(1)))) {

            for (String line = reader.readLine(); line != null; line = reader.readLine()) {

                // Offsets count characters from the start of the file, and each line adds its
                // length plus one for the stripped newline.
                boolean beginOnThisLine = (beginOffset >= offsetCounter) && (beginOffset <= offsetCounter + line.length());
                // Uses a strict lower bound so that an end equal to the line's start offset, which
                // marks nothing on that line, is not counted as ending there.
                boolean endOnThisLine = (endOffset > offsetCounter) && (endOffset <= offsetCounter + line.length());

                String before="", after="", marked="";

                // Span starts and ends on this line; len characters from lineBegin are marked.
                if(beginOnThisLine && endOnThisLine){
                    int lineBegin = beginOffset - offsetCounter;
                    int len = endOffset - beginOffset;
                    before = line.substring(0, lineBegin);
                    marked = line.substring(lineBegin, lineBegin+len);
                    after = line.substring(lineBegin+len)+"\n";
                }else if(beginOnThisLine && !endOnThisLine){
                    int lineBegin = beginOffset - offsetCounter;
                    before = line.substring(0, lineBegin);
                    marked = line.substring(lineBegin)+"\n";
                }else if(!beginOnThisLine && endOnThisLine){
                    int lineLen = endOffset - offsetCounter;
                    marked = line.substring(0,lineLen);
                    after = line.substring(lineLen)+"\n";
                }else if(beginOffset < offsetCounter && endOffset > offsetCounter + line.length()){
                    marked = line+"\n";
                }else{
                    before = line+"\n";
                }
                SimpleAttributeSet markedAttributes = new SimpleAttributeSet();
                StyleConstants.setBackground(markedAttributes, Color.LIGHT_GRAY);
                // Empty parts are skipped, so only non-empty runs are inserted.
                if(before.length()>0)
                    docTextPane.getDocument().insertString(docTextPane.getDocument().getLength(), before, new SimpleAttributeSet());
                if(marked.length()>0)
                    docTextPane.getDocument().insertString(docTextPane.getDocument().getLength(), marked, markedAttributes);
                if(after.length()>0)
                    docTextPane.getDocument().insertString(docTextPane.getDocument().getLength(), after, new SimpleAttributeSet());
                offsetCounter+=line.length()+1;
            }
            // The pane text holds one newline per line, just as the offsets are counted, so a pane
            // position equals a file offset and the caret lands at the start of the span.
            docTextPane.setCaretPosition(beginOffset);

        } catch (FileNotFoundException e) {
            try {
                docTextPane.getDocument().insertString(docTextPane.getDocument().getLength(), "\nFile not found: " + RedisInfo.sourceDir + fileLocation.substring(1), new SimpleAttributeSet());
            } catch (BadLocationException e1) {
                throw new RuntimeException(e1);
            }
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Fills the knowledge base table for an entity id. It first adds the entries of the meta hash,
     * then a blank separator row and a "facts" header row, then the entries of the facts hash. The
     * rows follow the iteration order of the returned maps.
     */
    private void showKbEntry(String eid){
        Jedis jedis = RedisInfo.connectOnLocal();
        // Removing row 0 until the model is empty clears the table before the new rows go in.
        while(kbTableModel.getRowCount()>0){
            kbTableModel.removeRow(0);
        }
        Map<String,String> meta = jedis.hgetAll(RedisWrapping.keyEntityKbMetaH(eid));
        System.out.println("meta = " + meta);
        for(String key: meta.keySet()){
            kbTableModel.addRow(new String[]{key, meta.get(key)});
        }
        Map<String, String> facts = jedis.hgetAll(RedisWrapping.keyEntityKbFactsH(eid));
        System.out.println("facts = " + facts);
        kbTableModel.addRow(new String[]{"", ""});
        kbTableModel.addRow(new String[]{"facts", ""});
        for(String key: facts.keySet()){
            kbTableModel.addRow(new String[]{key, facts.get(key)});
        }
        jedis.disconnect();
    }

    /**
     * Fills the facts table for a name using two connections on different database indexes. The
     * first resolves the name to a set of ids and reads each id's hash; the second is passed to
     * FbRedisBasics.readName to resolve each value. Each hash field becomes a row of field, value
     * and resolved name, with a blank row after each id. If the set is empty the table stays
     * empty.
     */
    private void showFbEntry(String entityName){
        System.out.println("showFbEntry " + entityName);

        Jedis jedis = RedisInfo.connectOnLocal();
        jedis.select(RedisInfo.SELECT_ID_FCB);
        Jedis fbjedis = RedisInfo.connectOnLocal();
        fbjedis.select(RedisInfo.SELECT_ID_FB);

        fbInput.setText(entityName);

        while (fbTableModel.getRowCount() > 0) {
            fbTableModel.removeRow(0);
        }
        // The name is normalised and wrapped into a key before the set lookup, so the raw text as
        // shown is never used as the key.
        Set<String> fbIds = jedis.smembers(RedisWrapping.wrapFbName(RedisWrapping.normalizeName(entityName)));
        for(String fbId: fbIds){
            System.out.println("found fbId " + fbId);
            Map<String,String> facts = jedis.hgetAll(fbId);
            for(String key: facts.keySet()){
                String dest = facts.get(key);
                String name = FbRedisBasics.readName(dest, fbjedis);
                fbTableModel.addRow(new String[]{key, dest, name});
            }
            fbTableModel.addRow(new String[]{"", "", ""});
        }
        jedis.disconnect();
        fbjedis.disconnect();
    }

    /**
     * Rescans the whole annotation file on every call and adds one row for each line that contains
     * the id. Split fields 1, 3, 4, 5, 6, 7, 8 and 10 fill the eight columns in order; fields 0, 2
     * and 9 are not shown. The slot fill click listener reads columns 2 to 6 by index, so this
     * order must stay in step with it.
     */
    private void showSlotFills(String sfid){
        while(sfTableModel.getRowCount()>0){
            sfTableModel.removeRow(0);
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(RedisInfo.sfAnnoFile))) {
            for(String line = reader.readLine(); line!=null; line = reader.readLine()){
                // Requiring a tab on both sides means the id has to be a whole field, so a search
                // for "SF1" does not also match a line holding "SF12".
                if(line.contains("\t"+sfid+"\t")){
                    String[] split = line.split("\t");
                    sfTableModel.addRow(new String[]{split[1],split[3],split[4],split[5],split[6],split[7],split[8],split[10]});
                }
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Handles a click in the query table by updating all four other windows from the selected row,
     * using the column constants.
     */
    private class QueryTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent mouseEvent) {

            int row = queryTable.getSelectedRow();
            // getSelectedRow returns -1 when no row is selected, for example after a click below
            // the last row.
            if (row != -1) {
                String docId = (String) queryTable.getModel().getValueAt(row, DOC_ID_COL);
                String mention = (String) queryTable.getModel().getValueAt(row,MENTION_COL);
                showSourceDoc(docId, mention);
                showKbEntry((String) queryTable.getModel().getValueAt(row, ENTITY_ID_COL));
                showSlotFills((String) queryTable.getModel().getValueAt(row, SFID_COL));
                // The facts lookup uses the raw mention text of the query row.
                showFbEntry(mention);
            }

        }
    }

    /**
     * Handles a click in the slot fill table. It reads the provenance doc id from column 2,
     * fromChar and toChar from columns 3 and 4, and the normalised response from column 6, in the
     * order set by showSlotFills.
     */
    private class SlotfillTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent mouseEvent) {

            int row = sfTable.getSelectedRow();
            if (row != -1) {
                String docId = (String) sfTable.getModel().getValueAt(row, 2);
                String mention = (String) sfTable.getModel().getValueAt(row, 5);
                String normmention = (String) sfTable.getModel().getValueAt(row, 6);
                String beginCharStr = (String) sfTable.getModel().getValueAt(row, 3);
                String endCharStr = (String) sfTable.getModel().getValueAt(row, 4);
                // The offsets are stored as strings in the model; a cell that is not numeric makes
                // parseInt throw NumberFormatException.
                int beginChar = Integer.parseInt(beginCharStr);
                int endChar = Integer.parseInt(endCharStr);
                showSourceDoc(docId, beginChar, endChar);
                // Looks up facts by the normalised response, not the raw one.
                showFbEntry(normmention);
            }

        }
    }

    /**
     * Handles a click in the knowledge base table by taking the value column of the selected row,
     * whether it is a meta row or a fact row, as the name to look up in the facts window.
     */
    private class KbTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent mouseEvent) {

            int row = kbTable.getSelectedRow();
            if (row != -1) {
                String mention = (String) kbTable.getModel().getValueAt(row, 1);
                showFbEntry(mention);
            }

        }
    }
}
