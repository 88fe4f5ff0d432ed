/*
 * A dialog action that only closes the dialog; the mind-map delete prompt uses it for its cancel
 * button.
 */
package com.wellenor.office.docs.template

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction

internal object MindMapDismissAction : QMUIDialogAction.ActionListener {
    override fun onClick(dialog: QMUIDialog?, index: Int) {
        dialog!!.dismiss()
    }
}
