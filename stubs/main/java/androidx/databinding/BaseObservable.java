// Stand-in for androidx.databinding (no registry here serves it): the change callbacks that the
// app's binding class listens to. Only the members that the app calls.
package androidx.databinding;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaseObservable {
    private final List<Runnable> callbacks = new CopyOnWriteArrayList<>();

    /**
     * This takes a Runnable, unlike androidx, whose callbacks get the sender and a property id.
     */
    public void addOnPropertyChangedCallback(Runnable callback) {
        callbacks.add(callback);
    }

    protected void notifyChange() {
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }
}
