// Stand-in for androidx.mediarouter's MediaRouteSelector: the routes (TVs) that the Cast stand-in
// offers to the chooser, and how picking one of them is handed back to it.
package androidx.mediarouter.media;

import java.util.function.IntConsumer;

/**
 * Real selectors hold control categories, not names or a callback.
 */
public final class MediaRouteSelector {
    private final String[] routeNames;
    private final IntConsumer select;

    public MediaRouteSelector(String[] routeNames, IntConsumer select) {
        this.routeNames = routeNames;
        this.select = select;
    }

    public String[] getRouteNames() {
        return routeNames;
    }

    public void select(int index) {
        select.accept(index);
    }
}
