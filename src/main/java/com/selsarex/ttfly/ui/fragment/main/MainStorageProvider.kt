package com.selsarex.ttfly.ui.fragment.main

import com.tencent.mmkv.MMKV

/**
 * Opens the "SELSAREX_MAIN" store; multi-process mode lets other processes share it.
 */
internal object MainStorageProvider : () -> MMKV {
    override fun invoke(): MMKV {
        return MMKV.mmkvWithID("SELSAREX_MAIN", MMKV.MULTI_PROCESS_MODE)
    }
}
