package ru.valvonex.framework.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import ru.valvonex.framework.slidingmenu.SlidingFragmentActivity;
import ru.valvonex.framework.utils.L;

/**
 * Host of the screens, which are plain BaseFragment objects, not Android fragments. One screen at
 * a time sits in getFragmentContainerId(). The stack keeps a StackElement per screen shown: its
 * id and its arguments Bundle. That Bundle is handed to the screen itself, which saves its state
 * into it when destroyed and restores it on start, so going back rebuilds a screen from it.
 * Other BaseFragments (the menus, tab contents, overlays) are hosted through the FragmentHelper.
 */
@SuppressLint("Registered")
public abstract class GrandActivity extends SlidingFragmentActivity {

    public static class StackElement {
        public Bundle bundle;
        public int name;
        public boolean inBackStack;

        public StackElement(Bundle bundle, int name, boolean inBackStack) {
            this.bundle = bundle;
            this.name = name;
            this.inBackStack = inBackStack;
        }
    }

    protected Stack<StackElement> stack = new Stack<StackElement>();

    private final FragmentHelper mFragmentHelper = new FragmentHelper();

    private BaseFragment mCurrentFragment;

    /**
     * Builds the screen with the given id, or returns null for an unknown id.
     */
    public abstract BaseFragment createFragment(int index);

    protected abstract int getMainFragmentIndex();

    protected abstract int getFragmentContainerId();

    /**
     * Called after each screen is shown, so the menus can mark it.
     */
    protected void setMenuSelection(Bundle args, int name) {
    }

    public FragmentHelper getFragmentHelper() {
        return mFragmentHelper;
    }

    public void showFragTwo(Bundle bundle, int name) {
        showFragTwo(bundle, name, true);
    }

    /**
     * A Bundle that comes back from the stack keeps the level it had; a new screen gets level 0.
     */
    public void showFragTwo(Bundle bundle, int name, boolean addToBackStack) {
        showFragTwo(bundle, name, bundle != null ? bundle.getInt(BaseFragment.KEY_FRAG_LEVEL, 0) : 0, addToBackStack);
    }

    /**
     * Shows the screen in place of the current one and pushes it on the stack. A screen shown
     * with addToBackStack false is dropped from the stack when the next one is shown. Showing the
     * main screen drops the whole history, so back from it leaves the activity.
     */
    public void showFragTwo(Bundle bundle, int name, int level, boolean addToBackStack) {
        final BaseFragment fragment = createFragment(name);
        if (fragment == null) {
            L.e("GrandActivity: no screen " + name);
            return;
        }
        final Bundle args = bundle != null ? bundle : new Bundle();
        args.putInt(BaseFragment.KEY_FRAG_LEVEL, level);
        if (!stack.isEmpty() && !stack.peek().inBackStack) {
            stack.pop();
        }
        if (name == getMainFragmentIndex()) {
            stack.clear();
        }
        // Pushed before the screen starts, so a screen that moves on at once from its onStart
        // ends up below the one it opened.
        stack.push(new StackElement(args, name, addToBackStack));
        fragment.setArguments(args);
        mCurrentFragment = fragment;
        mFragmentHelper.replaceFragment(fragment, getFragmentContainerId());
        if (mCurrentFragment == fragment) {
            setMenuSelection(args, name);
        }
    }

    /**
     * Shows the screen in place of the current one, which leaves the stack.
     */
    public void replaceFragTwo(Bundle bundle, int name, int level) {
        if (!stack.isEmpty()) {
            stack.pop();
        }
        showFragTwo(bundle, name, level, true);
    }

    /**
     * Tablet button that opens the context menu from a screen.
     */
    public void onClickContextMenuTable(BaseFragment fragment) {
        toggleContext();
    }

