/*
 * Lazily created single holder of the user's group list, loaded from record storage at first use
 * and replaced, sorted and saved as a whole by setGroups. Creation uses no locking.
 */
package unnamed;

import java.util.Vector;

/**
 Holds the groups available to the user.
*/
public final class Session extends VarStore
{
    private static String groupsKey = "groups";
    /**
     * Package-visible so other classes here can read the list directly.
     */
    Vector groups; // of Category objects
    // Singleton pattern realization
    private static Session instance = null;

    
    /**
     Singleton class pattern method used for acquiring the only
     one session object within a system.
     @return the only session object
    */
    public static Session getInstance() {
        // First call loads groups from storage.
        if (instance == null)
            instance = new Session();
        return instance;
    }
    
    
    /**
     The session object is initialized with the data loaded from the
     stable storage, or with an empty group list.
    */
    private Session()
    {
        // A missing record gives null, which is replaced by an empty list.
        groups = (Vector)VarStore.loadFromRMS(groupsKey);
        if (groups == null) groups = new Vector();
    }
    
    
    /**
     Sets the collection of groups available to the user, all at once,
     then sorts and saves it.
     @param set new {@link Category} collection
    */
    public final void setGroups(Vector set) {
        // Elements are copied into a new vector, so later changes to the caller's vector do not
        // change this list.
        groups = new Vector();
        for (int i = 0; i < set.size(); ++i)
            groups.addElement(set.elementAt(i));
        // Sorted before saving, so both the stored and in-memory lists keep that order.
        VarStore.sort(groups);
        VarStore.saveToRMS(groupsKey, groups);
    }
}
