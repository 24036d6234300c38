/*
 * Loads a text resource, decodes it with a given codepage, and splits it into sections, each a
 * [key] header followed by content; fetch reads them back. load must run before fetch, and every
 * call rebuilds the table. A doubled [[ in content stands for a literal bracket. Carriage returns
 * are dropped, and the one newline just before each following header is removed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class ResourceTable {

    private Hashtable entries;

    private final String resourcePath;

    /**
     * Maps section headers to section content.
     * Loads data and does not process section headers at construction time.
     */
    public ResourceTable(String path) {
        resourcePath = path;
    }

    /** Blocking method to fully load stream into memory. */
    public int load(String codepage) throws IOException {
        // The old table is dropped before reading, so if reading or parsing throws, the table
        // holds only what was parsed up to that point.
        clearEntries();
        entries = new Hashtable();
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream(resourcePath);
            byte[] encodedContent = readAll(stream);
            char[] decodedContent = TextCodec.decode(
                    encodedContent, codepage, 0, encodedContent.length);
            // The return value is the number of sections stored.
            int entryCount = parseSections(decodedContent);
            return entryCount;
        } finally {
            StreamUtil.close(stream);
        }
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        ByteArrayOutputStream byteOut = null;
        try {
            byteOut = new ByteArrayOutputStream(1024);
            while ((bytesRead = stream.read(buffer)) != -1) {
                byteOut.write(buffer, 0, bytesRead);
            }
            byteOut.flush();
            return byteOut.toByteArray();
        } finally {
            StreamUtil.close(byteOut);
        }
    }

    private int parseSections(char[] content) {
        String sectionKey = null;
        StringBuffer lastSectionBuffer = new StringBuffer();
        for (int i = 0; i < content.length; i++) {
            // A '[' that is not followed by a second '[' opens a header; a '[' as the very last
            // character counts too.
            if (content[i] == '[' && (i + 1 == content.length || content[i + 1] != '[')) {
                // it's a section header
                if (sectionKey != null) {
                    // end up current section
                    if (lastSectionBuffer.length() > 0
                            && lastSectionBuffer.charAt(lastSectionBuffer.length() - 1) == '\n') {
                        // Drops the newline that preceded this header, so a section does not end
                        // with its separator. The final section keeps any trailing newline.
                        lastSectionBuffer.deleteCharAt(lastSectionBuffer
                                .length() - 1);
                    }
                    storeSection(sectionKey, lastSectionBuffer);
                    sectionKey = null;
                    lastSectionBuffer = new StringBuffer();
                }
                // find section end
                // keyEnd is the index ']' in s[]
                for (int keyEnd = i + 1; keyEnd < content.length; keyEnd++) {
                    if (content[keyEnd] == ']') {
                        sectionKey = new String(
                                content, i + 1, keyEnd - i - 1);
                        i = keyEnd;
                        if (i + 1 < content.length && content[i + 1] == '\r') {
                            i++;
                        }
                        if (i + 1 < content.length && content[i + 1] == '\n') {
                            i++;
                        }
                        break;
                    }
                }
                continue;
            } else if (content[i] == '[' && content[i + 1] == '[') {
                // Moves onto the second '[' so that exactly one '[' is appended: content [[x]
                // yields [x].
                i++;
                // fall through to process 2nd [
                // it's an escaped '['
            }
            // append symbols to current section
            if (content[i] != '\r' && sectionKey != null) {
                // Text before the first header is skipped, because sectionKey is still null there.
                lastSectionBuffer.append(content[i]);
            }
        }
        // end up last section
        if (sectionKey != null) {
            storeSection(sectionKey, lastSectionBuffer);
        }

        return entries.size();
    }

    private void storeSection(String sectionKey, StringBuffer lastSectionBuffer) {
        // A repeated key throws, but only after its new content has already replaced the old
        // value.
        if (entries.put(sectionKey, lastSectionBuffer.toString()) != null) {
            throw new IllegalArgumentException("Duplicate key "
                    + sectionKey + " in resource storage");
        }
    }

    private void clearEntries() {
        entries = null;
    }

    /**
     * Returns null for an unknown key. With remove set, the entry is dropped, so a later fetch of
     * the same key returns null.
     */
    public String fetch(String key, boolean remove) {
        String value = (String) entries.get(key);
        if (remove) {
            entries.remove(key);
        }
        return value;
    }

}
