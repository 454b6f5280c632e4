// Stand-in for androidx.databinding (no registry here serves it): a value that tells its callbacks when it changes.
package androidx.databinding;

import java.util.Objects;

public class ObservableField<T> extends BaseObservable {
    private volatile T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        // Compares with equals, unlike androidx, which compares references.
        if (!Objects.equals(this.value, value)) {
            this.value = value;
            notifyChange();
        }
    }
}
