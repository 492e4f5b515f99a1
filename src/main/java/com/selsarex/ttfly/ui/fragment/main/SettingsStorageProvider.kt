package com.selsarex.ttfly.ui.fragment.main

import com.tencent.mmkv.MMKV

/**
 * Opens the "SELSAREX_SETTING" store in multi-process mode.
 */
internal object SettingsStorageProvider : () -> MMKV {
    override fun invoke(): MMKV {
        return MMKV.mmkvWithID("SELSAREX_SETTING", MMKV.MULTI_PROCESS_MODE)
    }
}
