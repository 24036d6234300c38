/*
 * Rebuilds the shared "grpform" menu for one group: an optional entry for new payments, then the
 * child groups, then the providers placed in that group. It remembers the shown group so
 * reselectGroup can step up one level or go back once the top is reached.
 */
package unnamed;

import java.util.Vector;

/**
 Fills the group menu with the subgroups and service providers of a group.
*/
public final class GroupMenu {
	/**
	 * Id of the group last shown by refreshForm; 0 is used here as the top level.
	 */
	private int groupType = 0;
    private static GroupMenu instance = null;

    public static GroupMenu getInstance() {
        if (instance == null)
            instance = new GroupMenu();
        return instance;
    }

    private GroupMenu() { }

    /**
     Rebuilds the group menu for the given group.
     @param groupId number of the group whose contents are shown now 
    */
    public final void refreshForm(int groupId) {
        // Stored first so reselectGroup knows where to step up from.
        groupType = groupId;
        Vector form = MainScreen.getOrCreateVector("grpform");
        // The menu vector is cleared in place, so holders of the same vector see the new items.
        form.removeAllElements();
        Session src = Session.getInstance();
        int idfilter = groupId;
        Vector v = new Vector();
        // Only direct children are listed, in the sorted order kept by Session.
        for (int i = 0; i < src.groups.size(); i++) {
            Category g = (Category)src.groups.elementAt(i);
            if (g.getParentId() == idfilter) {
                v.addElement(src.groups.elementAt(i));
            }
        }
        Category[] array = new Category[v.size()];
        v.copyInto(array);
        Category[] list = array;
        MainScreen mainScreen = MainScreen.instance;
        Vector tpls = MainScreen.getVectorOrEmpty("*templates");
        // The new payment entry appears only when templates exist, with id "-1" and before all
        // groups.
        if (tpls.size() > 0) {
            String txtadd = MainScreen.makeKey(272);
            MainScreen.addMenuItem(form, txtadd, "-1", "newpayment");
        }
        // Each group entry dispatches grpselect with its id, so selecting it opens that group's
        // contents.
        for (int i = 0; i < list.length; i++) {
            Category grp = list[i];
            MainScreen.addMenuItem(form, grp.getName(), String.valueOf(grp.getCategoryId()),
                "grpselect(" + grp.getCategoryId() + ")");
        }
        // Providers are matched on position equal to the group id.
        Vector provs = (Vector)VarStore.loadFromRMS("*uiprovs");
        for (int i = 0; i < provs.size(); i++) {
            Choice p = (Choice)provs.elementAt(i);
            if (p.position == groupId) {
                MainScreen.addMenuItem(form, p.label, String.valueOf(p.key), "newpayment");
            }
        }
        // One refresh is dispatched after the whole menu is rebuilt.
        TaskQueue.dispatch("refresh");
    }


    /**
     Goes up one level: shows the parent of the current group, or clears
     the current group and goes back when there is none.
    */
    public final void reselectGroup() {
        Session src = Session.getInstance();
        int idfilter = groupType;
        Category i = null;
        for (int c = 0; c < src.groups.size(); c++) {
            Category j = (Category)src.groups.elementAt(c);
            if (j.getCategoryId() == idfilter) {
                i = (Category)src.groups.elementAt(c);
                break;
            }
        }
        // Example: group 7 with parent 3 shows group 3; from the top level no group has id 0, so
        // the else branch runs. A group whose parent is itself also goes back.
        if (i != null && i.getParentId() != groupType) {
            refreshForm(i.getParentId());
            TaskQueue.dispatch("refresh");
        } else {
            // Resets to the top level; "b" is the short alias that the command table maps to the
            // same code as "back".
            groupType = 0;
            TaskQueue.dispatch("b");
        }
    }
}
