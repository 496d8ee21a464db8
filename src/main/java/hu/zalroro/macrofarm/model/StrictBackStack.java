/*
 * Keeps a navigation history of fragments, each with its bundle and tag, and accepts a tag only
 * when it fits one of the registered rules. Each rule is a list of tags in the order they may be
 * stacked. AddBackStack checks the current stack against the rules; when nothing fits, it clears
 * the stack and checks again from empty. Pop removes the top and returns the new top, or a fresh
 * MY_LAND entry when the stack is empty. Rules need to be added before fragments are pushed.
 */
package hu.zalroro.macrofarm.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import hu.zalroro.macrofarm.view.fragment.MyLandFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public class StrictBackStack {

    public LinkedList<StrictBackStackEntry> backStack = new LinkedList<StrictBackStackEntry>();
    /**
     * Each rule is an ordered tag path from the bottom of the stack; a tag fits when the stack is
     * a prefix of the rule and the tag comes next.
     */
    ArrayList<ArrayList<String>> rules = new ArrayList<ArrayList<String>>();

    public void AddBackStackRule(String... rule) {
        ArrayList<String> newRule = new ArrayList<>(Arrays.asList(rule));
        AddBackStackRule(newRule);
    }

    public void AddBackStackRule(ArrayList<String> rule) {
        rules.add(rule);
    }

    /**
     * Returns true when the suspect tag may go on top, comparing the stack from the bottom against
     * each rule in turn. With rule [A, B, C] and stack [A, B], C is accepted. With rule [A, B] and
     * stack [A, D], B is accepted after D is dropped. That second case removes the stack's top as
     * a side effect, so a true result may already have shortened the stack.
     */
    private boolean IsMatch(String suspect) {
        for (ArrayList<String> rule : rules) {
            int i = 0;
            while (rule.size() > i &&
                    backStack.size() > i &&
                    rule.get(i).equals(backStack.get(i).tag)) {
                ++i;
            }
            if (rule.size() > i && backStack.size() > i && !rule.get(i).equals(backStack.get(i).tag)) {
                // The last entry differs: replace it when the rule ends with the suspect
                if ((backStack.size() - 1 == i && rule.size() - 1 == i)
                        &&
                        rule.get(rule.size() - 1).equals(suspect)) {
                    backStack.removeLast();
                    return true;
                }
                continue;
            }
            // Reached when the stack or the rule is used up. The rule's next tag must equal the
            // suspect; on an empty stack this means the rule's first tag.
            if (rule.size() > i && rule.get(i).equals(suspect)) {
                return true;
            }

        }

        return false;
    }

    public void AddBackStack(Fragment _fragment, Bundle _bundle, String tag) {
        // Pushing the tag that is already on top changes nothing, so opening the same screen twice
        // does not stack it twice.
        if (backStack.size() > 0 && backStack.getLast().tag.equals(tag)) {
            return;
        }
        if(IsMatch(tag))
        {
                backStack.add(new StrictBackStackEntry(_bundle, _fragment, tag));
        }
        else {
            //TODO: ha none matched, backstack resetelese korabbi rule alapjan? vagy clear()
            backStack.clear();
            // On the now empty stack, only a rule that begins with this tag can match; if none
            // does, the stack stays empty and the fragment is not recorded.
            if (IsMatch(tag)) {
                backStack.add(new StrictBackStackEntry(_bundle,_fragment,tag));
            }
        }
        Log.i("backstack", backStack.toString());
    }

    /**
     * Returns the entry now on top, which is the one to show. When the stack is empty after the
     * removal, it returns a new MY_LAND entry that is not pushed.
     */
    public StrictBackStackEntry Pop() {
        if (backStack.size() > 0) {
            backStack.removeLast();
        }
        if (backStack.size() > 0) {
            return backStack.getLast();
        }
        return new StrictBackStackEntry(new Bundle(), new MyLandFragment(), "MY_LAND");
    }

    public class StrictBackStackEntry {
        public Fragment fragment;
        public Bundle bundle;
        public String tag;

        public StrictBackStackEntry(Bundle _bundle, Fragment _fragment, String _tag) {
            this.fragment = _fragment;
            this.bundle = _bundle;
            this.tag = _tag;
        }
    }
}
