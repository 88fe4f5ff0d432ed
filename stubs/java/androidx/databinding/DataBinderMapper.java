// Replaces androidx.databinding.DataBinderMapper of the data binding runtime (not served on Maven
// Central): a mapper that may name the mappers it depends on (none by default).
package androidx.databinding;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {

    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
