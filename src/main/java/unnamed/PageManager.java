/*
 * Keeps page history as a static stack whose top is the page on screen. showPage reuses a page
 * already in history by the name hash in its attribute 25, leaving and popping every page above
 * it, or pushes a new page. getCurrentPage notices a new top, resets its selection mode, refreshes
 * its soft keys and publishes its id.
 */
package unnamed;

import java.util.Stack;

public final class PageManager extends VarStore {

    private static Stack pageStack = new Stack();
    /**
     * Last page handed out; a mismatch with the stack top marks a page change.
     */
    private static Page2 currentPage = null;

    public static void pushPage(Page2 page) {
        if (page != null) {
        pageStack.push(page);
        }
    }

    public static void showPage(String theme, String name) {
        if (null == theme) theme = Palette.defaultName;
        int hash = (theme + name).hashCode();
        Page2 page = null;
        // Searching from the top means the newest page with that hash wins.
        for (int i = pageStack.size() - 1; i >= 0; i--) {
            Page2 hist = (Page2)pageStack.elementAt(i);
            if (hash == hist.getInt(25)) {
                page = hist;
                break;
            }
        }
        if (null != page) {
            // The loop ends because page is in the stack; each page above it gets onLeave before
            // it is popped.
            while(true) {
                Page2 topmost = (Page2)pageStack.peek();
                if (page.equals(topmost)) {
                    break;
        }
                topmost.onLeave();
                pageStack.pop();
            }
        } else {
            pageStack.push(new Page2(theme, name));
        }
    }

    public static Page2 getCurrentPage() {
        if (pageStack.isEmpty()) {
            currentPage = null;
        } else {
            if (false == pageStack.lastElement().equals(currentPage)) {
                currentPage = ((Page2)pageStack.peek());
                currentPage.selectionMode = false; // a page shown again starts out of editing, its inputs read from their vars
                currentPage.updateCommands();
                VarStore.setObject("#fid",
                        currentPage.getString(4));
            }
        }

        return currentPage;
    }

    public static Page2 previousPage(Page2 page) {
        // Index 0 is the bottom, so the bottom page and pages not in history give null.
        if (pageStack.size() > 1) {
            for (int i = 1; i < pageStack.size(); i++) {
                if (page.equals(pageStack.elementAt(i))) {
                    return (Page2)pageStack.elementAt(i - 1);
                }
            }
        }
        return null;
    }

    public static void popPage() {
        if (false == pageStack.isEmpty()) {
            // The page is popped before its onLeave runs.
            Page2 topmost = (Page2) pageStack.pop();
            topmost.onLeave();
        }
    }

    public static void clearPages() {
        // Pages are dropped without onLeave.
        pageStack.removeAllElements();
    }
}
