// Replaces BaseRecyclerViewAdapterHelper's generated com.chad.library.DataBinderMapperImpl (the served
// AAR leaves it out): a mapper with no bindings and no dependencies.
package com.chad.library;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}
