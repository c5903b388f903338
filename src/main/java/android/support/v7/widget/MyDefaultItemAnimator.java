/*
 * Adds nothing to DefaultItemAnimator beyond a public no-argument constructor that calls the
 * superclass's.
 */
package android.support.v7.widget;

/**
 * Item animator of the expense list: RecyclerView's default add, remove, move and change
 * animations.
 */
public class MyDefaultItemAnimator extends DefaultItemAnimator {

    public MyDefaultItemAnimator() {
        super();
    }
}
