// Replaces QMUI's arch module QMUIActivity (not served on Maven Central): an AppCompat activity.
package com.qmuiteam.qmui.arch;

import androidx.appcompat.app.AppCompatActivity;

public class QMUIActivity extends AppCompatActivity {
}
