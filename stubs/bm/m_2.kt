// Stand-in for the obfuscated Flutter plugin registry (bm.m_2): a_2 = ActivityResultListener,
// called with an activity result; it returns whether it handled the result.
package bm

import android.content.Intent

class m_2 private constructor() {

    interface a_2 {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
