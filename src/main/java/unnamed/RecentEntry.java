/*
 * Keeps a most-recently-used list of entered texts, limited to 32 entries, with a use count and
 * last-use time for each. recordUse moves an existing text to the front or inserts a new one
 * there, and saveHistory stores the whole list through VarStore.
 */
package unnamed;

import java.util.Vector;

/**
 A recently entered text. The history list of these entries can be
 saved for subsequent retrieval.
*/
public final class RecentEntry extends VarStore
{
    /**
     * Front of the vector is the most recent entry.
     */
    public static Vector history = new Vector();
    public long lastUsed;
    public String name;
    public int useCount;
   
    
    /**
     Saves the history list of recent entries under the "_EH" key.
    */
    public static void saveHistory()
    {
        VarStore.setObject("_EH", history);
    }
    
    
    /**
     Moves a text to the top of the list of recent ones, adding it if it
     is not there yet.
     @param input entered text
    */
    public static void recordUse(String input) {
        // Null input is ignored and never stored.
        if (input == null) return;
        RecentEntry k = null;
        for (int i = 0; i < history.size(); ++i) {
            k = (RecentEntry)history.elementAt(i);
            // Matching is exact and case-sensitive.
            if (k.name.equals(input)) {
                k.touch();
                history.removeElementAt(i);
                history.insertElementAt(k, 0);
                return;
            }
        }
        // New texts start with useCount 1 via touch in the constructor.
        k = new RecentEntry(input);
        history.insertElementAt(k, 0);
        // Remove excessive entries
        if (history.size() > 32) history.setSize(32);
    }
    
    
    /**
     Creates an entry for a text used for the first time.
     @param input entered text
    */
    private RecentEntry(String input) {
        name = input;
        touch();
    }
    
    
    /**
     Increments the usage counter for this entry and registers time of
     the latest use.
    */
    private void touch() {
        ++useCount;
        // Time comes from GmtClock, not the local system clock.
        lastUsed = GmtClock.currentTime();
    }
}
