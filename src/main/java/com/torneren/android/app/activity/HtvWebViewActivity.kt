package com.torneren.android.app.activity

import com.torneren.android.app.application.HTVActivity

class HtvWebViewActivity : HTVActivity() {
    enum class Type { URL }
}
