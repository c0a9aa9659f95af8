// Stand-in for android.support.v4.app.FragmentTransaction (obfuscated as w): hands on to the framework FragmentTransaction.
package android.support.v4.b;

import android.animation.AnimatorInflater;
import android.app.FragmentTransaction;
import android.content.Context;

public class w {
    private final FragmentTransaction tx;
    private final Context context;

    w(FragmentTransaction tx, Context context) {
        this.tx = tx;
        this.context = context;
    }

    /** add(containerId, fragment, tag). */
    public w a(int containerId, l fragment, String tag) {
        tx.add(containerId, fragment, tag);
        return this;
    }

    /** add(containerId, fragment). */
    public w a(int containerId, l fragment) {
        tx.add(containerId, fragment);
        return this;
    }

    /** replace(containerId, fragment, tag). */
    public w b(int containerId, l fragment, String tag) {
        tx.replace(containerId, fragment, tag);
        return this;
    }

    /** replace(containerId, fragment). */
    public w b(int containerId, l fragment) {
        tx.replace(containerId, fragment);
        return this;
    }

    /** hide. */
    public w b(l fragment) {
        tx.hide(fragment);
        return this;
    }

    /** show. */
    public w c(l fragment) {
        tx.show(fragment);
        return this;
    }

    /** setCustomAnimations(enter, exit, popEnter, popExit); the framework manager runs property animators, so others are left out. */
    public w a(int enter, int exit, int popEnter, int popExit) {
        tx.setCustomAnimations(animator(enter), animator(exit), animator(popEnter), animator(popExit));
        return this;
    }

    private int animator(int id) {
        if (id == 0) {
            return 0;
        }
        try {
            AnimatorInflater.loadAnimator(context, id);
        } catch (RuntimeException e) {
            return 0;
        }
        return id;
    }

    /** addToBackStack. */
    public w a(String name) {
        tx.addToBackStack(name);
        return this;
    }

    /** commit. */
    public int a() {
        return tx.commit();
    }

    /** commitAllowingStateLoss. */
    public int b() {
        return tx.commitAllowingStateLoss();
    }

    /** attach/detach, for a pager adapter that keeps its fragments. */
    public w attach(l fragment) {
        tx.attach(fragment);
        return this;
    }

    public w detach(l fragment) {
        tx.detach(fragment);
        return this;
    }
}
