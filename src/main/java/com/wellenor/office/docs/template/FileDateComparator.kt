/*
 * Orders files newest first by comparing their last-modified times in reverse; a null file throws.
 */
package com.wellenor.office.docs.template

import java.io.File

/// 按照时间排序
class FileDateComparator : Comparator<File> {
    override fun compare(first: File?, second: File?): Int {
        return compareValues(second!!.lastModified(), first!!.lastModified())
    }
}
