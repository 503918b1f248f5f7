package com.fenlerel.msdict.engine.format;

import android.text.Html;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * A dictionary read from its folder: dictionary.properties, entries.txt (a line per entry:
 * headword, category and article HTML, tab separated), info.html and the files beside them.
 * Entries are sorted by headword, case ignored.
 */
public class Dictionary {
    /** Opens a file of the dictionary's folder. */
    public interface Files {
        InputStream open(String name) throws IOException;
    }

    private final Files files;
    private final Properties properties = new Properties();
    private final List<String[]> entries = new ArrayList<String[]>();
    private List<Integer> order;
    private final List<String> categories = new ArrayList<String>();

    private Dictionary(Files files) {
        this.files = files;
    }

    /** Reads the dictionary's properties only. */
    public static Dictionary readInfo(Files files) throws IOException {
        Dictionary dictionary = new Dictionary(files);
        // Loading from a Reader reads UTF-8 here; loading from a stream would read ISO-8859-1.
        Reader reader = new InputStreamReader(files.open("dictionary.properties"), "UTF-8");
        try {
            dictionary.properties.load(reader);
        } finally {
            reader.close();
        }
        return dictionary;
    }

    /** Reads the dictionary with its entries. */
    public static Dictionary open(Files files) throws IOException {
        Dictionary dictionary = readInfo(files);
        BufferedReader reader = new BufferedReader(new InputStreamReader(files.open("entries.txt"), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 3 keeps tabs inside the article. A line with fewer than three
                // fields is skipped.
                String[] fields = line.split("\t", 3);
                if (fields.length == 3) {
                    String plain = Html.fromHtml(fields[0]).toString();
                    // Entry layout: plain headword for sorting and search, headword as written,
                    // category, article.
                    dictionary.entries.add(new String[]{plain, fields[0], fields[1], fields[2]});
                    // Categories keep the order of their first appearance, and an empty category
                    // is not listed.
                    if (fields[1].length() > 0 && !dictionary.categories.contains(fields[1])) {
                        dictionary.categories.add(fields[1]);
                    }
                }
            }
        } finally {
            reader.close();
        }
        dictionary.sort();
        return dictionary;
    }

    /**
     * Puts the entries in headword order: the order that index.cache keeps, when the folder has
     * one, else a sort.
     */
    private void sort() throws IOException {
        order = new ArrayList<Integer>();
        try {
            DataInputStream in = new DataInputStream(files.open("index.cache"));
            try {
                // index.cache holds an int count, then that many entry indexes, big-endian as
                // DataInputStream reads them.
                for (int i = in.readInt(); i > 0; i--) {
                    order.add(in.readInt());
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            order.clear();
            for (int i = 0; i < entries.size(); i++) {
                order.add(i);
            }
            // Indexes are sorted rather than entries, so writeIndex can write the order back.
            Collections.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return entries.get(a)[0].compareToIgnoreCase(entries.get(b)[0]);
                }
            });
        }
        List<String[]> sorted = new ArrayList<String[]>();
        // Each number indexes the entries read, meaning lines with three fields counted from 0.
        // Any other number throws IndexOutOfBoundsException.
        for (int line : order) {
            sorted.add(entries.get(line));
        }
        entries.clear();
        entries.addAll(sorted);
    }

    /** Writes the headword order as index.cache reads it. */
    public void writeIndex(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(order.size());
        for (int line : order) {
            data.writeInt(line);
        }
        // Closing data closes out as well.
        data.close();
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public int getInt(String name) {
        try {
            // A missing or unparsable value gives 0.
            return Integer.parseInt(properties.getProperty(name, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        // Only "true", case ignored, is true; any other present value is false.
        return Boolean.parseBoolean(properties.getProperty(name, String.valueOf(defaultValue)));
    }

    public String getId() {
        return properties.getProperty("id");
    }

    public int size() {
        return entries.size();
    }

    /** The headword at index as plain text, or null outside the list. */
    public String getWord(int index) {
        return index >= 0 && index < entries.size() ? entries.get(index)[0] : null;
    }

    /** The headword at index as written, with its markup, or null outside the list. */
    public String getTitle(int index) {
        return index >= 0 && index < entries.size() ? entries.get(index)[1] : null;
    }

    public String getCategory(int index) {
        // Unlike getWord, this has no bounds check and throws outside the list.
        return entries.get(index)[2];
    }

    public String getArticle(int index) {
        return entries.get(index)[3];
    }

    public List<String> getCategories() {
        // This is the list itself, not a copy.
        return categories;
    }

    /** The index of the headword, case ignored, or -1. */
    public int indexOf(String word) {
        int index = find(word);
        // find may return size(), which is checked first.
        return index < entries.size() && entries.get(index)[0].equalsIgnoreCase(word) ? index : -1;
    }

    /** The index of the first headword that is not before word, case ignored. */
    public int find(String word) {
        // Needs the entries in compareToIgnoreCase order. Gives size() when every headword comes
        // before word.
        int low = 0;
        int high = entries.size();
        while (low < high) {
            int middle = (low + high) / 2;
            if (entries.get(middle)[0].compareToIgnoreCase(word) < 0) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    public InputStream open(String name) throws IOException {
        return files.open(name);
    }
}
