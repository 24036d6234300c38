/*
 * Keeps the stack of open form screens, with the top entry as the screen on show. showScreen
 * reuses a screen already on the stack by matching its file-and-fragment hash, and pops and hides
 * every screen above it; otherwise it pushes a new one. getCurrentScreen calls onShow whenever a
 * different screen reaches the top, and it publishes that screen's id as #fid.
 */
package unnamed;

import java.util.Stack;

public class ScreenStack extends ScriptUtils {

    /**
     * Bottom to top; the top is the screen on show.
     */
    private static Stack screenStack=new Stack();
    /**
     * The screen that last got onShow, used to spot when the top has changed.
     */
    private static FormScreen currentScreen = null;

    // operations on stack
    
    public static void pushScreen(FormScreen screen) {
        if ( null!=screen ) {
            screenStack.push(screen);
        }
    }
    
    public static void showScreen(String xmlFile, String fragmentId) {
        FormScreen screen, top;

        if ( null==xmlFile ) xmlFile=AttributeElement.defaultFileName;
        screen = findScreen(xmlFile, fragmentId);
        if ( null!=screen ) {
            // The found screen is on the stack, so peek always has a top here; each screen above
            // it is hidden and then removed.
            while ( !screen.equals(top = (FormScreen)screenStack.peek()) ) {
                top.hide();
                screenStack.pop();
            }
        } else {
            // The new screen is only pushed; its onShow runs the next time getCurrentScreen is
            // called.
            screenStack.push(new FormScreen(xmlFile,fragmentId));
        }
    }
    private static FormScreen findScreen(String xmlFile, String fragmentId) {
        int i,j;

        // Must match the hash the file-and-fragment constructor stores in int slot 25; the search
        // goes from the top down, so the topmost match wins.
        i = (xmlFile + fragmentId).hashCode();
        for ( j = screenStack.size(); --j>=0; ) {
            FormScreen screen=(FormScreen)screenStack.elementAt( j );
            if ( i == screen.getInt(25) ) {
                return screen;
            }
        }
        return null;
    }
    
    public static FormScreen getCurrentScreen() {
        if (screenStack.isEmpty() )
            currentScreen = null;
        else if ( false==screenStack.lastElement().equals(currentScreen) ) {
            // onShow also runs when an older screen comes back to the top; its own flag keeps
            // initialize to the first showing.
            currentScreen = (FormScreen)screenStack.peek();
            currentScreen.onShow();
            // update #fid macro
            ScriptUtils.setString("#fid", currentScreen.getString(4));
        }
        return currentScreen;        
    }
    
    // returns screen below the given screen

    public static FormScreen previousOf(FormScreen screen) {

        // Returns the entry directly below the given screen, or null when it is at the bottom or
        // not on the stack.
        if ( screenStack.size() > 1 )
            for (int i = 1; i < screenStack.size(); i++ )
                if ( screen.equals(screenStack.elementAt(i)) )
                    return (FormScreen)screenStack.elementAt(i-1);

        return null;
    }

    public static void popScreen() {
        // An empty stack is ignored; otherwise the removed screen is hidden.
        if ( false==screenStack.isEmpty() ) {
            ((FormScreen)screenStack.pop()).hide();
        }
    }


    public static void clearScreens() {
        // Screens are removed without hide being called.
        screenStack.removeAllElements();
    }
    
}
