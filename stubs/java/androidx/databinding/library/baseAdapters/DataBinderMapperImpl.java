// Replaces the data binding adapters' androidx.databinding.library.baseAdapters.DataBinderMapperImpl
// (not served on Maven Central): a mapper with no bindings and no dependencies.
package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}
