// Stand-in for androidx.mediarouter's MediaRouteChooserDialog: a dialog listing the TVs of its
// route selector. Picking one starts a session on it and dismisses the dialog; cancelling only
// dismisses it.
package androidx.mediarouter.app;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.mediarouter.media.MediaRouteSelector;

public class MediaRouteChooserDialog extends Dialog {
    private final ListView routes;

    public MediaRouteChooserDialog(Context context) {
        super(context);
        setTitle("Cast to");
        routes = new ListView(context);
        routes.setId(android.R.id.list);
        setContentView(routes);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        // Lists the selector's names directly; the real dialog shows MediaRouter routes matching
        // it.
        routes.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, selector.getRouteNames()));
        routes.setOnItemClickListener((parent, view, position, id) -> {
            selector.select(position);
            dismiss();
        });
    }
}