    /**
     * Back closes the search screen if it is open, otherwise shows the previous screen again from
     * its Bundle. With one screen left, that is the main screen, or the activity closes when it
     * already is the main screen.
     */
    @Override
    public void onBackPressed() {
        if (hideSearch()) {
            return;
        }
        if (mCurrentFragment != null) {
            mCurrentFragment.onBackPressed();
        }
        if (stack.size() > 1) {
            stack.pop();
            final StackElement previous = stack.pop();
            showFragTwo(previous.bundle, previous.name, previous.inBackStack);
        } else if (!stack.isEmpty() && stack.peek().name != getMainFragmentIndex()) {
            stack.clear();
            showFragTwo(null, getMainFragmentIndex());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        mFragmentHelper.destroyAll();
        mCurrentFragment = null;
        super.onDestroy();
    }

    /**
     * Runs BaseFragments inside view containers of this activity: setActivity, onCreate,
     * onCreateView, the view goes into the container, onActivityCreated, onStart, onResume; and on
     * removal onDestroyView, onDestroy. Fragments hosted inside another one's view (the tabs of a
     * screen) are destroyed with it.
     */
    public class FragmentHelper {
        private final List<Entry> mEntries = new ArrayList<Entry>();

        /**
         * Puts the fragment into the container in place of the fragments there. The same instance
         * may be put again: it is destroyed first, so it is never created twice over.
         */
        public void replaceFragment(BaseFragment fragment, int containerId) {
            for (Entry entry : new ArrayList<Entry>(mEntries)) {
                if (entry.containerId == containerId || entry.fragment == fragment) {
                    destroy(entry, true);
                }
            }
            attach(fragment, null, containerId, (ViewGroup) findViewById(containerId), null);
        }

        /**
         * Adds the fragment over what the container already shows.
         */
        public void addFragment(BaseFragment fragment, String tag, int containerId, Animation animation) {
            remove(fragment, tag, containerId);
            attach(fragment, tag, containerId, (ViewGroup) findViewById(containerId), animation);
        }

        public void addFragment(BaseFragment fragment, String tag, ViewGroup container) {
            remove(fragment, tag, container.getId());
            attach(fragment, tag, container.getId(), container, null);
        }

        /**
         * Destroys the fragment added under the tag; with an animation its view leaves the
         * container when the animation is over.
         */
        public void removeFragment(String tag, int containerId, Animation animation) {
            for (Entry entry : new ArrayList<Entry>(mEntries)) {
                if (entry.containerId == containerId && tag.equals(entry.tag)) {
                    final View view = entry.fragment.getView();
                    destroy(entry, animation == null || view == null);
                    if (animation != null && view != null) {
                        view.startAnimation(animation);
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                removeFromParent(view);
                            }
                        }, animation.getDuration());
                    }
                }
            }
        }

        /**
         * Every live fragment gets the result; each one checks its own request codes.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            for (Entry entry : new ArrayList<Entry>(mEntries)) {
                if (mEntries.contains(entry)) {
                    entry.fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

        void destroyAll() {
            for (Entry entry : new ArrayList<Entry>(mEntries)) {
                destroy(entry, true);
            }
        }

        private void remove(BaseFragment fragment, String tag, int containerId) {
            for (Entry entry : new ArrayList<Entry>(mEntries)) {
                if (entry.fragment == fragment || (entry.containerId == containerId && tag != null && tag.equals(entry.tag))) {
                    destroy(entry, true);
                }
            }
        }

        private void attach(BaseFragment fragment, String tag, int containerId, ViewGroup container, Animation animation) {
            if (container == null) {
                L.e("FragmentHelper: no container " + containerId);
                return;
            }
            fragment.setActivity(GrandActivity.this);
            if (fragment.getArguments() == null) {
                fragment.setArguments(new Bundle());
            }
            final Entry entry = new Entry(fragment, tag, containerId);
            mEntries.add(entry);
            fragment.onCreate(null);
            final View view = fragment.onCreateView(getLayoutInflater(), container, null);
            fragment.viewFr = view;
            if (view != null) {
                if (view.getLayoutParams() == null) {
                    container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                } else {
                    container.addView(view);
                }
                if (animation != null) {
                    view.startAnimation(animation);
                }
            }
            fragment.onActivityCreated(null);
            fragment.onStart();
            // The fragment may have been replaced from its own onStart.
            if (mEntries.contains(entry)) {
                fragment.onResume();
            }
        }

        private void destroy(Entry entry, boolean removeView) {
            if (!mEntries.remove(entry)) {
                return;
            }
            final BaseFragment fragment = entry.fragment;
            final View view = fragment.getView();
            if (view != null) {
                for (Entry child : new ArrayList<Entry>(mEntries)) {
                    if (isInside(child.fragment.getView(), view)) {
                        destroy(child, true);
                    }
                }
            }
            fragment.onDestroyView();
            fragment.onDestroy();
            fragment.viewFr = null;
            if (removeView) {
                removeFromParent(view);
            }
        }

        private boolean isInside(View child, View parent) {
            ViewParent p = child != null ? child.getParent() : null;
            while (p != null) {
                if (p == parent) {
                    return true;
                }
                p = p.getParent();
            }
            return false;
        }

        private void removeFromParent(View view) {
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    private static class Entry {
        final BaseFragment fragment;
        final String tag;
        final int containerId;

        Entry(BaseFragment fragment, String tag, int containerId) {
            this.fragment = fragment;
            this.tag = tag;
            this.containerId = containerId;
        }
    }
}
