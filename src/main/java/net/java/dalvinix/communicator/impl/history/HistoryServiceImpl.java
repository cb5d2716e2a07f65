/*
 * Stores histories as XML files, one folder per history ID under the private persistent directory.
 * The service caches one HistoryImpl per ID: getHistory builds it from an existing structure.xml,
 * and createHistory writes structure.xml first. In both cases the HistoryImpl constructor loads
 * every records file into memory. Each history then acts as its own reader and writer over one
 * in-memory list, and every add or change rewrites all records files from that list. The service
 * and each history lock on themselves separately.
 */
package net.java.dalvinix.communicator.impl.history;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import net.java.dalvinix.communicator.service.history.History;
import net.java.dalvinix.communicator.service.history.HistoryID;
import net.java.dalvinix.communicator.service.history.HistoryReader;
import net.java.dalvinix.communicator.service.history.HistoryService;
import net.java.dalvinix.communicator.service.history.HistoryWriter;
import net.java.dalvinix.communicator.service.history.QueryResultSet;
import net.java.dalvinix.communicator.service.history.records.HistoryRecord;
import net.java.dalvinix.communicator.service.history.records.HistoryRecordStructure;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.fileaccess.FileAccessService;
import org.jitsi.util.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps each history in the folder {@code history/<id parts>} of the user's
 * private folder: {@code structure.xml} names the values, the records are in
 * {@code records-0.xml}, {@code records-1.xml}... (oldest first, at most the
 * writer's records-per-file each).
 */
public class HistoryServiceImpl
    implements HistoryService
{
    private static final Logger logger = Logger.getLogger(HistoryServiceImpl.class);

    private static final String STRUCTURE_FILE = "structure.xml";

    private final FileAccessService fileAccessService;

    /**
     * Cache of loaded histories, so later getHistory calls for an ID return the same instance and
     * share one record list and lock. Entries are never removed here.
     */
    private final Map<HistoryID, HistoryImpl> histories = new HashMap<>();

    /**
     * @param fileAccessService gives the user's private folder
     */
    public HistoryServiceImpl(FileAccessService fileAccessService)
    {
        this.fileAccessService = fileAccessService;
    }

    /**
     * Each ID part becomes a nested folder, e.g. parts {p1, p2} give history/p1/p2 inside the
     * private folder.
     */
    private File getFolder(HistoryID id)
    {
        return fileAccessService.getPrivatePersistentDirectory(
            "history" + File.separator + String.join(File.separator, id.getID()));
    }

    @Override
    public synchronized boolean isHistoryExisting(HistoryID id)
    {
        // True for a cached history even if its files are gone; otherwise true only when
        // structure.xml exists as a regular file.
        return histories.containsKey(id) || new File(getFolder(id), STRUCTURE_FILE).isFile();
    }

    @Override
    public synchronized History getHistory(HistoryID id) throws IOException
    {
        HistoryImpl history = histories.get(id);
        // The folder is read only on the first request. A missing or malformed structure.xml fails
        // with IOException, and nothing is cached.
        if (history == null)
        {
            File folder = getFolder(id);
            Document doc = parse(new File(folder, STRUCTURE_FILE));
            // The order of the property elements sets the value order of every record, e.g.
            // property elements a then b give the names {a, b}.
            NodeList names = doc.getElementsByTagName("property");
            String[] propertyNames = new String[names.getLength()];
            for (int i = 0; i < propertyNames.length; i++)
                propertyNames[i] = ((Element) names.item(i)).getAttribute("name");
            history = new HistoryImpl(id, folder, new HistoryRecordStructure(propertyNames));
            histories.put(id, history);
        }
        return history;
    }

    @Override
    public synchronized History createHistory(HistoryID id, HistoryRecordStructure structure)
        throws IOException
    {
        // Overwrites any existing structure.xml and replaces the cached instance for this ID.
        // Records files already in the folder are still loaded by the HistoryImpl constructor.
        File folder = getFolder(id);
        Document doc = newDocument();
        Element root = doc.createElement("structure");
        doc.appendChild(root);
        for (String name : structure.getPropertyNames())
        {
            Element property = doc.createElement("property");
            property.setAttribute("name", name);
            root.appendChild(property);
        }
        write(doc, new File(folder, STRUCTURE_FILE));
        HistoryImpl history = new HistoryImpl(id, folder, structure);
        histories.put(id, history);
        return history;
    }

    private static Document newDocument() throws IOException
    {
        try
        {
            // Builder configuration errors are wrapped, so callers only ever handle IOException.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch (Exception e)
        {
            throw new IOException("No XML document builder", e);
        }
    }

    private static Document parse(File file) throws IOException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The parser rejects any document that has a DOCTYPE, so a history file with one fails
            // as IOException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(file);
        }
        catch (IOException e)
        {
            // I/O failures pass through unchanged, while parse and configuration errors are
            // wrapped together with the file name.
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Cannot read " + file, e);
        }
    }

    private static void write(Document doc, File file) throws IOException
    {
        // Creates or truncates the target file, and the stream is closed on every path.
        try (OutputStream out = new FileOutputStream(file))
        {
            XMLUtils.indentedWriteXML(doc, out);
        }
    }

    /**
     * One history, its records kept in memory and written out at each change.
     */
    private static class HistoryImpl
        implements History, HistoryReader, HistoryWriter
    {
        private final HistoryID id;

        private final File folder;

        private final HistoryRecordStructure structure;

        /**
         * All records, oldest first in file order. This is the single list that queries scan and
         * that store writes back.
         */
        private final List<HistoryRecord> records = new ArrayList<>();

        /**
         * Kept in memory only. A reload reads however many files exist, whatever this value was
         * when they were written.
         */
        private int maxRecordsPerFile = 100;

        /**
         * Cap on how many records are kept, enforced only when addRecord runs.
         */
        private int maxRecords = Integer.MAX_VALUE;

        HistoryImpl(HistoryID id, File folder, HistoryRecordStructure structure)
            throws IOException
        {
            this.id = id;
            this.folder = folder;
            this.structure = structure;
            // Reads records-0, records-1 and so on in order and stops at the first missing number.
            // Records therefore keep their file order, and a gap hides all later files.
            for (int i = 0; new File(folder, "records-" + i + ".xml").isFile(); i++)
            {
                read(new File(folder, "records-" + i + ".xml"));
            }
        }

        private void read(File file) throws IOException
        {
            NodeList nodes = parse(file).getElementsByTagName("record");
            String[] names = structure.getPropertyNames();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Element record = (Element) nodes.item(i);
                String[] values = new String[names.length];
                NodeList children = record.getChildNodes();
                for (int c = 0; c < children.getLength(); c++)
                {
                    Node child = children.item(c);
                    // A child element fills the slot of its name, e.g. names {a, b} and child <b>
                    // fill values[1]. Unknown names and text nodes are dropped, and absent
                    // properties stay null.
                    int index = Arrays.asList(names).indexOf(child.getNodeName());
                    if (child.getNodeType() == Node.ELEMENT_NODE && index >= 0)
                        values[index] = child.getTextContent();
                }
                // The timestamp attribute holds epoch milliseconds, as store writes it. A missing
                // or non-numeric value throws NumberFormatException out of the constructor.
                records.add(new HistoryRecord(names, values,
                    new Date(Long.parseLong(record.getAttribute("timestamp")))));
            }
        }

        private void store() throws IOException
        {
            // Old files are deleted first because loading reads consecutive numbers from 0. If
            // fewer files are written now, a leftover higher-numbered file would otherwise be read
            // back as duplicate records. A null listing skips the deletion.
            File[] old = folder.listFiles((dir, name) -> name.matches("records-\\d+\\.xml"));
            if (old != null)
            {
                for (File file : old)
                    file.delete();
            }
            // Splits the list into consecutive chunks, e.g. 250 records at 100 per file give
            // records-0 (0..99), records-1 (100..199) and records-2 (200..249). An empty list
            // writes no file.
            for (int start = 0, n = 0; start < records.size(); start += maxRecordsPerFile, n++)
            {
                Document doc = newDocument();
                Element root = doc.createElement("history");
                doc.appendChild(root);
                for (HistoryRecord record : records.subList(start,
                        Math.min(records.size(), start + maxRecordsPerFile)))
                {
                    Element element = doc.createElement("record");
                    element.setAttribute("timestamp",
                        String.valueOf(record.getTimestamp().getTime()));
                    String[] names = record.getPropertyNames();
                    String[] values = record.getPropertyValues();
                    for (int i = 0; i < names.length; i++)
                    {
                        // A null value gets no element, and read turns the missing element back
                        // into null.
                        if (values[i] == null)
                            continue;
                        Element value = doc.createElement(names[i]);
                        value.setTextContent(values[i]);
                        element.appendChild(value);
                    }
                    root.appendChild(element);
                }
                write(doc, new File(folder, "records-" + n + ".xml"));
            }
        }

        @Override
        public HistoryID getID()
        {
            return id;
        }

        @Override
        public HistoryRecordStructure getHistoryRecordsStructure()
        {
            return structure;
        }

        @Override
        public HistoryReader getReader()
        {
            // The reader and the writer are this same object, so they share the records list and
            // the instance lock.
            return this;
        }

        @Override
        public HistoryWriter getWriter()
        {
            return this;
        }

        @Override
        public synchronized QueryResultSet<HistoryRecord> findByPeriod(Date startDate, Date endDate)
        {
            // Both bounds are inclusive, and a null bound is open, e.g. a null start and an end T
            // return every record at or before T.
            List<HistoryRecord> found = new ArrayList<>();
            for (HistoryRecord record : records)
            {
                Date time = record.getTimestamp();
                if ((startDate == null || !time.before(startDate))
                    && (endDate == null || !time.after(endDate)))
                {
                    found.add(record);
                }
            }
            // Iterates a copy made under the lock, so later adds or updates do not disturb a
            // caller still reading results.
            Iterator<HistoryRecord> results = found.iterator();
            return new QueryResultSet<HistoryRecord>()
            {
                @Override
                public boolean hasNext()
                {
                    return results.hasNext();
                }

                @Override
                public HistoryRecord next()
                {
                    return results.next();
                }
            };
        }

        @Override
        public synchronized void addRecord(HistoryRecord record) throws IOException
        {
            records.add(record);
            // Drops the oldest records until the list is within the cap, e.g. with a cap of 3 a
            // fourth record removes index 0. This also applies a cap that setMaxRecords lowered
            // earlier.
            while (records.size() > maxRecords)
                records.remove(0);
            // The whole history is rewritten on every add.
            store();
        }

        @Override
        public synchronized void updateRecord(String idProperty, String idValue,
                                              String property, String newValue)
            throws IOException
        {
            boolean changed = false;
            // Every record whose idProperty equals idValue is changed, not just the first one.
            // Records that lack either property are skipped.
            for (int r = 0; r < records.size(); r++)
            {
                HistoryRecord record = records.get(r);
                List<String> names = Arrays.asList(record.getPropertyNames());
                String[] values = record.getPropertyValues();
                int idIndex = names.indexOf(idProperty);
                int index = names.indexOf(property);
                if (idIndex >= 0 && index >= 0 && idValue.equals(values[idIndex]))
                {
                    values[index] = newValue;
                    // A new record with the same timestamp takes the old one's position, so the
                    // order is kept.
                    records.set(r, new HistoryRecord(record.getPropertyNames(), values,
                                                     record.getTimestamp()));
                    changed = true;
                }
            }
            // Files are rewritten only when at least one record changed.
            if (changed)
                store();
            else
                logger.debug("No record of " + id + " with " + idProperty + " " + idValue);
        }

        @Override
        public synchronized void setMaxRecordsPerFile(int max)
        {
            // The value is at least 1, which also keeps the chunk loop in store moving forward.
            maxRecordsPerFile = Math.max(1, max);
        }

        @Override
        public synchronized int getMaxRecords()
        {
            return maxRecords;
        }

        @Override
        public synchronized void setMaxRecords(int max)
        {
            // The value is at least 1. The list is not trimmed until the next addRecord.
            maxRecords = Math.max(1, max);
        }
    }
}
