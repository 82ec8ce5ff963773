/*
 * Keeps at most one ViewState per view class in one lazily created shared registry; putView
 * replaces any earlier state for that class, and takeView removes what it returns, so a second
 * take for the same class yields null until another put.
 */
package app.companion.registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.vallavo.companion.view.ViewState;

import java.util.HashMap;
import java.util.Map;

public class ViewRegistry {

    private static ViewRegistry instance;

    public static synchronized ViewRegistry getInstance() {
        if (ViewRegistry.instance == null) {
            ViewRegistry.instance = new ViewRegistry();
        }
        return ViewRegistry.instance;
    }

    private Map<Class, ViewState> views = new HashMap<>();

    @Nullable
    public ViewState takeView(@NonNull Class viewClass) {
        return views.remove(viewClass);
    }

    public void putView(@NonNull ViewState viewState, @NonNull Class viewClass) {
        views.put(viewClass, viewState);
    }

}
